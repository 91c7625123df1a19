package com.valrevio.Z7;

import android.telephony.SmsManager;
import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Robolectric's SmsManager has no SMS service behind divideMessage, which throws "Sms is not
 * supported" where a phone splits the text into the parts it sends. This shadow (named in
 * robolectric.properties) splits it as a phone does for 7-bit text: one part up to 160
 * characters, otherwise parts of 153; sending stays Robolectric's, which records the message.
 */
@Implements(SmsManager.class)
public class SmsDivideShadow extends ShadowSmsManager {

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<String>();
        int size = text.length() <= 160 ? 160 : 153;
        for (int i = 0; i < text.length(); i += size) {
            parts.add(text.substring(i, Math.min(text.length(), i + size)));
        }
        return parts;
    }
}
