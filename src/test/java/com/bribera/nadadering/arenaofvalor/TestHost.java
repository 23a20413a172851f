package com.bribera.nadadering.arenaofvalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part, as Android does it on a device: one process with the bound playback and cache
 * services, and every service the app starts run with the intent it was given.
 */
final class TestHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    AudioCacheService cache;

    TestHost() throws Exception {
        resetBroadcasts();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(new Intent(AudioService.ACTION_START, null, app, AudioService.class), audio);
        bind(new Intent(app, AudioCacheService.class), cache);
    }

    private void bind(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** A new process has a new LocalBroadcastManager. */
    static void resetBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs what the app started and what its tasks and broadcasts bring, until all is quiet. */
    void run() throws Exception {
        for (int quiet = 0; quiet < 5; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                quiet++;
                Thread.sleep(20);
                continue;
            }
            quiet = 0;
            start(started);
        }
    }

    private void start(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (type == AudioService.class) {
            audio.onStartCommand(intent, 0, 1);
        } else if (type == AudioCacheService.class) {
            // Robolectric lists binds among the starts; a bind to the cache carries no action.
            if (intent.getAction() != null) {
                cache.onStartCommand(intent, 0, 1);
            }
        } else {
            @SuppressWarnings("unchecked")
            Service service = Robolectric.buildService((Class<? extends Service>) type, intent).create().get();
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        }
    }

    /** Opens a screen as the launcher does and lets it settle. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        run();
        return controller;
    }

    /** A long press on the row at index, then a tap on the context menu entry with this title. */
    void chooseFromRowMenu(Activity screen, int index, int titleRes) throws Exception {
        pickFromRowMenu(screen, index, titleRes);
        run();
    }

    /** The same, with nothing run after the tap. */
    void pickFromRowMenu(Activity screen, int index, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu entry " + screen.getString(titleRes));
    }

    View row(Activity screen, int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** A tap on a view of the screen. */
    void tap(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
