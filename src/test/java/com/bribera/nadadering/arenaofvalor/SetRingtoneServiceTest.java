/*
 * Checks that SetRingtoneService, given an asset sound it cannot read, replies with an error
 * broadcast and sets no alarm. A local receiver records each reply action in arrival order. The
 * service is built and its work runs directly, then the main looper is drained so queued replies
 * arrive before the checks.
 */
package com.bribera.nadadering.arenaofvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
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

    @Test
    public void anUnreadableSoundIsReportedAndSetsNothing() {
        final List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // An intent matches only if the filter holds all its categories, so a reply tagged with
        // the default category would be missed without this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("missing.wav", "Low Tone", "", AudioItem.Source.ASSET))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio445034")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        // Calling onHandleIntent on this thread, not through a start, finishes the work before the
        // looper is idled.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager hands replies over through the main looper, so the list stays
        // empty until it runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SetRingtoneService.BROADCAST_ERROR, replies.get(0));
        // Null means the alarm default was never written.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
