/*
 * An Android activity that acts as the home screen. It shows a gallery of contacts, and for the
 * chosen contact it shows a name, photo, status bubble, a grid of services and a list of events.
 * onCreate picks one of three paths: an invitation link is forwarded and the activity finishes; a
 * missing chat account opens the provisioning screen and finishes; otherwise the views are built,
 * the service is started and handler messages are scheduled. The contacts gallery cursor can be
 * replaced by search results and restored with refreshContacts. onDestroy closes the adapters'
 * cursors, unregisters the two observers and clears pending handler messages.
 */
package com.pelvitec.app.ping;

import static com.pelvitec.Z7.app.ping.ui.PingUiCommons.getBubbleIcon;
import static com.pelvitec.Z7.app.ping.ui.PingUiCommons.getContactDisplayName;
import static com.pelvitec.Z7.app.ping.ui.PingUiCommons.getTransparency;
import static com.pelvitec.Z7.app.ping.ui.PingUiCommons.hasPingChatAccount;
import static com.pelvitec.Z7.app.ping.ui.PingUiCommons.isPushApplicationsConfigured;
import static com.pelvitec.Z7.app.ping.ui.PingUiCommons.startPingService;
import static com.pelvitec.Z7.common.contact.EnabledServices.getServiceFilter;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.app.ping.adapters.ABDataAdapter;
import com.pelvitec.app.ping.AccountObserverRegistry;
import com.pelvitec.app.ping.EventsAdapter;
import com.pelvitec.Z7.app.ping.adapters.ServiceGridAdapter;
import com.pelvitec.Z7.app.ping.adapters.ServiceStatusObserver;
import com.pelvitec.Z7.app.ping.ui.PingUiProjections;
import com.pelvitec.Z7.common.contact.AddressBookUtils;
import com.pelvitec.Z7.common.contact.ContactAction;
import com.pelvitec.Z7.common.contact.HotButtonContract;
import com.pelvitec.Z7.common.contact.PingContactsContract;
import com.pelvitec.Z7.common.contact.PingEvents;
import com.pelvitec.Z7.shared.PnCallbackCode;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.customui.Z7Gallery;

import java.util.ArrayList;
import java.util.logging.Level;
import com.pelvitec.Z7.app.ping.ui.PingUiCommons;

public class PingHomeScreen extends PingAppBaseActivity implements FlingFilter {
    private static final String TAG = "PingHomeScreen";
    /**
     * Built with this activity when the object is created; showContact asks it for the photo of
     * the chosen contact, keyed by nid.
     */
    ContactPhotoCache avatarCache = new ContactPhotoCache(this);
    Gallery extraIconsGallery;

    /**
     * Created in initViews around the main layout. dispatchTouchEvent asks it first, before normal
     * dispatch.
     */
    private OutsideTouchHider touchHandler;
    /**
     * Decoded only on the normal onCreate path, not when the activity finishes early.
     */
    protected Bitmap defaultPhoto;

    private ListView eventsList;

    private GridView servicesGrid;

    private ViewGroup interactionFrame;

    private ImageView settingsButton;

    TextView friendName;
    private ImageView friendStatus;
    private ImageView friendPhoto;

    SimpleCursorAdapter extraIconsAdapter;
    private SimpleCursorAdapter contactsAdapter;
    EventsAdapter eventsAdapter;
    private ServiceGridAdapter servicesAdapter;

    private AccountObserverRegistry contactLookupAdapter;
    private ServiceStatusObserver presenceTracker;

    private Z7Gallery contactsGallery;
    private ViewGroup mainScreenLayout;

    /**
     * Starts true, so the call from initViews changes nothing when extra icons exist. With zero
     * icons it flips to false and the basic background is put in place.
     */
    private boolean frameExtended = true;
    /**
     * Set only at the end of the normal onCreate path. onDestroy turns notifications off only when
     * this is true, so instances that finished early skip that step.
     */
    private boolean initialized = false;

    /**
     * Receives the delayed messages 2 and 3 sent during setup. onDestroy removes messages 1 and 3
     * and then sets this field to null.
     */
    private Handler homeHandler = new PingHomeHandler(this);
    /**
     * Each listener and binder field below is a helper object given this activity when it is
     * built; the setup methods attach them to their views.
     */
    AdapterView.OnItemClickListener serviceClickListener = new ContactItemClickListener(this);

