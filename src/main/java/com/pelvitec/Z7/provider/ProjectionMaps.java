/*
 * Holds the column maps handed to SQLiteQueryBuilder.setProjectionMap: each key is a column name a
 * caller may request, and each value is the SQL expression put in its place in the SELECT list.
 * BaseProvider.qualifyProjection also reads these maps. For any value with a dot after its first
 * character, it passes the key and the text before that dot to DbOpHelper.qualifyColumn, which
 * qualifies that column in selection and sort clauses. The maps are filled once by static
 * initializers that run in source order, and the maps built from copies depend on that order.
 */
package com.pelvitec.Z7.provider;

import java.util.HashMap;
import java.util.Map;

/**
 * Column projections for all of the various tables.
 */
class ProjectionMaps {
    /**
     * Created here and filled by the first static block; the field initializer runs before that
     * block because static initializers run in textual order.
     */
    static Map emailMessageColumns = new HashMap();
    static Map emailJoinColumns;
    static Map accountJoinColumns;
    static Map folderColumns;
    static Map accountColumns;
    static Map contactInfoColumns;
    static Map attachmentColumns;
    static Map emailExtrasColumns;
    static Map appointmentColumns;
    static Map extendedPropertyColumns;
    static Map reservedColumns;
    static Map syncItemColumns;
    static Map calendarColumns;
    static Map contactMappingColumns;
    static HashMap imContactColumns;
    static HashMap imContactWithAccountColumns;
    static Map contactListColumns;
    static Map blockedListColumns;
    static Map resourceColumns;

    static {
        // The emails prefix on these values makes qualifyProjection qualify _id, folder_id and the
        // others with emails, so a sort such as "_id DESC" names a single table.
        emailMessageColumns.put("_id", "emails._id");
        emailMessageColumns.put("folder_id", "emails.folder_id");
        emailMessageColumns.put("bb", "emails.bb");
        emailMessageColumns.put("account_id", "emails.account_id");
        emailMessageColumns.put("_from", "emails._from");
        emailMessageColumns.put("_from_email", "emails._from_email");

        emailMessageColumns.put("mesage_type", "emails.mesage_type");
        emailMessageColumns.put("delivery_time", "emails.delivery_time");

        // Bare values like these contain no dot, so clauses that use them are left as the caller
        // wrote them.
        emailMessageColumns.put("_to", "_to");
        emailMessageColumns.put("cc", "cc");
        emailMessageColumns.put("bcc", "bcc");
        emailMessageColumns.put("subject", "subject");
        emailMessageColumns.put("body", "body");
        emailMessageColumns.put("has_attachments", "has_attachments");
        emailMessageColumns.put("meet_state", "meet_state");
        emailMessageColumns.put("message_content_type", "message_content_type");
        emailMessageColumns.put("org_action", "org_action");
        emailMessageColumns.put("show_action", "show_action");

        emailMessageColumns.put("is_unread", "is_unread");
        emailMessageColumns.put("importance", "emails.importance");
        emailMessageColumns.put("org_id", "org_id");
        emailMessageColumns.put("followup_status", "followup_status");
        emailMessageColumns.put("is_receipt_pending", "is_receipt_pending");
        emailMessageColumns.put("is_omit_receipt", "is_omit_receipt");
        emailMessageColumns.put("missing_body", "missing_body");
        emailMessageColumns.put("reply_to", "reply_to");
        emailMessageColumns.put("modified", "emails.modified");
        emailMessageColumns.put("html_body", "html_body");
        emailMessageColumns.put("missing_html_body", "missing_html_body");
        emailMessageColumns.put("unk_encoding", "unk_encoding");
        // Computed 0/1 flag: has_attachments 0 gives 0, and any other value, for example 3 or
        // NULL, gives 1; the expression has no dot, so qualifyProjection skips it.
        emailMessageColumns.put("attachments_", "case has_attachments when 0 then 0 else 1 end as attachments_");
        emailMessageColumns.put("pr_userdata_native_email_id", "pr_userdata_native_email_id");
    }

