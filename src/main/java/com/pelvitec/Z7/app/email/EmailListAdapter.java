/*
 * Binds rows of an email cursor to list item views, optionally grouped under day headers. newView
 * inflates a row and caches its child views in an EmailListItemHolder tag. bindView fills that
 * holder from an EmailDataImpl built over the row passed in. getView then sets headers and
 * dividers through an EmailReceivedIndexer. Selection state lives in an EmailSelectionState that
 * also listens to each row's checkbox, and the Calendar field is scratch space shared with the
 * indexer.
 */
package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.app.widget.ListAdapterLinearLayout;
import com.pelvitec.Z7.app.widget.OnSelectedListener;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.pim.CalendarEvent;
import com.pelvitec.Z7.common.pim.EmailData;
import com.pelvitec.Z7.common.pim.EmailDataImpl;
import com.pelvitec.Z7.common.pim.RecipientType;
import com.pelvitec.Z7.mail.service.EmailRef;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Calendar;
import java.util.HashMap;

public class EmailListAdapter extends Z7CursorAdapter implements OnSelectedListener {
    private LayoutInflater inflater;
    /**
     * Scratch calendar used by bindDate and by EmailReceivedIndexer.buildGroups. Each caller
     * resets it fully before reading it, so neither may rely on a value the other left behind.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * Raw cache from account id to the provider icon resource id. bindView creates it on the first
     * grouped bind and fills it lazily.
     */
    private HashMap accountIcons;
    /**
     * Set only when rows are grouped by date; while it is null, no section headers are drawn.
     */
    private SectionIndexer sectionIndexer;
    public boolean groupByDate;
    /**
     * Message type of the listed folder. When isResponseType accepts it (2, 4 or 5), rows show the
     * TO recipients instead of the sender.
     */
    private int messageType;
    private ResourceHelper accountIconResolver;
    private EmailSelectionState selection;
    Drawable replyForwardIcon;
    Drawable replyIcon;
    Drawable forwardedIcon;
    
    public EmailListAdapter(Context context, CursorSource emailLoader,
                            int messageType, boolean group) {
        super(context, emailLoader);

        accountIconResolver = new ResourceHelper(context.getResources());
        selection = new EmailSelectionState(context);
        this.messageType = messageType;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        groupByDate = group;
        // The indexer is created here only when grouping is on. Later cursor changes rebuild it
        // only while it is non-null, and setCursorWithSort also requires groupByDate, so an
        // adapter created ungrouped never gets one.
        if (groupByDate) {
            sectionIndexer = new EmailReceivedIndexer(this, getCursor());
        }
        replyForwardIcon = context.getResources().getDrawable(R.drawable.reply_and_forward);
        replyIcon = context.getResources().getDrawable(R.drawable.reply);
        forwardedIcon = context.getResources().getDrawable(R.drawable.forwarded);
    }

    public void setCursorWithType(CursorSource emailLoader, int type) {
        super.setCursor(emailLoader);
        messageType = type;
        // A new indexer is needed because the old one observes and reads the previous cursor.
        if (sectionIndexer != null) {
            sectionIndexer = new EmailReceivedIndexer(this, getCursor());
        }
    }
    
    public void setCursorWithSort(CursorSource emailLoader,  String sortOrder) {
        super.setCursor(emailLoader);
        // Sections need newest-first rows, because the indexer scans in order for the first row of
        // each day band. Any other sort drops the headers.
        if (groupByDate && "delivery_time DESC".equals(sortOrder)) {
            sectionIndexer = new EmailReceivedIndexer(this, getCursor());
        } else {
            sectionIndexer = null;
        }
    }
    
    public void startSelection(SelectionListener listener) {
        selection.setSelectionMode(true);
        selection.setListener(listener);
    }

    public void toggleSelection(EmailRef itemRef) {
        selection.deselect(itemRef);
        
    }
    
    public void clearSelection() {
        selection.clearSelection();
    }
    
    public boolean hasSelection() {
        return selection.hasSelection();
    }

    public EmailRef[] getSelectedItems() {
        return selection.getSelected();
    }

    /**
     * A message is being moved out of the list: it leaves the selection now rather than when the
     * list reloads.
     */
    public void addPendingMove(EmailRef itemRef) {
        selection.deselect(itemRef);
    }

    public void refreshSelection() {
        selection.scheduleCheck();
    }

    @Override
    protected void onDataChanged() {
        super.onDataChanged();
    }
    