    AdapterView.OnItemLongClickListener serviceLongClickListener = new ContactItemLongClickListener(this);

    com.pelvitec.customui.OnItemSelectedListener contactSelectedListener = new ChatStatusClickHandler(this);

    com.pelvitec.customui.OnItemLongClickListener contactLongClickListener = new ContactLongPressHandler(this);

    com.pelvitec.customui.OnItemClickListener contactClickListener = new ChatStatusSelectHandler(this);

    AdapterView.OnItemSelectedListener extraIconSelectedListener = new FilterSelectionListener(this);

    AdapterView.OnItemClickListener extraIconClickListener = new PushGalleryClickListener(this);

    View.OnClickListener settingsClickListener = new SettingsClickListener(this);

    View.OnClickListener friendClickListener = new ChatStatusClickListener(this);

    View.OnLongClickListener friendLongClickListener = new NidLongClickListener(this);

    SimpleCursorAdapter.ViewBinder eventBinder = new PingHomeViewBinder(this);

    AdapterView.OnItemClickListener eventClickListener = new EventItemClickListener(this);

    SimpleCursorAdapter.ViewBinder extraIconBinder = new HeartbeatViewBinder(this);

    /**
     * Returns true only when the intent has a data URI with a non-empty "u" query parameter. That
     * value is forwarded as the "external_ping_invitation_id" extra of an ACTION_IM activity. For
     * example, data ending in ?u=abc forwards "abc" and returns true. A null intent, null data or
     * a missing or empty parameter returns false and starts nothing.
     */
    private boolean handleInvitationIntent(Intent intent) {
        if(intent == null) {
            return false;
        }

        Uri data = intent.getData();
        if(data == null) {
            return false;
        }

        String uri = data.getQueryParameter("u");
        if(!TextUtils.isEmpty(uri)) {
            Intent startPingIntent = new Intent("com.valrevio.Z7.ACTION_IM");
            startPingIntent.putExtra("external_ping_invitation_id", uri);
            startPingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(startPingIntent);
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(1);

        // The invitation check comes before the account check, so a link is forwarded even when no
        // chat account exists. Either way this instance finishes at once.
        if (handleInvitationIntent(getIntent())) {
            finish();
        } else if (!hasPingChatAccount(this)) {
            launchProvJoin();
            finish();
        } else {
            // These two observers must exist before a contact is shown, because showContact calls
            // setAccountId and setSelection on them.
            this.contactLookupAdapter = new AccountObserverRegistry(this);
            this.presenceTracker = new ServiceStatusObserver(this);
            this.defaultPhoto = BitmapFactory.decodeResource(this.getResources(),  R.drawable.contact_image);

            initViews();
            startPingService(getApplicationContext());
            // Message 2 goes to the handler 5 ms after setup. initialized is set only after views
            // and service are in place.
            this.homeHandler.sendEmptyMessageDelayed(2, 5);
            initialized = true;
        }
    }

    /**
     * Clear-top and reset-task flags bring the provisioning activity to the front of an existing
     * task instead of stacking another copy.
     */
    private void launchProvJoin() {
         Intent intent = new Intent(getApplicationContext(), ProvJoin.class);
         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
         startActivity(intent);
    }

    /**
     * Order matters here. setupExtraIcons must run first because the frame style depends on the
     * extra icons adapter's count, and the alpha is applied after the background is chosen.
     */
    private void initViews() {
        this.requestWindowFeature(1);
        this.setContentView(R.layout.ping_home_screen);

        this.mainScreenLayout = ((ViewGroup)findViewById(R.id.main_screen_layout));
        this.touchHandler = new OutsideTouchHider(this, this.mainScreenLayout);

        this.interactionFrame = ((ViewGroup)findViewById(R.id.interaction_frame));
        final Z7LinearLayout detailPanel = (Z7LinearLayout)findViewById(R.id.details_panel);
        detailPanel.setupGestureDetector(this);

        setupExtraIcons();

        setInteractionFrameExtended(this.extraIconsAdapter.getCount() > 0);
        // When the extended state does not change, setInteractionFrameExtended skips its own alpha
        // update. This call makes sure the transparency is applied in either case.
        updateInteractionAlpha();

        setupContactsGallery();
        setupFriendViews();
        setupServicesGrid();
        setupEventsList();
        setupSettingsButton();

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_and_scale_in);
        // setAnimation attaches the fade-in to the layout so it runs when the layout is next
        // drawn; it is not started directly.
        this.mainScreenLayout.setAnimation(animation);
    }

