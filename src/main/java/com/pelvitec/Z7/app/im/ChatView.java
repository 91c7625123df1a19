/*
 * Shows one instant-messaging conversation: a header with the contact's nickname, presence and
 * account icons, the message history list, a compose field with a smiley picker, and a panel for
 * answering subscription requests. loadChat reads the contact row through a managed cursor, looks
 * up network status and the account's service, then calls registerHandler to fill the fields and
 * ask the service for presence. showSubscription is a second entry point that needs no chat row.
 * The host activity drives the view through resume, pause and destroy, which start or requery the
 * message query and register or unregister the two listeners. viewState decides which panel is
 * shown and whether input is enabled, and a single delayed requery runnable is kept on the dialog
 * handler.
 */
package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.AppUtility;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.AlertDialogHandler;
import com.pelvitec.Z7.account2.ClientAccountManager;
import com.pelvitec.Z7.account2.HandlerCallback;
import com.pelvitec.Z7.buddy.roster.InstantMessagingService;
import com.pelvitec.Z7.common.contract.Accounts;
import com.pelvitec.Z7.common.contract.Contacts;
import com.pelvitec.Z7.common.contract.Messages;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import android.text.InputType;

public class ChatView extends LinearLayout {
   /**
    * Token for every message query on queryHandler, so that startQuery can cancel a still-pending
    * earlier query before it issues a new one.
    */
   private static final int CHAT_QUERY_TOKEN = 10;

   /**
    * Values for viewState, set through setViewState; VIEW_CHAT enables input, and the other three
    * states disable it.
    */
   private static final int VIEW_CHAT = 1;

   private static final int VIEW_INVITATION = 2;

   private static final int VIEW_SUBSCRIPTION = 3;

   private static final int VIEW_UNAVAILABLE = 4;

   /**
    * Column order matters: loadChatRow and loadChat read by index (0 _id, 1 account, 2 username, 3
    * nickname, 4 mode, 5 status, 6 fromSubscriptionStatus, 8 avatars_data), so inserting or
    * reordering columns shifts every read.
    */
   static final String[] CHAT_PROJECTION = { "_id", "account", "username", "nickname", "mode", "status",
         "fromSubscriptionStatus", "last_unread_message", "avatars_data", "toSubscriptionStatus" };

   static final StyleSpan BOLD_SPAN = new StyleSpan(Typeface.BOLD);
   static final StyleSpan NORMAL_SPAN = new StyleSpan(Typeface.NORMAL);

   static final String[] SENDER_PROJECTION = { "_id", "sender" };

   ListView historyList;
   EditText inputField;
   private ImageButton smileyButton;
   private Button sendButton;
   private TextView titleView;
   private ImageView statusIconView;
   private ImageView accountIconView;
   private TextView myAccountView;
   private TextView titleTextView;
   private View warningView;
   private TextView warningTextView;

   ImageView avatarView;

   private ChatQueryHandler queryHandler;

   ChatEventListener chatEventListener;

   ClientApplication application;

   AlertDialogHandler handler;

   IncomingMessageListener incomingListener;

   MessageCursorAdapter messageAdapter;

   /**
    * Contact row from activity.managedQuery in loadChat; it stays null after showSubscription,
    * which isClosed reports as closed.
    */
   Cursor cursor;

   /**
    * Overwritten from column 0 on every loadChatRow, so a reload can change it.
    */
   long chatId;

   InstantMessagingService service;

   Activity activity;

   Drawable avatarDrawable;

   private AlertDialog smileyDialog;

   String username;

   String nickname;

   int accountId;

   String accountAddress;

   String myAccountName;

   Context context;

   /**
    * Set when some other account row has the same address as this chat's account; updateTitle then
    * shows myAccountName so the two can be told apart.
    */
   boolean hasDuplicateAccount;

   /**
    * Read from column 6; the value 2 is treated as blocked by updateTitle, updateStatusIcon and
    * updateViewState.
    */
   private int subscriptionState;

   /**
    * Read from column 4; updateViewState treats 7 as unavailable, the same value the
    * network-unavailable branches pass to PresenceHelper.
    */
   private int presenceMode;

