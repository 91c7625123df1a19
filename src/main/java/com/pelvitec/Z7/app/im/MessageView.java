/*
 * Renders one row of a chat transcript. After inflation the row caches its child views and
 * resources; every setter uses these, so onFinishInflate must have run first. setIncomingMessage
 * and setOutgoingMessage build the styled text through buildMessage, colour the text and the
 * timestamp, and then choose the bubble background. The direction code, 1 for incoming and 0 for
 * outgoing, is passed through buildMessage, appendTimestamp and updateBackground. setPresence
 * formats a status line, setSendFailed shows a fixed error text, and setMarked toggles the marker
 * icon.
 */
package com.pelvitec.Z7.app.im;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrevio.Z7.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageView extends LinearLayout {
	private TextView messageText;
	private TextView timestampView;
	private ImageView markedIcon;
	private RelativeLayout messageContainer;
	private Resources resources;
	/**
	 * The default display supplies a fallback width while the text view has not been laid out yet.
	 */
	private Display display;

	public MessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		messageText = (TextView) findViewById(R.id.message);
		timestampView = (TextView) findViewById(R.id.message_timestamp);
		messageContainer = (RelativeLayout) findViewById(R.id.message_container);
		
		resources = getResources();
		markedIcon = (ImageView) findViewById(R.id.marked);
	}
	
	public URLSpan[] getUrls() {
		return messageText.getUrls();
	}
	
	/**
	 * The sender address becomes a bold "address: " prefix. Direction 1 selects the incoming
	 * timestamp pattern, colour and bubble.
	 */
	public void setIncomingMessage(String address, String body, Date date, SmileyLinkifier linkifier, boolean eventLog) {
		CharSequence finalMsg = buildMessage(address, body, date, linkifier, eventLog, 1);
		messageText.setText(finalMsg);
		messageText.setTextColor(resources.getColor(R.color.chat_msg));
		timestampView.setTextColor(resources.getColor(R.color.chat_incoming_timestamp));
		updateBackground(finalMsg, 1);
	}
	
	/**
	 * A null address means no prefix is added. Direction 0 falls to the default, outgoing
	 * branches.
	 */
	public void setOutgoingMessage(String body, Date date, SmileyLinkifier linkifier, boolean eventLog) {
		CharSequence finalMsg = buildMessage(null, body, date, linkifier, eventLog, 0);
		messageText.setText(finalMsg);
		messageText.setTextColor(resources.getColor(R.color.chat_msg));
		timestampView.setTextColor(resources.getColor(R.color.chat_outgoing_timestamp));
		updateBackground(finalMsg, 0);
	}
	
	/**
	 * Only the text and its colour change; the background and the timestamp view keep what the row
	 * had before.
	 */
	public void setPresence(String address, int presence, boolean eventLog) {
		CharSequence finalMsg = buildPresenceText(address, presence, eventLog);
		messageText.setText(finalMsg);
		messageText.setTextColor(resources.getColor(R.color.chat_msg_presence));
	}
	
	public void setSendFailed(int errorCode) {
		messageText.setText(R.string.msg_sent_failed);
		messageText.setTextColor(resources.getColor(R.color.error));
	}
	
	private void updateBackground(CharSequence msg, int msgType) {
		// pick the bubble background by whether the text fits into the available width
		boolean multiLine;
		int width;
		int oldWidth = messageText.getWidth();
		// Before the first layout the width is 0, so the display width minus 50 px is used
		// instead: a 480 px display gives 430. Otherwise the padding is subtracted, so a 400 px
		// view with 10 px padding on each side gives 380.
		if(oldWidth == 0) {
			width = display.getWidth() - 50;
		} else {
			int padding = messageText.getPaddingRight() + messageText.getPaddingLeft();
			width = oldWidth - padding;
		}
		
		// The text counts as multi-line when its unwrapped single-line width exceeds the available
		// width.
		multiLine = Layout.getDesiredWidth(msg, messageText.getPaint()) > width;
		int bkgResourceId;
		
		switch(msgType) {
		case 1:
			bkgResourceId = multiLine ? R.drawable.im_incoming_message_bg : R.drawable.im_incoming_message_bg;
			break;
		default:
			bkgResourceId = multiLine ? R.drawable.im_outgoing_message_bg : R.drawable.im_outgoing_message_bg;
			break;
		}
		messageContainer.setBackgroundResource(bkgResourceId);
	}
	
	private CharSequence buildMessage(String address, String body, Date date, SmileyLinkifier linkifier, boolean eventLog, int msgType) {
		// CRLF pairs are replaced before lone CRs. In the other order, "a\r\nb" would become
		// "a\n\nb" instead of "a\nb".
		if(body.indexOf('\r') != -1) {
			body = body.replace("\r\n", "\n");
			body = body.replace('\r', '\n');
		}
		
		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (address != null) {
			sb.append(address).append(": ");
		}

		// Event-log rows get the plain body: no bold prefix, no linkifying and no timestamp. The
		// visibility of timestampView is also left untouched.
		if (eventLog) {
			sb.append(body);
		} else {
			// emoticons and autolinks
			sb.setSpan(ChatView.BOLD_SPAN, 0, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			sb.setSpan(new ForegroundColorSpan(resources.getColor(android.R.color.black)), 0, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			
			sb.append(linkifier.linkify(body));
			sb.append(" ");
			// The colour span is reapplied over the whole builder, so the linkified body is
			// included in it.
			sb.setSpan(new ForegroundColorSpan(resources.getColor(android.R.color.black)), 0, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		
			if (date != null) {
				timestampView.setVisibility(View.VISIBLE);
				// The formatted time is written into timestampView, not into the returned text.
				appendTimestamp(sb, date, msgType);
			} else {
				timestampView.setVisibility(View.GONE);
			}
		}
		
		return sb;
	}
	
	private void appendTimestamp(SpannableStringBuilder sb, Date date, int msgType) {
		resources.getColor(android.R.color.black);
		
		SimpleDateFormat timeFormat = null;
		int timeColor = 0;
		
		switch(msgType) {
		case 1:
			// The time pattern comes from a string resource chosen by direction. A new formatter,
			// using the default locale, is built on every call.
			timeFormat = new SimpleDateFormat(resources.getString(R.string.time_incoming));
			timeColor = resources.getColor(R.color.chat_incoming_timestamp);
			break;
		default:
			timeFormat = new SimpleDateFormat(resources.getString(R.string.time_outgoing));
			timeColor = resources.getColor(R.color.chat_outgoing_timestamp);
			break;
		}
		
		String timeString = timeFormat.format(date);
					
		SpannableString span = new SpannableString(timeString);
		int spanLen = span.length();
		span.setSpan(new StyleSpan(Typeface.NORMAL), 0, spanLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// A relative size of 1.0 keeps the timestamp at the text size of its view.
		span.setSpan(new RelativeSizeSpan(1.0f), 0, spanLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new ForegroundColorSpan(timeColor), 0, spanLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		timestampView.setText(span);
		timestampView.setGravity(Gravity.RIGHT);
	}
	
	private CharSequence buildPresenceText(String address, int presence, boolean eventLog) {
		String unknownStatus = null;
		// Only codes 2 to 5 map to online, away, busy and offline texts that include the address.
		// Any other code yields null, which setPresence shows as empty text.
		switch(presence) {
		case 2:
			unknownStatus = resources.getString(R.string.contact_online, address);
			break;
		case 3:
			unknownStatus = resources.getString(R.string.contact_away, address);
			break;
		case 4:
			unknownStatus = resources.getString(R.string.contact_busy, address);
			break;
		case 5:
			unknownStatus = resources.getString(R.string.contact_offline, address);
			break;
		default:
			unknownStatus = null;
		}
		if(unknownStatus != null) {
			// Outside the event log, status lines are italic and scaled to 80% so that they stand
			// apart from messages.
			if(!eventLog) {
				SpannableString span = new SpannableString(unknownStatus);
				int spanLen = span.length();
				span.setSpan(new StyleSpan(Typeface.ITALIC), 0, spanLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new RelativeSizeSpan(0.8f), 0, spanLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				return span;
			} else {
				return unknownStatus;
			}
		}
		
		return unknownStatus;
	}
	
	public void setMarked(boolean marked) {
		markedIcon.setVisibility(marked ? View.VISIBLE : View.GONE);
	}
}
