package com.bribera.nadadering.arenaofvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream copy = new ByteArrayOutputStream();

    private List<String> set(String file, int type) {
        final List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(file, "Low Tone", "", AudioItem.Source.ASSET))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio445034")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        ContentResolver resolver = context.getContentResolver();
        shadowOf(resolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), copy);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }

    @Test
    public void theCopiedSoundBecomesTheDefaultRingtone() {
        List<String> replies = set("tone_low.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, replies.get(0));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertEquals(4844, copy.size());
    }

    @Test
    public void anUnreadableSoundIsReportedAndSetsNothing() {
        List<String> replies = set("missing.wav", RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, replies.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
