package com.brirotec.touba;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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

/**
 * Activity that shows a list of audio tracks together with playback controls.
 */
public class Audio67589 extends AndromoActivity implements View.OnClickListener, com.brirotec.touba.PlaylistAdapter.ContextMenuListener, com.brirotec.touba.PlaylistAdapter.ItemClickListener {
	/**
	 * Ids for the managed dialogs: showDialog and removeDialog route them to onCreateDialog and
	 * onPrepareDialog, where 2 builds the track info dialog and 3 the progress dialog whose
	 * preparation starts the info fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	private static boolean firstLaunch = true;
	/**
	 * Shared by every instance of this screen; shouldShowAds asks it whether ads may be shown.
	 */
	private static AdGate adGate = new AdGate();
	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Playlist playlist;
	/**
	 * Created on the first message and reused afterwards, so each new message is set on the same
	 * Toast object.
	 */
	private Toast toast = null;
	/**
	 * Tints for the controls; applyThemeColors replaces both with theme-derived colors during
	 * onCreate, and inactiveColor then becomes the toolbar theme's secondary text color when that
	 * theme exists.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Background of the music controls strip, set by applyColors when it receives a color other
	 * than -1.
	 */
	private int controlsColor;
	/**
	 * Built while the activity is constructed on the main thread, so runnables posted from fetch
	 * task callbacks run on the UI thread where dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private AudioCacheService cacheService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. They live in fields so onPrepareDialog can fill the view
	 * at any later show, and onSaveInstanceState and onCreate carry them across recreation
	 * together with the scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Non-null means a fetch is under way; it is saved as a
	 * parcelable, and onCreate treats a restored value as pending track info.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch task, if any; cancelled by the progress dialog's cancel listener and by
	 * onDestroy, and cleared when a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose metadata fetch reported error code -3 or -1. Later info
	 * requests for that same uri skip the network and show the item without stream details.
	 * Volatile because it is written from a task callback and read on the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
	 * applies the spinner once it has found refreshItem, and collapseRefreshAction clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item; it is set true only when the
	 * playlist arrays are expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist comes from the manager rather than straight from resources; gates
	 * saving in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	/**
	 * True while the track info dialog should show its contents; cleared by the dialog's OK button
	 * and cancel, and saved across recreation.
	 */
	boolean showingTrackInfo;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Passed to StationNames.getName when a share message has no track text; it stays -1 in this
	 * file.
	 */
	int sourceId = -1;
	/**
	 * Index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of refreshList
	 * or onServiceConnected first sees both a playlist and a service consumes it and resets it to
	 * -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	private int initialRotation = -1;
	/**
	 * Current phase of the paused-time blink; flipped on each blinker tick that finds the time
	 * view.
	 */
	private boolean blinkVisible = false;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Builds the text "audio_event" from the lowercased type name.
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Last text passed to setTrackTitle. Other methods compare it with R.string.no_track to decide
	 * whether a new title may overwrite it or a stop may clear it, and it is saved across
	 * recreation.
	 */
	private String statusText;
	/**
	 * Maps a RingtoneManager type to its user-facing label for toasts. Any value other than the
	 * ringtone, notification or alarm type throws IllegalArgumentException, so callers must pass
	 * one of those three.
	 */
	private String getTypeLabel(int type) {
		String label;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return label;
	}
	/**
	 * The playlist travels through setCurrentPlaylist because the intent carries only resource
	 * ids. The manager answers with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.brirotec.touba.Audio67589.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio67589_PlaylistManager.class);
		// The expander collects the settings of the rebuilt list; shuffle and repeat are resolved
		// from preferences first so the new list starts with the modes the user last chose.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio67589/playlist_19";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = resolveRepeatMode();
		expander.playlistId = getClass().getName();
		// The built playlist goes into the manager's static slot before the service is started,
		// since the intent itself carries only resource ids and file names.
		Audio67589_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67589_track_files);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67589_track_titles);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio67589_track_descriptions);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67589_track_types);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67589_playlist.json");
		// schedule the work to be done by our background service - it will send a broadcast to our receiver when it's done
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the spinner on the refresh item now, or marks it to show once the menu is created;
		// PLAYLIST_EXPANDED and an ERROR_EXPANDING status collapse it again.
		toggleRefreshAction();
	}
	/**
	 * Restarts the pass that lines the cache entries up with the files and the player.
	 */
	private void syncCache() {
		// Only one sync runs at a time: the old task is cancelled first, and its loop checks
		// isCancelled between items and its onPostExecute skips redrawing when cancelled. A fresh
		// task is needed because an AsyncTask instance can execute only once.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// Must be set before execute, because doInBackground reads every field it needs through
		// this reference.
		cacheTask.activity = this;
		cacheTask.execute();
	}
	/**
	 * Shows the current playlist in the list and plays a pending auto-play track.
	 */
	private void refreshList() {
		// Nothing to show into until onCreate has found the recycler view.
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as context, context-menu listener
		// and click listener; later calls only swap the playlist into the existing adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio67589));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the row saved by saveListState and restarts the cache sync so row states
		// match the newly shown items.
		restoreListScroll();
		syncCache();
		if (playlist != null && audioService != null) {
			// An explicit auto-play index takes precedence over the pending flag. The track starts
			// only if the service is stopped, or paused on another playlist; example: service
			// paused on this same list gives isPaused true and serviceHasOurPlaylist true, so
			// nothing plays. Either way the request is consumed.
			if (autoPlayTrack >= 0) {
				boolean serviceHasOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasOurPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				boolean serviceHasOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasOurPlaylist)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}
	/**
	 * Preferences under one fixed name shared by every instance, so shuffle and repeat choices
	 * persist across launches and screens using that name.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.brirotec.touba.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * Order of precedence: stored preference, then the local playlist's mode, then the service's
	 * mode, then OFF. Because storedRepeatMode returns a value whenever getPrefs returns a
	 * preferences object, the later fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode mode = storedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	/**
	 * Same precedence as resolveRepeatMode: stored preference, local playlist, service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode mode = storedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	/**
	 * A missing REPEAT_MODE key yields OFF through the default name; a stored name that is not a
	 * RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode storedRepeatMode() {
		Playlist.RepeatMode mode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}
	/**
	 * Reads the PLAYLIST_MODE key; a missing key yields SEQUENTIAL, and a stored name that is not
	 * a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode storedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}
	/**
	 * True only for the exact MEDIA_MOUNTED state, so a read-only mount counts as not mounted.
	 */
	private static boolean isStorageMounted() {
		String status = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(status);
	}
	/**
	 * Refresh item found in the options menu; null until onCreateOptionsMenu runs, and null again
	 * when the menu drops the item.
	 */
	private MenuItem refreshItem;
	/**
	 * Removes the spinner action view and clears the deferred flag, so a later menu creation does
	 * not bring the spinner back.
	 */
	private void collapseRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}
	/**
	 * The three storage codes are passed to requestRingtonePermission and mapped back to ringtone,
	 * notification and alarm types in onRequestPermissionsResult; REQUEST_WRITE_SETTINGS
	 * identifies the return from the system write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Hold a sound request across the permission and settings round trips; -1 means no request is
	 * pending. pendingRingtoneType receives the trackIndex argument, that is the playlist position
	 * of the chosen row.
	 */
	private int permissionRequestCode = -1, pendingRingtoneType = -1;

