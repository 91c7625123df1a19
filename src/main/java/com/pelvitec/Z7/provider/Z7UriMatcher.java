/*
 * Builds one content-URI router that turns provider request URIs into the integer codes declared
 * in Z7UriMatcherConstants, so provider code can switch on the result of match(). The constructor
 * first collects the op-handler paths in a map and hands them to addOpHandlerUris. That method
 * registers each path under the email authority, plus a "count/" twin that resolves to
 * MATCH_COUNT. The constructor then registers the remaining email-authority and IM-authority paths
 * directly, so a new instance needs no further calls before matching.
 */
package com.pelvitec.Z7.provider;

import android.content.UriMatcher;

import java.util.HashMap;
import java.util.Map;

public class Z7UriMatcher extends UriMatcher {

    public Z7UriMatcher() {
        // The root code is NO_MATCH, so match() returns NO_MATCH (-1) for any URI that reaches no
        // registered path.
        super(UriMatcher.NO_MATCH);

        // Maps for opHandler URIs

        Map<String, Integer> opHandlerUris = new HashMap<String, Integer>();

        // Email related URIs

        opHandlerUris.put("emails", Z7UriMatcherConstants.MATCH_EMAILS);
        // A path and its "/#" form share one code here, so the handler for MATCH_EMAILS (and for
        // meetings, folders, accounts and attachments) must read the path itself to tell a whole
        // table from one numeric row; "#" accepts digits only, so "emails/unified" stays distinct
        // from "emails/#".
        opHandlerUris.put("emails/#", Z7UriMatcherConstants.MATCH_EMAILS);
        opHandlerUris.put("meetings", Z7UriMatcherConstants.MATCH_MEETINGS);
        opHandlerUris.put("meetings/#", Z7UriMatcherConstants.MATCH_MEETINGS);
        opHandlerUris.put("emails/unified", Z7UriMatcherConstants.MATCH_EMAIL_UNIFIED);
        opHandlerUris.put("folders", Z7UriMatcherConstants.MATCH_FOLDERS);
        opHandlerUris.put("folders/#", Z7UriMatcherConstants.MATCH_FOLDERS);
        opHandlerUris.put("accounts", Z7UriMatcherConstants.MATCH_ACCOUNTS);
        opHandlerUris.put("accounts/#", Z7UriMatcherConstants.MATCH_ACCOUNTS);
        opHandlerUris.put("attachments", Z7UriMatcherConstants.MATCH_ATTACHMENT);
        opHandlerUris.put("attachments/#", Z7UriMatcherConstants.MATCH_ATTACHMENT);
        opHandlerUris.put("emailextras", Z7UriMatcherConstants.MATCH_EMAIL_EXTRA);

        // IM related URIs

        opHandlerUris.put("clients", Z7UriMatcherConstants.MATCH_CLIENTS);

        // EngDB Related URIs
        opHandlerUris.put("dbprefs", Z7UriMatcherConstants.MATCH_Z7DBPREFS);
        // Every dbprefs depth, from the bare table down to two text segments after the id, yields
        // MATCH_Z7DBPREFS; for example "dbprefs/3/net/timeout" gives 1210, so the handler has to
        // count segments itself.
        opHandlerUris.put("dbprefs/#", Z7UriMatcherConstants.MATCH_Z7DBPREFS);
        opHandlerUris.put("dbprefs/#/*", Z7UriMatcherConstants.MATCH_Z7DBPREFS);
        opHandlerUris.put("dbprefs/#/*/*", Z7UriMatcherConstants.MATCH_Z7DBPREFS);
        // "*" matches exactly one segment, so "resources/logo" matches, but "resources" alone and
        // "resources/a/b" return NO_MATCH.
        opHandlerUris.put("resources/*", Z7UriMatcherConstants.MATCH_RESOURCES);
        opHandlerUris.put("calendarFolders",Z7UriMatcherConstants.MATCH_CALENDAR_FOLDERS);

        // Every entry above, "clients" included despite its IM grouping, ends up under the email
        // authority only, each with a "count/" twin.
        addOpHandlerUris(opHandlerUris);

        // Email related URIs
        addURI("com.valrevio.Z7.provider.email", "search", Z7UriMatcherConstants.MATCH_SEARCH);
        // Unlike the op-handler paths, search and settings give the row form its own code, while
        // sync and notification reuse one code for both forms; none of these gets a "count/"
        // variant.
        addURI("com.valrevio.Z7.provider.email", "search/#", Z7UriMatcherConstants.MATCH_SEARCH_ID);
        addURI("com.valrevio.Z7.provider.email", "sync", Z7UriMatcherConstants.MATCH_SYNC);
        addURI("com.valrevio.Z7.provider.email", "sync/#", Z7UriMatcherConstants.MATCH_SYNC);
        addURI("com.valrevio.Z7.provider.email", "serviceinfo", Z7UriMatcherConstants.MATCH_SERVICE_INFO);
        addURI("com.valrevio.Z7.provider.email", "settings", Z7UriMatcherConstants.MATCH_SETTINGS);
        addURI("com.valrevio.Z7.provider.email", "settings/#", Z7UriMatcherConstants.MATCH_SETTINGS_ID);
        addURI("com.valrevio.Z7.provider.email", "pending", Z7UriMatcherConstants.MATCH_PENDING_TRANSACTION);
        addURI("com.valrevio.Z7.provider.email", "pending/#", Z7UriMatcherConstants.MATCH_PENDING_TRANSACTION_ID);
        addURI("com.valrevio.Z7.provider.email", "notification", Z7UriMatcherConstants.MATCH_NOTIFICATION);
        addURI("com.valrevio.Z7.provider.email", "notification/#", Z7UriMatcherConstants.MATCH_NOTIFICATION);

        // Customisation URIs

        addURI("com.valrevio.Z7.provider.email", "fieldmap", Z7UriMatcherConstants.MATCH_FIELD_MAP);

        // IM related URIs

        addURI("com.valrevio.Z7.provider.im", "contacts", Z7UriMatcherConstants.MATCH_CONTACTS);
        addURI("com.valrevio.Z7.provider.im", "contactsWithPresence", Z7UriMatcherConstants.MATCH_CONTACTS_JOIN_PRESENCE);
        addURI("com.valrevio.Z7.provider.im", "contactsadBarebone", Z7UriMatcherConstants.MATCH_CONTACTS_BAREBONE);
        // The literal segments after contacts (account, chatting, online, offline, blocked,
        // onlineCount) never collide with "contacts/#", because "#" takes digits only:
        // "contacts/42" gives MATCH_CONTACT and "contacts/blocked" gives MATCH_BLOCKED_CONTACTS.
        addURI("com.valrevio.Z7.provider.im", "contacts/account/#", Z7UriMatcherConstants.MATCH_CONTACTS_BY_ACCOUNT);
        addURI("com.valrevio.Z7.provider.im", "contacts/chatting", Z7UriMatcherConstants.MATCH_CHATTING_CONTACTS);
        addURI("com.valrevio.Z7.provider.im", "contacts/chatting/#", Z7UriMatcherConstants.MATCH_CHATTING_CONTACTS_BY_ACCOUNT);
        addURI("com.valrevio.Z7.provider.im", "contacts/online/#", Z7UriMatcherConstants.MATCH_ONLINE_CONTACTS_BY_ACCOUNT);
        addURI("com.valrevio.Z7.provider.im", "contacts/offline/#", Z7UriMatcherConstants.MATCH_OFFLINE_CONTACTS_BY_ACCOUNT);
        addURI("com.valrevio.Z7.provider.im", "contacts/#", Z7UriMatcherConstants.MATCH_CONTACT);
        addURI("com.valrevio.Z7.provider.im", "contacts/blocked", Z7UriMatcherConstants.MATCH_BLOCKED_CONTACTS);
        addURI("com.valrevio.Z7.provider.im", "bulk_contacts", Z7UriMatcherConstants.MATCH_CONTACTS_BULK);
        addURI("com.valrevio.Z7.provider.im", "contacts/onlineCount", Z7UriMatcherConstants.MATCH_ONLINE_CONTACT_COUNT);
        addURI("com.valrevio.Z7.provider.im", "contactLists", Z7UriMatcherConstants.MATCH_CONTACTLISTS);
        addURI("com.valrevio.Z7.provider.im", "contactLists/account/#", Z7UriMatcherConstants.MATCH_CONTACTLISTS_BY_ACCOUNT);
        addURI("com.valrevio.Z7.provider.im", "contactLists/#", Z7UriMatcherConstants.MATCH_CONTACTLIST);
        addURI("com.valrevio.Z7.provider.im", "blockedList", Z7UriMatcherConstants.MATCH_BLOCKEDLIST);
        addURI("com.valrevio.Z7.provider.im", "blockedList/#", Z7UriMatcherConstants.MATCH_BLOCKEDLIST_BY_ACCOUNT);

        addURI("com.valrevio.Z7.provider.im", "presence", Z7UriMatcherConstants.MATCH_PRESENCE);
        addURI("com.valrevio.Z7.provider.im", "presence/#", Z7UriMatcherConstants.MATCH_PRESENCE_ID);
        addURI("com.valrevio.Z7.provider.im", "presence/account/#", Z7UriMatcherConstants.MATCH_PRESENCE_BY_ACCOUNT);
        addURI("com.valrevio.Z7.provider.im", "seed_presence/account/#", Z7UriMatcherConstants.MATCH_PRESENCE_SEED_BY_ACCOUNT);
        addURI("com.valrevio.Z7.provider.im", "bulk_presence", Z7UriMatcherConstants.MATCH_PRESENCE_BULK);

        addURI("com.valrevio.Z7.provider.im", "messages", Z7UriMatcherConstants.MATCH_MESSAGES);
        // A numeric segment must be followed by exactly one more segment, so "messagesBy/5/abc"
        // matches but "messagesBy/5" does not.
        addURI("com.valrevio.Z7.provider.im", "messagesBy/#/*", Z7UriMatcherConstants.MATCH_MESSAGES_BY_CONTACT);
        addURI("com.valrevio.Z7.provider.im", "messages/#", Z7UriMatcherConstants.MATCH_MESSAGE);

        addURI("com.valrevio.Z7.provider.im", "avatars", Z7UriMatcherConstants.MATCH_AVATARS);
        addURI("com.valrevio.Z7.provider.im", "avatars/#", Z7UriMatcherConstants.MATCH_AVATAR);
        addURI("com.valrevio.Z7.provider.im", "avatarsBy/#/#", Z7UriMatcherConstants.MATCH_AVATAR_BY_ACCOUNT);

        addURI("com.valrevio.Z7.provider.im", "chats", Z7UriMatcherConstants.MATCH_CHATS);
        addURI("com.valrevio.Z7.provider.im", "chats/account/#", Z7UriMatcherConstants.MATCH_CHATS_BY_ACCOUNT);
        // "chats/7" yields MATCH_CHATS_CONTACT_ID while "chats/id/7" yields MATCH_CHATS_ID, so the
        // two forms reach different handler branches.
        addURI("com.valrevio.Z7.provider.im", "chats/#", Z7UriMatcherConstants.MATCH_CHATS_CONTACT_ID);
        addURI("com.valrevio.Z7.provider.im", "chats/id/#", Z7UriMatcherConstants.MATCH_CHATS_ID);

        addURI("com.valrevio.Z7.provider.im", "invitations", Z7UriMatcherConstants.MATCH_INVITATIONS);
        addURI("com.valrevio.Z7.provider.im", "invitations/#", Z7UriMatcherConstants.MATCH_INVITATION);

        addURI("com.valrevio.Z7.provider.email", "enc/*", Z7UriMatcherConstants.MATCH_ENCRYPTION_KEY);

        // EAS key map
        addURI("com.valrevio.Z7.provider.email", "easkeymap", Z7UriMatcherConstants.MATCH_EAS_MAP_KEY);
    }

    /**
     * Each key becomes two registrations, so "folders/#" yields MATCH_FOLDERS and
     * "count/folders/#" yields MATCH_COUNT; the unspecified HashMap iteration order does not
     * matter because every key is a distinct path.
     */
    private void addOpHandlerUris(Map<String, Integer> values) {

        String prefix = "count/";

        for (String uri : values.keySet()) {
            addURI("com.valrevio.Z7.provider.email", uri, values.get(uri));
            // All count paths share the single code MATCH_COUNT, so the count handler must look
            // past the "count/" prefix to learn which table to count.
            addURI("com.valrevio.Z7.provider.email", prefix + uri, Z7UriMatcherConstants.MATCH_COUNT);
        }
    }

}
