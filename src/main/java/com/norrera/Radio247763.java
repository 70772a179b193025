/*
 * Shows a radio playlist as a scrolling list with play, pause and stop controls, and drives
 * playback through a bound AudioService while a bound AudioCacheService tracks cached files. The
 * playlist is either built directly from string-array resources or loaded and expanded by the
 * playlist manager service. The manager's broadcasts swap the new playlist in and hand it to the
 * audio service. Local broadcasts from the audio service keep the buttons, time text, seek bar and
 * the blinking time of a paused track current. A long press on a track offers track info (progress
 * dialog 3 fetches it, dialog 2 shows it), sharing, and setting the track as a ringtone,
 * notification or alarm sound after a chain of permission steps. Services and receivers are bound
 * and registered in onStart and released in onStop, and CacheSyncTask reconciles cache records
 * once the cache service connects.
 */
package com.norrera;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio247763 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.AudioContextMenuListener {

	private static boolean debugLogging = true;

	/**
	 * The sound request (1 ringtone, 2 notification, 3 alarm) and the track index it applies to
	 * are kept here across the confirm dialog, the system settings screen and the permission
	 * prompt; -1 in both means nothing is pending, and every finishing or cancelling path resets
	 * them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private Playlist playlist;
	private PendingCallback cacheSession;
	/**
	 * Refreshed from the stored player type each time onStart runs.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * A single Toast is reused by showToast, so a quick series of shuffle or repeat toggles
	 * replaces the text shown instead of queueing several toasts.
	 */
	private Toast toast = null;
	private int toolbarColor;
	private int textColor = -536870913;
	private int accentColor = -536870913;

	private AudioService audioService;
	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
	 * soon as bindService is called; onStart checks both so it binds once, and onStop unbinds when
	 * either is set, even if the connection has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioCacheService cacheService;
	/**
	 * Holds the result of bindService in onStart and is set again when the connection arrives;
	 * onStop unbinds only while it is true.
	 */
	private boolean cacheBound = false;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * Each tick of the blink handler shows or hides the time text and flips timeBlinkVisible, so
	 * the time alternates visible and invisible while paused; it is started on the Paused state
	 * and stopped, with the view made visible again, on Stopped, Playing and Preparing.
	 */
	private boolean timeBlinkVisible = false;
	private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**
	 * Track info callbacks post their dialog changes through this handler so the dialog work runs
	 * on the handler's thread.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Station id from StationNames, -1 until onCreate resolves it; the share actions use the
	 * station name as fallback text when a track yields no description.
	 */
	int defaultIconId = -1;

	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	/**
	 * Whether the track resources need expanding by the playlist manager; restored from the bundle
	 * and read in onStop and onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the refresh spinner is requested before the refresh menu item exists;
	 * onCreateOptionsMenu shows the spinner once the item is found and showRefreshMenu then clears
	 * the flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is true whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True only on a fresh start that did not come from a notification; cleared once the autoplay
	 * decision has been made, in setupPlaylistAdapter or onServiceConnected.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	/**
	 * These track info fields fill dialog 2 and are saved in onSaveInstanceState, so a recreated
	 * activity can show the same dialog again.
	 */
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it takes
	 * precedence over the general autoplay of track 0.
	 */
	private int autoPlayTrack = -1;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose info the progress dialog is fetching; it is saved as a parcelable so a
	 * recreated activity can start the fetch again when the dialog is re-prepared.
	 */
	AudioItem pendingTrackInfo;
	/**
	 * The running info fetch, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with item URIs by isNewBadHtml; a live stream whose URI equals this value is not
	 * queried and gets the empty stream info at once. It survives recreation through the bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll position of the track info dialog, captured in onSaveInstanceState, reapplied in
	 * onPrepareDialog and reset to 0 whenever info for a new track arrives.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Started when the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Last text passed to setTrackTitle; it is saved in the bundle and compared with the no_track
	 * placeholder when playback stops.
	 */
	private String statusText;

	/**
	 * Builds the share text for an item: its title with artist, album
	 * and year, followed by its URL where the item has one to share.
	 * Falls back to the URL when the item has no title.
	 *
	 * Always returns a valid String (never null).
	 *
	 * @param item AudioItem
	 *
	 * @return String
	 */
	private String describeTrack(AudioItem item) {
		String text = "";

		if (item != null) {
			String fileName = item.title;
			String infoText = item.uri;
			if (fileName != null && fileName.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				text = fileName;

				// Example: title "Song", artist "A", year "1999", no album gives "Song (A, 1999)";
				// with only an album "B" it gives "Song (B)"; with no tags the bare title is kept
				// without parentheses.
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
				}

				if (hasArtist) {
					text += artist;
					if (hasAlbum) {
						text += ", " + album;
					}
					if (hasYear) {
						text += ", " + year;
					}
				} else {
					if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
				}

				if (hasArtist || hasAlbum || hasYear) {
					text += ")";
				}

				// The URI is appended only for items that report a URL to share, after the tag
				// part and a space.
				if (item.hasUrl()) {
					text += " " + item.uri;
				}

			} else if (infoText != null && infoText.length() > 0) {
				text = item.uri;
			}
		}

		// An empty result stays empty instead of being wrapped, so callers can detect it and fall
		// back to the station name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Responds to request to set an item as a ringtone,
	 * notification, or alarm sound. If permission has already been
	 * granted, starts SetRingtoneService. Otherwise asks the user
	 * for permission.
	 *
	 * Side-effects: changes pendingRequestCode and pendingTrackIndex.
	 * Starts SetRingtoneService. Shows permission request dialog.
	 *
	 * @param requestCode int 1 for ringtone, 2 for notification, 3 for alarm
	 * @param trackIndex int
	 *
	 * @return void
	 */
	private void requestSoundPermission(int requestCode, int trackIndex) {
		// Stored before the permission check because the rationale dialog and
		// onRequestPermissionsResult read these fields later, after this method has returned.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// The rationale is explained first in a confirm dialog; OK repeats the system request,
			// Cancel or Back clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored code is used as the request code, so
								// onRequestPermissionsResult receives 1, 2 or 3 and can map it
								// back to a sound type.
								ActivityCompat.requestPermissions(Radio247763.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, buttonListener, cancelListener);

				// we'll get results in onRequestPermissionsResult()

			} else {
				String[] permissions = new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				};
				// The sound code doubles as the permission request code;
				// onRequestPermissionsResult switches on the same 1, 2 and 3.
				ActivityCompat.requestPermissions(this, permissions, requestCode);

				// we'll get results in onRequestPermissionsResult()
			}

		} else { // no need to ask permission
			// Permission is already held, so the sound is set at once; codes other than 1 to 3 do
			// nothing.
			switch (requestCode) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// No callback follows this path, so the pending request is cleared here.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Delivered the stream info for a live stream; the task and pending item are cleared at once,
	 * and the dialog work is posted through uiHandler.
	 */
	void showTrackInfo(final AudioItem pendingItem, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfo = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog discards the progress dialog rather than hiding it, so the next
					// showDialog(3) builds and prepares it afresh.
					removeDialog(3); // "getting track info" progress dialog
					String shoutcast = "";
					// The shared empty info, passed when a URI is already marked in lastBadHtml,
					// shows only the item title and no stream status section.
					if (info != null && info != ShoutcastInfo.empty()) {
						String eol = System.getProperty("line.separator");
						// Example: item title "Radio X" with song title "Tune" gives "Radio X", a
						// blank line, then "Tune"; an empty song title leaves just "Radio X".
						trackTitle = info.getSongTitle().length() > 0 ? pendingItem.title + eol + eol + info.getSongTitle() : pendingItem.title;
						// Five status lines: online when status is nonzero (offline otherwise),
						// current and unique listeners, peak listeners, maximum listeners and
						// bitrate.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
								getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackTitle = pendingItem.title;
					}
					trackShoutcast = shoutcast;
					// Tag fields from an earlier file track are cleared so onPrepareDialog hides
					// those sections for a stream.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = pendingItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true; // so that if activity is recreated, we will show the track info dialog again.
					showDialog(2); // track info dialog
					isNewBadHtml(pendingItem.uri);
				}
			});
		}
	}

	/**
	 * The mode is written to the activity's playlist, the service's playlist and the PLAYLIST_MODE
	 * preference, which getPlaylistMode reads back; a null or empty message shows no toast, which
	 * is how the options menu calls it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getPlaylistMode call already sees the
				// new value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode, but the service is updated through its setRepeatMode and the
	 * value is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows a dialog with the given message. The same listener
	 * receives clicks on both of its buttons.
	 *
	 * @param message String The message.
	 * @param positiveButtonListener DialogInterface.OnClickListener The listener for the buttons.
	 * @param cancelListener DialogInterface.OnCancelListener The listener when user hits Back button.
	 *
	 * @return void
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener positiveButtonListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, positiveButtonListener).
				setNegativeButton(android.R.string.cancel, positiveButtonListener).
				setOnCancelListener(cancelListener).
				create().show();
	}

	private void updatePlayButtons(boolean onOff) {
		// Pause is shown only while the service is playing this activity's playlist; in every
		// other case the play button shows, so another playlist's playback never flips these
		// buttons.
		onOff = onOff && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (onOff) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (onOff) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks whether the url differs from the last one remembered
	 * as giving bad HTML.
	 *
	 * Side-effects: none
	 *
	 * @param url String The url.
	 *
	 * @return boolean True if the url is not null and differs.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Checks whether a cached file with the given name exists.
	 *
	 * @param fileName String
	 *
	 * @return boolean
	 */
	private boolean isCachedFileAvailable(String fileName) {
		// False when the cache service is not bound or the name is null or empty; otherwise the
		// name is turned into a path by the cache service and checked on disk. CacheSyncTask uses
		// it to tell whether a record's file still exists.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Opens the system screen that grants this package permission to write system settings, with
	 * request code 50; onActivityResult picks up the pending code and index on return and moves on
	 * to requestSoundPermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open directly on this app's
						// entry.
						intent.setData(Uri.parse("package:com.norrera"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, buttonListener, cancelListener);

		// on return, onActivityResult() checks whether the permission was granted
	}

	/**
	 * Brings the service's playlist in line with a newly loaded playlist
	 * and hands the new playlist to the service.
	 *
	 * @param newPlaylist Playlist
	 *
	 * @return void
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Runs when the manager delivers a new playlist; it keeps the service on the track it
		// already plays, then gives the new playlist to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				// When the service still matches the old playlist, no index repair is needed. When
				// it holds a different one that is not the same as the new playlist either, the
				// method returns and the service keeps its own playlist.
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = svcPlaylist.getCurrentIndex();
					// The service's index is searched again when it is -1 or no longer points at
					// the item the service is playing.
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// Lookup by item first, then by URI; example: the playing item was
							// index 4 before and sits at index 2 in the reloaded list, so the new
							// playlist's current index becomes 2.
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// A -1 from both lookups leaves the new playlist's own current index
					// untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the new playlist reflects what the service is
				// doing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// The same player type value is put in every PLAYER_TYPE extra this activity sends to
			// the service.
			audioService.playerType = 3;
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio247763_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// After the base class's delayed ad load, the banner is loaded into the content ad
		// container.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Fills the track info dialog with the current track info, or
	 * starts getting the track info while the progress dialog shows.
	 *
	 * @param id int The dialog id.
	 * @param dialog Dialog The dialog.
	 *
	 * @return void
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Managed dialogs call this before every showing, so dialog 2 is refilled from the track
		// fields each time, and dialog 3 starts a new fetch each time it is shown, including after
		// recreation.
		if (id == 2) { // track info dialog

			if (showingTrackInfo && trackInfoView != null) {

				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title shows the "no title" text, because the title view has
					// no heading to hide.
					textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
				}

				// Each section (artist, album, year, stream status, description) shows its
				// heading, divider and text together when the value is non-empty and hides all
				// three with GONE otherwise, so no empty heading is left.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description has been laid
						// out; trackInfoScrollY is 0 for new info and the saved offset after
						// recreation.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			return;

		} else if (id == 3) { // "getting track info" progress dialog
			// Dialog 3 works on the pending item; with none, the dialog is removed further down.
			final AudioItem pendingItem = pendingTrackInfo;
			if (pendingItem != null) {

				// Live streams are queried for stream status unless their URI equals lastBadHtml,
				// in which case the empty info is shown directly.
				if (pendingItem.type.isLiveStream()) {
					if (isNewBadHtml(pendingItem.uri)) {
						pendingTrackInfo = pendingItem;
						StreamInfoTask.InfoListener listener = new StreamInfoTask.InfoListener() {
							@Override
							public void onInfo(ShoutcastInfo info) {
								showTrackInfo(pendingItem, info);
							}

							@Override
							public void onError(String html, int code) {
								// An unreadable or foreign status page is not fetched again.
								if (code == -1 || code == -3)
									lastBadHtml = html;
							}
						};
						// The task is stored before it runs so cancelling dialog 3 can stop it.
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{pendingItem.uri});
						return;
					}

					showTrackInfo(pendingItem, ShoutcastInfo.empty());
					return;
				}

				// File tracks go through a TrackInfoCallback that fills all four tag fields and
				// shows dialog 2.
				pendingTrackInfo = pendingItem;
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// A null result leaves every tag null, so the dialog shows the "no title"
						// text and hides the artist, album and year sections.
						final String title = info == null ? null : info.title, album = info == null ? null : info.album, artist = info == null ? null : info.artist, year = info == null ? null : info.year;
						trackInfoTask = null;
						pendingTrackInfo = null;
						removeDialog(3);
						trackTitle = title;
						trackAlbum = album;
						trackArtist = artist;
						trackYear = year;
						trackShoutcast = "";
						trackDescription = pendingItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};

				// Assets are opened from the app's assets, under the playlist name as folder when
				// that name is set.
				if (pendingItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String url = pendingItem.uri;
						String folder = playlist != null ? playlist.name : null;
						// Example: playlist name "radio" and uri "a.mp3" give "radio/a.mp3"; a
						// null or empty name uses "a.mp3" as is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfo = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}

				// Any other item is read by URI in a metadata task.
				MetadataFetchTask task = new MetadataFetchTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{pendingItem.uri});
				return;
			}

			// Nothing is pending, as after a recreation without a saved item, so the progress
			// dialog removal is posted, out of the current prepare call.
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Builds the menu shown when the user long-taps a track.
	 *
	 * @param menu ContextMenu
	 * @param index int
	 *
	 * @return void
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id carries the track index; onContextItemSelected decodes both.
		if (playlist != null && playlist.isValidIndex(index)) {

			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only when enabled and the device reports a phone radio.
			if (canSetRingtone && isPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * Handles a selection in the track context menu.
	 *
	 * @param item MenuItem.
	 *
	 * @return boolean Returns true only if we handle the selection.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int id = item.getItemId(); // in the context menu, this is the index of the track
		if (id != -1) {
			int groupId = item.getGroupId();

			// Storing the item and showing dialog 3 is all it takes; onPrepareDialog starts the
			// fetch.
			if (groupId == 6) { // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						pendingTrackInfo = audioItem;
						showDialog(3);
					}
				}
				return true;
			}

			// Sound actions first need permission to write system settings (the settings screen
			// when missing), then storage permission; each step carries the sound code and track
			// index onward.
			switch(groupId) {
				case 1: // set as ringtone
					if (canSetRingtone) {
						if (canWriteSettings()) {
							requestSoundPermission(1, id);
						} else {
							requestWriteSettingsPermission(1, id);
						}
					}
					return true;

				case 2: // set as notification sound
					if (canSetNotificationSound) {
						if (canWriteSettings()) {
							requestSoundPermission(2, id);
						} else {
							requestWriteSettingsPermission(2, id);
						}
					}
					return true;

				case 3: // set as alarm sound
					if (canSetAlarmSound) {
						if (canWriteSettings()) {
							requestSoundPermission(3, id);
						} else {
							requestWriteSettingsPermission(3, id);
						}
					}
					return true;

				// Share text comes from describeTrack, or the station name when that is empty; a
				// missing item or playlist shows an error toast and no share sheet opens.
				case 4: // share
					if (canShare) {
						Intent shareItent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String text = describeTrack(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, StationNames.getStationName(this, defaultIconId));
								}
								shareItent = new Intent(Intent.ACTION_SEND);
								shareItent.setType("text/plain");
								shareItent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}

						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareItent != null) {
							startActivity(shareItent);
						}
					}
					return true;

			}

			// Groups 11 to 19 are not added by onCreateTrackContextMenu here, but they carry a
			// track index in the item id the same way.
			switch (groupId) {
				case 11: // download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Two fresh request codes keep the play and playlist-load
							// PendingIntents distinct from each other and from earlier ones, so
							// the system does not hand back an existing PendingIntent in their
							// place.
							int requestCode = IdGenerator.next();
							Playlist plist = playlist;
							String title = audioItem.title;
							Intent intentPlay = new Intent("com.norrera.audio.action.PLAY", null, this, AudioService.class);
							intentPlay.putExtra("com.norrera.extra.TRACK_INDEX", id);

							intentPlay.putExtra("com.norrera.extra.PLAYER_TYPE", 3);

							if (plist != null) {
								intentPlay.putExtra("com.norrera.extra.PLAYLIST_ID", plist.id);
							}
							intentPlay.putExtra("com.norrera.extra.PLAYLIST_MANAGER_PREFIX", Radio247763_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intentPlay.putExtra("com.norrera.extra.TITLE", title);
							}
							Intent loadIntent = Radio247763_PlaylistManager.createLoadIntent(this, "Radio247763_playlist.json");
							// The play intent carries a pending load intent for the saved playlist
							// file, along with the playlist id, the manager's action prefix and
							// the title when there is one.
							intentPlay.putExtra("com.norrera.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intentPlay, 0);
							if (pendingIntent != null) {
								// With the cache service bound, the download starts directly;
								// otherwise the same request goes out as a DOWNLOAD intent with
								// AUTOPLAY true and the play PendingIntent attached.
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, pendingIntent);

								} else {
									Intent intentDownload = new Intent("com.norrera.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intentDownload.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
									intentDownload.putExtra("com.norrera.extra.AUTOPLAY", true);
									intentDownload.putExtra("com.norrera.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intentDownload);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();

							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}

						}
					}
					return true;

				// Plain download: the same paths as download and play, but with AUTOPLAY false and
				// no play intent.
				case 12: // download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							Intent intent;
							if (cacheService == null) {
								intent = new Intent("com.norrera.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.norrera.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								cacheService.download(audioItem.uri);
							}
						}
					}
					return true;

				// Cancelling needs the bound cache service; there is no intent fallback, so
				// nothing happens while it is unbound.
				case 13: // cancel download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					return true;

				// Groups 14 and 15 both play the track.
				case 14:
				case 15: // play
					playTrack(id);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					return true;

				// Pause and stop act only when the service holds this playlist and the index is
				// the current track, so a press on another row does nothing.
				case 16: // pause
					if (audioService != null && playlist != null) {
						boolean isValidIndex = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						if (isValidIndex) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					return true;

				case 17: // stop
					if (audioService != null && playlist != null) {
						boolean isValidIndex = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						if (isValidIndex) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					return true;

				// Reset rewinds the service's track when it is the current one, and in both cases
				// sets the cached progress for that URI to 0; the list refreshes only when
				// something was changed.
				case 18: // reset
					if (audioService != null && playlist != null) {
						boolean updateNeeded = false;
						boolean isValidIndex = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						if (isValidIndex) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							audioService.resetTrack();

							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(id), 0);
							}
							updateNeeded = true;

						} else {
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(id), 0);
								updateNeeded = true;
							}
						}
						if (updateNeeded) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;

				// Deletes the cached file directly through the bound service, or by a DELETE
				// intent when unbound.
				case 19: // delete cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (cacheService == null) {
								Intent intent = new Intent("com.norrera.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.norrera.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								cacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					return true;

			}
		}

		// An id of -1 or an unknown group is passed to the base class.
		return super.onContextItemSelected(item);
	}

	/**
	 * Initializes Activity.
	 *
	 * Side-effects: sets up components.
	 *
	 * @param bundle Bundle
	 *
	 * @return void
	 */
	@Override
	public void onCreate(Bundle bundle) {

		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio247763_activity_title);

		// The controls stub is inflated with the radio controls layout and hidden if inflation
		// yields nothing.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID lets the inflated layout keep its own root id instead of taking one from
			// the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The three transport buttons send their clicks to onClick; the prev, next, shuffle and
		// repeat ids handled there are not wired up in this method.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultIconId == -1) {
			defaultIconId = StationNames.getDefaultStationId(this);
		}
		boolean showingInfo = false;
		// A restored pending item means a fetch was running; showingInfo then forces the playlist
		// load below to pass a max age of 0.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo"); // so that if activity is recreated, we will show the track info dialog again.
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackInfo = bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackInfo != null) {
				showingInfo = true;
			}
			trackTitle = bundle.getString("TrackInfoTitle");
			trackAlbum = bundle.getString("TrackInfoAlbum");
			trackArtist = bundle.getString("TrackInfoArtist");
			trackYear = bundle.getString("TrackInfoYear");
			trackShoutcast = bundle.getString("TrackInfoShoutcast");
			trackDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			// The restored status text is pushed to the title view at once.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean handledByWidget = false;
		if (intent != null) {
			// A notification launch sets fromNotification, which turns off the general autoplay
			// below.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			handledByWidget = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay is wanted only when there is no saved state and the launch did not come from a
		// notification, so rotation or recreation never restarts playback.
		autoPlayPending = bundle == null && !handledByWidget? true : false; // only autoplay on a fresh start
		// While the manager is already loading, the activity waits for its broadcast instead of
		// starting a second load.
		boolean usePlaylistManager = Radio247763_PlaylistManager.isLoading(this);

		if (!usePlaylistManager) {
			// An expandable playlist is loaded from its saved JSON file by the manager, and the
			// result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio247763_track_types, R.array.Radio247763_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is one day, 1000*60*60*24 = 86,400,000 ms, or 0 when a track info
				// dialog is showing or was being fetched.
				long maxAge = !showingTrackInfo && !showingInfo? 1000*60*60*24 : 0;
				Intent loadIntent = new Intent("com.norrera.Radio247763.PlaylistManager.action.LOAD", null, this, Radio247763_PlaylistManager.class);
				loadIntent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio247763_playlist.json");
				loadIntent.putExtra("com.norrera.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			} else {
				// Otherwise the playlist is built directly from the four resource arrays and shown
				// at once, with automatic advance, the saved shuffle mode and repeat off.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio247763/radio_playlist_8";
				Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio247763_track_files, R.array.Radio247763_track_titles, R.array.Radio247763_track_descriptions, R.array.Radio247763_track_types);
				withTracks.autoMode = Playlist.AutoMode.AUTOMATIC;
				withTracks.shuffleMode = getPlaylistMode();
				withTracks.repeatMode = Playlist.RepeatMode.OFF;
				// The class name is the playlist id, the same id loadPlaylistFromResources gives
				// its playlist.
				withTracks.id = getClass().getName();
				playlist = withTracks.build();
				setupPlaylistAdapter();
			}
		} else {
			// On recreation these flags come from the bundle, so they are recomputed only on a
			// fresh start.
			if (bundle == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio247763_track_types, R.array.Radio247763_track_files);
			}
			// The spinner shows while the manager is still expanding.
			if (Radio247763_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Creates the track info dialog (2) and the "getting track info"
	 * progress dialog (3).
	 *
	 * @param id int
	 *
	 * @return Dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case 2:
				// The inflated view is kept in trackInfoView for onPrepareDialog and
				// onSaveInstanceState; OK and Back both clear showingTrackInfo so a recreation
				// does not reopen the dialog.
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the spinner cancels the running fetch and removes the dialog; when no
				// task is running, cancelling changes none of this state.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the action bar with its icon when share is enabled, and
		// removed otherwise.
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled so its callback cannot show a dialog on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfo = null;

		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		// Only the reference is dropped; unbinding happens in onStop.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// The scroll position is saved first, then the manager is asked to rebuild the
			// playlist from resources.
			case R.id.refresh:
				saveListState();
				loadPlaylistFromResources();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// The shuffle cases leave handled false, so the base class also receives these items.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Repeat changes are handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// The service's now-playing text is preferred, unless it is empty or the no_track
			// placeholder; the current item's URI is then appended after a space. Without a track
			// in the service, the playlist's current item is described, and the station name is
			// the last fallback.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						text = (text.length() > 0 ? text + " " : text) + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeTrack(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, StationNames.getStationName(this, defaultIconId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent2);
				}
				handled = true;
				break;

		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list state when the Activity is paused.
	 *
	 * @return void
	 */
	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause so restoreListScroll can return to it.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] results) {
		// result of the request for write permission to external storage

		switch (requestCode) {
			// Codes 1 to 3 come from requestSoundPermission and use the stored track index; a
			// denied or empty result sets nothing.
			case 1:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}

		// Cleared after every result, including codes handed to the base class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are refreshed on restart only for expandable playlists.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause sets it back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves data in case Activity is recreated.
	 *
	 * Side-effects: puts data in outState bundle.
	 *
	 * @param outState Bundle
	 *
	 * @return void
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is saved only while a fetch is in progress.
		if (pendingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing; otherwise no offset
		// is saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// The service is bound with the START action and the player type extra; the connection
		// arrives later in audioConnection.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent stIntent = new Intent("com.norrera.audio.action.START", null, this, AudioService.class);
			stIntent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
			bindService(stIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// bindService reports whether binding started, which onStop uses to decide whether to
		// unbind.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// them, so every start registers each receiver once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norrera.broadcast.STATE_CHANGED");
			filter.addAction("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norrera.broadcast.POSITION_CHANGED");
			filter.addAction("com.norrera.broadcast.TRACK_CHANGED");
			filter.addAction("com.norrera.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norrera.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.norrera.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norrera.Radio247763.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norrera.Radio247763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norrera.Radio247763.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norrera.Radio247763.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norrera.Radio247763.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls if a service reference is already held; otherwise the connection
		// callback does it.
		syncPlaybackUi();
	}

	/**
	 * Stops the Activity and releases service bindings and receivers.
	 *
	 * @return void
	 */
	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Radio247763_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also covers a bind that was requested but not yet connected.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so the next setTrackTitle or progress update finds them
		// again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int titleColor) {
		// -1 means no swatch color; the controls background changes only for a real color, while
		// the text colors are applied in both cases.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				// Play hands this playlist to the service and starts the current track, or track 0
				// when there is no playlist.
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.norrera.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.norrera.extra.PLAYER_TYPE", 3);
						startService(intent);
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				// Previous and next go to the service while it holds this playlist; otherwise only
				// the local current index moves and the list is redrawn.
				case R.id.prev:
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				// Toggles against the saved mode, which getPlaylistMode reads before falling back
				// to the playlist.
				case R.id.indicator_shuffle:
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
					// toast at each step.
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	@Override
	public final void onTrackSelected(int index) {
		// Negative indexes from the adapter are ignored.
		if (index < 0) return;
		playTrack(index);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the system screen for the permission
	 * to write system settings.
	 *
	 * @param requestCode int
	 * @param resultCode int
	 * @param data Intent
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the settings screen opened by requestWriteSettingsPermission; on grant, a
		// fully pending request goes on to the storage permission step, and otherwise it is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestSoundPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime check for writing system settings, so it counts as
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean isPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone; only a reported phone type of NONE rules
		// the ringtone out.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showRefreshMenu() {
		// With the menu item present the spinner becomes its action view; otherwise the request is
		// remembered until onCreateOptionsMenu runs.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void syncPlaybackUi() {

		// Nothing is updated unless the service holds this playlist, so another playlist's
		// progress never shows here.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is taken from the service only when the cached view was dropped, as
				// after onStop or playTrack.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int time = audioService.getPosition();
				// A position of -1 means no position and is shown as "0:00".
				setTimeText(time != -1? TimeFormatter.format(time) : "0:00");
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// The first progress tick is scheduled a second ahead; each tick schedules
						// the next only while playing.
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the playlist manager to save the playlist.
	 *
	 * @return void
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.norrera.Radio247763.PlaylistManager.action.SAVE", null, this, Radio247763_PlaylistManager.class);
		intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio247763_playlist.json");
		// The playlist is handed to the manager through its static setter before the SAVE intent
		// is sent.
		Radio247763_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Updates the seek bar and time text with the player position,
	 * once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// The seek bar moves only after a state change has looked it up; otherwise just the
			// time text updates. Both paths repost themselves every 1000 ms while the service
			// reports playing, so ticking stops on pause or stop.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int time = audioService.getPosition();
					if (time != -1) {
						setTimeText(TimeFormatter.format(time));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Asks the playlist manager to expand the playlist from the
	 * track resources and save it.
	 *
	 * @return void
	 */
	private void loadPlaylistFromResources() {
		Intent intent = new Intent("com.norrera.Radio247763.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio247763_PlaylistManager.class);

		// An empty expander carrying the name, modes and id is handed to the manager, which fills
		// it from the four resource arrays, saves it and broadcasts PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio247763/radio_playlist_8";
		expander.autoMode = Playlist.AutoMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio247763_PlaylistManager.setPlaylist(expander.build());

		intent.putExtra("com.norrera.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247763_track_files);
		intent.putExtra("com.norrera.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247763_track_titles);
		intent.putExtra("com.norrera.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247763_track_descriptions);
		intent.putExtra("com.norrera.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247763_track_types);

		intent.putExtra("com.norrera.PlaylistManager.extra.FILENAME", "Radio247763_playlist.json");
		intent.putExtra("com.norrera.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or an expansion error arrives.
		showRefreshMenu();
	}

	private void setupPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later playlists are swapped into the existing adapter.
		if (recyclerView.getAdapter() == null) {
			TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio247763);
			recyclerView.setAdapter(adapter);
		} else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		// Autoplay needs both a playlist and a service; whichever of this method and
		// onServiceConnected runs with both available makes the decision.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist aPlaylist = audioService.getPlaylist();
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(aPlaylist);
				// Autoplay happens only when the service is stopped, or paused on another
				// playlist, so running playback is never interrupted.
				boolean isStillPlayingOtherPlaylist = audioService.isPaused() && !isPlayingThisPlaylist;
				if (audioService.isStopped() || isStillPlayingOtherPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				Playlist aPlaylist = audioService.getPlaylist();
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(aPlaylist);
				boolean isStillPlayingOtherPlaylist = audioService.isPaused() && !isPlayingThisPlaylist;
				if (audioService.isStopped() || isStillPlayingOtherPlaylist) {
					playTrack(0);
				}
			} else {
				// Neither kind of autoplay is pending, so autoPlayPending is left unchanged.
				return;
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		// A fixed named preferences file for playback modes, separate from the activity's own
		// preferences used for list state.
		return getSharedPreferences("com.norrera.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Gets the shuffle mode for the playlist.
	 *
	 * @return Playlist.ShuffleMode
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// Order of sources: the saved PLAYLIST_MODE, then the activity's playlist, then the
		// service, then SEQUENTIAL.
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		// The stored string was written with mode.name(), so valueOf maps it back to the same
		// constant.
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void restoreListScroll() {
		SharedPreferences  prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// With no saved value, the list scrolls to row 0.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is saved; -1, when no row is fully visible, is stored as
			// 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// Playback state and current track are saved along with the position, but
						// only when a playlist exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {

		// "Playing" here means the service holds the same playlist, in any playback state.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Starts playing a track of the playlist.
	 *
	 * Side-effects: sets the playlist's current index, hands the
	 * playlist to AudioService and starts playback.
	 *
	 * @param position int
	 *
	 * @return void
	 */
	private void playTrack(int position) {

		if (playlist != null) {
			// The index is set before the adapter is asked for the item, even if playback then
			// does not start.
			playlist.setCurrentIndex(position);
		}

		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem mItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;

		if (mItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// Autoplay is switched off on the service before an explicit play.
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.norrera.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes syncPlaybackUi fetch the now-playing text
			// again.
			trackTitleView = null;
			// An unbound service is bound with the same play intent, and onServiceConnected
			// refreshes the controls; a bound one is refreshed at once.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

			} else {
				syncPlaybackUi();
			}
		}
	}

	/**
	 * Sets the status text shown as track title.
	 *
	 * @param text String
	 *
	 * @return void
	 */
	private void setTrackTitle(String text) {
		// The text is stored even when the view is missing, so it can still be saved and compared
		// later.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Sets the current time text.
	 *
	 * @param time String
	 *
	 * @return void
	 */
	private void setTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Gets label of sound type.
	 *
	 * @param type int
	 *
	 * @return String
	 *
	 * @throws IllegalArgumentException If type is not recognized.
	 */
	private String getSoundTypeLabel(int type) {
		int labelId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelId);
	}

	/**
	 * Sets the selected audio track as sound.
	 *
	 * @param index int
	 * @param type int
	 *
	 * @return void
	 */
	private void setAsSound(int index, int type) {
		// Checks run in order: external storage mounted, playlist present, valid item; each
		// failure shows a toast naming the problem.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					// Live streams cannot become a sound, and ringtones need a phone radio.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					} else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The service receives the item, the playlist name as audio folder and the
					// sound type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.norrera.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.norrera.SetRingtoneService.AUDIO_FOLDER", playlist.name);
					intent.putExtra("com.norrera.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows a short toast, reusing the same Toast.
	 *
	 * @param message String
	 *
	 * @return void
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// The toast is created once with empty text and then only has its text replaced.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int keyColor) {
		// -1 reads the text color from the toolbar theme; any other value is used directly.
		if (keyColor == -1) {
			int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeAttributes(this, resId));
			}
		} else {
			textColor = keyColor;
		}

		// The play, pause and stop icons and the title and time texts all get this one color.
		int black = textColor;
		accentColor = textColor;

		int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeAttributes(this, resId), textColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN keeps each icon's shape and replaces its color with the tint.
			playView.setColorFilter(black, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(black, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(black);
		}

		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(black);
		}

		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(black, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static String getAnalyticsEvent() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance comes from the binder's serviceRef.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			syncPlaybackUi();
			// A service already paused on this playlist starts the time blinking at once.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist aPlaylist = audioService.getPlaylist();

				// A non-empty service playlist that is this one replaces the activity's copy, so
				// activity, adapter and service share one instance; a different one is left alone.
				if (aPlaylist != null && aPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(aPlaylist)) {
						playlist = aPlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(aPlaylist);
						}
					}

				} else {
					// With no playlist or an empty one, the service receives this activity's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Autoplay rule as in setupPlaylistAdapter: only when stopped, or paused on
				// another playlist; the pending flags are cleared even when no playback starts.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the service reference stays.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache file is selected, a second cache file is merged into it and deleted, then
			// CacheSyncTask checks the playlist against the merged records.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Radio247763_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio247763.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Receives broadcasts concerning audio playback (play, pause, etc.)
	 * and updates the controls while this playlist is playing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.norrera.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.norrera.extra.STATE");
				int type = intent.getIntExtra("com.norrera.extra.PLAYER_TYPE", 0);

				// The state extra is mapped by valueOf onto the service's PlaybackState constants.
				switch (AudioService.PlaybackState.valueOf(state)) {

					case Stopped:

						// The seek bar is looked up here lazily and cached for later position
						// updates.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// On stop the title is cleared unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					case Playing:
						syncPlaybackUi();
						updatePlayButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					default:
						break;
				}

				// Every state change redraws the list so row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.norrera.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position updates the seek bar when cached and the time text in both
				// cases.
				if (seekBar != null) {
					int time = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
					seekBar.setProgress(time);
					setTimeText(TimeFormatter.format(time));

				} else {
					int time = intent.getIntExtra("com.norrera.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(time));
				}

			} else if ("com.norrera.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no_track placeholder.
				String text = intent.getStringExtra("com.norrera.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);

				} else {
					// While stopped, a non-empty text is replaced by an empty title unless the
					// current title is the placeholder.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}

				setTrackTitle(text);

			} else if ("com.norrera.broadcast.ERROR".equals(action)) {
				// Error messages take the title's place.
				String error = intent.getStringExtra("com.norrera.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.norrera.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.norrera.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.norrera.Radio247763.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap: the service counts as playing this playlist when it
				// holds none, or holds one that is the same as the current one.
				boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio247763_PlaylistManager.getPlaylist();

				if (newPlaylist != null) {
					// The loaded playlist gets repeat OFF and the saved shuffle mode, is synced
					// into the service and the adapter, and is saved back.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupPlaylistAdapter();
					savePlaylist();
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}

			} else if ("com.norrera.Radio247763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist, it is built from resources instead.
				loadPlaylistFromResources();

			} else if ("com.norrera.Radio247763.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except the manager has already saved the result, and
				// the spinner is hidden afterwards.
				boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio247763_PlaylistManager.getPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupPlaylistAdapter();
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when no playlist came back.
				hideRefreshMenu();

			} else if ("com.norrera.Radio247763.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING hides the spinner; other statuses are ignored.
				String stator = intent.getStringExtra("com.norrera.PlaylistManager.extra.STATUS");
				if (stator != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stator);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						default:
							break;
					}
				}
			}

		}
	}

	final class CacheSyncTask extends AsyncTask {

		Radio247763 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			// The task reads the activity's playlist and services through the activity reference
			// set before execute.
			Playlist aPlaylist = activity.playlist;
			boolean updated = false;
			if (aPlaylist != null && activity.cacheService != null) {
				boolean cachingEnabled = CachePreferences.isCacheEnabled();
				boolean autoCacheEnabled = CachePreferences.isAutoDownload();

				if (activity.audioService != null) {
					// When the service plays another playlist, the empty item is used, so no entry
					// counts as the current one.
					boolean isPlayingSvcPlaylist = aPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem svcItem = isPlayingSvcPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = aPlaylist.size();
					updated = false;
					// The loop checks isCancelled on each pass so onStop can end it early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = aPlaylist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isThisItem = audioItem.isSameAs(svcItem);
							if (activity.cacheService.containsItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A record marked downloaded loses the flag when caching is off or
								// its file is missing; a record in state DOWNLOADED without the
								// flag gains it when the file exists, and is reset to NONE
								// otherwise.
								if (cacheItem.downloaded) {
									if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setItemDownloaded(url, false);
										updated = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								// Queued records are downloaded when auto-download is on and the
								// item is downloadable and not a live stream; a PLAYING or
								// STREAMING record that is not the service's current item becomes
								// STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoCacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.uri);
									}

								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingSvcPlaylist || !isThisItem)) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the service.
							if (isPlayingSvcPlaylist && isThisItem) {
								CacheItem.CacheState cacheState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								} else {
									// A stopped service leaves the current item's record as it is.
									continue;
								}
								activity.cacheService.setItemStatus(url, cacheState);
								updated = true;
							}
						}
					}

				} else {
					// Without a service, only the downloaded flags are reconciled with the files
					// on disk.
					int count = aPlaylist.size();
					updated = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = aPlaylist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.cacheService.containsItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}

			} else if (aPlaylist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object aResult) {
			Boolean updated = (Boolean)aResult;
			// The list is redrawn only when a record changed and the task was not cancelled.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}
}
