package com.jalrora.eminemluckyyou;

import android.os.AsyncTask;

/**
 * Base of the track info tasks, so that one field can hold and cancel whichever of them runs.
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
