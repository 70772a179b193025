package com.norrera;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread; the result is true when every path is gone afterwards.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		/** Called on the main thread. */
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean gone = true;
		for (String path : paths) {
			File file = new File(path);
			gone &= !file.exists() || file.delete();
		}
		return gone;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null) {
			callback.onResult(result);
		}
	}
}
