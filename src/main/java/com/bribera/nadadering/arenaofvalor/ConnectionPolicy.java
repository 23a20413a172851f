package com.bribera.nadadering.arenaofvalor;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** Whether the cache may reach the network and write its files. */
final class ConnectionPolicy {
    private ConnectionPolicy() {
    }

    /** A network other than loopback is up. */
    static boolean isAvailable() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException | NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Shared storage, where downloads are kept, is mounted. */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads may go on: there is a network and somewhere to keep the files. */
    static boolean isDownloadAllowed() {
        return isAvailable() && isStorageAvailable();
    }
}
