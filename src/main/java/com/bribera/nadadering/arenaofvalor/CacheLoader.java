package com.bribera.nadadering.arenaofvalor;

/** What holds the audio cache; status changes of its entries are reported to a StatusCallback. */
public interface CacheLoader {
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
