/*
 * Creates and versions the SQLite file "ping.db" for the ping provider. onCreate builds six tables
 * with their indexes: contacts, sources, events linking a contact to a source, the two hot-button
 * tables and services. onUpgrade keeps no migrations. On any version change it drops all six
 * tables and calls onCreate again, so the schema in onCreate is the only one that exists.
 */
package com.pelvitec.Z7.servicebundle.ping;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

class PingDatabaseHelper extends SQLiteOpenHelper
{
    Context context;

    PingDatabaseHelper(Context context)
    {
        // Version 21 is compared with the version stored in the file. Raising it runs onUpgrade on
        // next open, which wipes every table, so a schema change here always costs all stored ping
        // data.
        super(context, "ping.db", null, 21);
        this.context = context;
    }

    public void onCreate(SQLiteDatabase db)
    {
        // chat_status defaults to -2, the same value getImPresence returns when no presence is
        // available.
        db.execSQL(
                "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "lookup_key TEXT, relevance INTEGER DEFAULT 0, " +
                    "relevance_state INTEGER DEFAULT 0, display_name TEXT, " +
                    "favorite INTEGER DEFAULT 0, " +
                    "chat_status INTEGER DEFAULT -2, " +
                    "crc INTEGER DEFAULT 0, " +
                    "source_related_crc INTEGER DEFAULT 0, " +
                    "subscribed INTEGER DEFAULT 0, " +
                    "contact_id INTEGER)"
        );
        db.execSQL(
                "CREATE INDEX contacts_subscribed ON contacts (subscribed DESC)"
        );
        db.execSQL(
                "CREATE INDEX contacts__id ON contacts (_id DESC)"
        );
        // Unique on contact_id, so a second insert with a contact_id already present fails. SQLite
        // still permits several rows whose contact_id is NULL.
        db.execSQL(
                "CREATE UNIQUE INDEX contacts_contact_id ON contacts (contact_id DESC)"
        );
        db.execSQL(
                "CREATE INDEX contacts_relevance ON contacts " +
                    "(relevance DESC, display_name ASC)"
        );
        db.execSQL(
                "CREATE TABLE sources" +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, source_idstr TEXT, " +
                    "last_event_date INTEGER DEFAULT 0)"
        );
        db.execSQL(
                "CREATE INDEX sources__id ON sources (_id DESC)"
        );
        db.execSQL(
                "CREATE INDEX sources_source_idstr ON sources (source_idstr DESC)"
        );
        // Each event points at one contact and one source. The ON DELETE CASCADE on contacts
        // removes a contact's events only when the connection has SQLite foreign-key enforcement
        // turned on.
        db.execSQL(
                "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "fk_contact_id INTEGER, fk_source_id INTEGER, service TEXT, " +
                    "service_type TEXT, source_key TEXT, date INTEGER, " +
                    "message TEXT, acknowledged INTEGER, data1 INTEGER , " +
                    "FOREIGN KEY(fk_contact_id) REFERENCES contacts(_ID) ON DELETE CASCADE, " +
                    "FOREIGN KEY(fk_source_id) REFERENCES sources(_ID))"
        );
        db.execSQL(
                "CREATE INDEX events_fk_contact_id ON events (fk_contact_id DESC)"
        );
        db.execSQL(
                "CREATE INDEX events_fk_source_id ON events (fk_source_id DESC)"
        );
        // Pairs (fk_source_id, source_key) must be unique, so the same key recorded twice for one
        // source conflicts, while the same key under two different sources is allowed.
        db.execSQL(
                "CREATE UNIQUE INDEX events_source_key ON events (fk_source_id, source_key)"
        );
        // SQLite stores BOOLEAN as an integer, so hb_status holds 1 or 0. New apps start enabled
        // (1) when no value is given.
        db.execSQL(
                "CREATE TABLE hotbuttonapp (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "app_name TEXT, priority INTEGER, hb_status BOOLEAN DEFAULT 1, " +
                    "app_id TEXT)"
        );
        db.execSQL(
                "CREATE INDEX hotbuttonapp_app_id ON hotbuttonapp " +
                        "(app_id DESC)"
        );
        db.execSQL(
                "CREATE TABLE hotbutton (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "app_id TEXT, notification_key TEXT, action TEXT, " +
                    "date_received INTEGER, icon_local_path TEXT, icon_link TEXT, " +
                    "download_attempts INTEGER DEFAULT 0, title TEXT, message TEXT)"
        );
        db.execSQL(
                "CREATE INDEX hotbutton_app_id_date_received ON hotbutton " +
                        "(app_id DESC, date_received ASC)"
        );
        db.execSQL(
                "CREATE INDEX hotbutton_app_id_icon_local_path ON hotbutton " +
                        "(app_id DESC, icon_local_path ASC)"
        );
        // svc_status defaults to 1, matching the true that createServiceValues writes.
        db.execSQL(
                "CREATE TABLE services(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "svc_id TEXT, svc_status BOOLEAN DEFAULT 1)"
        );
    }

    /**
     * Runs for any old/new version pair that differs. It makes no attempt to carry rows across,
     * and the caller of this helper must repopulate everything afterwards.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Level level = Level.WARNING;
        if (Z7Logger.isLoggable(level))
        {
            Z7Logger.log(level, "PingContentProvider",
                    "Upgrading database, this will drop and recreate.");
        }

        db.execSQL("DROP TABLE IF EXISTS contacts");
        db.execSQL("DROP TABLE IF EXISTS sources");
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS hotbutton");
        db.execSQL("DROP TABLE IF EXISTS hotbuttonapp");
        db.execSQL("DROP TABLE IF EXISTS services");
        // Recreating only after all six drops means onCreate never meets an existing table or
        // index, which would make its CREATE statements fail.
        onCreate(db);
    }

}