   private String presenceStatus;

   SmileyLinkifier linkifier;

   private EmoAdapter smileyAdapter;

   /**
    * Zero until setViewState first runs, which matches none of the VIEW_ constants, so resume
    * skips the message query until a state has been chosen.
    */
   private int viewState;

   /**
    * Flipped by toggleDeleteMode, which shows either the delete layout or the footer, never both.
    */
   boolean deleteMode = false;

   /**
    * Whether presence data can be received for the chat's account.
    */
   boolean networkAvailable = true;

   /**
    * Grid adapter for the smiley picker dialog.
    */
   public static class EmoAdapter extends BaseAdapter {

      /**
       * Values returned by getItem; they come from the string array until loadSmileys replaces
       * them.
       */
      String[] smileyTexts;

      /**
       * Parallel to smileyTexts by index; getCount uses its length, and it holds only zeros until
       * loadSmileys fills it.
       */
      int[] smileyIcons;

      final ChatView chatView;

      /**
       * Reads resources through chatView.application, so the ChatView must set its application
       * field before it creates this adapter.
       */
      public EmoAdapter(ChatView chatView) {
         this.chatView = chatView;

         smileyTexts = chatView.application.getResources().getStringArray(
               com.valrevio.Z7.R.array.smiley_texts_gtalk);
         smileyIcons = new int[smileyTexts.length];
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         ImageView image;

         // Reuses a recycled cell when one is given; otherwise it builds a 53 dp square image that
         // scales the icon to fit inside.
         if (convertView == null) {
            image = new ImageView(chatView.application);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setLayoutParams(new AbsListView.LayoutParams(chatView.dpToPx(53),
                  chatView.dpToPx(53)));
         } else {
            image = (ImageView) convertView;
         }

         image.setImageResource(smileyIcons[position]);
         return image;
      }

      @Override
      public final int getCount() {
         return smileyIcons.length;
      }

      @Override
      public final Object getItem(final int position) {
         return smileyTexts[position];
      }

      @Override
      public final long getItemId(final int position) {
         return position;
      }

      /**
       * Rebuilds both arrays from SmileyLinkifier.emoticons after duplicate values are removed, in
       * the LinkedHashMap's order. The shared index j keeps text and icon aligned, so grid
       * position n inserts the text drawn at n.
       */
      public void loadSmileys(String username) {
         LinkedHashMap<String, Integer> emoticons = AppUtility.removeDuplicateValues(SmileyLinkifier.emoticons);
         smileyTexts = new String[emoticons.size()];
         smileyIcons = new int[emoticons.size()];

         int j = 0;
         for (Map.Entry<String, Integer> entry : emoticons.entrySet()) {
            smileyTexts[j] = entry.getKey();
            smileyIcons[j] = entry.getValue();
            j++;
         }
      }
   }

   static final void log(final String message) {
      Z7Logger.fine("Z7", "<ChatView> " + message);
   }

   /**
    * The context must be an Activity whose application is a ClientApplication, or the casts fail.
    * Both listeners share one AlertDialogHandler, and EmoAdapter is created last because its
    * constructor reads application.
    */
   public ChatView(final Context context, final AttributeSet attrs) {
      super(context, attrs);
      this.context = context;
      this.activity = (Activity) context;
      this.application = (ClientApplication) activity.getApplication();
      this.handler = new AlertDialogHandler(activity);
      this.chatEventListener = new ChatEventListener(this, handler);
      this.incomingListener = new IncomingMessageListener(this, handler);
      this.smileyAdapter = new EmoAdapter(this);
   }

   /**
    * Registered on every resume but removed only in destroy, whereas incomingListener is removed
    * in pause.
    */
   void registerChatListener() {
      application.registerListener(this.chatEventListener);
   }

   void unregisterChatListener() {
      application.unregisterListener(this.chatEventListener);
   }

