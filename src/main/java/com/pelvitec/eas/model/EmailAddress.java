package com.pelvitec.eas.model;

/**
 * An e-mail address with an optional display name. Address lists are split by the
 * EmailAddressParser that the host sets (Z7Service sets the Android one).
 */
public class EmailAddress {
    private static EmailAddressParser addressParser = new EmailAddressParserImpl();

    private final String address;
    private final String displayName;

    public EmailAddress(String address, String displayName) {
        this.address = address;
        this.displayName = displayName;
    }

    public String getAddress() {
        return address;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static void setAddressParser(EmailAddressParser parser) {
        addressParser = parser;
    }

    public static EmailAddress[] parseList(String addresses) {
        return addressParser.parse(addresses);
    }

    /**
     * Header form: "Name" <address>, joined with ", ".
     */
    public static String formatAddresses(EmailAddress[] addresses) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; addresses != null && i < addresses.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(addresses[i].toHeader());
        }
        return sb.toString();
    }

    /**
     * Friendly form for quoted text: the display name where there is one, else the address.
     */
    public static String formatAddressList(EmailAddress[] addresses) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; addresses != null && i < addresses.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            String name = addresses[i].getDisplayName();
            sb.append(name != null && name.length() > 0 ? name : addresses[i].getAddress());
        }
        return sb.toString();
    }

    public String toHeader() {
        if (displayName == null || displayName.length() == 0) {
            return address;
        }
        return "\"" + displayName.replace("\"", "\\\"") + "\" <" + address + ">";
    }

    @Override
    public String toString() {
        return toHeader();
    }
}
