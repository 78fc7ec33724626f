package com.mivorio.dev842139.app994826;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own button listener, row click listener and row menu listener, so onCreate
 * passes this to each control and refreshPlaylistView passes it to PlaylistAdapter.
 */
public class Audio552360 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Set only by onToolbarSwatchReady, and only when the swatch color is not -1; it becomes the
	 * background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Tint for the play, pause, previous and next buttons, the title and the time labels;
	 * applyThemeColors replaces it from the toolbar theme or from the swatch's title color.
	 */
	private int primaryColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators in their inactive state, blended from the toolbar
	 * color and primaryColor when a toolbar theme resolves.
	 */
	private int secondaryColor = 0xdfffffff;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * True from showTrackInfo until the dialog's OK button or a cancel; it is saved in the bundle
	 * and, on restore, makes onCreate ask for a fresh playlist load.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what onPrepareDialog shows in the info dialog; they are saved in
	 * the bundle so a recreated activity can show the same dialog again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The row whose info is being fetched; while it is non-null onSaveInstanceState stores it, and
	 * onPrepareDialog for DIALOG_GETTING_TRACK_INFO reads it to start the fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info loader; the progress dialog's cancel and onDestroy cancel it, and
	 * showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile so a value written on one thread is seen by the others; isNewBadUrl compares stream
	 * uris with it, and it is saved to and restored from the bundle.
	 */
	volatile String lastBadUrl;

	/**
	 * Remembers which sound type (1 ringtone, 2 notification, 3 alarm) and which row are waiting
	 * on a permission step; -1 means none. Both are set together before a prompt and cleared
	 * together on refusal, on cancel or after acting.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Builds share text for one item. Example: title "Song", artist "Band", year "1999", no album
	 * and a playable uri "a.mp3" give "Song (Band, 1999) a.mp3", which is then placed into the
	 * listening_to string. With no title the uri is used alone. With neither, or a null item, the
	 * result is empty, for which the callers share the app's name.
	 */
	private String describeItem(AudioItem item) {
		String name = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				boolean haveArtist = (item.artist != null && item.artist.length() > 0);
				boolean haveAlbum = (item.album != null && item.album.length() > 0);
				boolean haveYear = (item.year != null && item.year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					name = item.title + " (";
					if (haveArtist) {
						name += item.artist;
						if (haveAlbum) {
							name += ", " + item.album;
						}
						if (haveYear) {
							name += ", " + item.year;
						}
					} else if (haveAlbum) {
						name += item.album;
						if (haveYear) {
							name += ", " + item.year;
						}
					} else if (haveYear) {
						name += item.year;
					}
					name += ")";
				} else {
					name = item.title;
				}
				if (item.isShareable()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				name = item.uri;
			}
		}

		return (name.length() == 0) ? "" : getString(R.string.listening_to, name);
	}

	/**
	 * The mode value doubles as the permission request code, so onRequestPermissionsResult can map
	 * the answer back to a ringtone type. The pending fields are filled first because the grant
	 * arrives later, in a separate callback, with only the request code.
	 */
	private void requestWriteStorageAndSet(final int setRingtoneMode, int position) {
		pendingPermissionType = setRingtoneMode;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the request is made only after the
			// user accepts the explaining dialog; declining or dismissing it drops the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Display a dialog with rationale.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the field rather than the parameter; both hold the same
								// mode because it was stored just above.
								ActivityCompat.requestPermissions(Audio552360.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No rationale needed, so the system prompt appears at once and its answer is
				// handled in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, setRingtoneMode);
			}
		} else {
			// Permission already granted, so the sound is set right away; a mode other than 1, 2
			// or 3 does nothing, and the pending state is cleared in every case.
			switch (setRingtoneMode) {
				case REQUEST_WRITE_STORAGE_RINGTONE:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_STORAGE_NOTIFICATION:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_STORAGE_ALARM:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * A live stream's metadata is fetched only when its uri differs from lastBadUrl; null never
	 * counts as new.
	 */
	private boolean isNewBadUrl(String url) {
		boolean result = false;
		if (url != null) {
			result = !url.equals(lastBadUrl);
		}
		return result;
	}

	/**
	 * Built on the thread that creates the activity, so runnables posted to it run on the UI
	 * thread even when the poster is a background task.
	 */
	private final Handler handler = new Handler();

	/**
	 * Task callbacks may call this off the UI thread, so the dialog work is posted to handler. The
	 * task and pending row are cleared first so a save during the wait no longer stores the
	 * finished request.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so the next request
					// builds a new one and onPrepareDialog runs again for it.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillShoutcastTrackInfo(item, metadata);
					// Scroll is reset so the new info opens at the top rather than at the position
					// of a previous dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the info fields for a live stream. With metadata, a non-empty song title is put under
	 * the stream title after two line breaks, so "Radio" and "Tune" give "Radio", a blank line,
	 * then "Tune", and the status, listener counts and bitrate become one line each.
	 */
	private void fillShoutcastTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		String shoutcastString;
		// The check against ShoutcastMetadata.empty() compares references, so only the object that
		// call returns counts as no data.
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String lineBreak = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			shoutcastString = getString(metadata.online != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline) + lineBreak;
			shoutcastString += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ lineBreak;
			shoutcastString += getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ lineBreak;
			shoutcastString += getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ lineBreak;
			shoutcastString += getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastString = "";
		}
		trackInfoShoutcast = shoutcastString;
		// Artist, album and year are emptied so onPrepareDialog hides those sections for a stream.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Stays -1 until onCreate resolves it; the share actions use it to name the app when there is
	 * nothing better to share.
	 */
	int appNameId = -1;

	/**
	 * Applies player broadcasts to the screen. Everything is ignored unless the service is playing
	 * this screen's playlist, so a player busy with another list does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev842139.app994826.broadcast.STATE_CHANGED".equals(action)) {
				// valueOf needs an exact constant name; a missing or unknown STATE extra throws
				// here.
				String stateName = intent.getStringExtra("com.mivorio.dev842139.app994826.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing resets the seek bar and current time to zero and shows the pause
					// button before the track starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// After a stop the title is cleared, but the no-track text stays so the
						// idle screen keeps its message.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Playing re-reads duration, position and title from the service and
						// starts the one-second progress updates.
						isPlaybackUiEnabled();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Paused makes the current time label blink until play, stop or preparing
						// calls stopBlinking.
						startBlinking();
						break;
					default:
						break;
				}
				// Each state change reruns the cache sync and redraws the rows, so row indicators
				// follow the player.
				startCacheSync();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev842139.app994826.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar's maximum, which
					// updatePlaybackUi sets from getDuration.
					int position = intent.getIntExtra("com.mivorio.dev842139.app994826.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					isProgressTrackingEnabled();
				}
			} else if ("com.mivorio.dev842139.app994826.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingEnabled();
				String text = intent.getStringExtra("com.mivorio.dev842139.app994826.extra.NOW_PLAYING_TEXT");
				String title = text;
				// Null or empty text shows the no-track message. When the service is stopped and
				// the title shows something other than no-track, the title is cleared instead of
				// showing the new text.
				if (text == null || text.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if (!"com.mivorio.dev842139.app994826.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev842139.app994826.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev842139.app994826.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev842139.app994826.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev842139.app994826.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to Audio552360_PlaylistManager. A loaded or expanded list replaces this screen's list
	 * and is pushed to the player, NOT_LOADED starts an expansion, and an expansion error stops
	 * the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Stays true only when the service is bound and either holds no playlist or holds
				// the same playlist as this screen; it is false when unbound or when the service
				// plays another list, which is then left alone.
				boolean forceResetServicePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					forceResetServicePlaylist = false;
				}
				// The modes are read before the list is replaced so the new list takes the
				// screen's current shuffle and repeat choice rather than whatever it was stored
				// with.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				// The manager hands over its result through a static slot; null there means
				// nothing to apply.
				Playlist loadedPlaylist = Audio552360_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// A loaded list is written back through the manager, while an expanded one is
					// not, because openPlaylistManager already asks the manager to save after
					// expanding.
					savePlaylistFile();
					if (forceResetServicePlaylist) {
						// Sets the list again after setServicePlaylist, so the service holds this
						// exact object and starts from index 0 even when setServicePlaylist
						// returned early.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isPlaybackUiEnabled();
					updatePlaybackUi();
					isProgressTrackingEnabled();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCacheEnabled();
				}
			} else if ("com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the list is rebuilt by expanding the resource arrays;
				// its result arrives later as PLAYLIST_EXPANDED or ERROR.
				openPlaylistManager();
			} else if ("com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean forceResetServicePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					forceResetServicePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				Playlist loadedPlaylist = Audio552360_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (forceResetServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isCacheEnabled();
				}
				// The refresh spinner stops after an expansion even when the manager had no list
				// to hand over.
				hideRefreshAction();
			} else if (!"com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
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
			isCacheEnabled();
		}
	}

	private static boolean initialized = true;
	/**
	 * One instance shared by every Audio552360, used by isParentReachable.
	 */
	private static NavigationChecker navigationChecker = new NavigationChecker();

	private boolean retainingInstance;
	/**
	 * Decides whether the refresh menu item is kept; it is true when the list is expandable and is
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu shows the
	 * spinner once the refresh item is available.
	 */
	private boolean startProgressPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null whenever the menu has no refresh item, which makes showRefreshAction and
	 * hideRefreshAction skip the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * The seek bar and cached views are looked up lazily; onStop nulls titleText and seekBar, and
	 * playTrack nulls titleText, so the next use finds the current view again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView titleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last title text, kept even when the view is missing; several checks compare it with the
	 * no-track string, and it is saved in the bundle.
	 */
	private String statusText;
	/**
	 * Flip-flop state of the paused blink; each tick of progressBlinker shows or hides the current
	 * time label and inverts this.
	 */
	private boolean trackInfoBlinkVisible = false;

	/**
	 * Ids for the showDialog, onCreateDialog and onPrepareDialog dialog calls.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * True when the resource arrays describe a list the manager must load or expand; it selects
	 * manager loading in onCreate, saving in onStop and the restart notice in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * This screen's list. It is replaced by manager broadcasts, and by the service's own instance
	 * when onServiceConnected finds both are the same playlist.
	 */
	private Playlist playlist;
	private boolean playOnLoad;

	/**
	 * serviceBinding means bindService was called, serviceBound means the connection arrived.
	 * onStart binds only when both are false, and onStop unbinds whenever serviceBinding is set.
	 */
	private boolean serviceBound;
	private AudioService audioService;

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheSession serviceCache;

	private PlaybackType playerType = PlaybackType.STREAM;

	private boolean serviceBinding = false;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * These flags gate both the context menu entries and their handlers.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Display rotation read once in onCreate.
	 */
	private int rotation = -1;

	/**
	 * statusText is stored before the view lookup, so the no-track comparisons and the saved state
	 * stay right even when the title view is not there yet.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleText == null) {
			titleText = (TextView) findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * The previous sync is cancelled before a new one starts, and onPostExecute skips cancelled
	 * runs, so only the newest run redraws the list.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	private Toast toast = null;

	/**
	 * One Toast is reused, so quick taps on the mode indicators replace the text instead of
	 * queueing messages; null or empty messages show nothing.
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
	 * The same click listener serves both buttons and tells them apart by the which argument; back
	 * or outside touches go to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder
			builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * On API 23 and later the app must be allowed to modify system settings before a sound can be
	 * set. OK opens the system screen for this package with REQUEST_WRITE_SETTINGS, and
	 * onActivityResult continues to the storage step when the right was granted.
	 */
	private void requestWriteSettingsAndSet(final int setRingtoneMode, final int position) {
		pendingPermissionType = setRingtoneMode;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev842139.app994826"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}

		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) writing system settings needs no user grant, so this is true.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * A device without a phone radio reports PHONE_TYPE_NONE and cannot take a ringtone; a missing
	 * TelephonyManager counts as having a phone.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps the three RingtoneManager types to their display names for messages; any other type
	 * throws IllegalArgumentException.
	 */
	private String describeRingtoneType(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Checks run in order, each failure ending in a long toast: storage mounted, a playlist, a
	 * valid row, not a live stream, and a phone radio unless the type is notification or alarm.
	 * Passing items go to SetRingtoneService with the item, the list folder and the type.
	 */
	private void setRingtoneFromItem(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Example: on a device without a phone radio a notification or alarm sound
						// can still be set, but a ringtone shows the no-phone message.
						if (hasCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev842139.app994826.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev842139.app994826.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev842139.app994826.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String message = getString(R.string.unable_to_set_live_stream, describeRingtoneType(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each run flips the current time label between visible and invisible; nothing changes while
	 * the label has not been found.
	 */
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (trackInfoBlinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				trackInfoBlinkVisible = !trackInfoBlinkVisible;
			}
		}
	});

	/**
	 * Copies the service position to the seek bar and label, then reposts itself one second later
	 * while the service reports playing, so the updates stop on pause or stop, or once onStop has
	 * nulled seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					// A position of -1 means the service has none, and the label then shows 0:00.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isProgressTrackingEnabled();
			}
		}
	};

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName value, IBinder binder) {
			final ServiceBinder sb = (ServiceBinder) binder;
			audioService = (AudioService) sb.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			isProgressTrackingEnabled();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				// A service with no list or an empty list takes this screen's list.
				if (oldPlaylist == null || oldPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(isCacheEnabled());
				} else if (playlist.isSamePlaylist(oldPlaylist)) {
					playlist = oldPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(isCacheEnabled());
					isCacheEnabled();
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(oldPlaylist);
					}
				}
				isCacheEnabled();
				// A track requested by the launch intent wins over playOnLoad; both are reset so
				// the autoplay happens once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playOnLoad = false;
				} else if (playOnLoad) {
					playTrack(0);
					playOnLoad = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName value) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName value, IBinder binder) {
			final ServiceBinder sb = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) sb.serviceReference.get();
			cacheBound = true;
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.setCurrentName("Audio552360_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName value) {
			cacheBound = false;
			serviceCache = null;
			isCacheEnabled();
		}
	};

	private static boolean isPlaybackUiEnabled() {
		return true;
	}

	private static boolean isNowPlayingEnabled() {
		return true;
	}

	private static boolean isProgressTrackingEnabled() {
		return false;
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the name
	 * is resolved against the service's directory.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getDirectory(), fileName).exists();
	}

	/**
	 * Pushes newPlaylist to the bound service. If the service holds a different list than the
	 * screen's, the push is skipped, unless it is the same playlist, in which case the service's
	 * current track is carried into newPlaylist. Playback state is copied over, and startIndex is
	 * set to 0 after each push.
	 */
	private void setServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// Both callers assign the playlist field before calling, so this compares the
				// service's list with newPlaylist itself.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is used only while newPlaylist holds the item the
					// service reports as current there. Otherwise the item is searched for in
					// newPlaylist, first as an object and then by uri, so a reloaded list whose
					// items are new instances still finds the track. With no current item the
					// index stays -1, which is not a valid index, so newPlaylist keeps its own
					// index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the state lets the rows show the same playing, paused or stopped state
				// as the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shuffle choices leave handled false, so super also receives them; the repeat choices
		// count as handled only when a playlist exists.
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
			case R.id.refresh:
				// Refresh stores the scroll position first, then re-expands the list from
				// resources, which rebuilds the list and shows the spinner.
				saveListState();
				openPlaylistManager();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// Prefers the service's now-playing text plus the uri of a shareable item. Failing
			// that, it describes this list's current item, and failing that it names the app.
			case R.id.share: {
				String name = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						name = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (name.length() > 0) {
							name += " ";
						}
						name += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					name = describeItem(audioItem);
				}
				if (name.length() == 0) {
					// With nothing to describe, the app name is shared so the text is never empty.
					name = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, name);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Runs each time the menu opens, so the checked radio items follow the effective modes even
	 * after changes made from the indicators.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				MenuItem menuItem;
				Playlist.ShuffleMode currentMode = getEffectiveShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItem = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					menuItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				MenuItem menuItem;
				Playlist.RepeatMode currentMode = getEffectiveRepeatMode();
				switch (currentMode) {
					case ONE_TRACK:
						menuItem = subMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						menuItem = subMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						menuItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The manager reads the list from its static slot, so setCurrentPlaylist has to come before
	 * startService or another list could be saved.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.action.SAVE", null, this, Audio552360_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", "Audio552360_playlist.json");
		Audio552360_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The screen's list is shuffled when SHUFFLE is chosen, and the service's list is updated as
	 * well. The mode is saved with commit, which writes synchronously, and the toast appears only
	 * for indicator taps since the menu passes null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's list is shuffled on its own only when there is no screen list or
			// hasSameTracks reports a difference, so a list that shares the screen's tracks is not
			// reshuffled here.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it with primaryColor; SEQUENTIAL resets the icon
	 * and uses secondaryColor, so the active mode stands out.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, the service takes the repeat mode through its own setter rather than through
	 * its playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, OFF
	 * tinted with secondaryColor and the active modes with primaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getEffectiveShuffleMode());
		updateRepeatIndicator(getEffectiveRepeatMode());
	}

	/**
	 * True only when the service is bound, this screen has a list and both lists are the same
	 * playlist; it decides whether service state is shown and whether prev, next and seeks go to
	 * the service.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Needs recyclerView and its adapter. The current index is set first, then the service
	 * receives the list, autostart off, and a play intent with TRACK_INDEX; a null adapter item
	 * sends nothing.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev842139.app994826.extra.TRACK_INDEX", index);
				startService(intent);
				// Nulled so the next title update finds the title view again.
				titleText = null;
				// A service reference with no live binding, as after a disconnect, is bound again
				// using the play intent.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * When the service is not playing this list the controls go idle: seek bar disabled at 0, both
	 * times at 0:00, the no-track title and the play button. Otherwise they follow the service's
	 * track.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The service's text replaces the title only when the title shows nothing or the
				// no-track text, so an error message set by the receiver stays.
				if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int time = audioService.getPosition();
				if (time != -1) {
					seekBar.setProgress(time);
					setCurrentTime(TimeFormatter.format(time));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				time = audioService.getDuration();
				if (time != -1) {
					setTotalTime(TimeFormatter.format(time));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Only user drags are sent to the service, and only while it plays this list; the time
			// label follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	private void stopBlinking() {
		// Nothing happens until the time label has been found; stopping also makes the label
		// visible so a blink never leaves it hidden.
		if (progressBlinker != null && currentTimeText != null) {
			progressBlinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service plays this list, so a service playing another list leaves the play button visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean hide = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (hide) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (hide) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * -1 takes the color from the toolbar theme, made readable by ThemeUtils; any other value is
	 * used directly. If no toolbar theme resolves, primaryColor keeps its earlier value and
	 * secondaryColor equals it; otherwise secondaryColor blends the theme color with primaryColor.
	 */
	private void applyThemeColors(int secondaryAccentColor) {
		// -1 means: take the color from the toolbar theme
		if (secondaryAccentColor == -1) {
			int currentTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (currentTheme != 0) {
				secondaryAccentColor = ThemeUtils.getReadableColor(ThemeUtils.getThemeColor(this, currentTheme));
				primaryColor = secondaryAccentColor;
			}
		} else {
			primaryColor = secondaryAccentColor;
		}
		secondaryColor = primaryColor;

		int currentTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (currentTheme != 0) {
			secondaryColor = ThemeUtils.blendColor(ThemeUtils.getThemeColor(this, currentTheme), primaryColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(primaryColor);
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, apart from the per-activity
	 * preferences used for scroll and track state.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.mivorio.dev842139.app994826.AudioActivity", Context.MODE_PRIVATE);
	}

	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	/**
	 * A -1 from findFirstCompletelyVisibleItemPosition, when no row is fully visible, is stored as
	 * 0. The playback state and current track index are stored along with the position.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, position);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						int currentTrackIndex = playlist.getCurrentIndex();
						editor.putInt(PREF_CURRENT_TRACK, currentTrackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The adapter is created once and later only given the new list. Autoplay runs only while the
	 * service is stopped or paused on another list, so playback in progress is never interrupted;
	 * autoPlayTrack is cleared either way, and playOnLoad only when it was set.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio552360));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playOnLoad) {
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
					playTrack(0);
				}
			} else {
				return;
			}
			playOnLoad = false;
		}
	}

	/**
	 * Missing values default to OFF; a stored name that is not a RepeatMode constant makes valueOf
	 * throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * The saved or default preference wins; the playlist, the service or OFF are used only when
	 * getModePreferences returns null.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

	public static final String PREF_LIST_INDEX = "listIndex";
	public static final String PREF_PLAYER_STATE = "playerState";
	public static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Preference keys in getModePreferences; the three above go to the per-activity preferences.
	 */
	public static final String PREF_PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
	public static final String PREF_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Values 1 to 3 serve both as ringtone modes and as permission request codes, while 50 is the
	 * request code for the system write-settings screen.
	 */
	private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Row to play once ready, from the AutoPlayTrack extra of the launch intent; -1 means none.
	 */
	private int autoPlayTrack = -1;

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		bundle.putString("LastBad7Html", lastBadUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read live from the dialog only while it is showing; otherwise the
		// saved value stays as it was.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Shows a spinner in place of the refresh button. Without the menu item, startProgressPending
	 * asks onCreateOptionsMenu to show it later.
	 */
	private void showRefreshAction() {
		boolean showedProgress = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			showedProgress = true;
		}
		startProgressPending = !showedProgress;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressPending = false;
	}

	/**
	 * Places a new builder-made list with name, expand policy, current modes and the class name as
	 * id into the manager's slot, then asks the manager to expand it from four resource arrays and
	 * save it to the JSON file. The answer comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void openPlaylistManager() {
		Intent expandIntent = new Intent("com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio552360_PlaylistManager.class);
		{
			Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
			playlistBuilder.name = "Audio552360/playlist_2";
			playlistBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
			playlistBuilder.shuffleMode = getEffectiveShuffleMode();
			playlistBuilder.repeatMode = getEffectiveRepeatMode();
			playlistBuilder.id = getClass().getName();
			Audio552360_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		}
		expandIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552360_track_files);
		expandIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552360_track_titles);
		expandIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552360_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552360_track_types);
		expandIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", "Audio552360_playlist.json");
		expandIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry stores the row in its item id and the action in its group id, which
	 * onContextItemSelected reads back; a long press on row 3 and Share gives group 4 with id 3.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with a phone radio, matching the check in
			// setRingtoneFromItem.
			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// The track groups 11 to 19 appear only where their handler in onContextItemSelected acts.
			if (item != null) {
				PlaylistAdapter.addTrackActions(menu, position, item, isPlayingThisPlaylist() && playlist.isCurrentIndex(position), audioService, audioCacheService);
			}
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio552360_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The share item is pinned to the toolbar as an icon or removed. The refresh item is kept only
	 * with needRefreshAction, and a spinner that was asked for before the menu existed is applied
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem iconItem = menu.findItem(R.id.share);
			if (iconItem != null) {
				iconItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (iconItem != null) {
					iconItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					iconItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Back from the system settings screen: if the right is now granted and a request is pending,
	 * it moves on to the storage permission step; otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						requestWriteStorageAndSet(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Every entry from onCreateItemContextMenu carries its row as the item id and the action as
	 * the group id; unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// The progress dialog is shown first, and its onPrepareDialog call starts the
				// actual fetch for pendingTrackItem.
				case 6: // track info
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							pendingTrackItem = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case 1: // ringtone
					if (ringtoneEnabled) {
						// Setting a sound first needs the write-settings right, then storage
						// permission; each step continues to the next once granted.
						if (canWriteSettings()) {
							requestWriteStorageAndSet(REQUEST_WRITE_STORAGE_RINGTONE, position);
						} else {
							requestWriteSettingsAndSet(REQUEST_WRITE_STORAGE_RINGTONE, position);
						}
					}
					break;
				case 2: // notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestWriteStorageAndSet(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
						} else {
							requestWriteSettingsAndSet(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
						}
					}
					break;
				case 3: // alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestWriteStorageAndSet(REQUEST_WRITE_STORAGE_ALARM, position);
						} else {
							requestWriteSettingsAndSet(REQUEST_WRITE_STORAGE_ALARM, position);
						}
					}
					break;
				case 4: // share
					if (shareEnabled) {
						Intent intent = null;
						String name;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(position);
							if (trackItem != null) {
								name = describeItem(trackItem);
								if (name.length() == 0) {
									name = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, name);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Builds a play intent naming the row, playlist id, manager prefix and title, plus
				// a PendingIntent that reloads the saved list, and gives it to the download so
				// playback can start when the file is ready.
				case 11: // download to the cache, then play
					if (playlist != null) {
						AudioItem itemToPlay = playlist.getItem(position);
						if (itemToPlay != null && itemToPlay.isDownloadable() && !itemToPlay.type.isLiveStream()) {
							// Request codes come from IdGenerator.next, because PendingIntents
							// that share a request code and differ only in extras count as the
							// same one.
							int requestCode = IdGenerator.next();
							Playlist autoplayPlaylist = playlist;
							String trackTitle = itemToPlay.title;
							Intent autoplayIntent = new Intent("com.mivorio.dev842139.app994826.audio.action.PLAY", null, this, AudioService.class);
							autoplayIntent.putExtra("com.mivorio.dev842139.app994826.extra.TRACK_INDEX", position);
							autoplayIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
							if (autoplayPlaylist != null) {
								autoplayIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYLIST_ID", autoplayPlaylist.id);
							}
							autoplayIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYLIST_MANAGER_PREFIX", Audio552360_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								autoplayIntent.putExtra("com.mivorio.dev842139.app994826.extra.TITLE", trackTitle);
							}
							Intent playlistIntent = Audio552360_PlaylistManager.createLoadIntent(this, "Audio552360_playlist.json");
							autoplayIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
							if (pendingIntent != null) {
								// A bound cache service is called directly; otherwise the cache
								// service is started with a DOWNLOAD intent carrying the same uri
								// and autoplay intent.
								if (audioCacheService != null) {
									audioCacheService.download(itemToPlay.uri, false, true, pendingIntent);
								} else {
									Intent intent = new Intent("com.mivorio.dev842139.app994826.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev842139.app994826.extra.FROM_URI", itemToPlay.uri);
									intent.putExtra("com.mivorio.dev842139.app994826.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev842139.app994826.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12: // download without playing
					if (playlist != null) {
						AudioItem itemToDownload = playlist.getItem(position);
						if (itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(itemToDownload.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev842139.app994826.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev842139.app994826.extra.FROM_URI", itemToDownload.uri);
								intent.putExtra("com.mivorio.dev842139.app994826.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs a bound cache service; with none, nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem itemToCancel = playlist.getItem(position);
						if (itemToCancel != null) {
							audioCacheService.cancelDownload(itemToCancel.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // pause
					// Pause and stop act only on the row that is the current track of the list the
					// service is playing.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17: // stop
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				// Restarts the track from 0 when it is the one playing. In either case, when the
				// cache service is bound, the track's cache progress is reset to 0. The
				// list is redrawn only when something was done.
				case 18:
					if (audioService != null && playlist != null) {
						boolean reloadProvider = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(position), 0);
							}
							reloadProvider = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
							reloadProvider = true;
						}
						if (reloadProvider) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // delete from cache
					if (playlist != null) {
						AudioItem itemToDelete = playlist.getItem(position);
						if (itemToDelete != null) {
							if (audioCacheService != null) {
								audioCacheService.delete(itemToDelete.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev842139.app994826.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev842139.app994826.extra.FROM_URI", itemToDelete.uri);
								startService(intent);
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

	@Override
	public void onClick(View button) {
		// Play sends the screen's current index, so the track shown as current starts; prev and
		// next go to the service only while it plays this list, otherwise they move the screen
		// list's current index and redraw.
		if (button != null) {
			int id = button.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev842139.app994826.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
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
			} else if (id == R.id.next) {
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
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode currentMode = getEffectiveShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				Playlist.RepeatMode currentMode = getEffectiveRepeatMode();
				switch (currentMode) {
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
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the loader and forgets the row, so a late
				// result cannot show the info dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder
					builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Each section, artist, album, year, stream status and description, is shown only when its
		// text is non-empty, with its heading and line hidden otherwise; an empty title shows the
		// no-title text.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, when the description
							// has a height to scroll within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams fetch stream metadata unless the uri equals lastBadUrl, in which
				// case the dialog shows right away with empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewBadUrl(item.uri)) {
						pendingTrackItem = item;
						MetadataFetchTask task = new MetadataFetchTask(new TrackLoadCallback(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
					return;
				}
				pendingTrackItem = item;
				// Non-stream tracks report through a listener holding the activity and the row;
				// assets are read from an asset file descriptor, other tracks from their uri.
				TrackInfoListener listener = new TrackInfoReceiver(this, item);
				if (item.isAsset()) {
					AssetInfoTask loadTask = new AssetInfoTask(listener);
					trackInfoTask = loadTask;
					try {
						String assetFileName = item.uri;
						// Assets sit under the list's folder when one is set: folder "music" and
						// uri "a.mp3" open "music/a.mp3".
						// Before the list loads, as in a dialog restored after rotation, the folder is
						// the one every list is built with.
						String currentFolder = (playlist != null) ? playlist.folder : Playlist.ASSET_FOLDER;
						if (currentFolder != null && !"".equals(currentFolder)) {
							assetFileName = currentFolder + "/" + assetFileName;
						}
						loadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new ShowBlankTrackInfo(this, item));
						}
					}
					return;
				}
				StreamTrackInfoLoader loader = new StreamTrackInfoLoader(listener);
				trackInfoTask = loader;
				loader.execute(new String[]{item.uri});
			} else {
				// With no pending row, for example after a restore lost it, a failure is posted so
				// the progress dialog is closed.
				if (handler != null) {
					handler.post(new TrackInfoFailure(this));
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio552360_activity_title);
		// The controls stub must be inflated before the play, pause, previous, next and mode
		// buttons can be found below.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameResId(this);
		}
		boolean retrievingTrackInfo = false;
		// Restores the dialog, title and refresh state saved by onSaveInstanceState; a saved
		// pending row means an info fetch was in progress.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadUrl = bundle.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				retrievingTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		playOnLoad = false;
		// While the manager is already loading, as after a rotation, no second load starts. On a
		// fresh start only the flags are recomputed, and the spinner is shown again if the manager
		// is expanding.
		if (!Audio552360_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio552360_track_types, R.array.Audio552360_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// A fresh load is forced while the track info dialog is shown or being prepared
				long maxAge;
				if (showingTrackInfo || retrievingTrackInfo) {
					maxAge = 0L;
				} else {
					// One day, passed as MAX_AGE_MILLISECS.
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				// The loaded list arrives later through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a
				// saved file older than maxAge should count as not loaded.
				Intent intent = new Intent("com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.action.LOAD", null, this, Audio552360_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", "Audio552360_playlist.json");
				intent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			} else {
				// A list that needs no manager is built from the resource arrays and shown at
				// once.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio552360/playlist_2";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio552360_track_files,
						R.array.Audio552360_track_titles, R.array.Audio552360_track_descriptions,
						R.array.Audio552360_track_types);
				resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				resourceBuilder.shuffleMode = getEffectiveShuffleMode();
				resourceBuilder.repeatMode = getEffectiveRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio552360_track_types, R.array.Audio552360_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio552360_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// Colors first come from the toolbar theme; onToolbarSwatchReady may recolor them later.
		applyThemeColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
		// -1 means no swatch color, and the controls keep their background; the title color is
		// applied in every case, -1 again meaning the toolbar theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
	}

	@Override
	public void onDestroy() {
		// The info loader is cancelled and references dropped so no callback reaches the finished
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here keeps the scroll position and track state even when the activity is later
		// ended without onStop.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.notifyRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		// Binds the player and cache services once per start, registers the receivers if not
		// registered yet, and then draws the idle controls until the player connection arrives.
		super.onStart();
		playerType = PodcastPreferences.getPlaybackType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START action travels with the bind; the player connection reports back through
			// onServiceConnected.
			Intent intent = new Intent("com.mivorio.dev842139.app994826.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994826.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev842139.app994826.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev842139.app994826.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev842139.app994826.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev842139.app994826.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994826.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev842139.app994826.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The list is saved only when it came from the manager and the manager is not saving.
		if (playlistExpandable && !Audio552360_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding depends on serviceBinding, which is set as soon as bindService is called, so a
		// bind still waiting for its connection is also released.
		if (serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start finds them again, and a null seekBar stops
		// the progress updates.
		titleText = null;
		seekBar = null;
		hideRefreshAction();
		// A paused track's blink stops with the screen; the rebind on the next start restarts it.
		stopBlinking();
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// The request code is the mode stored when asking, so each case sets its matching sound
		// type; a refusal does nothing, and the pending state is cleared afterwards in every case.
		switch (requestCode) {
			case REQUEST_WRITE_STORAGE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_STORAGE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_STORAGE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Runs off the UI thread over the activity's playlist and returns true when any cache entry
	 * changed, so onPostExecute redraws the rows. Every loop also stops early once the task is
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio552360 activity;

		// Brings the cache state of each playlist item in line with the files on disk and the player
		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist localPlaylist = activity.playlist;
			boolean result = false;
			if (localPlaylist != null && activity.audioCacheService != null) {
				AudioCacheService cacheService = activity.audioCacheService;
				boolean cacheAvailable = CacheSettings.isCacheAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in for the
					// playing item so no row matches.
					AudioItem playingItem = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String key = audioItem.uri;
							boolean isItemPlaying = audioItem.isSameTrack(playingItem);
							if (cacheService.contains(key)) {
								CacheItem currentItem = cacheService.getItem(key);
								// A pinned entry is unpinned when its file is gone or the cache
								// is unavailable. A DOWNLOADED entry is pinned when its
								// file exists and otherwise drops back to NONE.
								if (currentItem.pinned) {
									if (!(cacheAvailable && activity.cacheFileExists(currentItem.fileName))) {
										cacheService.setPinned(key, false);
										result = true;
									}
								} else if (currentItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAvailable && activity.cacheFileExists(currentItem.fileName)) {
										cacheService.setPinned(key, true);
									} else {
										cacheService.setState(key, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState itemState = currentItem.state;
								// With auto-download on, a QUEUED entry starts downloading if it
								// can be downloaded and is not a live stream; a PLAYING or
								// STREAMING entry that is not the current track of this list
								// becomes STOPPED.
								if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										cacheService.download(audioItem.uri);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
										&& (!playlistMatch || !isItemPlaying)) {
									cacheService.setState(key, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current track gets STREAMING or PLAYING while the service plays,
							// and PAUSED while paused; in any other state it is left unchanged.
							if (playlistMatch && isItemPlaying) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setState(key, newState);
								result = true;
							}
						}
					}
				} else {
					// Without a player, only the pinned and DOWNLOADED rules apply. continue
					// skips entries that already agree with the disk.
					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String key = audioItem.uri;
							if (cacheService.contains(key)) {
								CacheItem currentItem = cacheService.getItem(key);
								if (currentItem.pinned) {
									if (cacheAvailable && activity.cacheFileExists(currentItem.fileName)) {
										continue;
									}
									cacheService.setPinned(key, false);
								} else {
									if (currentItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheAvailable && activity.cacheFileExists(currentItem.fileName)) {
										cacheService.setPinned(key, true);
									} else {
										cacheService.setState(key, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean modified) {
			// Cancelled runs and runs that changed nothing do not redraw, and neither does one
			// whose activity has no list view.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {}

	}

}
