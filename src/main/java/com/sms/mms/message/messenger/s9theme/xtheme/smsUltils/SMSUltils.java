/*
 * Reads and writes the Android SMS/MMS content providers for a messaging screen: it lists
 * conversations, loads one thread's messages, marks messages read, deletes threads and manages
 * drafts. The two list loaders first check the READ_CONTACTS and READ_SMS grant and throw
 * NoPermissionException if it is missing. Each then runs its provider queries in an AsyncTask on a
 * thread pool built for that call, and hands the list to a callback on the main thread.
 * Conversation rows are enriched in three steps: recipient ids become numbers through the
 * canonical-address table, and numbers become a contact name and photo through PhoneLookup. MMS
 * rows are filled from their parts: the body comes from a text/plain part, and the payload from an
 * image part or, failing that, an audio part.
 */
package com.sms.mms.message.messenger.s9theme.xtheme.smsUltils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.sms.mms.message.messenger.s9theme.xtheme.bean.ItemMessageEntity;
import com.sms.mms.message.messenger.s9theme.xtheme.bean.ItemThreadMessage;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.FileUltils;
import com.sms.mms.message.messenger.s9theme.xtheme.ultility.Ultility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SMSUltils {

    /**
     * The system returns the permission dialog's result to the activity tagged with this code, so
     * a receiving onRequestPermissionsResult can tell this request apart.
     */
    public static int SMS_PERMISSION_REQUEST_CODE = 11234;

    /**
     * Both grants are needed for every read here: READ_SMS for the message providers and
     * READ_CONTACTS for the name and photo lookup done per recipient.
     */
    public static String[] PERMISSION_READ = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_SMS,
    };

    /**
     * Returns true only when every entry of PERMISSION_READ is granted, by collecting the ones
     * still denied and checking that the list is empty.
     */
    public static boolean hasReadPermission(Context context) {
        // Below API 23, permissions are granted at install time, so there is nothing to check at
        // runtime and the method falls through to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> mPermissionList = new ArrayList<>();
            for (int i = 0; i < PERMISSION_READ.length; i++) {
                if (ActivityCompat.checkSelfPermission(context, PERMISSION_READ[i]) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(PERMISSION_READ[i]);
                }
            }
            return mPermissionList.size() <= 0;
        }
        return true;
    }


    /**
     * Requests only the permissions that are still denied, so a user who granted one earlier sees
     * a prompt for the other alone.
     */
    public static void askReadPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> mPermissionList = new ArrayList<>();
            for (int i = 0; i < PERMISSION_READ.length; i++) {
                if (ActivityCompat.checkSelfPermission(activity, PERMISSION_READ[i]) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(PERMISSION_READ[i]);
                }
            }
            // With everything already granted, no dialog is shown and no permission callback will
            // arrive.
            if (mPermissionList.size() > 0) {
                ActivityCompat.requestPermissions(activity, mPermissionList.toArray(new String[mPermissionList.size()]), SMS_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Passing -1 for both the offset and the count leaves the LIMIT clause empty, so every
     * conversation is loaded.
     */
    public static AsyncTask<Void, Void, ArrayList<ItemThreadMessage>> readSMSThread(Context context, OnReadThreadMessageCallback onReadThreadMessageCallback) throws NoPermissionException {
        return readSMSThread(context, -1, -1, onReadThreadMessageCallback);
    }

    /**
     * Loads conversations newest first and returns the started task, so the caller can keep a
     * handle to it. An optional window is given by fromMessage (the offset) and messageCount (the
     * count).
     */
    @SuppressLint("StaticFieldLeak") //memory leak
    public static AsyncTask<Void, Void, ArrayList<ItemThreadMessage>> readSMSThread(final Context mContext, final int fromMessage, final int messageCount, final OnReadThreadMessageCallback onReadThreadMessageCallback) throws NoPermissionException {
        // The check runs on the calling thread before any task exists, so a missing grant surfaces
        // as a synchronous exception and the callback is never called.
        if (!hasReadPermission(mContext)) {
            throw new NoPermissionException();
        }

        AsyncTask<Void, Void, ArrayList<ItemThreadMessage>> task = new
                AsyncTask<Void, Void, ArrayList<ItemThreadMessage>>() {
                    @Override
                    protected ArrayList<ItemThreadMessage> doInBackground(Void... voids) {
                        String lim = "";
                        // Traces: (-1,-1) leaves the clause empty; (20,0) gives "LIMIT 100000
                        // offset 20"; (0,50) gives "LIMIT 50 offset 0". A count of zero or less
                        // with a valid offset falls back to the large fixed limit.
                        if (fromMessage >= 0 || messageCount >= 0) {
                            if (fromMessage >= 0 && messageCount <= 0) {
                                lim = "LIMIT 100000 offset " + fromMessage;
                            } else {
                                lim = "LIMIT " + messageCount + " offset " + fromMessage;
                            }
                        }
                        final ArrayList<ItemThreadMessage> result = new ArrayList<>();
                        Uri uri = Uri.parse("content://mms-sms/conversations?simple=true");
                        // The resolver query has no separate limit argument, so the LIMIT/offset
                        // text is appended to the sort order and lands at the end of the generated
                        // SQL.
                        Cursor cursor = mContext.getApplicationContext().getContentResolver().query(uri, null, null, null, "date DESC " + lim);
                        if (cursor != null) {

                            while (cursor.moveToNext()) {
                                ItemThreadMessage itemMessage = new ItemThreadMessage();
                                String recipient_idString = cursor.getString(cursor.getColumnIndex("recipient_ids"));
                                // recipient_ids holds space-separated canonical-address row ids;
                                // "4 9" becomes two slots, and each of the four per-recipient
                                // arrays is sized to match.
                                String recipientIds[] = recipient_idString.split(" ");
                                itemMessage.recipient_ids = new long[recipientIds.length];
                                itemMessage.numbers = new String[recipientIds.length];
                                itemMessage.names = new String[recipientIds.length];
                                itemMessage.uriPhotos = new String[recipientIds.length];
                                for (int i = 0; i < recipientIds.length; i++) {
                                    // A failure for one recipient is swallowed so the rest still
                                    // load; that slot keeps the array defaults, 0 for the id and
                                    // null for the strings.
                                    try {
                                        itemMessage.recipient_ids[i] = Long.parseLong(recipientIds[i]);
                                        String number = getContactNumber(mContext, itemMessage.recipient_ids[i]);
                                        String[] nameAndPhoto = getNamePhoto(mContext, number);
                                        itemMessage.numbers[i] = number;
                                        itemMessage.names[i] = nameAndPhoto[0] == null ? "" : nameAndPhoto[0];
                                        itemMessage.uriPhotos[i] = nameAndPhoto[1] == null ? "" : nameAndPhoto[1];
                                    } catch (Exception e) {
                                    }
                                }

                                // In the simple conversations view, _id is the thread id that
                                // readMessageContent and markThreadMessageRead take.
                                itemMessage.threadId = cursor.getLong(cursor.getColumnIndex("_id"));
                                String body = cursor.getString(cursor.getColumnIndex("snippet"));
                                itemMessage.body = body == null ? "" : body;

                                itemMessage.date = cursor.getLong(cursor.getColumnIndex("date"));
                                itemMessage.read = cursor.getInt(cursor.getColumnIndex("read"));
                                itemMessage.hasAttach = cursor.getInt(cursor.getColumnIndex("has_attachment"));
                                result.add(itemMessage);
                            }
                            cursor.close();
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(ArrayList<ItemThreadMessage> itemThreadMessages) {
                        super.onPostExecute(itemThreadMessages);
                        // onPostExecute runs on the main thread, so the callback may touch views
                        // directly.
                        if (onReadThreadMessageCallback != null)
                            onReadThreadMessageCallback.onReadThreadMessageComplete(itemThreadMessages);
                    }

                };
        // Each call builds its own pool through getExecutor, so this task does not wait behind
        // tasks started by other calls.
        task.executeOnExecutor(getExecutor());
        return task;
    }

    public static interface OnReadThreadMessageCallback {
        public void onReadThreadMessageComplete(ArrayList<ItemThreadMessage> result);
    }

    /**
     * Resolves one canonical-address row id to its stored address by reading the first column of
     * that row; it returns the empty string when the row does not exist.
     */
    private static String getContactNumber(Context mContext, long recipientId) {
        String result = "";
        final Uri uri = Uri.parse("content://mms-sms/canonical-address");
        final Uri thread = ContentUris.withAppendedId(uri, recipientId); // this id is row id of table canonical-address
        // Now you can query this thread uri
        Cursor cursor = mContext.getContentResolver().query(thread, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                result = cursor.getString(0);
            cursor.close();
        }
        return result;
    }

    /**
     * Looks up a contact by phone number and returns a two-element array, display name at index 0
     * and photo URI at index 1, each "" when not found.
     */
    public static String[] getNamePhoto(Context mContext, String number) {

        String phoneNumber = number;
        String[] namePhoto = new String[2];
        String sms_photo_uri = "";
        String sms_name = "";
        // An empty number skips the lookup, so recipients whose address could not be resolved get
        // empty name and photo without a provider call.
        if (!phoneNumber.isEmpty()) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber));
            String[] projection = new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.PHOTO_URI
            };

            Cursor c = mContext.getContentResolver().query(uri, projection,
                    null, null, null);
            if (c != null) {
                // If several contacts match the number, the loop keeps overwriting, so the values
                // from the last row returned win.
                while (c.moveToNext()) {
                    sms_name = c.getString(0);
                    sms_photo_uri = c.getString(1);
                }
                c.close();
            }
        }
        namePhoto[0] = sms_name;
        namePhoto[1] = sms_photo_uri;
        // getString can yield null for a contact without a name or photo; these checks keep the
        // promise that neither slot is ever null.
        if (namePhoto[0] == null) namePhoto[0] = "";
        if (namePhoto[1] == null) namePhoto[1] = "";
        return namePhoto;
    }

    /**
     * Loads every SMS and MMS of one thread into a newest-first list on a background thread. With
     * getOnce it keeps only the first row the cursor returns, and it hands the result to the
     * callback on the main thread.
     */
    @SuppressLint("StaticFieldLeak") //memory leak
    public static void readMessageContent(final Context mContext, final long threadId, final boolean getOnce, final OnReadContentMessageCallback onReadContentMessageCallback) throws NoPermissionException {
        if (!hasReadPermission(mContext)) {
            throw new NoPermissionException();
        }

        AsyncTask<Void, Void, ArrayList<ItemMessageEntity>> task = new
                AsyncTask<Void, Void, ArrayList<ItemMessageEntity>>() {
                    @Override
                    protected ArrayList<ItemMessageEntity> doInBackground(Void... voids) {
                        ArrayList<ItemMessageEntity> messages = new ArrayList<>();
                        Uri uri = Uri.parse("content://mms-sms/conversations/" + threadId);
                        // The mixed conversation URI returns SMS and MMS rows in one cursor; the
                        // projection names the columns of both kinds so either branch below finds
                        // its fields.
                        Cursor cursor = mContext.getContentResolver().query(uri, PROJECTION_CONTENT_MESSAGE, null, null, "date DESC");
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                ItemMessageEntity itemMessage = null;
                                String transport_type = cursor.getString(cursor.getColumnIndex("transport_type"));
                                // transport_type tells each row's origin; "sms" rows use the SMS
                                // columns, and every other value is handled as MMS.
                                boolean isSMS = transport_type.equals("sms");
                                itemMessage = new ItemMessageEntity();
                                if (isSMS) {
                                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                                    long threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
                                    String body = cursor.getString(cursor.getColumnIndex("body"));
                                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                                    long date = cursor.getLong(cursor.getColumnIndex("date"));
                                    int read = cursor.getInt(cursor.getColumnIndex("read"));
                                    int status = cursor.getInt(cursor.getColumnIndex("status"));

                                    itemMessage.body = body;
                                    itemMessage.typeMMS = ItemMessageEntity.IS_SMS;
                                    itemMessage.date = date;
                                    itemMessage.id = id;
                                    itemMessage.threadId = threadId;
                                    itemMessage.type = type;
                                    itemMessage.read = read;
                                    itemMessage.status = status;
                                } else {
                                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                                    long threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
                                    // MMS rows have no SMS type column, so msg_box (the mailbox,
                                    // such as inbox or sent) stands in for both type and status.
                                    int type = cursor.getInt(cursor.getColumnIndex("msg_box"));
                                    // The MMS table stores dates in seconds while SMS stores
                                    // milliseconds; multiplying aligns them, e.g. 1,500,000,000 s
                                    // becomes 1,500,000,000,000 ms, so both kinds sort together.
                                    long date = cursor.getLong(cursor.getColumnIndex("date")) * 1000;
                                    int read = cursor.getInt(cursor.getColumnIndex("read"));
                                    int status = cursor.getInt(cursor.getColumnIndex("msg_box"));

                                    itemMessage.body = getMmsText(mContext, id);
                                    itemMessage.date = date;
                                    itemMessage.id = id;
                                    itemMessage.threadId = threadId;
                                    itemMessage.type = type;
                                    itemMessage.read = read;
                                    itemMessage.status = status;
                                    // An image part takes precedence; only when none is found is
                                    // the audio part read. dataMMS can still end up null when the
                                    // message has neither.
                                    byte[] data = getMmsImagedata(mContext, id);
                                    if (data != null) {
                                        itemMessage.typeMMS = ItemMessageEntity.IS_MMS_IMG;
                                        itemMessage.dataMMS = data;
                                    } else {
                                        itemMessage.typeMMS = ItemMessageEntity.IS_MMS_AUDIO;
                                        itemMessage.dataMMS = LoadRaw(mContext, id);
                                    }
                                    Ultility.log("itemMessage = " + itemMessage.body);
                                }
                                // Insertion keeps the list sorted newest first on the corrected
                                // dates: with dates [30,20,10], a 25 goes to index 1, giving
                                // [30,25,20,10]. A 5 finds no smaller date and is appended, and
                                // equal dates go after the existing ones.
                                int index = -1;
                                for (int i = 0; i < messages.size(); i++) {
                                    if (itemMessage.date > messages.get(i).date) {
                                        index = i;
                                        break;
                                    }
                                }
                                if (index == -1) messages.add(itemMessage);
                                else messages.add(index, itemMessage);
                                // getOnce stops after the first cursor row, which gives a
                                // one-element list; this is useful for a thread preview.
                                if (getOnce) {
                                    break;
                                }
                            }
                            cursor.close();
                        }
                        return messages;
                    }

                    @Override
                    protected void onPostExecute(ArrayList<ItemMessageEntity> itemMessages) {
                        super.onPostExecute(itemMessages);
                        if (onReadContentMessageCallback != null)
                            onReadContentMessageCallback.onReadContentMessageComplete(itemMessages);
                    }

                };
        task.executeOnExecutor(getExecutor());
    }

    public static interface OnReadContentMessageCallback {
        public void onReadContentMessageComplete(ArrayList<ItemMessageEntity> result);
    }

    /**
     * Reads a single SMS by its _id from the SMS table only, so an MMS id finds nothing. It
     * returns null when no row matches and throws NoPermissionException when reading is not
     * granted.
     */
    public static ItemMessageEntity readAMessageContent(Context mContext, long messageId) throws NoPermissionException {
        if (!hasReadPermission(mContext)) {
            throw new NoPermissionException();
        }
        ItemMessageEntity itemMessage = null;
        Uri uri = Uri.parse("content://sms/");
        Cursor cursor = mContext.getContentResolver().query(uri, null, "_id=?", new String[]{String.valueOf(messageId)}, "date DESC");
        if (cursor != null && cursor.moveToFirst()) {
            {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                long threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
                String body = cursor.getString(cursor.getColumnIndex("body"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                int read = cursor.getInt(cursor.getColumnIndex("read"));

                itemMessage = new ItemMessageEntity();
                itemMessage.body = body;
                itemMessage.typeMMS = ItemMessageEntity.IS_SMS;
                itemMessage.date = date;
                itemMessage.id = id;
                itemMessage.threadId = threadId;
                itemMessage.type = type;
                itemMessage.read = read;
            }

        }
        cursor.close();
        return itemMessage;
    }

    /**
     * The number of updated rows is only logged, so callers cannot tell whether the id matched.
     */
    public static void markMessageRead(Context mContext, long messageId, boolean isSMS) {
        ContentValues values = new ContentValues();
        // The row is marked in its own table, SMS or MMS. The selection also requires the row to
        // be in the inbox, so sent or draft ids match nothing and update returns 0.
        values.put("read", true);
        int result = mContext.getContentResolver().
                update(Uri.parse(isSMS ? "content://sms/inbox" : "content://mms/inbox"), values, "_id=" + messageId, null);
        Ultility.log("message_sound read = " + result);
    }

    /**
     * Writes the given type value to one SMS row. Because the update targets the inbox URI with an
     * _id selection, only a row currently in the inbox can match.
     */
    public static void markMessageType(Context mContext, long messageId, int type) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        int result = mContext.getContentResolver().
                update(Uri.parse("content://sms/inbox"), values, "_id=" + messageId, null);
        Ultility.log("markMessageType result = " + result);
    }

    /**
     * Issues one update per message of the thread, so a thread of N messages costs N provider
     * writes; rows that are not in an inbox update nothing.
     */
    public static void markThreadMessageRead(Context mContext, long threadId) {
        Uri uri = Uri.parse("content://mms-sms/conversations/" + threadId);
        // Every message of the thread is fetched, and each is marked read only if it is an inbox
        // SMS or MMS, in its own table.
        Cursor cursor = mContext.getContentResolver().query(uri, PROJECTION_CONTENT_MESSAGE, null, null, "date DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                boolean isSMS = cursor.getString(cursor.getColumnIndex("transport_type")).equals("sms");
                ContentValues values = new ContentValues();
                values.put("read", true);
                int result = mContext.getContentResolver().
                        update(Uri.parse(isSMS ? "content://sms/inbox" : "content://mms/inbox"), values, "_id=" + id, null);
                Ultility.log("markThreadMessageRead " + result);
            }
        }
        cursor.close();

    }

    /**
     * Several names (date, date_sent, read, locked) appear twice because SMS and MMS share them.
     * getColumnIndex resolves such names to one column, and transport_type comes first so each row
     * can be classified.
     */
    public final static String[] PROJECTION_CONTENT_MESSAGE = new String[]{

            "transport_type",
            "_id",
            "thread_id",
            //sms
            "address",
            "body",
            "date",
            "date_sent",
            "read",
            "type",
            "status",
            "locked",
            "error_code",
            "sub",
            "sub_cs",
            //mms
            "date",
            "date_sent",
            "read",
            "m_type",
            "msg_box",
            "d_rpt",
            "rr",
            "err_type",
            "locked",
            "st",
            "text_only"
    };

    /**
     * With isDeleteAll, the whole conversations URI is deleted in one call and ids is not read;
     * otherwise each listed thread is deleted by its own URI and the per-thread count is logged.
     */
    public static void startDelete(Context context, boolean isDeleteAll, ArrayList<Long> ids) {
        if (isDeleteAll) {
            Uri uri = Uri.parse("content://mms-sms/conversations/");
            int count = context.getContentResolver().delete(uri, null, null);
            Ultility.log("delete complete, " + count + " columns has been deleted ... ");
        } else {
            for (int i = 0; i < ids.size(); i++) {
                Ultility.log("Starting delete thread " + String.valueOf(ids.get(i)));
                Uri uri = Uri.parse("content://mms-sms/conversations/" + String.valueOf(ids.get(i)));
                int count = context.getContentResolver().delete(uri, null, null);
                Ultility.log(count + " threads deleted ...");
            }
        }
    }

    /**
     * Returns the bytes of the audio part of the MMS with this id, or null when it has no audio
     * part or the read fails.
     */
    private static byte[] LoadRaw(Context context, long id) {
        Uri uri = Uri.parse("content://mms/part/");
        Cursor cursor = context.getContentResolver().query(uri, null,
                "mid=" + id, null, null);
        Uri data = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String partId = cursor.getString(cursor
                            .getColumnIndex("_id"));
                    String type = cursor.getString(cursor
                            .getColumnIndex("ct"));
                    // Parts are matched on the first five characters of their content type, so
                    // "audio/amr" and "audio/mpeg" both count; when several match, the last one
                    // seen is used.
                    if (type.substring(0, 5).equals("audio")) {
                        data = Uri.parse("content://mms/part/" + partId);
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        if (data != null) {
            InputStream inputStream = null;
            byte[] buffer = null;
            try {
                inputStream = context.getContentResolver()
                        .openInputStream(data);
                if (inputStream != null) {
                    buffer = new byte[1024];
                    // The whole part is read into memory in one array, so a large attachment costs
                    // its full size in heap.
                    buffer = inputStreamToByteArray(inputStream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return buffer;
        }
        return null;
    }

    /**
     * Copies a stream to a byte array in 16 KiB reads until read returns -1; a 40,000-byte part is
     * typically read as 16,384 + 16,384 + 7,232 bytes. The caller closes the stream, as LoadRaw
     * does in its finally block.
     */
    private static byte[] inputStreamToByteArray(InputStream inputStream)
            throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 16 * 1024;
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        byteBuffer.flush();
        return byteBuffer.toByteArray();
    }

    /**
     * Returns the text of the first text/plain part of the MMS that has non-null text, or "" when
     * there is none, so the body is never null.
     */
    private static String getMmsText(Context context, long id) {
        String selectionPart = "mid=" + id;
        Uri uri = Uri.parse("content://mms/part");
        Cursor cursor = context.getContentResolver().query(uri, null,
                selectionPart, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String type = cursor.getString(cursor.getColumnIndex("ct"));
                if ("text/plain".equals(type)) {
                    String data = cursor.getString(cursor.getColumnIndex("text"));
                    if (data != null) {
                        // The cursor is closed before the early return, since the close after the
                        // loop is only reached when no text is found.
                        cursor.close();
                        return data;
                    }
                }
            }
            cursor.close();
        }
        return "";
    }

    /**
     * Returns the bytes of an image part of the MMS with this id, or null when there is no image
     * part or opening and reading it throws.
     */
    private static byte[] getMmsImagedata(Context context, long messageId) {
        Uri uri = Uri.parse("content://mms/part/");
        Cursor cursor = context.getContentResolver().query(uri, null,
                "mid=" + messageId, null, null);
        Uri partURI = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String pid = cursor.getString(cursor
                            .getColumnIndex("_id"));
                    String type = cursor.getString(cursor
                            .getColumnIndex("ct"));
                    // Only these five exact content types count as images, so any other type is
                    // treated as not an image and readMessageContent falls back to the audio path;
                    // if several parts match, the last one seen is kept.
                    if ("image/jpeg".equals(type)
                            || "image/bmp".equals(type)
                            || "image/gif".equals(type)
                            || "image/jpg".equals(type)
                            || "image/png".equals(type)) {
                        Ultility.log("getMmsImg type = " + type);
                        partURI = Uri.parse("content://mms/part/" + pid);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        byte[] mmsImgBytes = null;
        if (partURI != null) {
            try {
                InputStream mmsImgInput = context.getContentResolver()
                        .openInputStream(partURI);
                mmsImgBytes = FileUltils.getBytes(mmsImgInput);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mmsImgBytes;

    }

    /**
     * Compares this package with the system's default SMS package; when no default is set,
     * getDefaultSmsPackage returns null and the result is false.
     */
    public static boolean isDefaultSmsApp(Context context) {
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    /**
     * Opens the system dialog that lets the user make this app the default SMS app, which is the
     * role needed to write to the SMS provider on Android 4.4 and later. The choice arrives in the
     * activity's onActivityResult under requestCode; nothing is shown if the app is already the
     * default.
     */
    public static void askForDefaultSmsApp(Activity activity, int requestCode) {
        if (isDefaultSmsApp(activity)) {
            return;
        }
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Fragment variant of the same request, which returns early when the app is already the
     * default SMS app.
     */
    public static void askForDefaultSmsApp(Fragment fragment, int requestCode) {
        if (isDefaultSmsApp(fragment.getContext())) {
            return;
        }
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, fragment.getContext().getPackageName());
        fragment.startActivity(intent);
    }

    /**
     * Formats a millisecond timestamp as 24-hour hour:minute in the device's default time zone;
     * the hour is not padded, so 14:30 gives "14:30" and 7:45 gives "7:45".
     */
    public static String fomatDate(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // Minutes are padded to two digits, so 9:05 comes out as "9:05".
        return cal.get(Calendar.HOUR_OF_DAY) + (cal.get(Calendar.MINUTE) < 10 ? ":0" : ":") + cal.get(Calendar.MINUTE);
    }

    /**
     * Reads the _id and msg_box of the first row at the given MMS URI and returns them as {id,
     * msg_box}.
     */
    public static int[] getInfoMmsSend(Context mContext, Uri message) {
        Cursor cursor = mContext.getContentResolver().
                query(message, new String[]{"_id", "msg_box"},
                        null, null, null);
        cursor.moveToFirst();
        int id = cursor.getInt(0);
        int smsType = cursor.getInt(1);
        cursor.close();
        return new int[]{id, smsType};
    }

    /**
     * Returns the body of the first SMS draft stored for the thread; any provider error is
     * swallowed and also yields "".
     */
    public static String getDraft(Context context, long threadId) {
        String result = "";
        try {
            Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms/draft"), null, "thread_id=" + threadId, null, null);
            // A thread without a draft leaves the empty string.
            if (cursor.moveToFirst())
                result = cursor.getString(cursor.getColumnIndexOrThrow("body"));
            cursor.close();
        } catch (Exception e) {

        }
        return result;
    }

    public static void clearDrafts(Context context, long threadId) {
        try {
            Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms/draft"), null, "thread_id=" + threadId, null, null);
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    context.getContentResolver().delete(Uri.parse("content://sms/" + id), null, null);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a non-empty body as an SMS draft for the given recipients and thread; an empty body
     * means no draft, so the thread's drafts are cleared instead.
     */
    public static void saveDraft(Context context, String body, long threadId, long[] recipient_ids) {
        if (body.length() > 0) {
            // get a reference to the content provider for text messages
            ContentResolver cr = context.getContentResolver();

            ContentValues values = new ContentValues();
            Uri.Builder builder = Uri.parse("content://sms/draft").buildUpon();
            for (long i : recipient_ids) {
                builder.appendQueryParameter("recipient", "" + i);
            }
            Uri contentUri = builder.build();
            Ultility.log("contentUri" + contentUri.toString());
            values.put("body", body);
            // -1 stands for no known thread, in which case thread_id is left out of the inserted
            // values.
            if (threadId != -1) {
                values.put("thread_id", threadId);
            }
            cr.insert(contentUri, values);
        } else {
            clearDrafts(context, threadId);
        }
    }

    /**
     * Checked exception thrown by the read methods when hasReadPermission is false, so every
     * caller must handle the case where reading is not granted.
     */
    public static class NoPermissionException extends Exception {
    }

    /**
     * Each call builds a new pool with 60 core threads, up to 80 threads and a queue of 80 tasks;
     * idle threads, core ones included, end after 10 seconds, so a finished pool leaves none.
     */
    private static Executor getExecutor() {
        int corePoolSize = 60;
        int max_size = 80;
        LinkedBlockingQueue<Runnable> workQueue;
        // The queue is bounded at 80 tasks, but with 60 core threads the single task each pool
        // receives starts at once on a fresh thread.
        workQueue = new LinkedBlockingQueue<Runnable>(max_size);
        ThreadPoolExecutor mExecutor
                = new ThreadPoolExecutor(corePoolSize, max_size, 10, TimeUnit.SECONDS,
                workQueue);
        mExecutor.allowCoreThreadTimeOut(true);
        return mExecutor;
    }

    /**
     * Inserts one message into the SMS table as already sent and read, addressed to receiver, and
     * returns the URI of the new row from the resolver's insert.
     */
    public static Uri pushToSql(Context context,String receiver, String msgText) {
        ContentValues values = new ContentValues();
        values.put("address", receiver);
        values.put("body", msgText);
        values.put(Telephony.TextBasedSmsColumns.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT);
        // The status value is written as given and not derived from any send result.
        values.put(Telephony.TextBasedSmsColumns.STATUS, -6);
        values.put(Telephony.TextBasedSmsColumns.READ, 1);

        final Uri uri = Uri.parse("content://sms");
        return context.getContentResolver().insert(uri, values);
    }

    /**
     * Fills the list with ten sample threads, each with one recipient, no photo, no attachment,
     * marked read and dated now; it is package-private and touches no provider.
     */
    static void fakeThread(ArrayList<ItemThreadMessage> arrayList) {
        ItemThreadMessage itemMessage = null;
        String[] name = new String[] {"Alex Rowan", "Nora Vale", "Peter Quill",
                "Celia Brandt", "Family", "Owen Marsh", "Tessa Lindqvist",
                "Newton", "UMass", "Mira"};
        String[] body = new String[] {"I have a song for you, its called want u back",
                "From totally awesome teeth, Hi, we have an opening at 2:00", "Thank so much",
                "Am here, it's rainy", "Open the package", "Was sunny in los gatos",
        "Your mom is hk people", "You are currently in 'dogfood' as 'ak'", "Hey, Sexy!!!" };
        for (int i =0; i <10; i++) {
            itemMessage = new ItemThreadMessage();
            itemMessage.recipient_ids = new long[1];
            itemMessage.numbers = new String[1];
            itemMessage.names = new String[1];
            itemMessage.uriPhotos = new String[1];
            for (int j = 0; j < 1; j++) {
                try {
                    itemMessage.recipient_ids[j] = j;
                    // Numbers are built by appending the index, so thread 3 gets "0555000003".
                    String number = "055500000"+i;
                    itemMessage.numbers[j] = number;
                    itemMessage.names[j] = name[i];
                    itemMessage.uriPhotos[j] = "";
                } catch (Exception e) {
                }
            }

            itemMessage.threadId = i;
            // There are ten names but nine bodies, so the index wraps: thread 9 reuses body 0.
            String bodyString = body[i%body.length];
            itemMessage.body = bodyString == null ? "" : bodyString;
            // Every sample thread gets the same current time, so date order among them is only the
            // order of insertion.
            itemMessage.date = new Date().getTime();
            itemMessage.read = 1;
            itemMessage.hasAttach = 0;
            arrayList.add(itemMessage);
        }
    }
}
