package com.bribera.nadadering.arenaofvalor;

import android.os.AsyncTask;

/** A background fetch of what the track-info dialog shows about a track. */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
