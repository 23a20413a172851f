package com.bribera.nadadering.arenaofvalor;

import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;

/** What the host does between tests: a new process has a new LocalBroadcastManager. */
final class TestHost {
    private TestHost() {
    }

    static void resetBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