    /**
     * Passes null to the dispatcher's add or remove callback. In this file it is called only from
     * onDestroy, with false.
     */
    private void setNotificationsEnabled(boolean enabled) {
        if (enabled) {
            pingManager.getDispatcher().onAdded(null);
        } else {
            pingManager.getDispatcher().onRemoved(null);
        }
    }

    /**
     * Does nothing when the state is unchanged. Otherwise it swaps the background drawable and
     * applies the alpha again, because the new drawable does not carry the alpha set on the old
     * one.
     */
    public void setInteractionFrameExtended(boolean extended) {
        if (this.frameExtended != extended) {
            this.frameExtended = extended;
            this.interactionFrame.setBackgroundResource(
                    extended ? R.drawable.interaction_frame_extended_bg :R.drawable.interaction_frame_basic_bg);
            updateInteractionAlpha();
        }
    }

    private void setupContactsGallery() {
        this.contactsGallery = (Z7Gallery)findViewById(R.id.contacts_gallery);
        // A null cursor makes setContactsCursor run the default contacts query.
        setContactsCursor(null);
        this.contactsGallery.setFocusable(true);
        this.contactsGallery.setFocusableInTouchMode(true);

        this.contactsGallery.setOnItemSelectedListener(this.contactSelectedListener);


        // The view found by this numeric id is shown in place of the gallery while the adapter has
        // no items.
        this.contactsGallery.setEmptyView(findViewById(16908292));
        this.contactsGallery.setOnItemLongClickListener(this.contactLongClickListener);
        this.contactsGallery.setOnItemClickListener(this.contactClickListener);
    }

    /**
     * A null argument is replaced by the default query, sorted by relevance and then by name. Each
     * call builds a new adapter that binds the contact_id column to the icon view through
     * ContactPhotoBinder. If the query also fails, the cursor stays null and the adapter simply
     * reports zero items.
     */
    private void setContactsCursor(Cursor cursor) {
        if (cursor == null) {
            cursor = queryDefaultContacts();
            if ((cursor != null) && (Z7Logger.isLoggable(Level.INFO))) {
                Z7Logger.log(Level.INFO, "PingHomeScreen", "Gallery Count " + cursor.getCount());
            }
        }

        this.contactsAdapter = new SimpleCursorAdapter(this, R.layout.ping_image_item,
                cursor, new String[] {"contact_id"}, new int[] {R.id.contact_icon});

        this.contactsAdapter.setViewBinder(new ContactPhotoBinder(this));
        this.contactsGallery.setAdapter(this.contactsAdapter);
    }

    /**
     * The photo gets both a click and a long-click listener. Those listeners can read the nid, pid
     * and status tags that showContact and setFriendStatus store on it.
     */
    private void setupFriendViews() {
         this.friendName = ((TextView)findViewById(R.id.friend_name));
        this.friendPhoto = ((ImageView)findViewById(R.id.friend_photo));
        this.friendPhoto.setOnClickListener(this.friendClickListener);
        this.friendPhoto.setOnLongClickListener(this.friendLongClickListener);

        this.friendStatus = ((ImageView)findViewById(R.id.friend_status));
    }

    private void setupServicesGrid() {
        this.servicesGrid = ((GridView)findViewById(R.id.services_gridview));
        this.servicesAdapter = new ServiceGridAdapter(getApplicationContext());

        this.servicesGrid.setAdapter(this.servicesAdapter);

        this.servicesGrid.setOnItemClickListener(this.serviceClickListener);

        this.servicesGrid.setOnItemLongClickListener(this.serviceLongClickListener);
    }

    /**
     * Does nothing until setupServicesGrid has created the adapter. The arguments are passed
     * straight to the adapter's reload.
     */
    public synchronized void updateServices(long nid, long pid, boolean inBackground) {
        if (this.servicesAdapter != null)
            this.servicesAdapter.reload(nid, pid, inBackground);
    }

