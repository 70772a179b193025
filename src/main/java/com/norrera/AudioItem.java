package com.norrera;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One entry of a playlist: a live stream, a remote audio file, an asset bundled under the
 * playlist's folder, or a playlist file (.pls/.m3u) that expanding turns into streams.
 */
public class AudioItem implements Parcelable {

	public enum TrackType {
		STREAM, FILE, ASSET, PLAYLIST;

		/** An endless live stream: no caching, no ringtone, stream info instead of file tags. */
		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** Reads a type as the track-types arrays spell it ("stream", "file", "asset", "playlist"). */
		public static TrackType parse(String name) {
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A sentinel for "no item"; it is never the same as a real item. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.FILE);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A remote file that the audio cache can keep. */
	public boolean isDownloadable() {
		return type == TrackType.FILE && hasUrl();
	}

	/** The uri is a web address that can be shared. */
	public boolean hasUrl() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && !uri.isEmpty() && uri.equals(other.uri) && TextUtils.equals(title, other.title);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
