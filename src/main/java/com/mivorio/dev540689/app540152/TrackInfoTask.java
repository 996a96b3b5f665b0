package com.mivorio.dev540689.app540152;

import android.os.AsyncTask;

/** Reads what can be known of a track off the main thread; the result goes to a callback. */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {
    /** The track the information is for. */
    final AudioItem item;

    TrackInfoTask(AudioItem item) {
        this.item = item;
    }
}
