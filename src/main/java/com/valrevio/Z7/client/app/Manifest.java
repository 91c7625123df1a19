package com.valrevio.Z7.client.app;

public final class Manifest {
    /**
     * Same string as com.valrevio.Z7.Manifest.permission.CLIENT_PERMISSION, so the two must stay
     * equal.
     */
    public static final class permission {
        /**
         * permission to access Z7 client application - primarily used for content provider
         */
        public static final String CLIENT_PERMISSION = "com.valrevio.Z7.permission.CLIENT_PERMISSION";
    }
}