    static {
        // Covers the same email columns as above but prefixes fewer of them, adds created, and
        // exposes accounts columns under renamed keys.
        emailJoinColumns = new HashMap();
        emailJoinColumns.put("_id", "emails._id");
        emailJoinColumns.put("folder_id", "emails.folder_id");
        emailJoinColumns.put("bb", "emails.bb");
        emailJoinColumns.put("account_id", "emails.account_id");
        emailJoinColumns.put("_from", "_from");
        emailJoinColumns.put("_from_email", "_from_email");
        emailJoinColumns.put("mesage_type", "mesage_type");
        emailJoinColumns.put("delivery_time", "delivery_time");
        emailJoinColumns.put("_to", "_to");
        emailJoinColumns.put("cc", "cc");
        emailJoinColumns.put("bcc", "bcc");
        emailJoinColumns.put("subject", "subject");
        emailJoinColumns.put("body", "body");
        emailJoinColumns.put("has_attachments", "has_attachments");
        emailJoinColumns.put("meet_state", "meet_state");
        emailJoinColumns.put("message_content_type", "message_content_type");
        emailJoinColumns.put("org_action", "org_action");
        emailJoinColumns.put("show_action", "show_action");

        emailJoinColumns.put("is_unread", "is_unread");
        emailJoinColumns.put("importance", "importance");
        emailJoinColumns.put("org_id", "org_id");
        emailJoinColumns.put("followup_status", "followup_status");
        emailJoinColumns.put("is_receipt_pending", "is_receipt_pending");
        emailJoinColumns.put("is_omit_receipt", "is_omit_receipt");
        emailJoinColumns.put("missing_body", "missing_body");
        emailJoinColumns.put("reply_to", "reply_to");
        emailJoinColumns.put("created", "emails.created");
        emailJoinColumns.put("modified", "emails.modified");
        emailJoinColumns.put("html_body", "html_body");
        emailJoinColumns.put("missing_html_body", "missing_html_body");
        emailJoinColumns.put("unk_encoding", "unk_encoding");
        emailJoinColumns.put("attachments_", "case has_attachments when 0 then 0 else 1 end as attachments_");
        emailJoinColumns.put("pr_userdata_native_email_id", "pr_userdata_native_email_id");

        // columns from the accounts table
        emailJoinColumns.put("accounts__id", "accounts._id");
        // Both emails and accounts have _id and account_id, so the renamed keys let a caller ask
        // for the accounts copies alongside the emails ones.
        emailJoinColumns.put("accounts_account_id", "accounts.account_id");
    }

    static {
        // Starts as a copy of every emailJoinColumns entry taken now, so the block that fills
        // emailJoinColumns must come first; later changes to emailJoinColumns do not reach this
        // copy.
        accountJoinColumns = new HashMap(emailJoinColumns);
        accountJoinColumns.put("client_id", "accounts.client_id");
        // special_id and name come from folders, while client_id, name_id and accounts_name come
        // from accounts, so any query using this map needs emails, accounts and folders all in its
        // FROM clause.
        accountJoinColumns.put("special_id", "folders.special_id");
        accountJoinColumns.put("name", "folders.name");
        accountJoinColumns.put("name_id", "accounts.name_id");
        accountJoinColumns.put("accounts_name", "accounts.name");

        // columns from the folders table
        accountJoinColumns.put("folders__id", "folders._id");
        accountJoinColumns.put("folders_account_id", "folders.account_id");
    }

    static {
        folderColumns = new HashMap();
        folderColumns.put("_id", "folders._id");
        folderColumns.put("folder_id", "folders.folder_id");
        folderColumns.put("account_id", "folders.account_id");
        folderColumns.put("special_id", "folders.special_id");
        folderColumns.put("name", "folders.name");
        folderColumns.put("kept_in_sync", "folders.kept_in_sync");
        // A correlated subquery per folder row: for a folder with _id 4 and account_id 2, it
        // counts the emails whose account_id is 2 and whose folder_id is 4, so emails.folder_id is
        // matched against folders._id.
        folderColumns
                .put("count", "(select count() from emails" +
                        " where account_id=folders.account_id AND folder_id=folders._id) as count");

        folderColumns.put("created", "folders.created");
        folderColumns.put("modified", "folders.modified");
    }

    static {
        // mode and status are read from presence while the other values are bare, so tables using
        // this map must include presence.
        accountColumns = new HashMap();
        accountColumns.put("_id", "accounts._id");
        accountColumns.put("account_id", "account_id");
        accountColumns.put("name", "name");
        accountColumns.put("mode", "presence.mode");
        accountColumns.put("status", "presence.status");
        accountColumns.put("name_id", "name_id");
        accountColumns.put("scope", "scope");
        accountColumns.put("user_name", "user_name");
    }

