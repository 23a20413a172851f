/*
 * Makes a track's audio the device's default ringtone, notification or alarm sound, then reports
 * the outcome with a local broadcast. onHandleIntent reads the track, an optional asset folder and
 * the sound type from the intent. It passes them to store, which returns a content URI for the
 * copied audio. Only a non-null URI is handed to RingtoneManager. A missing track, a null URI or
 * any IOException or RuntimeException on the way ends in the error broadcast instead, and neither
 * broadcast carries extras.
 */
package com.bribera.nadadering.arenaofvalor;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its sound to shared
 * storage, registers the copy with MediaStore and sets it with RingtoneManager.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixing every extra and action with the class's full name keeps these keys apart from
     * other components' keys on the same intents and local broadcasts.
     */
    private static final String PREFIX = "com.bribera.nadadering.arenaofvalor.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The sound type falls back to TYPE_RINGTONE when the extra is absent.
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        int type = intent != null ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE) : 0;
        // Starts as the error action, so every path that does not reach the success assignment
        // below reports failure.
        String action = BROADCAST_ERROR;
        if (item != null) {
            try {
                Uri uri = store(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
                if (uri != null) {
                    // The catch below also covers RuntimeExceptions thrown from these platform
                    // calls, such as a SecurityException when writing system settings is not
                    // allowed.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    action = BROADCAST_RINGTONE_SET;
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        // An intent that carries a category only matches filters that list that category, so
        // receivers must add CATEGORY_DEFAULT to their IntentFilter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the asset or remote file into the shared folder for this sound type and registers
     * the copy with MediaStore; from Android 10 on, MediaStore places the file itself.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Maps the type to a public media folder; any type other than alarm or notification, for
        // example TYPE_ALL, goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The last path segment becomes the file name, for example "sounds/bell.mp3" gives
        // "bell.mp3"; a url with no slash is used whole.
        String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        // Local items are read from the APK's assets, under the folder when one is given; other
        // items are downloaded from their URL.
        InputStream in = item.isLocal()
                ? getAssets().open(folder != null ? folder + "/" + item.url : item.url)
                : new URL(item.url).openStream();
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // At most one of these three flags is true, matching the requested type; for TYPE_ALL
            // all three are false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From Android 10, RELATIVE_PATH tells MediaStore which folder to use, and the bytes
            // are written through the resolver. If insert returns null nothing is copied, and the
            // null return makes the caller send the error broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
                return uri;
            }
            // Before Android 10 the file is written directly into the public folder, and its
            // absolute path goes into the DATA column so that MediaStore can find it.
            File target = Environment.getExternalStoragePublicDirectory(directory);
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("Cannot create " + target);
            }
            File file = new File(target, name);
            // FileOutputStream truncates any existing file of the same name, so setting a track
            // again overwrites the earlier copy.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        } finally {
            // The input is closed here on every path; copy closes the output itself.
            in.close();
        }
    }

    /**
     * Copies in 8 KB chunks until read reports the end, and always closes out, even when a read or
     * write throws; in stays open for the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
