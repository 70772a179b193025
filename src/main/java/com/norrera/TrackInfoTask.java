package com.norrera;

import android.os.AsyncTask;

/**
 * The common type of the screens' track-info lookups. Results go to the task's callback in
 * onPostExecute, on the main thread; after cancel(true) nothing is delivered.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