    static {
        // Identity mappings: every value equals its key, so requested columns reach the SQL
        // unchanged and qualifyProjection qualifies none of them.
        contactInfoColumns = new HashMap();
        contactInfoColumns.put("_id", "_id");
        contactInfoColumns.put("source", "source");
        contactInfoColumns.put("source_id", "source_id");
        contactInfoColumns.put("blob", "blob");
        contactInfoColumns.put("name", "name");
        contactInfoColumns.put("phone", "phone");
        contactInfoColumns.put("email", "email");
    }

    static {
        // Read by AttachmentsProvider; all identity mappings, so no column in its join with
        // email_client_view is qualified.
        attachmentColumns = new HashMap();
        attachmentColumns.put("_id", "_id");
        attachmentColumns.put("file_name", "file_name");
        attachmentColumns.put("display_name", "display_name");
        attachmentColumns.put("mime_type", "mime_type");
        attachmentColumns.put("offset", "offset");
        attachmentColumns.put("uri", "uri");
        attachmentColumns.put("email_id", "email_id");
        attachmentColumns.put("size", "size");
        attachmentColumns.put("est_size", "est_size");
        attachmentColumns.put("bb", "bb");
        attachmentColumns.put("pos", "pos");
        attachmentColumns.put("status", "status");
        attachmentColumns.put("created", "created");
        attachmentColumns.put("modified", "modified");
        attachmentColumns.put("content_id", "content_id");
        attachmentColumns.put("can_download", "can_download");
        attachmentColumns.put("remote_location", "remote_location");
    }

    static {
        // Key/value rows per email; key and value are plain column names here.
        emailExtrasColumns = new HashMap();
        emailExtrasColumns.put("email_id", "email_id");
        emailExtrasColumns.put("key", "key");
        emailExtrasColumns.put("value", "value");
    }

    static {
        appointmentColumns = new HashMap();
        appointmentColumns.put("_id", "_id");
        appointmentColumns.put("status", "status");
        appointmentColumns.put("startTime", "startTime");
        appointmentColumns.put("location", "location");
        appointmentColumns.put("appointment", "appointment");
    }


    static {
        // Identity mappings as well; qualifyProjection adds nothing for this table.
        extendedPropertyColumns = new HashMap();
        extendedPropertyColumns.put("_id", "_id");
        extendedPropertyColumns.put("account_id", "account_id");
        extendedPropertyColumns.put("content_id", "content_id");
        extendedPropertyColumns.put("context_id", "context_id");
        extendedPropertyColumns.put("property", "property");
        extendedPropertyColumns.put("type", "type");
        extendedPropertyColumns.put("value", "value");
        extendedPropertyColumns.put("value2", "value2");
        extendedPropertyColumns.put("desc", "desc");
        extendedPropertyColumns.put("created", "created");
        extendedPropertyColumns.put("modified", "modified");
    }

    static {
        syncItemColumns = new HashMap();
        syncItemColumns.put("_id", "_id");
        syncItemColumns.put("account_id", "account_id");
        syncItemColumns.put("type", "type");
        syncItemColumns.put("folder_id", "folder_id");
        syncItemColumns.put("si_id", "si_id");
        syncItemColumns.put("si_item", "si_item");
        syncItemColumns.put("si_ck", "si_ck");
        syncItemColumns.put("created", "created");
        syncItemColumns.put("modified", "modified");
    }

    static {
        // This map has no _id key.
        calendarColumns = new HashMap();
        calendarColumns.put("account_id", "account_id");
        calendarColumns.put("date", "date");
        calendarColumns.put("title", "title");
        calendarColumns.put("desc", "desc");
        calendarColumns.put("type", "type");
        calendarColumns.put("m_id", "m_id");
        calendarColumns.put("created", "created");
        calendarColumns.put("modified", "modified");
    }

    static {
        contactMappingColumns = new HashMap();
        contactMappingColumns.put("_id", "_id");
        contactMappingColumns.put("account_id", "account_id");
        contactMappingColumns.put("contact_id", "contact_id");
        contactMappingColumns.put("mappings", "mappings");

    }

