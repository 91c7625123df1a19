package com.pelvitec.Z7.service.reporting;

import android.content.ContentValues;
import android.content.Context;

import com.pelvitec.analytics.report.record.Record;

import java.io.IOException;

/**
 * Per-account variant: each row stores account_id, and select, delete and count are limited to
 * that account.
 */
public class AccountReportHandler extends SQLiteReportHandler {
    private final int accountId;
    
    public AccountReportHandler(Context context, int accountId) {
        super(context);
        this.accountId = accountId;
        // The base constructor counted before accountId was set: count this account's rows.
        refreshCount();
    }

    @Override
    protected String createTableSql() {
        return "CREATE TABLE transactions (ddate INTEGER PRIMARY KEY, ddata BLOB, type INTEGER, account_id INTEGER)";
    }

    @Override
    protected void putValues(ContentValues values, Record rec) throws IOException {
        super.putValues(values, rec);
        values.put("account_id", accountId);
    };

    @Override
    protected String selectAllQuery() {
        return "select * from transactions where account_id=" + accountId + " ORDER BY type asc, ddate asc";
    }
    
    @Override
    protected String deleteSelection() {
        // ddate stays the primary key across all accounts. The subquery only limits which ddates
        // match, both up to and including the given date.
        return "ddate in (select ddate from transactions where account_id=" + accountId + " and type=? and ddate<=?)";
    }
    
    @Override
    protected String countQuery() {
        return "select count(*) as COUNT from transactions where account_id=" + accountId;
    }
    
}
