package com.pelvitec.Z7.service.reporting;

public class ReportConnectionStrategyFactory {
    private static ReportConnectionStrategy instance;

    /**
     * The connection is used only on the first call. Later calls return that first instance,
     * whatever connection is passed.
     */
    public static ReportConnectionStrategy getInstance(com.pelvitec.connection.ClientConnectionManager connection) {
        if (instance == null) {
            instance = new ReportConnectionStrategy(connection);
        }
        return instance;
    }
}