	/**
	 * Formats a time in milliseconds as text.
	 */
	private static String formatTime(int timeInMilliseconds) {
		return TimeFormatter.format(timeInMilliseconds);
	}
	/**
	 * When true the share item is pinned as an always-shown action with its icon; otherwise
	 * onCreateOptionsMenu removes it.
	 */
	private boolean showShareAction = true;
	/**
	 * Puts the current playlist in the manager's static slot and asks the manager to write it to
	 * Audio67589_playlist.json; the PLAYLIST_SAVED reply is received but needs no handling.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.brirotec.touba.Audio67589.PlaylistManager.action.SAVE", null,
				this, Audio67589_PlaylistManager.class);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67589_playlist.json");
		Audio67589_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * maxAgeMillis is forwarded as MAX_AGE_MILLISECS: onCreate passes 0 when track info was
	 * showing or pending and 86400000 (24 hours) otherwise. The manager answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver start an
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.brirotec.touba.Audio67589.PlaylistManager.action.LOAD", null,
				this, Audio67589_PlaylistManager.class);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67589_playlist.json");
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * Builds the share text for one item. Worked example: title "Song", album "A", no artist, year
	 * "1999" gives "Song (A, 1999)"; with artist "B" added it gives "Song (A, B, 1999)". A remote
	 * item gets a space and its uri appended, and an item without a title falls back to its uri
	 * alone.
	 */
	private String describeTrack(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				trackInfo = title;
				if (hasAlbum || hasArtist || hasYear) {
					trackInfo += " (";
				}
				if (hasAlbum) {
					trackInfo += album;
					if (hasArtist) {
						trackInfo += ", " + artist;
					}
					if (hasYear) {
						trackInfo += ", " + year;
					}
				} else if (hasArtist) {
					trackInfo += artist;
					if (hasYear) {
						trackInfo += ", " + year;
					}
				} else if (hasYear) {
					trackInfo += year;
				}
				if (hasAlbum || hasArtist || hasYear) {
					trackInfo += ")";
				}
				// The uri is appended only for remote items, so local files and assets never
				// expose their paths in shared text.
				if (item.isRemote()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += item.uri;
				}
			} else {
				// With no title and no uri the track text stays empty, but it is still wrapped in
				// R.string.listening_to below.
				final String url = item.uri;
				if (url != null && url.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}
	/**
	 * Called from fetch task callbacks, so the fetch state is cleared at once and every UI step is
	 * deferred to the handler.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() { public final void run() {
				// touching this dialog requires access from the UI thread, not a background thread
				removeDialog(DIALOG_GET_TRACK_INFO);
				String shoutcastInfo;
				// Compared by identity with the empty instance, so only a real fetch result adds
				// the song title and listener statistics; the empty result shows the item's own
				// title and no stream section.
				if (info != null && info != ShoutcastInfo.empty()) {
					String newline = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + newline + newline + info.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}
					// A non-zero status reads as online; the five lines then list current and
					// unique listeners, peak, maximum and bitrate, separated by the platform line
					// separator.
					shoutcastInfo = (info.status != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)) + newline +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
							getString(R.string.metadata_bitrate, info.bitrate);
				} else {
					trackInfoTitle = item.title;
					shoutcastInfo = "";
				}
				trackInfoShoutcast = shoutcastInfo;
				// Stream results carry no tag fields, so artist, album and year are blanked and
				// onPrepareDialog hides their rows.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				differsFromLastBad(item.uri);
			}});
		}
	}
	/**
	 * Both buttons go to positiveListener, which tells them apart by its which argument;
	 * back-press or an outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener);
		builder.setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * True only when the service is bound and its playlist is the same playlist as ours by
	 * isSamePlaylist; most updates coming from the service are gated on this.
	 */
	private boolean isPlayingOurList() {
		if (audioService != null) {
			if (playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Exactly one of play and pause is visible when both are found. Pause shows only when playing
	 * and the service is on our list, so playback of another list leaves this screen's play button
	 * up.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean showPause = playing && isPlayingOurList();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * SHUFFLE keeps whatever drawable is set and only tints it with activeColor; SEQUENTIAL resets
	 * the shuffle drawable and tints it inactive; any other mode is drawn like SEQUENTIAL and
	 * returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Applies the mode to our list, reshuffling it on SHUFFLE, then to the service's list, updates
	 * the icon and persists the mode under PLAYLIST_MODE, which resolveShuffleMode reads first on
	 * every later lookup.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		// Only the mode field is set on the service's list, so switching to SEQUENTIAL does not
		// restore any earlier order there.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// only reshuffle the service's copy when it is not ordered like ours
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// Persisting comes after the icon update, so the visible state changes even if no
		// preferences object is returned.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat drawable
	 * and end up differing only by the active or inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * The service is told through setRepeatMode, our list through its field; the mode is then
	 * persisted under REPEAT_MODE so resolveRepeatMode returns it from now on.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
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
	 * Called after the playlist or the service changes, since the fallbacks of both resolvers read
	 * them.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(resolveShuffleMode());
		updateRepeatIcon(resolveRepeatMode());
	}
	/**
	 * False for a null uri and for the uri recorded by the last failed metadata fetch;
	 * onPrepareDialog uses it to avoid querying that uri again.
	 */
	private boolean differsFromLastBad(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}
	/**
	 * Before Android 6.0 (API 23) writing system settings needs no user grant, so the check passes
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	/**
	 * Stores the request, then asks the user to confirm before opening the system write-settings
	 * screen for this package. onActivityResult resumes with requestRingtonePermission if access
	 * was granted; the negative button or a cancel drops the request.
	 */
	private void requestWriteSettings(final int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		final String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.brirotec.touba"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:    // cancel
					permissionRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}
	/**
	 * Returns true when no TelephonyManager is available or its phone type is anything other than
	 * PHONE_TYPE_NONE. The ringtone menu entry is added only on true, and setRingtone refuses a
	 * ringtone on false.
	 */
	private boolean isWifiOnly() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Stores the request, then checks storage permission. Without it, a rationale dialog may come
	 * first, and the system answer arrives in onRequestPermissionsResult under the same request
	 * code. With it, the sound is set at once and the pending request is cleared.
	 */
	private void requestRingtonePermission(int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// may show system permission dialog
							ActivityCompat.requestPermissions(Audio67589.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:        // cancel
							permissionRequestCode = -1;
							pendingRingtoneType = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				// no explanation needed; just request the permission
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// we have the permission
			switch (requestCode) {
			// Each storage request code maps to one RingtoneManager type; an unknown code sets
			// nothing but still clears the pending request.
			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
			}
			permissionRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}
	/**
	 * Here trackIndex is the playlist index and ringtoneType is the RingtoneManager type. The checks run in
	 * order: storage mounted, playlist present, valid index, not a live stream. The result comes
	 * back by broadcast to SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, final int ringtoneType) {
		if (isStorageMounted()) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					// Live streams have no file to install, so they are refused before any service
					// work; the toast names the sound type from getTypeLabel.
					if (audioItem.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type is refused when isWifiOnly returns false;
					// notification and alarm sounds continue.
					if (!isWifiOnly() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The item, its playlist folder and the type go to SetRingtoneService, whose
					// RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Each receiver field is non-null exactly while it is registered, between onStart and onStop,
	 * which is how onStart avoids registering twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Local broadcasts stay inside this app's process; obtained in onCreate before any receiver is
	 * registered.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Applies playback broadcasts to the controls. Every broadcast is ignored while the service is
	 * unbound or playing another playlist, so a different list's playback never changes these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			AudioService.PlaybackState state;
			if (!isPlayingOurList()) {
				return;
			}
			if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.brirotec.touba.extra.STATE");
				intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw, so the service must send a
				// PlaybackState constant name.
				state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
				// Shows pause and resets the position to 0:00 before audio starts; showCurrentTime
				// stops any blinking left over from a pause.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					showCurrentTime();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				// The seek bar may have been cleared by onStop, so it is looked up again. The
				// title is cleared unless it is null or already reads no_track.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					showCurrentTime();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// updateControls reads the duration and position and starts the once-a-second
				// progress loop.
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					showCurrentTime();
					break;

				// Pause makes the current time blink until a later state stops it through
				// showCurrentTime.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// Every state change redraws all rows so their play indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra is in milliseconds, the same unit as the seek bar maximum
				// taken from getDuration; a missing extra shows 0:00.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(formatTime(seekPosition));
				}
			} else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, non-empty text is
				// replaced by an empty title unless the title is null or already reads no_track,
				// so a stopped player does not keep showing a track name.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
				// A null error message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	/**
	 * Turns SetRingtoneService's result into a toast. A missing type extra defaults to the
	 * ringtone type, so getTypeLabel gets one of its three valid values.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
				showToast(getString(R.string.sound_set, getTypeLabel(type)));
			} else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
				showToast(getString(R.string.unable_to_set_sound, getTypeLabel(type)));
			}
		}
	}
	/**
	 * Receives the manager's replies and installs the new playlist, keeping the user's modes and
	 * the service's position.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brirotec.touba.Audio67589.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Captured before playlist is replaced: true when the service is bound and has no
				// playlist, or one that is the same playlist as the old one.
				boolean serviceHasOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are resolved before the swap, so the loaded list takes the current modes
				// instead of whatever it arrived with.
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist newPlaylist = Audio67589_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Gives the new list to the service while keeping its current track where
					// possible.
					mergeServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// The loaded list is written back at once, now carrying the current modes.
					savePlaylist();
					if (serviceHasOurPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					// if we're paused, turn the blinker on
					if (audioService != null && isPlayingOurList()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.brirotec.touba.Audio67589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list was delivered, so the list is rebuilt from resources; the
				// expansion replies with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.brirotec.touba.Audio67589.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same installation as for a loaded list, but without saving here, since the
				// expansion was started with SAVE_AFTER_EXPANDING set.
				boolean serviceHasOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist newPlaylist = Audio67589_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (serviceHasOurPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner is collapsed even when no playlist came back.
				collapseRefreshAction();
			} else if ("com.brirotec.touba.Audio67589.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.brirotec.touba.Audio67589.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status needs handling, to stop the spinner; a status
				// name that is not a PlaylistStatus constant makes valueOf throw.
				String status = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						collapseRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Walks the playlist off the UI thread and reconciles each cache entry with the files on disk
	 * and with the service's current track. doInBackground returns true when any entry was
	 * changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio67589 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;
			// Without a playlist or a bound cache service there is nothing to reconcile and the
			// result stays false.
			if (currentPlaylist != null && activity.cacheService != null) {
				final boolean cacheAudio = CacheSettings.isCacheEnabled();
				final boolean downloadAudio = CacheSettings.isAutoDownloadEnabled();
				// With the service bound the loop also records playing, streaming and paused
				// states for the current track; without it only file presence is checked.
				if (activity.audioService != null) {
					final boolean serviceHasUs = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another list the current item is AudioItem.empty(),
					// and isCurrent is only acted on together with serviceHasUs.
					final AudioItem currentItem = serviceHasUs ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int length = activity.playlist.size();
					for (int i = 0; i < length && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String key = item.uri;
							final boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.hasCacheEntry(key)) {
								final CacheItem cacheItem = activity.cacheService.getItem(key);
								// A downloaded entry is unflagged when caching is off or its file
								// is gone. Example: cacheAudio false makes !(false && ...) true,
								// so setDownloaded(key, false) runs without touching the disk.
								if (cacheItem.downloaded) {
									// the downloaded file is gone
									if (!(cacheAudio && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(key, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAudio && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(key, true);
									} else {
										// file is no longer in the cache
										activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								final CacheItem.CacheState queueState = cacheItem.state;
								// Queued entries are started here when auto-download is on and the
								// item is downloadable and not a live stream.
								if (downloadAudio && queueState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((queueState == CacheItem.CacheState.PLAYING || queueState == CacheItem.CacheState.STREAMING)
										&& (!serviceHasUs || !isCurrent)) {
									// we're no longer playing this file
									activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									// A playing or streaming mark left on a track the service is
									// no longer on becomes STOPPED.
									result = true;
								}
							}
							// The current track's state is rewritten on every pass from the
							// service's live state; other service states leave the entry as it is.
							if (serviceHasUs && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Same file checks as above, without any playback-state updates.
					final int length = activity.playlist.size();
					for (int i = 0; i < length && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String key = item.uri;
							if (activity.cacheService.hasCacheEntry(key)) {
								final CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.downloaded) {
									// the downloaded file is gone
									if (!(cacheAudio && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(key, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAudio && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(key, true);
									} else {
										// file is no longer in the cache
										activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			return result;
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task never redraws; the cast relies on doInBackground always returning a
			// Boolean.
			if (!isCancelled() && (Boolean) result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter =  activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	/**
	 * False without a cache service or for a null or empty name; otherwise true when the file at
	 * the service's path for that name exists.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}
	/**
	 * Gives newPlaylist to the service while keeping the service's current track. When the
	 * service's list does not match playlist and is not the same playlist as newPlaylist, it
	 * returns without assigning anything; otherwise the service's current item is located in the
	 * new list and made current, and the play state is copied over.
	 */
	private void mergeServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// keep the track the service is on as the current track
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();
					// Otherwise the item is searched in the new list, first by indexOf and then by
					// uri. Example: the current item moved from old index 3 to index 5, so indexOf
					// returns 5; a copy with a different identity but the same uri is found by
					// indexOfUri.
					if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							serviceTrackIndex = newPlaylist.indexOf(serviceTrack);
							if (serviceTrackIndex == -1) {
								serviceTrackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
							}
						} else {
							serviceTrackIndex = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(serviceTrackIndex)) {
						newPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}
				// copy the current play state
				newPlaylist.playbackState = audioService.getState();
			}
			// assign the new playlist
			audioService.setPlaylist(newPlaylist);
			// Also reached when the service had no playlist, in which case the new list is
			// assigned without any index matching.
			audioService.startPosition = 0;
		}
	}
	/**
	 * Links the activity to the audio service once it is bound.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
									   IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The service is taken from the binder's serviceRef; a null result leaves the playlist
			// steps below skipped.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateControls();
			if (audioService != null && isPlayingOurList()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			// When the service already holds a non-empty list that is the same playlist, ours is
			// replaced by the service's object so both sides share one list; a missing or empty
			// service list is replaced by ours; a non-empty list of another screen is left in
			// place.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Unlike refreshList, this auto-play does not check whether the service is already
				// playing or paused.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateModeIcons();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
									   IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// The shared and per-screen cache file names are set before the first sync so it reads
			// the right entries.
			cacheService.selectFile("audio_cache.dat");
			cacheService.prefetch("Audio67589_cache.dat");
			syncCache();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			positionTicker = null;
		}
	};
	/**
	 * Set when a bind of the audio service is requested and cleared in onStop, so onStart does not
	 * request a second bind while one is pending.
	 */
	private boolean bindingPending = false;
	private boolean serviceBound = false;
	private boolean cacheBound;
	/**
	 * Stops blinking and forces the time visible; nothing happens until the time view has been
	 * found.
	 */
	private void showCurrentTime() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
	private PlaybackTimer positionTicker;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private CacheSyncTask cacheTask;
	// toggles the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Ticks before the time view is found do nothing and leave the phase unchanged.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * The view is looked up on first use and cached; a failed lookup leaves the text unset and is
	 * retried on the next call.
	 */
	private void setCurrentTime(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}
	private void setTotalTime(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}
	/**
	 * Polls the service once a second while it plays: each run updates the bar and the time text,
	 * then reposts itself through the seek bar only if the service is still playing, so a pause or
	 * stop ends the loop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * statusText is recorded even when the view is missing, so the comparisons against no_track
	 * reflect the last requested title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	/**
	 * Rebuilds all control state from the service. With no service or another list playing, the
	 * bar is disabled and reset and the title reads no_track. Otherwise the bar spans the
	 * duration, the title is refreshed only if unset or no_track, times are filled (-1 shows 0:00)
	 * and the progress loop starts if playing.
	 */
	private void updateControls() {
		// Looked up on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingOurList()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				String newStatusText = getString(R.string.no_track);
				setTrackTitle(newStatusText);
				showCurrentTime();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// An existing track title is kept so an error or stream text set by a broadcast is
				// not overwritten by a generic refresh.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				int millis = audioService.getPosition();
				String currentFormatted;
				if (millis != -1) {
					seekBar.setProgress(millis);
					currentFormatted = TimeFormatter.format(millis);
				} else {
					seekBar.setProgress(0);
					currentFormatted = "0:00";
				}
				setCurrentTime(currentFormatted);
				millis = audioService.getDuration();
				String totalFormatted = "0:00";
				if (millis != -1) {
					totalFormatted = TimeFormatter.format(millis);
				}
				setTotalTime(totalFormatted);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// User drags seek the service only while it plays our list, but the time text follows
			// the thumb whenever the service is bound.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress,
											  boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingOurList()) {
								audioService.seekTo(progress);
							}
							String timestamp = formatTime(progress);
							setCurrentTime(timestamp);
						}
					}
				}
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	/**
	 * Makes position current on our list, reads the item through the adapter, hands the list to
	 * the service and sends its play action with TRACK_INDEX. Nothing is sent when the adapter has
	 * no item there or the service is not bound.
	 */
	private void playTrack(int position) {
		AudioItem item = null;
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", position);
				startService(startIntent);

				// Forces the title view to be looked up again on the next update.
				titleView = null;
				// If the connection was lost the play intent is also used to bind again; otherwise
				// the controls are refreshed at once.
				if (!serviceBound) {
					bindingPending = true;
					bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}
	/**
	 * Shows the spinner if the menu already exists; otherwise defers it through
	 * startProgressWhenReady, which onCreateOptionsMenu honours.
	 */
	private void toggleRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			eventName();
			getString(R.string.Audio67589_activity_title);
		}
	}
	/**
	 * Item ids are playlist positions and group ids name the action, as added in
	 * onCreateItemContextMenu: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11
	 * download and play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18
	 * rewind, 19 delete download. Handled groups return true; id -1 and unknown groups go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int entry = item.getItemId();
		if (entry != -1) {
			final int group = item.getGroupId();
			switch (group) {
			// Sound actions first need write-settings access and then storage permission; each
			// step can detour through a system screen and resume later from the stored request.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, entry);
					} else {
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, entry);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, entry);
					} else {
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, entry);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, entry);
					} else {
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, entry);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem sharedItem = playlist.getItem(entry);
						if (sharedItem != null) {
							String trackInfo = describeTrack(sharedItem);
							// Falls back to the station name when the track text comes back empty.
							if (trackInfo.length() == 0) {
								String stationName = StationNames.getName(this, sourceId);
								trackInfo = getString(R.string.listening_to, stationName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(entry);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						// Showing the progress dialog is what starts the fetch, in
						// onPrepareDialog.
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case 11:
				// download the item and play it when the download is done
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(entry);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Separate request codes matter because PendingIntents whose intents
						// differ only in extras are matched by request code, and flag 0 would hand
						// back an existing one with its old extras.
						int requestCode = IdGenerator.next();
						final Playlist trackList = playlist;
						String title = audioItem.title;
						final Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", entry);
						playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
						if (trackList != null) {
							playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", trackList.id);
						}
						playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX", Audio67589_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
						}
						// Both the play and the playlist-load requests are wrapped as
						// PendingIntents, which the cache service can fire after the download
						// finishes even if this activity is gone.
						Intent loadPlaylistIntent = Audio67589_PlaylistManager.createLoadIntent(this, "Audio67589_playlist.json");
						playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// With the cache service bound the request goes straight to it;
							// otherwise an explicit DOWNLOAD intent starts the service with the
							// same uri, the autoplay flag and the play request.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, playPendingIntent);
							} else {
								Intent queueIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								queueIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
								queueIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
								queueIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(queueIntent);
							}
							eventName();
							getString(R.string.Audio67589_activity_title);
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// queue the item for download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(entry);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent queueIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							queueIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
							queueIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
							startService(queueIntent);
						} else {
							cacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// cancel the download
				if (playlist != null && cacheService != null) {
					// Cancelling needs the bound cache service; without it this action does
					// nothing.
					AudioItem audioItem = playlist.getItem(entry);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(entry);
				eventName();
				getString(R.string.Audio67589_activity_title);
				break;
			// Pause and stop act only on the row that is the service's current track from our
			// list; on other rows they do nothing.
			case 16:
				if (audioService != null && playlist != null) {
					Playlist serviceList = audioService.getPlaylist();
					boolean isCurrentTrack = playlist.isSamePlaylist(serviceList) && playlist.isCurrentIndex(entry);
					if (isCurrentTrack) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					Playlist serviceList = audioService.getPlaylist();
					boolean isCurrentTrack = playlist.isSamePlaylist(serviceList) && playlist.isCurrentIndex(entry);
					if (isCurrentTrack) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			// The current track seeks to 0 in the service; any row with a bound cache service has
			// its stored progress reset. The list is redrawn only if something was reset.
			case 18:
				if (audioService != null && playlist != null) {
					Playlist serviceList = audioService.getPlaylist();
					boolean isCurrentTrack = playlist.isSamePlaylist(serviceList) && playlist.isCurrentIndex(entry);
					boolean progressReset = false;
					if (isCurrentTrack) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(entry), 0);
						}
						progressReset = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(entry), 0);
						progressReset = true;
					}
					if (progressReset) {
						RecyclerView.Adapter adapter =  recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletion goes straight to the bound cache service, or through an explicit DELETE
			// intent when it is not bound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(entry);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * -1 keeps the current controls background; the accent color goes to applyThemeColors, where
	 * -1 means derive it from the toolbar theme.
	 */
	@Override
	protected final void applyColors(int color, int accentColor) {
		if (color != -1) {
			controlsColor = color;
			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(accentColor);
	}
	/**
	 * activeColor comes from the argument, or from the toolbar theme's text color when the
	 * argument is -1; a theme id of 0 leaves the previous value.
	 */
	private void applyThemeColors(int primaryTextColor) {
		if (primaryTextColor != -1) {
			activeColor = primaryTextColor;
		} else {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		// inactiveColor starts equal to activeColor and becomes the theme's secondary text color,
		// derived from activeColor, when the toolbar theme exists.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		ImageView imgView = (ImageView) findViewById(R.id.play);
		if (imgView != null) {
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.pause);
		if (imgView != null) {
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imgView = (ImageView) findViewById(R.id.prev);
		if (imgView != null) {
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.next);
		if (imgView != null) {
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// retint them by mode.
		imgView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imgView != null) {
			imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imgView != null) {
			imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}
	/**
	 * Handles the control buttons; play, pause and stop go to the service, prev and next either to
	 * the service or only to our list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands our list to the service and starts its current index, or index 0 when
			// there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					eventName();
					getString(R.string.Audio67589_activity_title);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service plays our list the request goes to it; otherwise only our
				// list's current index moves and the rows redraw, without starting playback.
				if (isPlayingOurList()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter =  recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingOurList()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter =  recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes, each switch confirmed by a toast.
				Playlist.ShuffleMode mode = resolveShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					// switch to shuffle
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					// switch to sequential
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = resolveRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
				// confirmed by a toast.
				switch (mode) {
				case ALL_TRACKS:
					// cycle to off
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					// cycle to all
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case OFF:
					// cycle to one
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				default:
					break;
				}
			}
		}
	}
	/**
	 * Sets up views and listeners, restores dialog and refresh state, and either builds the
	 * playlist from resources or asks the manager to load it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained before onStart, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio67589_activity_title);
		// The controls stub is inflated with the music_controls layout; NO_ID leaves the inflated
		// root with the id from its own layout.
		ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsViewStub != null) {
			controlsViewStub.setLayoutResource(R.layout.music_controls);
			controlsViewStub.setInflatedId(ViewStub.NO_ID);
			View inflated = controlsViewStub.inflate();
			if (inflated == null) {
				controlsViewStub.setVisibility(View.GONE);
			}
		}
		// Play, pause, prev, next, shuffle and repeat all route to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imgBtn = (ImageButton) findViewById(R.id.prev);
		if (imgBtn != null) {
			imgBtn.setOnClickListener(this);
		}
		imgBtn = (ImageButton) findViewById(R.id.next);
		if (imgBtn != null) {
			imgBtn.setOnClickListener(this);
		}
		imgBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imgBtn != null) {
			imgBtn.setOnClickListener(this);
		}
		imgBtn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imgBtn != null) {
			imgBtn.setOnClickListener(this);
		}
		// recyclerView is used without null checks here and in several methods, so the layout must
		// contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		// The same manager is kept in a field for saveListState and restoreListScroll.
		recyclerView.setLayoutManager(layoutManager);
		// true while track info is shown or being fetched
		boolean trackInfoPending;
		// Keys match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored fetch item also counts as pending info, which drops the load's age limit
			// to 0.
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		// Auto-play is read only on a fresh start, so recreation does not replay the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// If the manager is idle, an expandable list loads from its saved file and anything else
		// is built from resources at once. If the manager is already loading, its reply will
		// deliver the list, so only the refresh state is set up here.
		if (!Audio67589_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio67589_track_types, R.array.Audio67589_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Built synchronously from the resource arrays, with the resolved modes, under the
				// same key and id as an expanded list.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio67589/playlist_19";
				expander = expander.fromResources(this, R.array.Audio67589_track_files, R.array.Audio67589_track_titles, R.array.Audio67589_track_descriptions, R.array.Audio67589_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = resolveShuffleMode();
				expander.repeatMode = resolveRepeatMode();
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// After recreation the refresh flags come from the saved state instead.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio67589_track_types, R.array.Audio67589_track_files);
			}
			if (Audio67589_PlaylistManager.isExpanding(this)) {
				toggleRefreshAction();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		// Records the display rotation at creation.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
		// -1 takes the active color from the toolbar theme.
		applyThemeColors(-1);
	}
	/**
	 * Builds the row menu; each entry's item id is the row position and its group id the action
	 * that onContextItemSelected dispatches.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				// A null item still gets the sound and share entries, under a generic header.
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
					// Cache entries follow the item's copy: play or delete it, cancel it while it
					// downloads, otherwise stream or download it.
					if (cacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
						CacheItem cacheItem = cacheService.getItem(item.uri);
						if (cacheItem.downloaded) {
							menu.add(14, position, 0, R.string.audio_context_menu_play);
							menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
						} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
							menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
							menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
						} else {
							menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
						// Pause appears only while the service plays this row from our list, stop
						// whenever this row is its current track; rewind is offered on every
						// downloadable non-live row once the cache service is bound.
						if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							if (audioService.isPlaying()) {
								menu.add(16, position, 0, R.string.audio_context_menu_pause);
							}
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled) {
					// The ringtone entry requires isWifiOnly to return true, matching the check in
					// setRingtone.
					if (isWifiOnly()) {
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationMenuEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	/**
	 * Called once per id until removeDialog drops the dialog; the info dialog is created with an
	 * empty view that onPrepareDialog fills.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
			// views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Clearing the flag stops onPrepareDialog from refilling a dialog the user has
					// closed.
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(Audio67589.this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and drops the dialog so the next
			// request builds a new one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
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
	/**
	 * Runs on every showDialog, including the automatic reshow of managed dialogs after
	 * recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The info dialog is filled only while showingTrackInfo is set and its view exists.
			if (!showingTrackInfo) {
				return;
			} else if (trackInfoView == null) {
				return;
			}
			TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				String title = this.trackInfoTitle;
				if (title == null || title.length() == 0) {
					title = getString(R.string.track_has_no_title);
				}
				titleTextView.setText(title);
			}
			// Each optional field shows its heading, divider and text together when non-empty and
			// hides all three otherwise; the same pattern repeats for album, year, stream details
			// and description.
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// The scroll is applied after layout through post, using the offset saved by
					// onSaveInstanceState or 0 for a fresh dialog.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			break;
		// Every path removes this progress dialog. Live streams use
		// MetadataFetchTask unless their uri failed last time, assets use AssetInfoTask, and
		// everything else uses StreamInfoTask.
		case DIALOG_GET_TRACK_INFO:
			// The item is read once so every callback below works on the same item even if
			// trackInfoItem is cleared meanwhile.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A uri that failed last time skips the network and shows the item without
					// stream details.
					if (differsFromLastBad(audioItem.uri)) {
						trackInfoItem = audioItem;
						MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
							@Override
							public final void onShoutcastInfo(ShoutcastInfo info) {
								showTrackInfo(audioItem, info);
							}
							@Override
							public final void onError(String url, int errorCode) {
								// remember an unreadable address so it isn't queried again; the
								// task then shows the item with ShoutcastInfo.empty()
								if (errorCode == -3 || errorCode == -1)
									lastBadHtml = audioItem.uri;
							}
						});
						// Kept so a cancel of the progress dialog or onDestroy can stop the fetch.
						infoTask = fetchTask;
						fetchTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, ShoutcastInfo.empty());
					return;
				}
				trackInfoItem = audioItem;
				// One listener serves both asset and stream tasks and posts its result to the
				// handler so the dialogs are handled on the UI thread.
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public final void onTrackInfo(final String title, final String album, final String artist, final String year) {
						infoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() { public final void run() {
								removeDialog(DIALOG_GET_TRACK_INFO);
								// The title is the item's; a missing tag leaves artist, album
								// and year blank.
								trackInfoTitle = audioItem.title;
								trackInfoShoutcast = "";
								trackInfoArtist = artist != null ? artist : "";
								trackInfoAlbum = album != null ? album : "";
								trackInfoYear = year != null ? year : "";
								trackInfoDescription = audioItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}});
						}
					}
				};
				// Assets are opened through the asset manager relative to the playlist folder.
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try {
						String assetPath = audioItem.uri;
						// Worked example: folder "music" and uri "a.mp3" open "music/a.mp3". A
						// null or empty folder, or a playlist not loaded yet, opens the uri as is.
						String assetPathPrefix = playlist != null ? playlist.folder : null;
						// Worked example: folder "music" and uri "a.mp3" open "music/a.mp3". A
						// null or empty folder, or a playlist not loaded yet, opens the uri as is.
						String assetFilePath = assetPathPrefix != null && !"".equals(assetPathPrefix)
								? assetPathPrefix + "/" + assetPath : assetPath;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilePath)});
						return;
					} catch (IOException e) {
						// An asset that cannot be opened still shows the dialog, with the item's
						// own title and description.
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(audioItem, ShoutcastInfo.empty());
								}
							});
						}
						return;
					}
				}
				// Every other item is read from its uri by a stream task.
				StreamInfoTask streamTask = new StreamInfoTask(listener);
				infoTask = streamTask;
				streamTask.execute(new String[]{audioItem.uri});
				return;
			}
			// With no item to fetch the progress dialog is removed on the next handler turn.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				});
			}
			break;
		}
	}
	/**
	 * Inflates the options menu, pins or drops the share item, and captures or drops the refresh
	 * item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// A spinner requested before the menu existed is applied now that refreshItem is known.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				toggleRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}
	/**
	 * Cancels any info fetch and drops the service reference; unbinding has already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Handles the options menu; refresh saves the scroll position before expanding, and the mode
	 * items change the same preferences the buttons do.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			eventName();
			getString(R.string.Audio67589_activity_title);
			result = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.share:
			// Share prefers the service's now-playing text, adding the uri for remote items; it
			// falls back to describing our current track, then to the station name.
			String description = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, title);
				}
				AudioItem sharedItem = audioService.getCurrentItem();
				if (sharedItem != null && sharedItem.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += sharedItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = describeTrack(playlist.getCurrentItem());
			}
			if (description.length() == 0) {
				String stationName = StationNames.getName(this, sourceId);
				description = getString(R.string.listening_to, stationName);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(shareIntent);
			result = true;
			break;
		// The shuffle items leave result false, so super.onOptionsItemSelected also receives them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			result = true;
			break;
		default:
			result = false;
			break;
		}
		return result || super.onOptionsItemSelected(item);
	}
	/**
	 * Saves the scroll position and play state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainedInstance = false;
	}
	/**
	 * Checks the submenu entries for the resolved shuffle and repeat modes every time the menu is
	 * shown; modes other than ALL_TRACKS and ONE_TRACK check the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				int modeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				int modeId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					modeId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					modeId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				item = subMenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Maps the request code back to a sound type and retries setRingtone with the stored track
	 * index when the first result is granted. The pending request is cleared in every case,
	 * including denial and unknown codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}
	/**
	 * On return from stopped with an expandable list, an EXPANDED status re-expands and SAVED
	 * reloads with a 24-hour limit; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio67589_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	/**
	 * Uses this activity's own preferences from getPreferences, separate from the shared mode
	 * preferences, and defaults to row 0.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	/**
	 * Stores the first fully visible row, with playback state and current index alongside when a
	 * playlist exists.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			// NO_POSITION, when no row is fully visible, is stored as 0 so restoreListScroll
			// always gets a valid start.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * Set when the activity is retained for a configuration change and reset in onPause.
	 */
	private boolean retainedInstance;
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * Saves the dialog contents, refresh flags and title so onCreate can restore them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The fetch item is written only while a fetch is in progress, so its absence in onCreate
		// means none was pending.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// omitted and onCreate defaults it to 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * Binds the audio service unless bound or already pending, binds the cache service, and
	 * registers each of the three receivers once. The final updateControls shows no_track until
	 * onServiceConnected fills the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// bindingPending stays set until onStop, so repeated starts while a bind is outstanding do
		// not bind twice.
		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			Intent playerIntent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound with a plain intent, since it needs no action.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created only when their field is null, so a second onStart before onStop
		// adds no duplicates.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.brirotec.touba.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brirotec.touba.Audio67589.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.brirotec.touba.Audio67589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.brirotec.touba.Audio67589.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.brirotec.touba.Audio67589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.brirotec.touba.Audio67589.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		updateControls();
	}
	/**
	 * Mirrors onStart: saves an expandable list unless the manager is already saving, cancels the
	 * cache sync, unbinds both services and unregisters the receivers, so no broadcasts reach this
	 * screen while stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The save is skipped while the manager already reports saving, to avoid starting a second
		// write of the same file.
		if (playlistExpandable) {
			boolean saving = Audio67589_PlaylistManager.isSaving(this);
			if (!saving) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// bindingPending is reset together with serviceBound so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingPending = false;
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
		// views are looked up again once the activity is started
		titleView = null;
		seekBar = null;
		// Also clears any deferred spinner request, so the next menu creation starts without it.
		collapseRefreshAction();
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	@Override
	protected final String getActivityType() {
		return "Audio";
	}
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * Delegates to the shared adGate with the tag "none".
	 */
	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio67589_activity_title);
	}
	@Override
	public final void reloadAds() {
		super.reloadAds();
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}
	/**
	 * Back from the write-settings screen: with access granted and a request still pending it
	 * continues to the storage permission step, and without access it drops the request. Other
	 * codes only reach the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
					requestRingtonePermission(permissionRequestCode, pendingRingtoneType);
				}
			} else {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