    @Override
    public void swapCursor(Cursor cursor) {
        super.swapCursor(cursor);
        // The indexer is rebuilt against the new cursor first, and then the selection is asked to
        // recheck itself against the new data.
        if (sectionIndexer != null) {
            sectionIndexer = new EmailReceivedIndexer(this, getCursor());
        }
        refreshSelection();
    }

    private void setImportanceIcon(int importance, EmailListItemHolder holder) {
        // Importance 3 shows the low-importance icon and 7 the urgent icon; any other value hides
        // the view.
        switch (importance) {
        case 3:
            holder.readIcon.setVisibility(View.VISIBLE);
            holder.readIcon.setImageResource(R.drawable.importance_low);
            break;
        case 7:
            holder.readIcon.setVisibility(View.VISIBLE);
            holder.readIcon.setImageResource(R.drawable.email_sub_urgent);
            break;
        default:
            holder.readIcon.setVisibility(View.GONE);
        }
    }
    
    private int getMeetingIcon(int status, boolean unread) {
        int iconResource;
        // Statuses 0 to 2 share the request icon. Unknown statuses fall back to the plain read or
        // unread envelope.
        switch (status) {
        case 0:
        case 1:
        case 2:
            iconResource = R.drawable.meeting_request;
            break;
        case 3:
            iconResource = R.drawable.meeting_accepted;
            break;
        case 4:
            iconResource = R.drawable.meeting_declined;
            break;
        case 5:
            iconResource = R.drawable.meeting_tentative;
            break;
        case 6:
            iconResource = R.drawable.meeting_cancelled;
            break;
        default:
            if (unread) {
                iconResource = R.drawable.email_list_icon_unread;
            } else {
                iconResource = R.drawable.email_list_icon_read;
            }
            break;
        }

        return iconResource;
    }

    private void bindDate(long receivedTimeInMillis, EmailListItemHolder holder) {
        int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH;
        long newDateMillis = receivedTimeInMillis;
        // Uses three formats: the time alone for today; weekday and time within the last six days,
        // counted from midnight; otherwise a numeric date with no time. Example: on a Wednesday
        // the cutoff is the previous Thursday at 00:00. Friday's mail then shows weekday and time,
        // and the preceding Wednesday's shows a numeric date.
        if (!DateUtils.isToday(receivedTimeInMillis)) {
            long currentTimeInMillis = System.currentTimeMillis();
            calendar.setTimeInMillis(currentTimeInMillis);
            calendar.add(Calendar.DAY_OF_MONTH, -6);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (receivedTimeInMillis >= calendar.getTimeInMillis()) {
                flags |= DateUtils.FORMAT_SHOW_WEEKDAY;
            } else {
                // The time flag is cleared so that older messages show the date only.
                flags &= ~DateUtils.FORMAT_SHOW_TIME;
                flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE;
            }
        }
        String newDate = DateUtils.formatDateTime(context, newDateMillis, flags);
        // The date text goes into the view held as previewView, which is the email_date layout id.
        holder.previewView.setText(newDate);
    }
    
    private void bindReplyForwardIcon(int messageActionType, EmailListItemHolder holder) {
        // Action type 1 or 2 shows the reply icon, 3 the forwarded icon and 4 the combined icon;
        // anything else hides the view.
        switch(messageActionType) {
            case 1:
            case 2:
                holder.threadIcon.setImageDrawable(replyIcon);
                holder.threadIcon.setVisibility(View.VISIBLE);
            break;
        case 3:
            holder.threadIcon.setImageDrawable(forwardedIcon);
            holder.threadIcon.setVisibility(View.VISIBLE);
            break;
            case 4:
                holder.threadIcon.setImageDrawable(replyForwardIcon);
                holder.threadIcon.setVisibility(View.VISIBLE);
            break;
        default:
            holder.threadIcon.setVisibility(View.GONE);
        }
        
    }
    
