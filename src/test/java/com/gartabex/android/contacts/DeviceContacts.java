/*
 * Serves the platform contacts authority from an in-memory SQLite database that has a contacts
 * table, a data table and a data_view joining them. install picks a new lookup prefix and
 * registers the provider. add then goes through the ContentResolver: it inserts one raw contact
 * and then its name, phone and optional e-mail data rows. insert keeps each contact's display_name
 * and has_phone_number in step with the data rows added, and query routes contacts, lookup-key,
 * Phone, Email and other data URIs to the matching table or view. install must run before add,
 * because insert builds lookup keys from the static prefix.
 */
package com.gartabex.android.contacts;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The device's contacts provider as the tests need it: raw contacts and their data rows are inserted through the
 * ContentResolver as a contacts app would, and read back through Contacts, Phone, Email and Data the way the
 * platform's provider serves them (one contact per raw contact).
 */
public class DeviceContacts extends ContentProvider {
    /**
     * This database is opened in onCreate and lives only as long as this provider instance.
     */
    private SQLiteDatabase db;
    /** Lookup keys differ from test to test, as the app keeps what it matched per key. */
    private static String lookupPrefix;

    /** Registers the provider under the contacts authority for this test. */
    public static void install() {
        lookupPrefix = "lookup" + System.nanoTime() + "-";
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a device contact with a name, a mobile number and an optional e-mail; returns its lookup key. */
    public static String add(String name, String phone, String email) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The raw contact's id comes back as the last segment of the URI that insert returns.
        long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        data(resolver, raw, StructuredName.CONTENT_ITEM_TYPE, name, 0);
        data(resolver, raw, Phone.CONTENT_ITEM_TYPE, phone, Phone.TYPE_MOBILE);
        if (email != null) {
            data(resolver, raw, Email.CONTENT_ITEM_TYPE, email, Email.TYPE_HOME);
        }
        // This key equals the lookup value insert wrote, because the raw contact id is also the
        // contacts row's _id.
        return lookupPrefix + raw;
    }

    private static void data(ContentResolver resolver, long raw, String mime, String value, int type) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        values.put(ContactsContract.Data.MIMETYPE, mime);
        values.put(ContactsContract.Data.DATA1, value);
        // The name row passes 0 as its type.
        values.put(ContactsContract.Data.DATA2, type);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // in_visible_group defaults to 1, so every contact is visible; has_phone_number stays 0
        // until a phone row arrives.
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT,"
                + " has_phone_number INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, in_visible_group INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT)");
        // The view exposes raw_contact_id as contact_id, which is what makes each raw contact its
        // own contact, and it carries lookup and display_name onto every data row.
        db.execSQL("CREATE VIEW data_view AS SELECT data.*, raw_contact_id AS contact_id, lookup, display_name"
                + " FROM data JOIN contacts ON contacts._id = raw_contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if ("contacts".equals(path.get(0))) {
            // For a contacts/lookup/<key> URI the row is selected by key alone; the caller's
            // selection and sort order are ignored.
            if (path.size() > 2 && "lookup".equals(path.get(1))) {
                return db.query("contacts", projection, "lookup = ?", new String[] {path.get(2)}, null, null, null);
            }
            return db.query("contacts", projection, selection, args, null, null, sortOrder);
        }
        // Only the Phone and Email URIs are narrowed by mimetype; any other data URI sees every
        // data row.
        String mime = uri.equals(Phone.CONTENT_URI) ? Phone.CONTENT_ITEM_TYPE
                : uri.equals(Email.CONTENT_URI) ? Email.CONTENT_ITEM_TYPE : null;
        // The caller's selection is wrapped in parentheses so that an OR inside it cannot escape
        // the mimetype filter, giving for example "mimetype = '<phone type>' AND (data1 = ?)".
        String where = mime == null ? selection : "mimetype = '" + mime + "'" + (selection == null ? "" : " AND (" + selection + ")");
        return db.query("data_view", projection, where, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result;
        if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
            // The values are empty, so "lookup" serves as the null column hack that lets SQLite
            // insert a row with no given columns.
            long id = db.insert("contacts", "lookup", new ContentValues());
            // The key is built in SQL from the new _id, matching the string that add returns.
            db.execSQL("UPDATE contacts SET lookup = ? || _id WHERE _id = ?", new Object[] {lookupPrefix, id});
            result = ContentUris.withAppendedId(uri, id);
        } else {
            result = ContentUris.withAppendedId(uri, db.insert("data", null, values));
            // A name row sets display_name (a later name row overwrites it), a phone row sets
            // has_phone_number to 1, and an e-mail row leaves the contacts row unchanged.
            String column = StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype")) ? "display_name"
                    : Phone.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype")) ? "has_phone_number" : null;
            if (column != null) {
                db.execSQL("UPDATE contacts SET " + column + " = ? WHERE _id = ?", new Object[] {
                        "display_name".equals(column) ? values.getAsString("data1") : 1, values.getAsLong("raw_contact_id")});
            }
        }
        // Observers get a single change notification on the authority URI after every insert,
        // whether it is a raw contact or a data row.
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
