/*
 * Holds one parsed resource entry: revision, name and path, plus URL and checksum in the
 * five-field form. The three-field constructor leaves URL and checksum null, and only revision and
 * path are exposed.
 */
package com.pelvitec.Z7.servicebundle.ping.resource;

public class ResourceEntry {
    public ResourceEntry(int revision, String name, String path) {
        this.url = null;
        this.revision = revision;
        this.name = name;
        this.checksum = null;
        this.path = path;
    }

    public ResourceEntry(String url, int revision, String name, String checksum, String path) {
        this.url = url;
        this.revision = revision;
        this.name = name;
        this.checksum = checksum;
        this.path = path;
    }

    private String url;

    public int getRevision() {
        return revision;
    }

    public String getPath() {
        return path;
    }

    private int revision;
    private String name;
    private String checksum;
    private String path;
}
