/*
 * Positions and styles a message row's bubble by cursor type. Types 0 and 8 get a 12dp left and
 * 6dp right margin, type 1 a 17dp right margin, and any other type a divider background instead.
 * Every row then gets 10dp left and 5dp right padding, converted to pixels through
 * ChatView.dpToPx.
 */
package com.pelvitec.Z7.app.im;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valrevio.Z7.R;

class MessageViewStyler {
    private final Drawable dividerDrawable;
    final ChatView chatView;

    public MessageViewStyler(ChatView chatView, Context context) {
        this.chatView = chatView;
        // Loaded once per styler and shared by every presence row it styles.
        dividerDrawable = context.getResources().getDrawable(R.drawable.text_divider_horizontal);
    }

    public void applyBubbleStyle(MessageView messageView, String account, int cursorType) {
        View messageLayout = messageView.findViewById(R.id.message);
        RelativeLayout bubble = (RelativeLayout) messageView.findViewById(R.id.message_container);
        android.widget.LinearLayout.LayoutParams bubbleParams = (android.widget.LinearLayout.LayoutParams) bubble
                .getLayoutParams();
        switch (cursorType) {
            case 0:
            case 8:
                bubbleParams.setMargins(chatView.dpToPx(12), 0, chatView.dpToPx(6), 0);
                break;

            case 1:
                bubbleParams.setMargins(0, 0, chatView.dpToPx(17), 0);
                break;

            default:
                messageLayout.setBackgroundDrawable(dividerDrawable);
                break;
        }
        messageLayout.setPadding(chatView.dpToPx(10), 0, chatView.dpToPx(5), 0);
        // Reassigning the params makes the margin change take effect.
        bubble.setLayoutParams(bubbleParams);
    }

}
