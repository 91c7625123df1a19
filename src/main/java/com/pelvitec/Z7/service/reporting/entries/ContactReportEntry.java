package com.pelvitec.Z7.service.reporting.entries;

import com.pelvitec.Z7.service.reporting.TransferResult;
import com.pelvitec.Z7.service.reporting.fields.BooleanField;
import com.pelvitec.Z7.service.reporting.fields.ReportField;
import com.pelvitec.Z7.service.reporting.fields.StatusField;

/**
 * Report entry for a contact transfer, with a status field and two flags for whether the contact
 * has a phone and an email.
 */
public class ContactReportEntry extends FieldBasedReportEntry {

    /**
     * Array order fixes each field's index: status is 0, has_phone is 1, has_email is 2. The
     * setters below depend on this order.
     */
    private static final ReportField[] FIELDS = {
        new StatusField(),
        new BooleanField("has_phone"),
        new BooleanField("has_email")
    };
    private static final int[] FIELD_IDS = computeFieldIds(FIELDS);
    private static final boolean[] FIELD_FLAGS = computeFieldFlags(FIELDS);

    public ContactReportEntry(byte transactionType) {
        super(transactionType, FIELDS, FIELD_IDS, FIELD_FLAGS);
    }

    public ContactReportEntry setStatus(TransferResult result) {
        setValue(0, result);
        return this;
    }

    public ContactReportEntry setHasEmail(boolean hasEmail) {
        // Index 2 is has_email. It is the third entry in FIELDS, not the second setter in this
        // file.
        setValue(2, hasEmail);
        return this;
    }

    public ContactReportEntry setHasPhone(boolean hasPhone) {
        setValue(1, hasPhone);
        return this;
    }

    @Override
    public FieldBasedReportEntry copy() {
        return new ContactReportEntry(getType());
    }
}
