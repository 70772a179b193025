package com.norrera;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP into TO_PATH + ".tmp" and renames it to TO_PATH, one request at a
 * time on a worker thread. Reports DOWNLOADING, PROGRESS, DOWNLOADED and ERROR as local
 * broadcasts carrying the request's extras. AudioCacheService.ACTION_CANCEL cancels the queued or
 * running downloads of FROM_URI requested at or before TIMESTAMP and is answered CANCELLED when
 * it cancelled one; a cancelled download sends nothing more and leaves no file.
 */
public class FileDownloader extends Service {

	private static final String EXTRA = "com.norrera.extra.";
	private static final String BROADCAST = "com.norrera.FileDownloader.broadcast.";

	private static final class Download {
		final Intent request;
		volatile boolean cancelled, finished;
		volatile HttpURLConnection connection;

		Download(Intent request) {
			this.request = request;
		}
	}

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/** Requests not finished yet; main thread only. */
	private final List<Download> downloads = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		if (AudioCacheService.ACTION_CANCEL.equals(intent.getAction())) {
			String url = intent.getStringExtra(EXTRA + "FROM_URI");
			long time = intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE);
			boolean cancelled = false;
			for (Download d : downloads) {
				if (url != null && url.equals(d.request.getStringExtra(EXTRA + "FROM_URI"))
						&& d.request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= time) {
					cancelled |= cancel(d);
				}
			}
			if (cancelled) {
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + "CANCELLED")
					.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
			}
			stopIfIdle();
		}
		else {
			final Download d = new Download(intent);
			downloads.add(d);
			executor.execute(() -> {
				run(d);
				handler.post(() -> {
					downloads.remove(d);
					stopIfIdle();
				});
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		for (Download d : downloads) {
			cancel(d);
		}
		executor.shutdown();
		super.onDestroy();
	}

	private void stopIfIdle() {
		if (downloads.isEmpty()) {
			stopSelf(lastStartId);
		}
	}

	/**
	 * Marked under d's lock, so no event of d can follow the CANCELLED answer. Returns false when
	 * d has already sent its last event.
	 */
	private static boolean cancel(Download d) {
		synchronized (d) {
			if (d.finished) {
				return false;
			}
			d.cancelled = true;
		}
		HttpURLConnection c = d.connection;
		if (c != null) {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(c::disconnect);
		}
		return true;
	}

	private Intent event(Download d, String name) {
		return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(d.request);
	}

	private void send(Download d, Intent event) {
		synchronized (d) {
			if (!d.cancelled) {
				LocalBroadcastManager.getInstance(this).sendBroadcast(event);
			}
		}
	}

	/** Sends d's last event; a cancel after it finds nothing to cancel. */
	private void finish(Download d, Intent event) {
		synchronized (d) {
			send(d, event);
			d.finished = true;
		}
	}

	private void run(Download d) {
		String to = d.request.getStringExtra(EXTRA + "TO_PATH");
		File file = new File(to), tmp = new File(to + ".tmp");
		try {
			if (!file.exists() || d.request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
				fetch(d, tmp);
			}
			synchronized (d) {
				if (!d.cancelled && tmp.exists() && !tmp.renameTo(file)) {
					throw new IOException("Unable to write " + to);
				}
				finish(d, event(d, "DOWNLOADED"));
			}
		}
		catch (IOException | RuntimeException e) {
			finish(d, event(d, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
		}
		finally {
			tmp.delete();
		}
	}

	/** Fetches into tmp; returns early, leaving tmp to be deleted, once d is cancelled. */
	private void fetch(Download d, File tmp) throws IOException {
		URL url = new URL(d.request.getStringExtra(EXTRA + "FROM_URI"));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		d.connection = c;
		if (d.cancelled) {
			return;
		}
		c.setConnectTimeout(15000);
		c.setReadTimeout(30000);
		String accept = d.request.getStringExtra(EXTRA + "ACCEPT_HEADER");
		if (accept != null) {
			c.setRequestProperty("Accept", accept);
		}
		try {
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode() + " " + c.getResponseMessage() + ": " + url);
			}
			String type = c.getContentType();
			List<String> unacceptable = d.request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.replaceFirst(";.*", "").trim().toLowerCase(Locale.US))) {
				throw new IOException("Not audio (" + type + "): " + url);
			}
			long total = Math.max(c.getContentLength(), 0);
			send(d, event(d, "DOWNLOADING"));
			tmp.getParentFile().mkdirs();
			try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
				byte[] buffer = new byte[16384];
				long done = 0, reported = 0;
				for (int n; !d.cancelled && (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					if (now - reported >= 500) {
						reported = now;
						send(d, event(d, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done)
							.putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
		}
		finally {
			c.disconnect();
		}
	}
}
