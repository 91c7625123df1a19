package com.pelvitec.Z7.service.reporting.helpers.types;

import com.pelvitec.report.BlockRegistry;

/**
 * This is helper class for handling registration for blocks containing
 * {@link com.pelvitec.Z7.service.reporting.model.entries.FieldBasedReportEntry}
 * encoded in binary format for reporting.
 * <p/>
 * Registration is done only once; later calls do nothing.
 */
public class ReportTypeRegistry {
    private static boolean registered = false;

    ///
    /// Static code for registration of reporting blocks in Report
    ///
    public static void registerAll() {
        if (registered) {
            return;
        }
        for (final ReportType type : ReportType.values()) {
            // Registered under getCode(), described by the template entry and the wire name.
            BlockRegistry.register(new ReportTypeDescriptor(type.getKind(), type.getWireName()), type.getCode());
        }
        // Set after the loop, so a registration that throws lets a later call retry from the
        // start.
        registered = true;
    }
}
