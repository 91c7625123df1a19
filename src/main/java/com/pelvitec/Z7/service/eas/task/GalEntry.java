package com.pelvitec.Z7.service.eas.task;

/**
 * One entry of an EAS GAL (directory) search result, as the search response gives it.
 */
public class GalEntry {
    public String name;
    public String displayName;
    public String firstName;
    public String lastName;
    public String workPhone;
    public String homePhone;
    public String mobilePhone;
    public String email;
    public String office;
    public String alias;
    public String title;
    public String company;
    public String website;
}