   /**
    * Every id looked up here must exist in the inflated layout, because listeners are attached to
    * the results at once. Dividers are removed, and normal transcript mode scrolls to new items
    * only while the end of the list is already visible.
    */
   @Override
   protected void onFinishInflate() {
      avatarView = (ImageView) findViewById(R.id.avatar);
      statusIconView = (ImageView) findViewById(R.id.statusIcon);
      accountIconView = (ImageView) findViewById(R.id.accountIcon);
      titleView = (TextView) findViewById(R.id.title);
      titleTextView = (TextView) findViewById(R.id.titleText);
      myAccountView = (TextView) findViewById(R.id.titleMyAccount);
      historyList = (ListView) findViewById(R.id.history);
      inputField = (EditText) findViewById(R.id.edtInput);
      sendButton = (Button) findViewById(R.id.btnSend);
      historyList.setOnItemClickListener(itemClickListener);
      historyList.setFooterDividersEnabled(false);
      historyList.setHeaderDividersEnabled(false);
      historyList.setDividerHeight(0);
      historyList.setDivider(null);
      historyList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
      smileyButton = (ImageButton) findViewById(R.id.smiley_button);
      smileyButton.setOnClickListener(new SmileyButtonClickListener(this));

      warningView = findViewById(R.id.warning);
      warningTextView = (TextView) findViewById(R.id.warningText);

      final Button btnApproveSubscription = (Button) findViewById(R.id.btnApproveSubscription);
      final Button btnDeclineSubscription = (Button) findViewById(R.id.btnDeclineSubscription);
      btnApproveSubscription.setOnClickListener(new ApproveClickListener(this));
      btnDeclineSubscription.setOnClickListener(new DeclineClickListener(this));
      inputField.addTextChangedListener(new InputTextWatcher(this));
      inputField.setOnKeyListener(new ChatKeyListener(this));
      sendButton.setOnClickListener(new SendButtonClickListener(this));
   }

   /**
    * True only when the trimmed text is at most 5 characters, has at least one ImageSpan and
    * matches an emoticon key exactly. For example, ":)" with one span passes that check, and a
    * 6-character string always returns false even if it is made only of smileys.
    */
   final boolean isOnlySmileys() {
      int numSmiley = inputField.getText().getSpans(0, inputField.getText().length(), ImageSpan.class).length;
      String text = inputField.getText().toString().trim();
      if (text.length() <= 5) {
         return numSmiley > 0 ? isEmoticon(text) : false;
      }

      return false;
   }

   /**
    * The chat cursor read after the message query must already come from loadChat; failures there
    * are only logged. paused is cleared before the pending requery is handled, and both listeners
    * are registered last.
    */
   public void resume() {
      if (viewState == VIEW_CHAT || viewState == VIEW_UNAVAILABLE) {
         final Cursor adapterCursor = getCursorFromAdapter();
         if (adapterCursor == null) {
            // No cursor on the adapter yet: this is the first query, so it is started
            // asynchronously through ChatQueryHandler.
            startQuery();
         } else {
            requeryOrRefresh();
         }

         final boolean cursorRequeried = cursor.requery();
         final boolean cursorHasMessages = cursor.moveToFirst();
         if (!cursorRequeried || !cursorHasMessages) {
            Z7Logger.fine("ChatView", "onResume(): Failed to requery chat " + chatId);
         }
      }

      // Show keyboard if appropriate
      if (inputField.isEnabled()) {
         final InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
         // The keyboard is shown 500 ms later on a new Handler, not at once.
         new Handler().postDelayed(new ShowKeyboardRunnable(this, im), 500);
      }

      paused = false;

      // The flag is consumed once. requeryChatRunnable is passed as whenCancelled, and an
      // exception from the buddy refresh is logged at SEVERE so that listener registration below
      // still runs.
      if (requeryPending) {
         requeryPending = false;
         // Requery after a slight delay
         scheduleRequery(100, requeryChatRunnable);
         try {
            service.buddy(username).refresh();
         } catch (Exception e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
               Z7Logger.log(Level.SEVERE, "ChatView", e.getMessage(), e);
            }
         }
      }

