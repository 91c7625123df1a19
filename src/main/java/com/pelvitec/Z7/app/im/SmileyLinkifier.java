/*
 * Turns chat text into display text. Linkify adds links for web, email, phone and map matches, and
 * digit runs get extra sms: links. Emoticon symbols are replaced by image spans. The constructor
 * reads the emoticon map, builds the trie and computes the icon size in pixels; applySmileys then
 * walks the text, taking the longest emoticon at each position.
 */
package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.LinkedHashMap;
import java.util.regex.Pattern;

/**
 * Applies linkification to text and puts emoticon images in place of the
 * smiley symbols.
 */
public class SmileyLinkifier {

    /**
     * Optional +digits and (digits) prefixes, then at least four characters that start and end
     * with a digit, with digits, spaces, dots or dashes between. For example, 555-1234 matches.
     */
    public static final Pattern PHONE_PATTERN = Pattern
            .compile(
                    // sdd = space, dot, or dash
                    "(\\+[0-9]+[\\- \\.]*)?" // +<digits><sdd>*
                            + "(\\([0-9]+\\)[\\- \\.]*)?" // (<digits>)<sdd>*
                            + "([0-9][0-9\\- \\.][0-9\\- \\.]+[0-9])"); // <digit><digit|sdd><digit|sdd>+<digit>

    private static int ICON_SIZE_DP = 20;

    private EmoticonTrie trie;

    private Resources resources;

    private int iconSize;

    /**
     * Static, so each new instance replaces the map seen through every other instance.
     */
    public static LinkedHashMap emoticons;

    public SmileyLinkifier(Activity activity, Resources resource, String smileyRes) {
        resources = resource;

        computeIconSize(activity);

        SmileyReader reader = new SmileyReader(smileyRes);
        emoticons = reader.read();
        trie = new EmoticonTrie(emoticons);
    }

    /**
     * Computes the icon size in pixels from its size in dp.
     *
     * @param activity The activity to get the metrics from.
     */
    private void computeIconSize(final Activity activity) {
        Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        final float scale = metrics.density;
        // Converts dp to pixels: at density 1.5, 20 dp gives 30 px, and the cast truncates any
        // fraction.
        iconSize = (int)(ICON_SIZE_DP * scale);
    }

    public final CharSequence linkify(CharSequence text) {

        SpannableString spannable;
        if (text instanceof SpannableString) {
            spannable = (SpannableString) text;
        } else {
            spannable = new SpannableString(text);
        }

        Linkify.addLinks(spannable, Linkify.ALL);
        Linkify.addLinks(spannable, PHONE_PATTERN, "sms:");
        // spannable is already a SpannableString, so applySmileys puts its spans directly on it. That
        // is why its return value can be ignored.
        applySmileys(spannable);
        return spannable;
    }

    /**
     * If text is already a SpannableString, spans go on it directly. Otherwise a new
     * SpannableString is made only once an emoticon is found, and plain text without emoticons is
     * returned unchanged.
     */
    public final CharSequence applySmileys(CharSequence text) {
        int length = text.length();
        TrieNode node;
        SpannableString linkified = null;
        int index = 0;

        CharSequence tmp = text;

        while (index < length) {
            node = trie.getChild(tmp.charAt(index));
            int index2 = index + 1;
            int lastEnd = -1;
            int lastIconRes = 0;
            // Walks deeper while characters match, remembering the last node that ends an
            // emoticon. With :) and :-) both present, input :-) takes all three characters.
            while (node != null) {
                if (node.value != 0) {
                    lastIconRes = node.value;
                    lastEnd = index2;
                }
                // Stops at the end of the text so charAt never reads past it.
                if (index2 >= length) {
                    break;
                }
                node = node.getChild(tmp.charAt(index2++));
            }

            if (lastIconRes != 0) {
                if (linkified == null) {
                    if (tmp instanceof SpannableString) {
                        linkified = (SpannableString) tmp;
                    } else {
                        linkified = new SpannableString(tmp);
                        tmp = linkified;
                    }
                }

                Drawable emoticon = resources.getDrawable(lastIconRes);
                // Scales to the icon height while keeping aspect ratio: a 40x20 drawable with
                // iconSize 30 gets bounds 60x30.
                float scale = (float)iconSize / emoticon.getIntrinsicHeight();
                final float width = emoticon.getIntrinsicWidth() * scale;
                emoticon.setBounds(0, 0, (int)width, (int)(scale * emoticon.getIntrinsicHeight()));
                linkified.setSpan(new ImageSpan(emoticon), index, lastEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // After a match, scanning resumes at its end, so emoticons never overlap. Without a
            // match, the next character is tried.
            if (lastEnd == -1) {
                ++index;
            } else {
                index = lastEnd;
            }
        }
        return linkified == null ? tmp : linkified; // if linkified == null,
        // return original string
    }
}
