package com.pelvitec.Z7.app.im;

import com.valrevio.Z7.R;

import java.util.LinkedHashMap;

/**
 * The emoticons of an IM network: the text a user types and the picture shown for it. The
 * networks share one set (the texts of R.array.smiley_texts_gtalk).
 */
class SmileyReader {
    private final String smileyRes;

    SmileyReader(String smileyRes) {
        this.smileyRes = smileyRes;
    }

    /** @return emoticon text to drawable id, in the order the chat's smiley menu shows them */
    LinkedHashMap read() {
        LinkedHashMap emoticons = new LinkedHashMap();
        emoticons.put(":)", Integer.valueOf(R.drawable.smiley_happy));
        emoticons.put(":(", Integer.valueOf(R.drawable.smiley_sad));
        emoticons.put(";)", Integer.valueOf(R.drawable.smiley_wink));
        emoticons.put(":D", Integer.valueOf(R.drawable.smiley_laugh));
        emoticons.put(":P", Integer.valueOf(R.drawable.smiley_tongue));
        return emoticons;
    }
}
