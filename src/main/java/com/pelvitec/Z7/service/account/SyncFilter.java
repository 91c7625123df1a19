/*
 * Holds one sync filter's settings as public fields: id, folder key, type, status, an enabled
 * flag, and a local id that the constructor sets to -1.
 */
package com.pelvitec.Z7.service.account;

public class SyncFilter {

    public int id;
    public int localId = 0;
    public int status = -1;
    public int type = 0;
    public String key = "";
    public boolean enabled = true;

    public SyncFilter(int id, String folderID, int type, int status, boolean enabled) {
        this.id = id;
        this.localId = -1;
        this.enabled = enabled;
        this.type = status;
        this.status = type;
        this.key = folderID;
    }
}
