/*
 * Runs the shared ScreenTest cases against Audio445037, plus two checks. A failing stream's status
 * must be fetched only once. With writing system settings denied, confirming the ringtone choice
 * must open the system write-settings screen for this package. This screen's playlist manager
 * names its loaded signal ACTION_PLAYLIST_LOADED.
 */
package com.bribera.nadadering.arenaofvalor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio445037Test extends ScreenTest<Audio445037> {
    @Override
    Class<Audio445037> screenClass() {
        return Audio445037.class;
    }

    @Test
    public void aFailedStreamStatusIsNotFetchedAgain() throws Exception {
        assertEquals(1, statusFetchesForAFailingStream());
    }

    @Test
    public void theWriteSettingsScreenOpensForThisApp() throws Exception {
        // MODE_ERRORED for OP_WRITE_SETTINGS makes the app appear unable to change system
        // settings, so the ringtone entry must ask for that permission first.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Picks the ringtone entry from the first row's menu; the positive button of the dialog it
        // shows is pressed next.
        host.chooseFromRowMenu(screen, 0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // The settings screen must be started for a result. Its data must be the "package:" URI of
        // this app, so the system opens the toggle for this app only.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());
    }

    @Override
    void handOver(Playlist playlist) {
        Audio445037_PlaylistManager.setCurrentPlaylist(playlist);
        send(Audio445037_PlaylistManager.ACTION_PLAYLIST_LOADED);
    }
}