    private void setupEventsList() {
        // Only finds the list here. Its adapter is attached on the first successful loadEvents.
        this.eventsList = ((ListView)findViewById(android.R.id.list));
    }

    private void setupSettingsButton() {
        this.settingsButton = ((ImageView)findViewById(R.id.ping_settings));
        this.settingsButton.setOnClickListener(this.settingsClickListener);
    }

    private void setupExtraIcons() {
        this.extraIconsGallery = ((Gallery)findViewById(R.id.extra_icons_gallery));
        // managedQuery lets the activity manage this cursor's lifecycle. onDestroy also closes it
        // explicitly.
        Cursor cursor = managedQuery(HotButtonContract.CONTENT_URI, PingUiProjections.HB_APP_COLUMNS, null, null, null);
        this.extraIconsAdapter = new SimpleCursorAdapter(this, R.layout.ping_image_item_4, cursor,
                PingUiProjections.HB_APP_DISPLAY_COLUMNS, PingUiProjections.HB_VIEW_IDS);
        this.extraIconsAdapter.setViewBinder(this.extraIconBinder);
        this.extraIconsGallery.setOnItemSelectedListener(this.extraIconSelectedListener);
        this.extraIconsGallery.setAdapter(this.extraIconsAdapter);
        this.extraIconsGallery.setOnItemClickListener(this.extraIconClickListener);

        // Message 3 goes to the handler 10000 ms, or 10 s, after the extra icons are set up.
        this.homeHandler.sendEmptyMessageDelayed(3, 10000);
    }

    /**
     * The name is cleared first. When pid is zero or negative, only the empty name is shown, and
     * the photo, status, services and events from the previous contact stay as they were.
     * Otherwise the nid and pid are stored as tags on the photo; onActivityResult later reads the
     * nid tag when it broadcasts that an invite was sent.
     */
    public synchronized void showContact(long nid, long pid, int status) {
        this.friendName.setText("");

        if (pid <= 0L) {
            if (Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.log(Level.SEVERE, TAG, "couldn't find InternalContactId for - " + nid);
        } else {
            String title = getContactDisplayName(nid, getApplicationContext());
            this.friendName.setText(title);
            this.friendPhoto.setImageBitmap(this.avatarCache.getPhoto(nid));
            this.friendPhoto.setTag(R.string.nid_tag, Long.valueOf(nid));
            this.friendPhoto.setTag(R.string.pid_tag, Long.valueOf(pid));

            this.contactLookupAdapter.setAccountId(pid);
            setFriendStatus(status);

            this.presenceTracker.setSelection(nid, pid);
            updateServices(nid, pid, false);
            loadEvents(pid);
        }
    }

    /**
     * Narrows events to one contact, adding the enabled-services filter when there is one. For
     * example, pid 42 with filter "x=1" gives "fk_contact_id = ? AND x=1" with args {"42"}. A null
     * or closed cursor is only logged and the list keeps its current data. The first valid cursor
     * creates the adapter, and later ones go to update.
     */
    public synchronized void loadEvents(long pid) {

        String where = getServiceFilter(this);
        if (where != null)
            where = "fk_contact_id = ? AND " + where;
        else
            where = "fk_contact_id = ?";

        Cursor cursor = queryEvents(where, new String[] {""+pid});
        if ((cursor == null) || (cursor.isClosed())) {
            if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "Events Cursor is closed !!!");
        } else if (this.eventsAdapter == null)
            setEventsAdapter(pid, where, cursor);
        else
            this.eventsAdapter.update(pid, where, cursor);
    }

    /**
     * The status is stored twice: under cstatus_tag on the photo and as the plain tag of the
     * bubble view. The bubble image is chosen from it by getBubbleIcon.
     */
    public synchronized void setFriendStatus(int status) {
        this.friendPhoto.setTag(R.string.cstatus_tag, Integer.valueOf(status));
        this.friendStatus.setImageResource(getBubbleIcon(status));
        this.friendStatus.setTag(Integer.valueOf(status));
    }

