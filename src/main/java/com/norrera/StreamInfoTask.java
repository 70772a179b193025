package com.norrera;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Reads the statistics of a live stream's server from its status page, /7.html on the stream's
 * host and port: {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}.
 */
final class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

	/** Hears the result on the main thread. */
	interface InfoListener {
		/** The statistics read, or {@link ShoutcastInfo#empty()} when none could be read. */
		void onInfo(ShoutcastInfo info);

		/**
		 * Called before onInfo(empty()) when the fetch failed. url is the stream URL given to
		 * execute(); code is -1 when the page can't be read, -3 when it isn't a status line (both
		 * lasting for that URL) and -2 for a timeout (passing).
		 */
		void onError(String url, int code);
	}

	private static final int ERROR_UNREADABLE = -1;
	private static final int ERROR_TIMEOUT = -2;
	private static final int ERROR_NOT_STATUS = -3;

	private static final int MAX_PAGE = 8192;
	private static final int TIMEOUT_MS = 10000;

	private final InfoListener listener;
	private String streamUrl;
	private int errorCode;

	StreamInfoTask(InfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... params) {
		streamUrl = params[0];
		String page;
		try {
			page = fetch(streamUrl);
		} catch (SocketTimeoutException e) {
			errorCode = ERROR_TIMEOUT;
			return null;
		} catch (IOException | RuntimeException e) {
			errorCode = ERROR_UNREADABLE;
			return null;
		}
		ShoutcastInfo info = parse(page);
		if (info == null)
			errorCode = ERROR_NOT_STATUS;
		return info;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info == null) {
			listener.onError(streamUrl, errorCode);
			info = ShoutcastInfo.empty();
		}
		listener.onInfo(info);
	}

	/** Reads at most MAX_PAGE characters of the status page of the stream's server. */
	private static String fetch(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			// Such servers hand other agents the audio instead of the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			InputStream in = connection.getInputStream();
			Reader reader = new InputStreamReader(in, "UTF-8");
			StringBuilder page = new StringBuilder();
			char[] buffer = new char[1024];
			int n;
			while (page.length() < MAX_PAGE && (n = reader.read(buffer)) > 0)
				page.append(buffer, 0, n);
			reader.close();
			return page.toString();
		} finally {
			connection.disconnect();
		}
	}

	/** Parses a status page; null when it isn't one. The title may hold commas. */
	private static ShoutcastInfo parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 6)
			return null;
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		if (fields.length == 7)
			info.songTitle = Html.fromHtml(fields[6]).toString().trim();
		return info;
	}
}
