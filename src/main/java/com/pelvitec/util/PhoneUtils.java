/*
 * Reduces phone numbers and IMSI strings to their digits and splits an IMSI into a three-digit
 * country code and the network code that follows. getMNC calls getMCC and normalize, then picks a
 * three- or two-digit network code from fixed country lists, with listed exceptions for countries
 * that mix both.
 */
package com.pelvitec.util;

public class PhoneUtils {

	/**
	 * A null input yields "" rather than null; non-digits are dropped, so "+1 (555) 010" gives
	 * "1555010".
	 */
	public static String normalize(String phone) {
		StringBuffer buf = new StringBuffer();

		if (phone != null) {
			char[] b = phone.toCharArray();

			for (int i = 0; i < b.length; i++)
				if (Character.isDigit(b[i]))
					buf.append(b[i]);
		}

		return (phone == null ? "" : buf.toString());
	}

	/**
	 * Keeps only the last length digits; a shorter number or a non-positive length keeps all
	 * digits, e.g. "+44 20 7946" with length 6 gives "207946".
	 */
	public static String normalize(String phone, int length) {
		String norm = normalize(phone);

		if (norm.length() >= length && length > 0)
			norm = norm.substring(norm.length() - length);

		return norm;
	}

	public static String getMCC(String imsi) {
		if (imsi == null)
			return null;
		imsi = normalize(imsi);
		if (imsi == null || imsi.length() < 3)
			return null;
		return imsi.substring(0, 3);
	}

	public static String getMNC(String imsi) {
		if (imsi == null)
			return null;
		String mcc = getMCC(imsi);
		if (mcc == null)
			return null;
		imsi = normalize(imsi);
		// Six digits are required even when only two are returned.
		if (imsi.length() < 3 + 3)
			return null;
		String mnc = imsi.substring(3, 3 + 3);
		String mnc2 = imsi.substring(3, 3 + 2);
		// Countries with three-digit MNCs, then countries mixing two- and
		// three-digit MNCs; all others use two digits.
		if (match(
				mcc,
				new String[] { "732", "342", "311", "346", "365", "344", "348",
						"376", "750", "316", "310", "330" })) {
			return mnc;
		} else if (match(mcc, new String[] { "302", "374", "714", "334", "338",
				"708", "710", "722", "740" })) {
			// In mixed countries only the listed three-digit codes stay three digits; e.g. MCC 714
			// with "021" returns "02".
			if ("302".equals(mcc) && !match(mnc, new String[] { "656", "610",
					"630", "640", "880", "780", "370", "720", "220", "221",
					"361", "653", "657" }))
				return mnc2;
			else if ("374".equals(mcc) && !match(mnc, new String[] { "130",
					"140" }))
				return mnc2;
			else if ("714".equals(mcc) && !"020".equals(mnc))
				return mnc2;
			else if ("334".equals(mcc) && !"020".equals(mnc))
				return mnc2;
			else if ("338".equals(mcc) && !match(mnc, new String[] { "020",
					"050" }))
				return mnc2;
			else if ("708".equals(mcc) && !match(mnc, new String[] { "001",
					"002", "040" }))
				return mnc2;
			else if ("710".equals(mcc) && !"730".equals(mnc))
				return mnc2;
			else if ("722".equals(mcc) && !match(mnc, new String[] { "010",
					"020", "070", "310", "330", "341" }))
				return mnc2;
			else if ("740".equals(mcc) && !"010".equals(mnc))
				return mnc2;
			return mnc;
		} else {
			return mnc2;
		}

	}

	/**
	 * A null value gives false, since equals is called on the list entries.
	 */
	private static boolean match(String value, String[] matches) {
		for (int i = 0; i < matches.length; i++) {
			if (matches[i].equals(value))
				return true;
		}
		return false;
	}

}