    /**
     * Called only when no events adapter exists yet. The list and its click listener are connected
     * once here; later cursors go through update.
     */
    private synchronized void setEventsAdapter(long pid, String where, Cursor cursor) {
        this.eventsAdapter = new EventsAdapter(pid, where,this, R.layout.ping_event_item, cursor,
                PingUiProjections.SERVICE_EVENT_COLUMNS , PingUiProjections.EVENT_VIEW_IDS);

        this.eventsList.setAdapter(this.eventsAdapter);

        this.eventsAdapter.setViewBinder(this.eventBinder);
        this.eventsList.setOnItemClickListener(this.eventClickListener);
    }

    public void onPause() {
        super.onPause();
        if (Z7Logger.isLoggable(Level.FINEST))
            Z7Logger.log(Level.FINEST, TAG, "onPause()");
    }

    public void onResume() {
        super.onResume();
        // The account may have been removed while the activity was paused; without one, the screen
        // closes. Otherwise focus goes back to the contacts gallery.
        if (!hasPingChatAccount(this)) {
            finish();
        } else {
            if (this.contactsGallery != null) {
                this.contactsGallery.requestFocus();
            }
            if (Z7Logger.isLoggable(Level.FINEST))
                Z7Logger.log(Level.FINEST, TAG, "onResume()");
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (Z7Logger.isLoggable(Level.FINEST))
            Z7Logger.log(Level.FINEST, TAG, "onRestoreInstanceState()");
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (Z7Logger.isLoggable(Level.FINEST))
            Z7Logger.log(Level.FINEST, TAG, "onSaveInstanceState()");
    }

    protected void onStart() {
        super.onStart();
        if (Z7Logger.isLoggable(Level.FINEST))
            Z7Logger.log(Level.FINEST, TAG, "onStart()");
    }

    protected void onStop() {
        super.onStop();
        if (Z7Logger.isLoggable(Level.FINEST))
            Z7Logger.log(Level.FINEST, TAG, "onStop()");
    }

    protected void onRestart() {
        super.onRestart();
        if (Z7Logger.isLoggable(Level.FINEST))
            Z7Logger.log(Level.FINEST, TAG, "onRestart()");
    }

    /**
     * All cleanup sits in one try block, so an exception stops the remaining steps, but
     * super.onDestroy still runs. Message 2 is not removed here.
     */
    protected void onDestroy() {
        if (Z7Logger.isLoggable(Level.FINEST))
            Z7Logger.log(Level.FINEST, TAG, "onDestroy()");
        try {

        if ((this.eventsAdapter != null) && (this.eventsAdapter.getCursor() != null))
            this.eventsAdapter.getCursor().close();
        if ((this.contactsAdapter != null) && (this.contactsAdapter.getCursor() != null))
            this.contactsAdapter.getCursor().close();
        if (this.contactLookupAdapter != null) {
            this.contactLookupAdapter.unregister();
        }
        if (this.presenceTracker != null) {
            this.presenceTracker.unregister();
        }
        if (this.servicesAdapter != null) {
            this.servicesAdapter.getIconCount();
        }
        if ((this.extraIconsAdapter != null) && (this.extraIconsAdapter.getCursor() != null)) {
            this.extraIconsAdapter.getCursor().close();
        }
        if (this.homeHandler != null) {
            this.homeHandler.removeMessages(1);
            this.homeHandler.removeMessages(3);
            this.homeHandler = null;
        }
        if (this.initialized) {
            setNotificationsEnabled(false);
        }

        } catch (Exception e) {
            if (Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.log(Level.SEVERE, TAG, " Error in onDestroy ", e);
        }

        super.onDestroy();
    }

    public boolean dispatchTouchEvent(MotionEvent me) {
        // If the touch handler returns true, the event is consumed and never reaches the views;
        // the || stops before super.dispatchTouchEvent.
        return (this.touchHandler.handleTouch(me)) || (super.dispatchTouchEvent(me));
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 2, the transparency setting is read again and the main layout is made
        // visible if it was hidden.
        if (requestCode == 2) {
            updateInteractionAlpha();
            View rl = findViewById(R.id.main_screen_layout);
            if (rl.getVisibility() != View.VISIBLE) {
                rl.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == 32456) {
            Intent invite = new Intent("com.valrevio.Z7.PING_INVITE_SENT");
            invite.putExtra("native_contact_id", (Long)this.friendPhoto.getTag(R.string.nid_tag));
            sendBroadcast(invite);
        } else if (requestCode == 32457) {
            Intent invite = new Intent("com.valrevio.Z7.PING_INVITE_SENT");
            invite.putExtra("native_contact_id", (Long)this.friendPhoto.getTag(R.string.nid_tag));
            sendBroadcast(invite);
        }
    }

    /**
     * For phone-type actions, the intent variant is chosen by number: 2 when type is "sms", 1
     * otherwise. Other MIME types use the action's own intent. A failure to start the activity,
     * such as no app to handle it, is ignored without a message.
     */
    void launchContactAction(ContactAction action, String type) {
        Intent intent;
        if (action.getMimeType().equals("vnd.android.cursor.item/phone_v2")) {
            int intentType = 1;
            if ("sms".equals(type))
                intentType = 2;
            intent = action.intentForAction(intentType);
        } else {
            intent = action.getIntent();
        }
        try {
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    void openContact(long nid) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The nid is appended as a path segment to the platform Contacts content URI. That gives a
        // URI for one contact, which ACTION_VIEW opens.
        intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, ""+nid));
        try {
            startActivity(intent);
        } catch (Exception e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "Contact not found - "+nid, e);
        }
    }

    /**
     * Reads the transparency setting and applies it to whatever background drawable the
     * interaction frame has now. Drawable.setAlpha takes values from 0 (clear) to 255 (opaque).
     */
    private void updateInteractionAlpha() {
        int alpha = getTransparency(getApplicationContext());
        Drawable drawable = findViewById(R.id.interaction_frame).getBackground();
        drawable.setAlpha(alpha);
    }

    /**
     * Gives the adapter's row id for the gallery's selected position. For a cursor adapter, that
     * is 0 when the cursor is null or the position cannot be reached, for example when nothing is
     * selected.
     */
    final long getSelectedContactId() {
        return this.contactsAdapter.getItemId(this.contactsGallery.getSelectedItemPosition());
    }

    /**
     * Events are sorted newest first by date. On an exception, the error is logged with the first
     * selection argument and null is returned, so callers must check for null.
     */
    synchronized Cursor queryEvents(String where, String[] args) {
        Cursor eventsCursor = null;
        try {
            eventsCursor = managedQuery(PingEvents.eventsUri, PingUiProjections.EVENT_COLUMNS, where, args, "date DESC");
        } catch (Exception e) {
            if (Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.log(Level.SEVERE, TAG, "Error in getTopEvents for " +  args[0], e);
            if (eventsCursor != null) eventsCursor.close();
            eventsCursor = null;
        }
        return eventsCursor;
    }

    private synchronized Cursor queryDefaultContacts() {
        return queryContacts(null, null, "relevance DESC, display_name ASC");
    }

    /**
     * Shared by the default query and the search query. Any exception is logged and turned into a
     * null return.
     */
    private synchronized Cursor queryContacts(String selection, String[] selectionArgs, String sortOrder) {
        Cursor contacts = null;
        try {
            contacts = managedQuery(PingContactsContract.PING_CONTACTS_URI, PingUiProjections.CONTACT_CHAT_COLUMNS,
                    selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            if (Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.log(Level.SEVERE, TAG, "Error in getGalleryCursor ", e);
            if (contacts != null) contacts.close();
            contacts = null;
        }
        return contacts;
    }

    /**
     * An alert with only an OK button; the button's listener is built with this activity.
     */
    final void showConnectionError() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setTitle(R.string.general_error_text)
                                            .setMessage(R.string.connection_failure)
                                            .setPositiveButton(R.string.button_ok_text,
                                                    new NoOpDialogListener(this))
                                            .create();
        dialog.show();
    }

    /**
     * emailCount and phoneCount are 0/1 flags, not sizes. When any phone or email exists, the
     * buttons read OK and Cancel; otherwise they read invite-by-phone and invite-by-email.
     */
    void showInviteDialog(long nativeContactId, String name, int type) {
        ArrayList phones = AddressBookUtils.getPhoneNumberStrings(nativeContactId, true, false, getApplicationContext(), null);
        ArrayList emails = AddressBookUtils.getEmailStrings(nativeContactId, getApplicationContext());

        int emailCount = 0;
        if ((emails != null) && (emails.size() > 0)) {
            emailCount = 1;
        }

        int phoneCount = 0;
        if ((phones != null) && (phones.size() > 0)) {
            phoneCount = 1;
        }

        boolean hasEmailOrPhone = (emailCount != 0) || (phoneCount != 0);
        int positive = hasEmailOrPhone ? R.string.button_ok_text : R.string.button_invite_by_phone;
        int negative = hasEmailOrPhone ? R.string.button_cancel_text : R.string.button_invite_by_email;

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.ping_invite_view, null);

        EditText phone = (EditText)view.findViewById(R.id.invite_phone);
        Spinner phoneSpinner = (Spinner)view.findViewById(R.id.invite_phone_spinner);
        EditText email = (EditText)view.findViewById(R.id.invite_email);
        Spinner emailSpinner = (Spinner)view.findViewById(R.id.invite_email_spinner);

        // Phones take priority: when phone numbers exist, this method makes no email view visible,
        // even if emails exist. Several entries fill a spinner and one entry is typed into the
        // text field. For example, two phones and one email give a phone spinner with two numbers.
        // With neither, both blank fields are shown so the user can type a contact.
        if (phoneCount != 0) {
            if (phones.size() > 1) {
                phoneSpinner.setVisibility(View.VISIBLE);
                ArrayAdapter phoneAdapter = new ArrayAdapter(this,  android.R.layout.simple_spinner_item, phones);
                phoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                phoneSpinner.setAdapter(phoneAdapter);
            } else {
                phone.setVisibility(View.VISIBLE);
                phone.setText((CharSequence)phones.get(0));
            }
        } else if (emailCount != 0) {
            if (emails.size() > 1) {
                emailSpinner.setVisibility(View.VISIBLE);
                ArrayAdapter emailAdapter = new ArrayAdapter(this,  android.R.layout.simple_spinner_item, emails);
                emailAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                emailSpinner.setAdapter(emailAdapter);
            } else {
                email.setVisibility(View.VISIBLE);
                email.setText((CharSequence)emails.get(0));
            }
        } else {
            phone.setVisibility(View.VISIBLE);
            email.setVisibility(View.VISIBLE);
        }

        // One listener serves both buttons. It is given both label ids, all four input views and
        // the source lists.
        DialogInterface.OnClickListener listener = new InviteDialogClickListener(this, negative, email, emailSpinner, phone, phoneSpinner, positive, phones,
                nativeContactId, emails, name);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle(R.string.not_invited_text);

        // The default "not invited" title is replaced only when type is -1.
        if (type == -1) {
            dialogBuilder.setTitle(R.string.already_invited);
        }

        dialogBuilder.setView(view);
        dialogBuilder.setPositiveButton(positive, listener);
        dialogBuilder.setNegativeButton(negative, listener);

        dialogBuilder.show();
    }

    /**
     * Shows the entries as a picker list in a dialog. The click listener gets the same adapter
     * plus the act string.
     */
    public void showAddressBookChooser(ArrayList data, String act) {
        ABDataAdapter adapter = new ABDataAdapter(this, data);
        DialogInterface.OnClickListener listener = new ItemPickDialogListener(this, adapter, act);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setAdapter(adapter, listener);
        builder.create().show();
    }

    /**
     * Sends an extended status labelled "HotButtons" with the registered phone and three empty
     * strings, but only when push applications are configured.
     */
    final void trackHotButtons() {
        if (isPushApplicationsConfigured(this)) {
            this.pingManager.getFetcher().notifyStatusExtended("HotButtons", PingUiCommons.getRegisteredPhone(getApplicationContext()), "", "", "");
        }
    }

    /**
     * Only the push-registration callback is handled. Result 4 logs a successful registration and
     * result 5 logs the error code; any other event or result is ignored.
     */
    @Override
    protected void onInit(Bundle b) {
        PnCallbackCode code = PnCallbackCode.fromCode(b.getInt("event-id"));
        if ((code == null) || (code != PnCallbackCode.PN_CALLBACK_PUSH_REGISTER)) { return;
        }
        int result = b.getInt("result");
        if (result == 4) {
            if (Z7Logger.isLoggable(Level.INFO))
                Z7Logger.log(Level.INFO, TAG, "Push Icons Service registered");
        } else if (result == 5) {
            int errorCode = b.getInt("err_code");
            if (Z7Logger.isLoggable(Level.INFO))
                Z7Logger.log(Level.INFO, TAG, "Push Icons Service Not-Registered or Already-Registered. ErrorCode: " + errorCode);
        }
    }

    /**
     * Direction 1 slides the screen out to the right and any other value to the left. The activity
     * finishes when the animation ends, and the method always returns true.
     */
    @Override
    public boolean isFlingAllowed(int direction) {
        startSlideAnimation(direction == 1 ? R.anim.slide_right_out : R.anim.slide_left_out);

        return true;
    }

    private void startSlideAnimation(int resId) {
        Animation animation = AnimationUtils.loadAnimation(this, resId);
        animation.setAnimationListener(new FinishOnAnimationEnd(this));
        this.mainScreenLayout.startAnimation(animation);
    }

    public boolean onSearchRequested() {
        boolean selectInitialQuery = false;
        // Starts a local search with no initial query text, passing the extras of the intent that
        // started the activity as app data.
        startSearch(null, selectInitialQuery, getIntent().getExtras(), selectInitialQuery);
        return true;
    }

    protected void onNewIntent(Intent intent) {
        if (Z7Logger.isLoggable(Level.FINEST))
            Z7Logger.log(Level.FINEST, TAG, "onNewIntent()");

        // The checks run in this order: invitation links first, then search intents, then any
        // other intent, which reloads the default contacts. An exception during that reload is
        // swallowed.
        if (!handleInvitationIntent(intent)) {
	        if ("android.intent.action.SEARCH".equals(intent.getAction())) {
	            handleSearchIntent(intent);
	        } else if ((this.contactsGallery != null) && (this.contactsAdapter != null)) {
	            try {
	                replaceContactsCursor(null);
	            } catch (Exception e) {
	            }
	        }
        }
    }

    /**
     * Closes the old cursor before building the new adapter. A null argument gives the default
     * contacts list again.
     */
    private void replaceContactsCursor(Cursor cursor) {
        if ((this.contactsAdapter != null) && (this.contactsAdapter.getCursor() != null)) {
            this.contactsAdapter.getCursor().close();
            this.contactsAdapter = null;
        }
        setContactsCursor(cursor);
    }

    /**
     * A prefix match on the trimmed query; for example "ann " becomes "ann%". A failed or empty
     * result shows a toast and leaves the gallery unchanged. Otherwise the gallery shows the
     * matches and the filter frame shows the query and count, such as "Jo (3)".
     */
    private void handleSearchIntent(Intent intent) {
        String query = intent.getStringExtra(SearchManager.QUERY);
        Bundle appData = intent.getBundleExtra("app_data");
        if (Z7Logger.isLoggable(Level.FINEST))
            Z7Logger.log(Level.FINEST, TAG, "doSearchQuery " + intent + ":" + query + " ,," + appData);
        if (query != null)
            query = query.trim();

        // the query text is bound as an argument, not spliced into the SQL
        String where = "display_name LIKE ?";
        Cursor filtered = queryContacts(where, new String[] {query + "%"}, "display_name ASC");
        if ((filtered == null) || (filtered.getCount() == 0)) {
            if (filtered != null)
                filtered.close();
            Toast.makeText(this, R.string.no_search_results, Toast.LENGTH_SHORT).show();
        } else {
            replaceContactsCursor(filtered);
            showFilterFrame(true, query);
        }
    }

    /**
     * The frame's click listener is attached each time it is shown. The count in the label comes
     * from the adapter that was just put in place.
     */
    private void showFilterFrame(boolean show, String query) {
        View frame = findViewById(R.id.filter_frame);
        frame.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            TextView textView = (TextView)findViewById(R.id.filter_text);
            textView.setText(query + " (" + this.contactsAdapter.getCount() + ")");
            frame.setOnClickListener(new CloseFilterClickListener(this));
        }
    }

    /**
     * Restores the default contacts list and hides the filter frame. changeCursor closes the
     * previous cursor.
     */
    final void refreshContacts() {
        this.contactsAdapter.changeCursor(queryDefaultContacts());
        showFilterFrame(false, null);
    }
}