    static {
        // Declared as HashMap rather than Map because clone() is used on it further down.
        imContactColumns = new HashMap();
        imContactColumns.put("_id", "contacts._id AS _id");
        // COUNT(*) is an aggregate: requesting _count folds the matching rows into one count row
        // unless the query groups them.
        imContactColumns.put("_count", "COUNT(*) AS _count");

        // Replaces the _id entry put two lines above; HashMap keeps only this later value.
        imContactColumns.put("_id", "contacts._id as _id");
        imContactColumns.put("username", "contacts.username as username");
        imContactColumns.put("nickname", "contacts.nickname as nickname");
        imContactColumns.put("account", "contacts.account as account");
        imContactColumns.put("contactList", "contacts.contactList as contactList");
        // The keys start lower-case while the aliases keep the capitalised column names.
        imContactColumns.put("fromSubscriptionStatus", "contacts.FromSubscriptionStatus as FromSubscriptionStatus");
        imContactColumns.put("toSubscriptionStatus", "contacts.ToSubscriptionStatus as ToSubscriptionStatus");
        imContactColumns.put("rejected", "contacts.rejected as rejected");
        imContactColumns.put("unread", "contacts.unread AS unread");
        imContactColumns.put("mode", "presence.mode AS mode");
        imContactColumns.put("status", "presence.status AS status");
        imContactColumns.put("client_type", "presence.client_type AS client_type");
        imContactColumns.put("resource_map", "presence.resource_map AS resource_map");
        imContactColumns.put("contact", "presence.contact AS contact");
        imContactColumns.put("prefromSubscriptionStatus", "presence.prefromSubscriptionStatus AS prefromSubscriptionStatus");
        // The key and the alias differ: callers request chats_contact, but the result column is
        // named chats_contact_id.
        imContactColumns.put("chats_contact", "chats.contact_id AS chats_contact_id");
        imContactColumns.put("jid_resource", "chats.jid_resource AS jid_resource");
        imContactColumns.put("groupchat", "chats.groupchat AS groupchat");
        imContactColumns.put("last_unread_message", "chats.last_unread_message AS last_unread_message");
        imContactColumns.put("last_message_date", "chats.last_message_date AS last_message_date");
        imContactColumns.put("unsent_composed_message", "chats.unsent_composed_message AS unsent_composed_message");
        imContactColumns.put("shortcut", "chats.SHORTCUT AS shortcut");
        imContactColumns.put("avatars_hash", "avatars.hash AS avatars_hash");
        imContactColumns.put("avatars_data", "avatars.data AS avatars_data");
        // clone() makes a shallow copy, so the account_name entry added next exists only in this
        // variant, and queries using it need accounts in the FROM clause.
        imContactWithAccountColumns = (HashMap) imContactColumns.clone();
        imContactWithAccountColumns.put("account_name", "accounts.name_id AS account_name");

    }

    static {
        // _id is prefixed with contactList, so qualifyProjection qualifies _id with that table in
        // clauses; _count behaves as in imContactColumns.
        contactListColumns = new HashMap();
        contactListColumns.put("_id", "contactList._id AS _id");
        contactListColumns.put("_count", "COUNT(*) AS _count");
        contactListColumns.put("name", "name");
        contactListColumns.put("account", "account");

    }

    static {
        blockedListColumns = new HashMap();
        blockedListColumns.put("_id", "blockedList._id AS _id");
        blockedListColumns.put("_count", "COUNT(*) AS _count");
        blockedListColumns.put("username", "username");
        blockedListColumns.put("nickname", "nickname");
        blockedListColumns.put("account", "account");
        // avatars_data comes from avatars, so queries using this map must join that table; the
        // blockedList prefix on _id makes qualifyProjection qualify it.
        blockedListColumns.put("avatars_data", "avatars.data AS avatars_data");

    }

    static {
        // This map has no _id key; every value equals its key.
        resourceColumns = new HashMap();
        resourceColumns.put("resource_uid", "resource_uid");
        resourceColumns.put("resource_base_id", "resource_base_id");
        resourceColumns.put("content_type", "content_type");
        resourceColumns.put("timestamp", "timestamp");
        resourceColumns.put("locale", "locale");
        resourceColumns.put("provisioning_id", "provisioning_id");
    }

}
