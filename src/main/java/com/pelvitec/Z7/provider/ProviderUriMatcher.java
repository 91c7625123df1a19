/*
 * Builds one UriMatcher that maps content paths under an email authority and an IM authority to
 * integer match codes. The constructor registers the email entity paths through addEntityUris,
 * which also adds a count/ twin for each, then adds the remaining email and IM paths directly with
 * addURI. In these patterns # matches one all-digit segment and * matches any one segment. A path
 * that was never registered makes match return NO_MATCH.
 */
package com.pelvitec.Z7.provider;

import android.content.UriMatcher;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ProviderUriMatcher extends UriMatcher {

    public ProviderUriMatcher() {
        // NO_MATCH becomes the root code, so the bare authority with no path matches nothing.
        super(NO_MATCH);

        // Entity paths under the email authority; each also gets a "count/" variant
        Map folderEntity = new HashMap();
        // A list path and its /# form share one code, so the code alone does not say whether an id
        // was given; BaseProvider.buildSelection reads the id from the last segment, turning
        // emails/42 into _id=42.
        folderEntity.put("emails", 1001);
        folderEntity.put("emails/#", 1001);
        folderEntity.put("meetings", 1002);
        folderEntity.put("meetings/#", 1002);
        // Because # matches only digits, emails/unified cannot be taken by emails/#, whatever
        // order the HashMap yields.
        folderEntity.put("emails/unified", 1003);
        folderEntity.put("folders", 1010);
        folderEntity.put("folders/#", 1010);
        folderEntity.put("calendarFolders", 1015);
        folderEntity.put("accounts", 1020);
        folderEntity.put("accounts/#", 1020);
        folderEntity.put("attachments", 1040);
        folderEntity.put("attachments/#", 1040);
        folderEntity.put("emailextras", 1041);
        folderEntity.put("clients", 1200);

        folderEntity.put("dbprefs", 1210);
        folderEntity.put("dbprefs/#", 1210);
        // One to three segments after dbprefs, the first numeric, all give 1210; for example,
        // dbprefs/3/a/b matches.
        folderEntity.put("dbprefs/#/*", 1210);
        folderEntity.put("dbprefs/#/*/*", 1210);
        // resources requires exactly one extra segment of any text; plain resources alone is not
        // registered.
        folderEntity.put("resources/*", 1220);
        // Each entry also yields a count/ path, so count/attachments/5 matches COUNT.
        addEntityUris(folderEntity);

        addURI("com.valrevio.Z7.provider.email", "search", SEARCH_FOLDERS);
        addURI("com.valrevio.Z7.provider.email", "search/#", SEARCH_FOLDERS_ACCOUNT);

        // sync with or without an id returns the same ACCOUNT_STATE code; notification below works
        // the same way.
        addURI("com.valrevio.Z7.provider.email", "sync", ACCOUNT_STATE);
        addURI("com.valrevio.Z7.provider.email", "sync/#", ACCOUNT_STATE);

        addURI("com.valrevio.Z7.provider.email", "serviceinfo", SERVICE_INFO);

        addURI("com.valrevio.Z7.provider.email", "settings", SETTINGS);
        addURI("com.valrevio.Z7.provider.email", "settings/#", SETTINGS_BY_PREFIX);
        addURI("com.valrevio.Z7.provider.email", "pending", PENDING);
        addURI("com.valrevio.Z7.provider.email", "pending/#", PENDING_BY_EMAIL_UID);

        addURI("com.valrevio.Z7.provider.email", "notification", NOTIFICATION);
        addURI("com.valrevio.Z7.provider.email", "notification/#", NOTIFICATION);

        addURI("com.valrevio.Z7.provider.email", "fieldmap", FIELDMAP);

        // IM contacts
        addURI("com.valrevio.Z7.provider.im", "contacts", CONTACTS);
        addURI("com.valrevio.Z7.provider.im", "contactsWithPresence", CONTACTSWITHPRESENCE);
        addURI("com.valrevio.Z7.provider.im", "contactsadBarebone", CONTACTSBAREBONE);
        addURI("com.valrevio.Z7.provider.im", "contacts/account/#", CONTACTS_BY_ACC);
        addURI("com.valrevio.Z7.provider.im", "contacts/chatting", CONTACTS_CHATTING);
        addURI("com.valrevio.Z7.provider.im", "contacts/chatting/#", CONTACTS_CHATTING_BY_ACC);
        addURI("com.valrevio.Z7.provider.im", "contacts/online/#", CONTACTS_ONLINE_BY_ACC);
        addURI("com.valrevio.Z7.provider.im", "contacts/offline/#", CONTACTS_OFFLINE_BY_ACC);
        // contacts/blocked and contacts/onlineCount are registered after contacts/#, but their
        // last segments are not digits, so # cannot claim them.
        addURI("com.valrevio.Z7.provider.im", "contacts/#", CONTACTS_ID);
        addURI("com.valrevio.Z7.provider.im", "contacts/blocked", BLOCKED_USERS);
        addURI("com.valrevio.Z7.provider.im", "bulk_contacts", BULK_USERS);

        addURI("com.valrevio.Z7.provider.im", "contacts/onlineCount", ONLINE_COUNT);

        // IM contact lists
        addURI("com.valrevio.Z7.provider.im", "contactLists", CONTACT_LIST);
        addURI("com.valrevio.Z7.provider.im", "contactLists/account/#", CONTACTLIST_BY_ACC);
        addURI("com.valrevio.Z7.provider.im", "contactLists/#", CONTACTLIST_ID);

        // IM blocked list
        addURI("com.valrevio.Z7.provider.im", "blockedList", BLOCKED_LIST);
        addURI("com.valrevio.Z7.provider.im", "blockedList/#", BLOCKED_LIST_ID);

        // IM presence
        addURI("com.valrevio.Z7.provider.im", "presence", PRESENCE);
        addURI("com.valrevio.Z7.provider.im", "presence/#", PRESENCE_ID);
        addURI("com.valrevio.Z7.provider.im", "presence/account/#", PRESENCE_BY_ACC);
        addURI("com.valrevio.Z7.provider.im", "seed_presence/account/#", SEED_PRESENCE);
        addURI("com.valrevio.Z7.provider.im", "bulk_presence", BULK_PRESENCE);

        // IM messages
        addURI("com.valrevio.Z7.provider.im", "messages", MESSAGES);
        // messagesBy needs a numeric segment followed by a segment of any text.
        addURI("com.valrevio.Z7.provider.im", "messagesBy/#/*", MESSAGES_BY_ACC_LOGINID);
        addURI("com.valrevio.Z7.provider.im", "messages/#", MESSAGES_ID);

        // IM avatars
        addURI("com.valrevio.Z7.provider.im", "avatars", AVATARS);
        addURI("com.valrevio.Z7.provider.im", "avatars/#", AVATARS_ID);
        // avatarsBy needs two numeric segments.
        addURI("com.valrevio.Z7.provider.im", "avatarsBy/#/#", AVATARS_BY_LOGINID_MD5);

        // IM chats
        addURI("com.valrevio.Z7.provider.im", "chats", CHATS);
        addURI("com.valrevio.Z7.provider.im", "chats/account/#", CHATS_BY_ACC);
        // chats/# and chats/id/# get different codes; id is not numeric, so chats/id/9 matches
        // only CHATS_ID.
        addURI("com.valrevio.Z7.provider.im", "chats/#", CHATS_BY_CONTACT_ID);
        addURI("com.valrevio.Z7.provider.im", "chats/id/#", CHATS_ID);

        // IM invitations
        addURI("com.valrevio.Z7.provider.im", "invitations", INVITATIONS);
        addURI("com.valrevio.Z7.provider.im", "invitations/#", INVITATIONS_ID);

        // enc takes one segment of any text.
        addURI("com.valrevio.Z7.provider.email", "enc/*", ENCODE);

        addURI("com.valrevio.Z7.provider.email", "easkeymap", EAS_KEYMAP);
    }

    /**
     * Add the proper URI matches for the entities supplied by the given map, plus a
     * "count/" URI for each of them.
     */
    private void addEntityUris(Map entityMap) {

        // The raw Map needs this unchecked cast, so every key must be a String.
        for (String entityPath : (Set<String>) entityMap.keySet()) {
            // Each value must be an Integer: a different type would throw ClassCastException here,
            // and a null would fail on unboxing.
            int entityUid = (Integer) entityMap.get(entityPath);

            // Add the URI's to the matcher
            addURI("com.valrevio.Z7.provider.email", entityPath, entityUid);
            // Every count/ path gets the shared COUNT code, so only the path after count/ tells
            // the entities apart.
            addURI("com.valrevio.Z7.provider.email", "count/" + entityPath, COUNT);
        }
    }

    /**
     * These are compile-time constants, so the constructor above can use them even though they are
     * declared after it.
     */
    private static final int CONTACTS = 18;
    private static final int CONTACTSWITHPRESENCE = 19;
    private static final int CONTACTSBAREBONE = 20;
    private static final int CONTACTS_CHATTING = 21;
    private static final int CONTACTS_BY_ACC = 22;
    private static final int CONTACTS_CHATTING_BY_ACC = 23;
    private static final int CONTACTS_ONLINE_BY_ACC = 25;
    private static final int CONTACTS_OFFLINE_BY_ACC = 26;
    private static final int CONTACTS_ID = 27;
    private static final int ONLINE_COUNT = 30;
    private static final int BLOCKED_USERS = 31;
    private static final int CONTACT_LIST = 32;
    private static final int CONTACTLIST_BY_ACC = 33;
    private static final int CONTACTLIST_ID = 34;
    private static final int BLOCKED_LIST = 35;
    private static final int BLOCKED_LIST_ID = 36;
    private static final int PRESENCE = 40;
    private static final int PRESENCE_ID = 41;
    private static final int PRESENCE_BY_ACC = 42;
    private static final int SEED_PRESENCE = 43;
    private static final int BULK_PRESENCE = 44;

    private static final int MESSAGES = 50;
    private static final int MESSAGES_BY_ACC_LOGINID = 51;
    private static final int MESSAGES_ID = 52;
    private static final int AVATARS = 60;
    private static final int AVATARS_ID = 61;
    private static final int AVATARS_BY_LOGINID_MD5 = 62;
    private static final int CHATS = 70;
    private static final int CHATS_BY_ACC = 71;
    private static final int CHATS_BY_CONTACT_ID = 72;
    private static final int CHATS_ID = 73;

    private static final int INVITATIONS = 100;
    private static final int INVITATIONS_ID = 101;

    private static final int SEARCH_FOLDERS = 1031;
    private static final int SEARCH_FOLDERS_ACCOUNT = 1032;
    private static final int ENCODE = 121;
    private static final int BULK_USERS = 28;
    private static final int ACCOUNT_STATE = 1050;
    private static final int SERVICE_INFO = 1070;
    private static final int SETTINGS = 1060;
    private static final int SETTINGS_BY_PREFIX = 1061;
    private static final int PENDING = 1062;
    private static final int PENDING_BY_EMAIL_UID = 1063;
    private static final int NOTIFICATION = 1080;
    private static final int FIELDMAP = 1090;

    /**
     * The single code returned for every count/ path that addEntityUris registers.
     */
    private static final int COUNT = 9000;

    private static final int EAS_KEYMAP = 1230;
}