    private boolean isResponseType(int messageType) {
        switch (messageType) { 
        case 4:
        case 2:
        case 5:
        	return true;
        default:
            return false;
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        EmailListItemHolder holder = (EmailListItemHolder) view.getTag();
        EmailData email = new EmailDataImpl(cursor,context);

        String subject = email.getSubject();
        if(TextUtils.isEmpty(subject)) {
            subject = context.getString(R.string.untitled_subject);
        }
        // The subject goes into the view held as senderView, which is the email_subject layout id.
        // An empty subject falls back to the untitled string.
        holder.senderView.setText(subject);

        // The account icon appears only in grouped mode.
        holder.flagIcon.setVisibility(groupByDate ? View.VISIBLE : View.GONE);
        if (groupByDate) {
            int accountId = email.getAccountId();
            if (accountIcons == null) {
                accountIcons = new HashMap();
            }
            // Only a successful lookup is cached. If no account row matches, nothing is stored, so
            // every later bind of that account queries again and logs the warning below.
            if (!accountIcons.containsKey(accountId)) {
                Cursor c = null;
                try {
                    c = context.getContentResolver().query(
                            Accounts.accountsUri, new String[] {
                                    "name_id"
                            }, "account_id=" + accountId, null, null);
                    if (c.moveToFirst()) {
                        accountIcons.put(accountId, accountIconResolver.getProviderIcon(c.getString(0)));
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            
            Integer flagId = (Integer) accountIcons.get(accountId);
            if (flagId != null) {
                holder.flagIcon.setImageResource(flagId);
            } else {
                Z7Logger.warning("EmailListAdapter", "Account icon missing for account " + accountId);
            }
        }
        
        boolean unread = email.isUnread();
        // The unread state is kept on the holder so that setRowHighlight can restore the matching
        // background after a highlight ends.
        holder.selected = unread;
        
        String sender;
        if (isResponseType(messageType)) {
            sender = email.getAddress2(RecipientType.TO);
        } else {
            sender = email.getSender();
        }

        // Each RFC 822 token contributes its display name or, if it has none, its address, and the
        // tokens are joined with ", ". For example, a list with one named and one bare address
        // shows the name, a comma and the bare address.
        if (! TextUtils.isEmpty(sender)) {
            Rfc822Token[] senderTokens = Rfc822Tokenizer.tokenize(sender);
            StringBuffer tokenizedSender = new StringBuffer(sender.length());
            for (int i = 0; i < senderTokens.length; i++) {
                Rfc822Token senderToken = senderTokens[i];
                if (!TextUtils.isEmpty(senderToken.getName())) {
                    tokenizedSender.append(senderToken.getName());
                } else {
                    tokenizedSender.append(senderToken.getAddress());
                }
                
                // Add comma separators to the tokenized addresses for multiple recipients
                if (i < (senderTokens.length - 1)) {
                    tokenizedSender.append(", ");
                }
            }
            sender = tokenizedSender.toString();
        }

        if (TextUtils.isEmpty(sender)) {
            sender = context.getString(R.string.unknown_address);
        }
        // The sender text goes into the view held as dateView, which is the email_from layout id.
        holder.dateView.setText(sender);
        
        int bgResId;
        if (unread) {
            bgResId = R.color.color150; 
        } else {
            bgResId = R.color.color2;
        }
        // Unread rows get color150 and read rows color2. setRowHighlight uses the same pair.
        holder.attachmentsLayout.setBackgroundResource(bgResId);
        // The tag and listener let the layout report selection of this row back to this adapter,
        // which implements OnSelectedListener.
        holder.attachmentsLayout.setTag(holder);
        holder.attachmentsLayout.setOnSelectedListener(this);

        bindDate(email.getDeliveryTime().getTime(), holder);

        EmailRef emailRef = new EmailRef(email);
        holder.selectBox.setTag(emailRef);
        boolean isSelected = selection.isSelected(emailRef);
        // The listener is detached while the checked state is set. Otherwise, restoring a recycled
        // row's check would be reported to the selection as a user change.
        holder.selectBox.setOnCheckedChangeListener(null);
        holder.selectBox.setChecked(isSelected);
        holder.selectBox.setOnCheckedChangeListener(selection);
        if (selection.isSelectionMode()) {
            holder.selectBox.setVisibility(View.VISIBLE);
        } else {
            holder.selectBox.setVisibility(View.GONE);
        }
        // The icon is reset first because views are recycled. A calendar message shows a status
        // icon only if the event object is present; otherwise a meeting invite shows the voicemail
        // drawable.
        holder.attachmentIcon.setVisibility(View.GONE);
        if(email.hasCalendarEvent()) {
        	CalendarEvent calendarEvent = email.getCalendarEvent();
            if(calendarEvent != null) {
            	int icon = getMeetingIcon(calendarEvent.getStatus(), unread);
            	holder.attachmentIcon.setImageResource(icon);
                holder.attachmentIcon.setVisibility(View.VISIBLE);
            }
        } else {
        	if(email.isMeetingInvite()) {
            	holder.attachmentIcon.setImageResource(R.drawable.voicemail);
                holder.attachmentIcon.setVisibility(View.VISIBLE);
        	}
        }

        // The attachment icon is hidden for calendar messages even when they have attachments. Its
        // drawable depends on isMeetingInvite.
        boolean showAttachmentIcon = !email.hasCalendarEvent() && 
        						     email.hasAttachments();
        holder.priorityIcon.setVisibility(showAttachmentIcon ? View.VISIBLE : View.GONE);
        if(email.isMeetingInvite()) {
            holder.priorityIcon.setImageResource(R.drawable.email_attach_voicemail);
        } else {
            holder.priorityIcon.setImageResource(R.drawable.email_sub_attach_icon);
        }
        
        int importance = email.getImportance();
        setImportanceIcon(importance, holder);
        int actionType = email.getShowAction();
        bindReplyForwardIcon(actionType, holder);
    }

    private void updateSectionHeader(View view, int position, boolean groupByDate) {
        EmailListItemHolder holder = (EmailListItemHolder) view.getTag();

        // A header shows on the first row of each section unless the title is blank, and the row's
        // list_divider view is hidden when the next row falls in a later section. Example: if the
        // indexer maps rows 0-1 to section 0, rows 2-4 to section 1 and rows from 5 to section 2,
        // headers appear at rows 0, 2 and 5 and dividers are hidden on rows 1 and 4.
        if (groupByDate && sectionIndexer != null) {
            int section = sectionIndexer.getSectionForPosition(position);
            if (sectionIndexer.getPositionForSection(section) == position) {
                String title = sectionIndexer.getSections()[section].toString().trim();
                if (!TextUtils.isEmpty(title)) {
                    holder.subjectView.setText(title);
                    holder.headerView.setVisibility(View.VISIBLE);
                } else {
                    holder.headerView.setVisibility(View.GONE);
                }
            } else {
                holder.headerView.setVisibility(View.GONE);
            }
            int nextMessageSection = sectionIndexer.getSectionForPosition(position+1);
            if (nextMessageSection > section) {
                holder.rootView.setVisibility(View.GONE);
            } else {
                holder.rootView.setVisibility(View.VISIBLE);
            }
        } else {
            holder.headerView.setVisibility(View.GONE);
            holder.rootView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Headers are applied after the base adapter binds the row, because bindView is not given
        // the row position.
        View view = super.getView(position, convertView, parent);
        updateSectionHeader(view, position, groupByDate);
        return view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View item = inflater.inflate(R.layout.email_headers_item, null);

        // Child views are looked up once and cached on the tag. bindView, updateSectionHeader and
        // setRowHighlight all read them back from there.
        EmailListItemHolder holder = new EmailListItemHolder(this);

        holder.senderView = (TextView) item.findViewById(R.id.email_subject);
        holder.dateView = (TextView) item.findViewById(R.id.email_from);
        holder.previewView = (TextView) item.findViewById(R.id.email_date);
        holder.attachmentIcon = (ImageView) item.findViewById(R.id.email_state_icon);
        holder.flagIcon = (ImageView) item.findViewById(R.id.account_icon);
        holder.readIcon = (ImageView) item.findViewById(R.id.mail_importance_icon);
        holder.priorityIcon = (ImageView) item.findViewById(R.id.mail_attachment_icon);
        holder.headerView = item.findViewById(R.id.header);
        holder.subjectView = (TextView) item.findViewById(R.id.header_text);
        holder.rootView = item.findViewById(R.id.list_divider);
        holder.attachmentsLayout = (ListAdapterLinearLayout) item.findViewById(R.id.header_item_layout);
        holder.threadIcon = (ImageView) item.findViewById(R.id.mail_reply_and_forward_icon);
        holder.selectBox = (CheckBox) item.findViewById(R.id.mail_selection_checkbox);
        
        item.setTag(holder);

        return item;
    }
    
    @Override
    public void setRowHighlight(View row, boolean isHighlight) {
        EmailListItemHolder holder = (EmailListItemHolder) row.getTag();
        // While the row is highlighted its own background is cleared. On release it returns to the
        // read or unread colour stored in holder.selected.
        if (isHighlight) {
            row.setBackgroundResource(0);
        } else {
            int bgResId;
            if (holder.selected) {
                bgResId = R.color.color150; 
            } else {
                bgResId = R.color.color2;
            }
            row.setBackgroundResource(bgResId);
        }
    }
}