      // Register for events
      registerChatListener();
      application.registerListener(incomingListener);
   }

   /**
    * Is the chat view paused?
    */
   boolean paused = false;

   /**
    * Whether a requery is to be run when the view resumes.
    */
   boolean requeryPending = false;

   /**
    * The adapter cursor is only deactivated, not closed, so resume can requery it. Pending
    * requeries are cancelled so nothing runs while the view is hidden, but the chat listener stays
    * registered.
    */
   public void pause() {
      final Cursor adapterCursor = getCursorFromAdapter();
      if (adapterCursor != null) {
         adapterCursor.deactivate();
      }

      cancelRequery();
      hideKeyboard();

      paused = true;

      application.unregisterListener(incomingListener);
   }

   /**
    * Only the adapter's message cursor is closed here; the chat cursor came from managedQuery and
    * is left to the activity.
    */
   public void destroy() {
      final Cursor adapterCursor = getCursorFromAdapter();
      if (adapterCursor != null) {
         adapterCursor.close();
      }

      unregisterChatListener();
   }

   /**
    * Uses the compose field's window token, so it acts on the window this view is attached to.
    */
   private void hideKeyboard() {
      ((InputMethodManager) application.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
            inputField.getWindowToken(), 0);
   }

   /**
    * <p>
    * Reloads various information about the chat from the cursor and queries the chat from the service. Note: assumes
    * that the chat cursor and chat service are non-null.
    * </p>
    */
   final void registerHandler() {
      // Captured before loadChatRow overwrites chatId, so ChatQueryCallback is given the id the
      // view held before this reload; results come back on the dialog handler's looper.
      final long chatIdBeforeReload = chatId;
      loadChatRow();
      service.getPresence(new HandlerCallback(handler.getLooper(), new ChatQueryCallback(this, chatIdBeforeReload)));
   }

   /**
    * Fills the view's fields from the cursor's current row and the accounts table. For example, if
    * accounts 3 and 5 share address a@b and this chat belongs to 3, myAccountName comes from row 3
    * and hasDuplicateAccount becomes true because of row 5.
    */
   private void loadChatRow() {
      chatId = cursor.getLong(0);
      accountId = cursor.getInt(1);
      accountAddress = ClientAccountManager.findAccountRecord(accountId, getContext()).getAddress();
      // Reset before the scan so a reload does not keep a true value left over from an earlier
      // row.
      hasDuplicateAccount = false;
      subscriptionState = cursor.getInt(6);
      Cursor c = application.getContentResolver().query(Accounts.accountsUri,
            new String[] { "account_id", "user_name", "name_id" }, ImFront.ACCOUNT_FILTER, null,
            null);
      try {
         // Own account name, and whether another account has the same address
         while (c.moveToNext()) {
            if (c.getLong(0) == accountId) {
               myAccountName = c.getString(1);
            } else if (c.getString(2).equals(accountAddress)) {
               hasDuplicateAccount = true;
            }
         }
      } finally {
         if (c != null)
            c.close();
      }

      // Load smiley mapping
      if (linkifier == null) {
         linkifier = new SmileyLinkifier(activity, context.getResources(), accountAddress);
      }
      smileyAdapter.loadSmileys(accountAddress);

      presenceMode = cursor.getInt(4);
      presenceStatus = cursor.getString(5);
      username = cursor.getString(2);
      nickname = cursor.getString(3);
      final byte[] avatarData = cursor.getBlob(8);
      avatarDrawable = decodeAvatar(avatarData);
   }

   /**
    * Returns null when there is no avatar data; otherwise it wraps whatever BitmapFactory decodes
    * from the whole array.
    */
   Drawable decodeAvatar(byte[] avatarData) {
      Drawable avatar = null;
      if (avatarData != null) {
         final Bitmap bitmap = BitmapFactory.decodeByteArray(avatarData, 0, avatarData.length);
         avatar = new BitmapDrawable(bitmap);
      }
      return avatar;
   }

   /**
    * Presence text precedence: no network gives the offline string; otherwise a blocked
    * subscription (2) gives presence_blocked, an empty status falls back to the mode's string, and
    * a custom status scrolls as a marquee. The account line is shown only when hasDuplicateAccount
    * is set.
    */
   final void updateTitle() {
      titleView.setText(nickname);

      if (hasDuplicateAccount) {
         myAccountView.setVisibility(TextView.VISIBLE);
         myAccountView.setText(myAccountName);
      } else {
         myAccountView.setVisibility(TextView.GONE);
      }

      if (networkAvailable) {
         final boolean blocked = subscriptionState == 2;
         if (blocked) {
            titleTextView.setText(R.string.presence_blocked);
         } else if (TextUtils.isEmpty(presenceStatus)) {
            titleTextView.setText(this.getResources().getText(PresenceHelper.getPresenceString(this.presenceMode)));
         } else {
            titleTextView.setText(this.presenceStatus);
            // if its too long, it'll get ellipsized.
            titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleTextView.setMarqueeRepeatLimit(-1); // repeat forever
            titleTextView.setSelected(true); // needed to ensure the marquee scrolling starts automatically
         }
      } else {
         // Network unavailable: show the offline presence text
         titleTextView.setText(this.getResources().getText(PresenceHelper.getPresenceString(7)));
      }
   }

   /**
    * Same precedence as updateTitle: no network gives the offline icon, then blocked gives the
    * platform busy icon, and otherwise the icon comes from presenceMode.
    */
   final void updateStatusIcon() {
      statusIconView.setVisibility(VISIBLE);
      int presenceIconId;
      if (networkAvailable) {
         final boolean blocked = subscriptionState == 2;
         if (blocked) {
            presenceIconId = android.R.drawable.presence_busy;
         } else {
            presenceIconId = PresenceHelper.getPresenceIcon(presenceMode);
         }
      } else {
         // Update status icon to 'Offline' if network data will not be received
         presenceIconId = PresenceHelper.getPresenceIcon(7);
      }
      statusIconView.setImageResource(presenceIconId);
   }

   /**
    * The value from AppUtility.getAccountStatus is used directly as a drawable resource id.
    */
   final void updateAccountIcon() {
      accountIconView.setVisibility(VISIBLE);
      int accountStatus = AppUtility.getAccountStatus(context, accountId);
      accountIconView.setImageResource(accountStatus);
   }

   /**
    * On a null or empty result the activity is finished and service stays null. accountId is read
    * early because the network check and getContentStore need it, and registerHandler must run
    * before the refresh because it sets username.
    */
   public void loadChat(final long chatId) {
      final Uri chatUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, chatId);
      cursor = activity.managedQuery(chatUri, CHAT_PROJECTION, null, null, null);
      if (cursor == null || !cursor.moveToFirst()) {
         log("Failed to query chat: " + chatId);
         activity.finish();
      } else {
         this.accountId = cursor.getInt(1);

         // Fall back to "available" if the status cannot be read
         try {
            // Any failure reading the status counts as available, so the chat is not shown as
            // offline because of a lookup error.
            this.networkAvailable = AppUtility.hasSecondaryStatus(this.context, this.accountId);
         } catch (Exception e) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
               Z7Logger.log(Level.WARNING, "ChatView", "Could not obtain network status", e);
            }
            this.networkAvailable = true;
         }
         service = application.createImSession(this.activity).getContentStore(accountId);

         registerHandler();

         service.buddy(username).refresh();
      }
   }

   /**
    * Entry point for a pending subscription with no chat cursor. service and username are set
    * before setViewState, and VIEW_SUBSCRIPTION makes resume skip the message query.
    */
   public void showSubscription(final int accountId, final String username) {
      this.service = application.createImSession(this.activity).getContentStore(accountId);
      this.accountId = accountId;
      this.username = username;
      setViewState(VIEW_SUBSCRIPTION);
      ((TextView) findViewById(R.id.txtSubscription)).setText(context.getString(R.string.subscription_prompt, username));
      titleView.setText(context.getString(R.string.chat_with, username));
      service.buddy(username).refresh();
   }

   /**
    * Approves through the buddy and closes the screen straight away, without waiting for a result.
    */
   void approveSubscription() {
      Z7Logger.finest("ChatView", "approveSubsription()");
      service.buddy(username).approveSubscription(null);
      activity.finish();
   }

   void declineSubscription() {
      Z7Logger.finest("ChatView", "declineSubscription()");
      service.buddy(username).declineSubscription(null);
      activity.finish();
   }

   /**
    * VIEW_CHAT hides both panels and enables input. Invitation and subscription disable input,
    * show their panel and focus its accept button, while VIEW_UNAVAILABLE only disables input and
    * leaves the panels as they are.
    */
   private void setViewState(final int state) {
      viewState = state;

      if (state == VIEW_CHAT) {
         final View invitation = findViewById(R.id.invitationPanel);
         invitation.setVisibility(GONE);
         final View subscription = findViewById(R.id.subscription);
         subscription.setVisibility(GONE);
         setInputEnabled(true);
      } else if (state == VIEW_INVITATION) {
         setInputEnabled(false);
         final View invitation = findViewById(R.id.invitationPanel);
         invitation.setVisibility(VISIBLE);
         final View accept = findViewById(R.id.btnAccept);
         accept.requestFocus();
      } else if (state == VIEW_SUBSCRIPTION) {
         setInputEnabled(false);
         final View subscription = findViewById(R.id.subscription);
         subscription.setVisibility(VISIBLE);
         final View accept = findViewById(R.id.btnApproveSubscription);
         accept.requestFocus();
      } else if (state == VIEW_UNAVAILABLE) {
         setInputEnabled(false);
      }
   }

   /**
    * <p>
    * Current enabled state of the input related widgets; null until it is first set.
    * </p>
    */
   private Boolean inputEnabled = null;

   /**
    * <p>
    * Completely enables or disables the controls related to chat input, if the new state differs from the current
    * one.
    * </p>
    * 
    * @param enabled
    *           true if the controls should be enabled
    */
   private void setInputEnabled(final boolean enabled) {
      // Return if the new state is the same as the original one
      if (inputEnabled != null && enabled == inputEnabled) {
         return;
      }
      inputEnabled = enabled;
      inputField.setEnabled(enabled);
      inputField.setFocusableInTouchMode(enabled);
      inputField.setFocusable(enabled);
      sendButton.setEnabled(enabled);
      smileyButton.setEnabled(enabled);

      // Enabling reattaches the history adapter, creating it on first use; disabling detaches it,
      // so the history list is empty while input is off.
      if (enabled) {
         inputField.requestFocus();
         inputField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
         historyList.setAdapter(getMessageAdapter());
      } else {
         historyList.setAdapter(null);
      }
   }

   /**
    * Reuses one ChatQueryHandler and cancels any pending query with the same token first. The
    * message URI depends on accountId and username, so both must already be set.
    */
   final void startQuery() {
      if (queryHandler == null) {
         queryHandler = new ChatQueryHandler(this, context);
      } else {
         queryHandler.cancelOperation(CHAT_QUERY_TOKEN);
      }

      final Uri messageUri = Messages.buildMessageUri(accountId, username);
      queryHandler.startQuery(CHAT_QUERY_TOKEN, null, messageUri, null, null, null, null);
   }

   /**
    * The only requery runnable; at most one is ever posted, and it goes back to null after
    * cancelRequery.
    */
   private RequeryCallbackRunnable requeryCallback = null;

   /**
    * An existing runnable is removed and reposted, so calls merge into one run. whenCancelled is
    * taken only when a new runnable is created: scheduleRequery(100, r) followed by
    * scheduleRequeryDelayed(500) runs once, 500 ms after the second call, still carrying r.
    */
   void scheduleRequery(long delayMillis, Runnable whenCancelled) {
      if (requeryCallback == null) {
         requeryCallback = new RequeryCallbackRunnable(this, whenCancelled);
      } else {
         handler.removeCallbacks(requeryCallback);
      }
      log("scheduleRequery");
      handler.postDelayed(requeryCallback, delayMillis);
   }

   void scheduleRequeryDelayed(long delayMillis) {
      scheduleRequery(delayMillis, null);
   }

   void cancelRequery() {
      if (requeryCallback != null) {
         if (Log.isLoggable("Z7", Log.DEBUG)) {
            log("cancelRequery");
         }
         handler.removeCallbacks(requeryCallback);
         requeryCallback = null;
      }
   }

   Runnable requeryChatRunnable = new RequeryChatRunnable(this);

   /**
    * While the list is flinging, the requery is deferred by marking the adapter; getMessageAdapter
    * creates the adapter first, so messageAdapter is non-null on the next line.
    */
   final void requeryOrRefresh() {
      if (getMessageAdapter().isFlinging()) {
         messageAdapter.setPendingRefresh(true);
      } else {
         final Cursor adapterCursor = getCursorFromAdapter();
         if (adapterCursor != null) {
            adapterCursor.requery();
         }
      }
   }

   /**
    * Created lazily with no cursor and attached to the list once; the query later supplies the
    * cursor.
    */
   final MessageCursorAdapter getMessageAdapter() {
      if (messageAdapter == null) {
         messageAdapter = new MessageCursorAdapter(this, activity, null);
         historyList.setAdapter(messageAdapter);
      }

      return messageAdapter;
   }

   private Cursor getCursorFromAdapter() {
      return getMessageAdapter().getCursor();
   }

   private final AdapterView.OnItemClickListener itemClickListener = new LinkItemClickListener(this);

   /**
    * Replaces the current selection with the smiley-converted text, relinkifies the whole buffer
    * and puts the caret after the insertion. For example, "ab" with the caret at 1 plus ":)" gives
    * "a:)b", with the caret at 1 plus the length of the converted text. linkifier must already
    * exist from loadChatRow.
    */
   public void insertText(String text) {
      int start = this.inputField.getSelectionStart();
      int end = this.inputField.getSelectionEnd();
      String orgText = inputField.getText().toString();
      CharSequence newText = linkifier.applySmileys(text);

      StringBuffer buffer = new StringBuffer(orgText.substring(0, start));
      buffer.append(newText).append(orgText.substring(end));

      SpannableStringBuilder ssb = new SpannableStringBuilder();
      ssb.append(linkifier.linkify(buffer));
      inputField.setText(ssb);
      inputField.setSelection(start + newText.length());
      updateSendButton();
   }

   /**
    * Blocks through the buddy and closes the screen without waiting for a result.
    */
   public void blockContact() {
      service.buddy(username).block(null);
      activity.finish();
   }

   /**
    * Ends the chat with the contact, which deletes its messages, and closes the screen.
    */
   public void endConversation() {
      service.buddy(username).endChat(null);
      activity.finish();
   }

   /**
    * Starts at -1 so the first bind always marks the chat read.
    */
   private int readMessageCount = -1;

   /**
    * The newest message is on screen: the chat is marked read, once for each message count, so
    * that the requery this causes does not mark it again.
    */
   void onLastMessageBound() {
      // For example, 12 rows mark the chat read and store 12; rebinding with 12 does nothing; a
      // new message makes 13 and marks it again.
      final int count = historyList.getCount();
      if (count != readMessageCount) {
         readMessageCount = count;
         service.buddy(username).markAsRead();
      }
   }

   /**
    * Yes goes to ConfirmDialogClickListener; No has no listener and only dismisses the dialog.
    */
   public Dialog createBlockDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      return builder
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.im_block_contact)
            .setMessage(getResources().getString(R.string.im_block_contact_confirm, nickname))
            .setPositiveButton(R.string.button_yes, new ConfirmDialogClickListener(this))
            .setNegativeButton(R.string.button_no, null).create();
   }

   public int getAccountId() {
      return accountId;
   }

   public String getUsername() {
      return username;
   }

   /**
    * Whitespace-only text is ignored, but non-blank text is sent untrimmed. Without a service the
    * typed text stays in the field; after a send the field is cleared, refocused and the list
    * scrolls to its last row.
    */
   final void sendMessage() {
      final String body = inputField.getText().toString();
      if (!TextUtils.isEmpty(body.trim())) {
         if (service == null) {
            // No service to send with: only hide the keyboard
            hideKeyboardIfLandscape();
            return;
         }

         service.buddy(username).sendMessage(body);

         inputField.setText("");
         inputField.requestFocus();
         updateSendButton();

         // Scroll to bottom again
         historyList.setSelection(historyList.getCount() - 1);

         hideKeyboardIfLandscape();
      }
   }

   void scrollToBottom() {
      historyList.setSelection(historyList.getCount() - 1);
   }

   /**
    * Whether the compose field takes several lines, so that Enter inserts a newline.
    */
   boolean isMultiLineMode() {
      // Tests the multi-line flag bit in the field's input type.
      return (inputField.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
   }

   /**
    * Hides the keyboard only in landscape, so in portrait it stays open for the next message.
    */
   private void hideKeyboardIfLandscape() {
      if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
         hideKeyboard();
      }
   }

   /**
    * Key, touch and trackball events all call onUserInput before normal dispatch, and super's
    * result is returned unchanged.
    */
   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {
      onUserInput();
      return super.dispatchKeyEvent(event);
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent ev) {
      onUserInput();
      return super.dispatchTouchEvent(ev);
   }

   @Override
   public boolean dispatchTrackballEvent(MotionEvent ev) {
      onUserInput();
      return super.dispatchTrackballEvent(ev);
   }

   private void onUserInput() {
   }

   /**
    * Multiplies by the display density and truncates: 53 dp at density 1.5 gives 79.5, so 79 px.
    */
   int dpToPx(int dp) {
      Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      DisplayMetrics displaymetrics = new DisplayMetrics();
      display.getMetrics(displaymetrics);
      return (int) (dp * displaymetrics.density);
   }

   /**
    * Exact, case-sensitive match against the emoticon keys, scanned one entry at a time.
    */
   private boolean isEmoticon(String str) {
      final Map<String, Integer> enginePair = SmileyLinkifier.emoticons;

      boolean isEmoticon = false;
      for (Map.Entry<String, Integer> entry : enginePair.entrySet()) {
         if (str.equals(entry.getKey())) {
            isEmoticon = true;
            break;
         }
      }

      return isEmoticon;
   }

   /**
    * Built once and cached, so later calls return the same dialog and grid, which keeps reading
    * smileyAdapter.
    */
   public Dialog getSmileyDialog() {
      if (smileyDialog == null) {
         LayoutInflater factory = LayoutInflater.from(activity);

         View view = factory.inflate(R.layout.im_smiley_menu_item, null);
         GridView gridView = (GridView) view.findViewById(R.id.emoticonGrid);
         gridView.setAdapter(smileyAdapter);
         gridView.setOnItemClickListener(new SmileyItemClickListener(this));

         AlertDialog.Builder builder = new AlertDialog.Builder(activity);
         builder.setView(view);
         builder.setTitle(this.context.getString(R.string.emo_dialog_title));
         builder.setCancelable(true);
         smileyDialog = builder.create();
      }
      return smileyDialog;
   }

   public void toggleDeleteMode() {
      deleteMode = !deleteMode;
      findViewById(R.id.chatDeleteLayout).setVisibility(deleteMode ? View.VISIBLE : View.GONE);
      findViewById(R.id.chatFooterLayout).setVisibility(deleteMode ? View.GONE : View.VISIBLE);
   }

   /**
    * Any non-empty text enables Send, including whitespace that sendMessage then ignores.
    */
   final void updateSendButton() {
      final boolean hasContent = inputField.getText().length() != 0;
      sendButton.setEnabled(hasContent);
   }

   /**
    * Any one of presence mode 7, a blocked subscription (2) or no network makes the chat
    * unavailable; for example, mode 7 with the network up still disables input.
    */
   void updateViewState(final int presenceMode) {
      if (presenceMode == 7) {
         setViewState(VIEW_UNAVAILABLE);
      } else if (subscriptionState == 2) {
         setViewState(VIEW_UNAVAILABLE);
      } else if (!networkAvailable) {
         setViewState(VIEW_UNAVAILABLE);
      } else {
         setViewState(VIEW_CHAT);
      }
   }

   public long getChatId() {
      return chatId;
   }

   /**
    * Also true when no chat was loaded, such as after showSubscription, because cursor is then
    * null.
    */
   final boolean isClosed() {
      return activity.isFinishing() || cursor == null || cursor.isClosed();
   }
}
