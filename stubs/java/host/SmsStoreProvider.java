package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

// Stand-in for the device's SMS/MMS store (authorities mms-sms, sms, mms) and its contacts phone
// lookup (com.android.contacts), which the host lacks. SQLite in memory; a conversation is computed
// from its messages. The start example and tests register it under the authority
// "mms-sms;sms;mms;com.android.contacts"; contacts go in by inserting into Phone.CONTENT_URI.
public class SmsStoreProvider extends ContentProvider {
    private static final List<String> SMS_BOXES = Arrays.asList("", "inbox", "sent", "draft", "outbox");
    private static final List<String> MMS_BOXES = Arrays.asList("", "inbox", "sent", "drafts", "outbox");
    /**
     * The phone_data view gives every row the same phone type and display-name source, and takes
     * contact_id and lookup from the row's own id, where the platform's contacts provider stores
     * these per contact.
     */
    private static final String[] SCHEMA = {
            // Address first: a lookup by id reads column 0.
            "CREATE TABLE canonical_addresses (address TEXT, _id INTEGER PRIMARY KEY)",
            "CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT)",
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date INTEGER,"
                    + " date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, type INTEGER, status INTEGER DEFAULT -1,"
                    + " locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0)",
            // MMS headers are the columns klinker's PduPersister writes.
            "CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                    + " msg_box INTEGER, read INTEGER DEFAULT 0, locked INTEGER DEFAULT 0, text_only INTEGER DEFAULT 0,"
                    + " sub_id INTEGER, sub TEXT, sub_cs INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, ct_l TEXT, ct_t TEXT,"
                    + " m_cls TEXT, m_id TEXT, resp_txt TEXT, tr_id TEXT, ct_cls INTEGER, d_rpt INTEGER, m_type INTEGER,"
                    + " v INTEGER, pri INTEGER, rr INTEGER, read_status INTEGER, rpt_a INTEGER, retr_st INTEGER,"
                    + " st INTEGER, d_tm INTEGER, exp INTEGER, m_size INTEGER)",
            "CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT,"
                    + " chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, text TEXT)",
            "CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)",
            // A thread's SMS and MMS rows together, SMS drafts left out; MMS dates are in seconds.
            "CREATE VIEW messages AS SELECT 'sms' AS transport_type, _id, thread_id, address, body, date,"
                    + " date AS normalized_date, date_sent, read, type, status, locked, error_code, NULL AS sub,"
                    + " NULL AS sub_cs, NULL AS m_type, NULL AS msg_box, NULL AS d_rpt, NULL AS rr, NULL AS err_type,"
                    + " NULL AS st, NULL AS text_only FROM sms WHERE type IS NOT 3 UNION ALL SELECT 'mms', _id, thread_id, NULL, NULL, date,"
                    + " date * 1000, date_sent, read, NULL, NULL, locked, NULL, sub, sub_cs, m_type, msg_box, d_rpt, rr,"
                    + " NULL, st, text_only FROM pdu",
            "CREATE VIEW conversations AS SELECT * FROM (SELECT _id, recipient_ids,"
                    + " (SELECT COUNT(*) FROM messages WHERE thread_id = t._id) AS message_count,"
                    + " (SELECT MAX(normalized_date) FROM messages WHERE thread_id = t._id) AS date,"
                    + " (SELECT IFNULL(body, sub) FROM messages WHERE thread_id = t._id"
                    + " ORDER BY normalized_date DESC LIMIT 1) AS snippet,"
                    + " NOT EXISTS (SELECT 1 FROM messages WHERE thread_id = t._id AND read = 0"
                    + " AND (type = 1 OR msg_box = 1)) AS read,"
                    + " EXISTS (SELECT 1 FROM part JOIN pdu ON mid = pdu._id WHERE thread_id = t._id"
                    + " AND ct NOT IN ('text/plain', 'application/smil')) AS has_attachment"
                    + " FROM threads t) WHERE message_count > 0",
            "CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT, photo_uri TEXT)",
            "CREATE VIEW phone_lookup AS SELECT _id, _id AS lookup, display_name, photo_uri, data1 AS number FROM phones",
            "CREATE VIEW phone_data AS SELECT _id, _id AS contact_id, _id AS lookup, display_name, data1, 2 AS data2,"
                    + " NULL AS data3, photo_uri AS photo_thumb_uri, 40 AS display_name_source,"
                    + " 'vnd.android.cursor.item/phone_v2' AS mimetype FROM phones",
            // Other contact directories (none here) that the chips adapter asks for.
            "CREATE TABLE directories (_id INTEGER PRIMARY KEY, accountName TEXT, accountType TEXT, displayName TEXT,"
                    + " packageName TEXT, typeResourceId INTEGER)"
    };

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The store lives only in memory and starts empty on each create, unlike the device's
        // store, which keeps messages and contacts across restarts.
        db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("threadID".equals(uri.getLastPathSegment())) {
            String id = "" + threadId(uri.getQueryParameters("recipient"));
            return db.query("threads", projection, "_id = ?", new String[]{id}, null, null, null);
        }
        Sel s = select(uri).and(selection, selectionArgs);
        if (sortOrder == null && (s.table.equals("sms") || s.table.equals("pdu"))) {
            sortOrder = "date DESC";
        }
        // A LIMIT riding on the sort order goes through as it is.
        return db.query(s.table, projection, s.where(), s.args(), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        List<String> seg = uri.getPathSegments();
        String first = seg.isEmpty() ? "" : seg.get(0);
        // Any authority other than sms and mms inserts a row straight into phones, whereas the
        // platform's contacts provider takes a phone data row only with a raw contact id.
        String table = "phones";
        if (uri.getAuthority().equals("sms")) {
            table = "sms";
            if (SMS_BOXES.indexOf(first) > 0) {
                v.put("type", SMS_BOXES.indexOf(first));
            }
            if (!v.containsKey("date")) {
                v.put("date", System.currentTimeMillis());
            }
            if (!v.containsKey("thread_id") && v.getAsString("address") != null) {
                v.put("thread_id", threadId(Collections.singletonList(v.getAsString("address"))));
            }
        } else if (uri.getAuthority().equals("mms")) {
            if (seg.size() > 1) {
                table = seg.get(1);
                v.put(table.equals("part") ? "mid" : "msg_id", first);
            } else {
                table = "pdu";
                if (MMS_BOXES.indexOf(first) > 0) {
                    v.put("msg_box", MMS_BOXES.indexOf(first));
                }
                if (!v.containsKey("date")) {
                    v.put("date", System.currentTimeMillis() / 1000);
                }
            }
        }
        long id = db.insertOrThrow(table, null, v);
        if (table.equals("part")) {
            return Uri.parse("content://mms/part/" + id);
        }
        return ContentUris.withAppendedId(table.equals("phones") ? uri : Uri.parse("content://" + uri.getAuthority()), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Sel s = select(uri).and(selection, selectionArgs);
        return db.update(s.table, values, s.where(), s.args());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Sel s = select(uri).and(selection, selectionArgs);
        if (!s.table.equals("messages") && !s.table.equals("conversations")) {
            return db.delete(s.table, s.where(), s.args());
        }
        // Deleting a thread (or all of them) deletes its messages; a thread without any is not listed.
        String mms = "SELECT _id FROM pdu" + (s.where() == null ? "" : " WHERE " + s.where());
        db.delete("part", "mid IN (" + mms + ")", s.args());
        db.delete("addr", "msg_id IN (" + mms + ")", s.args());
        return db.delete("sms", s.where(), s.args()) + db.delete("pdu", s.where(), s.args());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File data = new File(getContext().getFilesDir(), "part_" + uri.getLastPathSegment());
        return ParcelFileDescriptor.open(data, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, where the platform's SMS and MMS providers report a MIME type
        // for their URIs.
        return null;
    }

    private Sel select(Uri uri) {
        List<String> seg = uri.getPathSegments();
        String first = seg.isEmpty() ? "" : seg.get(0);
        String last = uri.getLastPathSegment();
        switch (uri.getAuthority()) {
            case "sms":
                if (SMS_BOXES.indexOf(first) > 0) {
                    return new Sel("sms", "type = ?", SMS_BOXES.indexOf(first));
                }
                return new Sel("sms", seg.isEmpty() ? null : "_id = ?", first);
            case "mms":
                if (first.equals("part")) {
                    return new Sel("part", seg.size() > 1 ? "_id = ?" : null, last);
                }
                if (seg.size() > 1 && (last.equals("part") || last.equals("addr"))) {
                    return new Sel(last, last.equals("part") ? "mid = ?" : "msg_id = ?", first);
                }
                return new Sel("pdu", MMS_BOXES.indexOf(first) > 0 ? "msg_box = ?" : null, MMS_BOXES.indexOf(first))
                        .and(last != null && last.matches("\\d+") ? "_id = ?" : null, last);
            case "mms-sms":
                if (first.equals("canonical-address")) {
                    return new Sel("canonical_addresses", "_id = ?", last);
                }
                return seg.size() > 1 ? new Sel("messages", "thread_id = ?", seg.get(1)) : new Sel("conversations", null, null);
            default:
                if (first.equals("phone_lookup")) {
                    // Looks a number up by its exact text, unlike the platform's PhoneLookup,
                    // which also matches numbers that differ only in format or country prefix.
                    return new Sel("phone_lookup", "number = ?", last);
                }
                if (first.equals("directories")) {
                    // Always an empty list here, where the platform's contacts provider always
                    // lists at least its default and local invisible directories.
                    return new Sel("directories", null, null);
                }
                // data/phones, or data/phones/filter/<typed text>
                return new Sel("phone_data", null, null)
                        .and(seg.size() > 3 ? "display_name LIKE ? OR data1 LIKE ?" : null, last + "%", "%" + last + "%");
        }
    }

    /**
     * Get-or-create: the thread of exactly these addresses.
     */
    private synchronized long threadId(List<String> recipients) {
        TreeSet<Long> ids = new TreeSet<>();
        for (String address : recipients) {
            ids.add(idOf("canonical_addresses", "address", address));
        }
        return idOf("threads", "recipient_ids", TextUtils.join(" ", ids));
    }

    private long idOf(String table, String column, String value) {
        Cursor c = db.query(table, new String[]{"_id"}, column + " = ?", new String[]{value}, null, null, null);
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        if (id < 0) {
            ContentValues v = new ContentValues();
            v.put(column, value);
            id = db.insertOrThrow(table, null, v);
        }
        return id;
    }

    private static class Sel {
        final String table;
        final StringBuilder where = new StringBuilder();
        final List<String> args = new ArrayList<>();

        Sel(String table, String clause, Object arg) {
            this.table = table;
            and(clause, String.valueOf(arg));
        }

        Sel and(String clause, String... values) {
            if (clause != null) {
                where.append(where.length() > 0 ? " AND (" : "(").append(clause).append(')');
                if (values != null) {
                    args.addAll(Arrays.asList(values));
                }
            }
            return this;
        }

        String where() {
            return where.length() > 0 ? where.toString() : null;
        }

        String[] args() {
            return args.toArray(new String[0]);
        }
    }
}
