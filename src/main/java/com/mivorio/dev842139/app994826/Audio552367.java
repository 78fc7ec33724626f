/*
 * Drives the screen for one audio playlist: a track list above a control bar with play, pause,
 * previous, next, shuffle, repeat, a seek bar and time texts. onStart binds a playback service and
 * a cache service and registers local broadcast receivers, and onStop saves, unbinds and
 * unregisters them. The list is either built from resource arrays or loaded and expanded by a
 * playlist manager service, which hands it back through a static slot and broadcasts. Commands
 * reach the playback service as startService intents, and its state broadcasts update the bar. Row
 * context menus set sounds after permission steps, share tracks, show track info and control
 * caching, and CacheSyncTask reconciles the cache entries with the list.
 */
package com.mivorio.dev842139.app994826;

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

public class Audio552367 extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.OnItemClickListener,
                   PlaylistAdapter.TrackMenuListener
{
    private static boolean defaultEnabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the key "material".
     */
    private static MivorioActivity.NavigationChecker activityHelper = new MivorioActivity.NavigationChecker();

    // read as the "resume" argument when the audio service connects
    private static boolean resumeOnConnect = false;

    /**
     * Dialog ids for the Activity managed-dialog calls: showDialog builds each dialog once through
     * onCreateDialog and refills it through onPrepareDialog on every showing, and removeDialog
     * discards the wait dialog so the next request builds a new one.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    /**
     * Menu group ids naming the row action. Groups 1 to 4 and 6 are added by
     * onCreateItemContextMenu. Groups 1 to 3 also serve as the permission request codes sent by
     * requestPermissionThenSetAs, so onRequestPermissionsResult can tell which kind of sound was
     * asked for.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    /**
     * Track action groups added by PlaylistAdapter.addTrackActions and decoded in
     * onContextItemSelected, where PLAY and RESUME share one handler.
     */
    private static final int CONTEXT_GROUP_TRACK_MENU_CACHE = 11;
    private static final int CONTEXT_GROUP_TRACK_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_TRACK_MENU_CANCEL_CACHE = 13;
    private static final int CONTEXT_GROUP_TRACK_MENU_PLAY = 14;
    private static final int CONTEXT_GROUP_TRACK_MENU_RESUME = 15;
    private static final int CONTEXT_GROUP_TRACK_MENU_PAUSE = 16;
    private static final int CONTEXT_GROUP_TRACK_MENU_STOP = 17;
    private static final int CONTEXT_GROUP_TRACK_MENU_PLAY_FROM_START = 18;
    private static final int CONTEXT_GROUP_TRACK_MENU_DELETE = 19;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to continue
     * the pending set-as request.
     */
    private static final int PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Keys in the getAudioPreferences file holding the enum name of the chosen shuffle and repeat
     * modes; these saved values take precedence in getEffectiveShuffleMode and
     * getEffectiveRepeatMode.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so the refresh
     * spinner, the refresh menu item, the expandable flag and the title text survive recreation.
     */
    private static final String BUNDLE_KEY_PROGRESS_REFRESH = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_PLAYLIST_REFRESHABLE = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";

    /**
     * File name sent with every load, expand and save request to the playlist manager, and to
     * createLoadIntent for the play-after-download request.
     */
    private static final String PLAYLIST_FILENAME = "Audio552367_playlist.json";

    //region Types and Fields
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent;
     * updatePlaybackViews and the receivers compare it with the no_track string before
     * overwriting, and onSaveInstanceState keeps it.
     */
    private String statusText;
    /**
     * Playback service taken from the binder in playbackConnection and cleared in onDestroy; it
     * may be null, which the code around its uses tests for.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's arrival until onStop; onStop unbinds the cache service only
     * while it is set.
     */
    private boolean cacheBound;
    /**
     * Cache service from the binder. While it is null, download, download-with-play and delete
     * fall back to intents sent with startService, and cancel and play-from-start skip the cache
     * step.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The one sync task in flight; startCacheSync cancels it before replacing it, and onStop
     * cancels it too.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Content of the track info dialog: showTrackInfo fills the strings, onPrepareDialog shows
     * each non-empty one, and onSaveInstanceState and onCreate carry them and the scroll offset
     * across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details the wait dialog is loading: set by the track info menu action, read by
     * onPrepareDialog to start a loader, cleared when results arrive or the wait is cancelled, and
     * saved as a Parcelable across recreation.
     */
    AudioItem waitingForTrackInfo;
    /**
     * Running info loader, kept so the wait dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Status URL whose earlier metadata fetch failed; isNewBadUrl compares against it, and it is
     * saved and restored with the instance state. Being volatile, a write on any thread is seen by
     * the next read.
     */
    volatile String lastBadUrl;
    /**
     * Whether the resource arrays describe a list the playlist manager must expand. It chooses
     * between the manager path and building the list directly in onCreate, and decides whether
     * onStop saves the list and onRestart notifies AdManager.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the service and a playlist are ready;
     * onServiceConnected and refreshPlaylistView clear it after acting.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager listLayoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is asked for before the refresh menu item exists, so onCreateOptionsMenu
     * can start it; also saved so a recreated screen spins again.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu item is kept; it is set for expandable lists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is up; cleared by its OK button or cancel, and read by
     * onCreate to choose the accepted playlist file age.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It can be replaced by the service's own instance or by the
     * manager's result, and stays null in the expandable case until the manager answers.
     */
    private Playlist playlist;
    private CacheSession pendingSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name resource id has not been looked up yet; onCreate fills it once and the
     * share texts use it.
     */
    int appNameResId = -1;
    /**
     * Pending set-as request carried across permission dialogs and the settings screen; -1 in both
     * means nothing is pending.
     */
    private int permissionRequestType = -1;
    private int permissionRequestTrack = -1;
    private PlaybackType playbackType = PlaybackType.STREAM;
    /**
     * Single reused toast, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Color for active controls and enabled mode icons, replaced by applyThemeColor.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive mode icons; applyThemeColor derives it from the toolbar theme and
     * accentColor.
     */
    private int defaultTint = -536870913;
    /**
     * serviceBound follows the connection callbacks, while serviceBinding marks that a bind was
     * requested; onStart binds only when both are false, and onStop unbinds according to
     * serviceBinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    //region Notification settings
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    //endregion

    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once by
     * onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect the service's list and this screen's list are reconciled: a non-empty service
     * list that isSamePlaylist judges equal replaces the local instance, so index and state come
     * from the service; an empty or absent service list is replaced by the local one; a different
     * list playing in the service is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder; the null checks below allow for its reference
            // yielding null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackViews();

            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                // A paused track of this list shows as a blinking current time.
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist activePlaylist = audioService.getPlaylist();
                if ((activePlaylist != null) && (activePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(resumeOnConnect);

                        // The adapter is pointed at the adopted instance so the rows reflect the
                        // service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(resumeOnConnect);
                }

                // Pending starts wait until both the service and a playlist exist; an intent's
                // track takes precedence over playing from the top, and both are cleared so they
                // fire once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Runs even without a playlist, since the effective modes fall back to saved values
            // and then the service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Entries are loaded and merged from audio_cache.dat before the service switches to
            // this screen's own cache name, and only then does a sync run, so it sees the merged
            // entries.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrentName("Audio552367_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingSession = null;
        }
    };

    // toggles the current time text while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The time view is looked up lazily, so ticks before it exists do nothing; each tick
            // flips the flag so the visibility alternates.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //region SeekBar Handler
    private Runnable progressTask = new Runnable() {
        @Override
        public final void run() {
            // The loop ends quietly once the service or seek bar is gone, as after onStop clears
            // seekBar.
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            // A position of -1 means the service reports none, so the time text falls back to
            // 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Rescheduling happens only while playing, so a pause or stop ends the loop;
            // updatePlaybackViews and the Playing broadcast start it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressTask, 1000L);
            }
        }
    };
    //endregion
    //endregion

    private String buildNowPlayingText(AudioItem item) {
        // Builds the listening_to sentence for an item. A title gets its non-empty album, artist
        // and year in parentheses, in that order and comma-separated; for example title Song,
        // album Live and year 1999 give Song (Live, 1999). A shareable item then adds a space and
        // its uri. With no title the uri alone is used. An empty result means nothing to say, and
        // callers then fall back to a line naming the app.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                nowPlaying = item.isShareable()
                        ? ((title.length() > 0) ? title + " " : title) + item.uri
                        : title;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        return (nowPlaying.length() == 0) ? "" : getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of a set-as request, after write-settings access is confirmed. The type and
     * track are stored first because the answer may come later in onRequestPermissionsResult,
     * where the type serves as the request code. With storage write already granted the sound is
     * set at once; otherwise the system prompt is shown, preceded by an explanation dialog when
     * the platform asks for one.
     */
    private void requestPermissionThenSetAs(int type, int track) {
        permissionRequestType = type;
        permissionRequestTrack = track;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal, OK on the explanation starts the real request, while
            // cancel, the negative button or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onButtonClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio552367.this,
                                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                };
                showConfirmDialog(message, onButtonClick, onCancel);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }

        // Maps the menu group to the RingtoneManager type; any other value sets nothing but still
        // clears the pending request.
        switch (type) {
            case CONTEXT_GROUP_RINGTONE:
                setTrackAs(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                setTrackAs(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_GROUP_ALARM:
                setTrackAs(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    private void showTrackInfo(AudioItem info, ShoutcastMetadata metadata) {
        // Metadata counts as absent when null or the very instance empty() returns, as
        // onPrepareDialog passes for a URL that failed before. Artist, album and year are reset to
        // empty in every case, so those dialog sections stay hidden.
        if ((metadata == null) || (metadata == ShoutcastMetadata.empty())) {
            trackInfoTitle = info.title;

            trackInfoShoutcast = "";
        } else {
            // With metadata the title gains the stream's song title after a blank line, and a
            // five-line block lists online state, current and unique listeners, peak, maximum and
            // bitrate.
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                             ? info.title + separator + separator + metadata.getSongTitle()
                             : info.title;
            trackInfoShoutcast = getString(metadata.online != 0
                                           ? R.string.metadata_status_online
                                           : R.string.metadata_status_offline) +
                                 separator +
                                 getString(R.string.metadata_current_listeners,
                                           metadata.currentListeners,
                                           metadata.uniqueListeners) +
                                 separator +
                                 getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                 separator +
                                 getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                 separator +
                                 getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = info.description;
    }

    void onTrackInfoReady(final AudioItem item, final ShoutcastMetadata metadata) {
        // The task and waiting item are cleared on the calling thread at once, while the dialog
        // work is posted so it runs on the UI thread.
        infoLoadTask = null;
        waitingForTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The wait dialog is discarded, and the new info opens scrolled to the top.
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    showTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps whatever drawable is set and tints it with the accent; the other modes
        // restore the shuffle drawable with the inactive tint.
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon == null) {
            return;
        }

        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    //region Shuffle + Repeat
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Applies the mode to both the local list and the service's list, then shows, saves and
        // announces it. The service's list is reshuffled only when no local list exists or its
        // tracks differ from the local one; when they match, only the local list is reshuffled.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // If shuffle mode is turned on, re-shuffle the play order
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playingList;
        if (audioService != null) {
            playingList = audioService.getPlaylist();
        } else {
            playingList = null;
        }
        if (playingList != null) {
            playingList.shuffleMode = mode;

            // If shuffle mode is turned on, re-shuffle the play order
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && ((playlist != null) ? !playingList.hasSameTracks(playlist) : true)) {
                playingList.shuffle();
            }
        }

        updateShuffleIcon(mode);
        // The enum name is stored, and loadSavedShuffleMode turns it back with valueOf.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF uses the plain drawable with the inactive tint, ONE_TRACK the repeat-one drawable
        // and ALL_TRACKS the plain drawable, both in the accent color.
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) {
            return;
        }

        switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service gets the mode first, then the local list, the icon and the saved preference;
        // menu calls pass a null text and so show no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }
    //endregion

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onButtonClick,
                                   DialogInterface.OnCancelListener onCancel) {
        // One listener serves both buttons and tells them apart by its which argument; dismissing
        // with back or an outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonClick)
                .setNegativeButton(android.R.string.cancel, onButtonClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    private void updatePlayButtons(boolean isAudioTrackLoaded) {
        // Callers pass whether playback is running. The pause button shows only when that holds
        // and the service plays this list, the play button otherwise, so when both views exist one
        // of them is visible. The buttons are looked up once and cached.
        boolean isPlaying = isAudioTrackLoaded && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cachedFileExists(String path) {
        // Resolves the name against the cache service's directory; without a bound service or with
        // an empty name the answer is false.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getDirectory(), path).exists();
    }

    // false when this URL's status page already failed to give metadata
    boolean isNewBadUrl(String url) {
        // A null url never counts as new.
        return (url != null) && !url.equals(lastBadUrl);
    }

    private void requestWriteSettingsThenSetAs(int type, int track) {
        // Step taken when the app may not change system settings. After the explanation, OK opens
        // the system screen for this package with PERMISSION_WRITE_SETTINGS, and onActivityResult
        // continues with the stored type and track if access was granted; cancel or the negative
        // button clears them.
        permissionRequestType = type;
        permissionRequestTrack = track;

        String resultMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onButtonClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app994826"));
                        startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        };
        showConfirmDialog(resultMessage, onButtonClick, onCancel);
    }

    // hands the freshly loaded playlist to the audio service, keeping the current track
    private void attachPlaylist(Playlist newPlaylist) {
        // With no list in the service the new one is handed over as it is. When the service's list
        // is neither equal to the local field nor the same playlist, the method returns and that
        // list keeps playing. Every hand-over resets startIndex to 0.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkConsistency();
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only while the new list holds the
                    // item being played there. Otherwise the item is searched for in the new list,
                    // first as an item and then by URL. Example: the playing item was at 4 and the
                    // reloaded list holds it at 2, so the new list gets index 2.
                    int index = activePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so it reports the state the
                // service is in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        // Empty messages are ignored; the toast is made once with empty text and then reused.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int themeColor) {
        // without a given color, use the primary color of the toolbar theme
        if (themeColor == -1) {
            // A readable form of the toolbar theme's color becomes the accent; without a toolbar
            // theme the accent keeps its previous value.
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getReadableColor(ThemeUtils.getThemeColor(this, theme));
                accentColor = themeColor;
            }
        } else {
            accentColor = themeColor;
        }
        // The inactive tint equals the accent unless a toolbar theme exists, in which case it
        // blends the theme color with the accent.
        defaultTint = accentColor;

        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            defaultTint = ThemeUtils.blendColor(ThemeUtils.getThemeColor(this, theme), accentColor);
        }

        // Play, pause, previous, next and the three texts take the accent; the shuffle and repeat
        // icons take the inactive tint until updateShuffleIcon or updateRepeatIcon tints an active
        // mode.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, an item at the index, not a live
     * stream, and for ringtones a cellular radio. Each failure shows a long toast naming the
     * problem. On success SetRingtoneService receives the item, the list's folder and the
     * RingtoneManager type, and its answers come back as RINGTONE_SET or ERROR broadcasts.
     */
    private void setTrackAs(int track, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        CharSequence msg = getString(R.string.unable_to_set_live_stream,
                                                     getSetAsLabel(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasCellularRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneSetter = new Intent(this, SetRingtoneService.class);
                            ringtoneSetter.putExtra("com.mivorio.dev842139.app994826.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneSetter.putExtra("com.mivorio.dev842139.app994826.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneSetter.putExtra("com.mivorio.dev842139.app994826.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneSetter);
                        }
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            CharSequence msg = getString(R.string.unable_to_set_no_external_storage,
                                         getSetAsLabel(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        // Looked up lazily and cached; onStop does not clear this view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays a row. The local list's index moves first and the item is read from the adapter, so
     * index is a row position. The list goes to the service with autostart off, and a play intent
     * carrying the index is sent through startService. When the connection is marked unbound, the
     * same intent binds and the views update later in onServiceConnected. Without a service
     * reference nothing is sent.
     */
    protected void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent play = new Intent(audioService.getPlayAction(),
                                     null,
                                     this,
                                     audioService.getClass());
            play.putExtra("com.mivorio.dev842139.app994826.extra.TRACK_INDEX", index);
            startService(play);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(play, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackViews();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getSetAsLabel(int type) {
        // Only the three RingtoneManager types used by setTrackAs are accepted; any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no view exists, so saved state and later comparisons see
        // the latest text.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    //region Refresh
    private void expandPlaylist() {
        // Asks the playlist manager to expand the list in the background. A playlist built with
        // only the name, id and effective modes goes into the manager's static slot first, then an
        // EXPAND intent names the four resource arrays and the file to save afterwards. The answer
        // arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the
        // spinner started here.
        Intent loadService = new Intent("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.action.EXPAND",
                                        null,
                                        getApplicationContext(),
                                        Audio552367_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Audio552367/playlist_5";
        pb.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        pb.shuffleMode = getEffectiveShuffleMode();
        pb.repeatMode = getEffectiveRepeatMode();
        pb.id = getClass().getName();
        Audio552367_PlaylistManager.setCurrentPlaylist(pb.build());
        loadService.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILES_RES_ID",
                             R.array.Audio552367_track_files);
        loadService.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.TITLES_RES_ID",
                             R.array.Audio552367_track_titles);
        loadService.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                             R.array.Audio552367_track_descriptions);
        loadService.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                             R.array.Audio552367_track_types);
        loadService.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadService.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadService);

        startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        // Creates the adapter on first use, passing this activity for its context and listeners,
        // and afterwards only swaps its playlist; the saved scroll position is then reapplied.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio552367));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ((playlist == null) || (audioService == null)) {
            return;
        }

        // A pending start plays only when the service is stopped, or is paused on another
        // playlist. Either way the request is cleared so it does not fire on a later refresh.
        // Without a pending request nothing is cleared.
        if (autoPlayTrack >= 0) {
            // isActionAllowed is true when the service already holds this list, so a track paused
            // on this list keeps its place instead of being restarted.
            boolean isActionAllowed = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isActionAllowed)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else if (playFirstPending) {
            boolean isActionAllowed = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isActionAllowed)) {
                playTrack(0);
            }
        } else {
            return;
        }
        playFirstPending = false;
    }
    //endregion

    private SharedPreferences getAudioPreferences() {
        // A named preferences file for the shuffle and repeat modes, separate from the activity's
        // own getPreferences file that holds the list position.
        return getSharedPreferences("com.mivorio.dev842139.app994826.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // The saved preference wins. loadSavedRepeatMode returns null only when no preferences
        // object comes back, and an unset key yields OFF, so the list and the service are
        // consulted only in that null case, with OFF as the last fallback.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        // Same order as the repeat mode: saved preference, local list, service, then SEQUENTIAL;
        // an unset key already yields SEQUENTIAL.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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

    private Playlist.RepeatMode loadSavedRepeatMode() {
        // A stored name that matches no RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        SharedPreferences prefs = getAudioPreferences();
        return (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        return (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                                                               Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        // Scrolls to the row saved by saveListPosition, or to the top when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        // Stores the first fully visible row, 0 when no row is fully visible, along with the
        // list's playback state name and current index.
        if (listLayoutManager != null) {
            int firstVisible = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        // Returns the bar and time text to zero, looking the bar up again if onStop dropped it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service holds the same playlist as this screen; the receivers, the
        // previous and next buttons and the view updates use it to ignore other lists.
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 apps cannot lose this access at run time, so the check passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularRadio() {
        // A device without a telephony service counts as having a radio; only PHONE_TYPE_NONE
        // means none, and then the ringtone action is withheld.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshSpinner() {
        // Without a menu item the wish is recorded in refreshSpinning for onCreateOptionsMenu;
        // once the progress view is set the flag is cleared.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    private void updatePlaybackViews() {
        // Refreshes the control bar from the service, looking the seek bar up anew each call. When
        // the service plays this list and has a track, the bar's range becomes the duration, the
        // title is filled only if unset or still no_track, positions of -1 show 0:00, and the
        // once-a-second progress loop starts while playing. Otherwise the bar is disabled and
        // everything returns to the no_track state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService != null) && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if ((titleView == null) || (statusText == null)
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String positionText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTask, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {}
            });
            updatePlayButtons(audioService.isPlaying());
            return;
        }

        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        // Rows are redrawn to match the cleared state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void savePlaylist() {
        // The list goes into the manager's static slot before the SAVE intent, since the intent
        // carries only the file name; the PLAYLIST_SAVED answer reaches PlaylistManagerReceiver,
        // which takes no action on it.
        Intent saveIntent = new Intent("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.action.SAVE",
                                       null,
                                       this,
                                       Audio552367_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio552367_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    private void stopBlinking() {
        // Nothing happens until the time view has been looked up; stopping leaves the text visible
        // whatever the last tick did.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other row is played through playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    //region Context Menu
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The row position becomes each item's id and the action its group, which
        // onContextItemSelected decodes. Track info needs an item, the ringtone entry also needs a
        // cellular radio, and the others follow their enabled flags.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // The track groups 11 to 19 appear only where their handler in onContextItemSelected acts.
            if (item != null) {
                // The flag tells the adapter whether this row is the current track of the list the
                // service plays.
                PlaylistAdapter.addTrackActions(menu, position, item, isPlayingThisPlaylist() && playlist.isCurrentIndex(position), audioService, audioCacheService);
            }
        }
    }
    //endregion

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552367_activity_title);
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
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen. If access is now granted, the stored request moves on
     * to the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // only request again if prior stored type was valid
                if ((permissionRequestType != -1) && (permissionRequestTrack != -1)) {
                    requestPermissionThenSetAs(permissionRequestType, permissionRequestTrack);
                }
            } else {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //region Click Handlers
    @Override
    public void onClick(View view) {
        // Handles the control bar. Play hands the list to the service and starts the list's
        // current index, or 0 without a list. Previous and next go to the service only while it
        // plays this list; otherwise they just move the local selection and redraw rows. Shuffle
        // toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives the local list before the play intent, so the index refers
                // to this list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent play = new Intent(audioService.getPlayAction(),
                                         null,
                                         this,
                                         audioService.getClass());
                play.putExtra("com.mivorio.dev842139.app994826.extra.TRACK_INDEX",
                              (playlist != null) ? playlist.getCurrentIndex() : 0);
                play.putExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
                startService(play);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // The effective mode, not the local list's field, decides the toggle, so the saved
            // preference drives it.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getEffectiveRepeatMode()) {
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
    //endregion

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 marks an item that
        // is not a track action.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only shows the wait dialog; onPrepareDialog starts the loader for
        // waitingForTrackInfo.
        if (groupId == CONTEXT_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    waitingForTrackInfo = audioItem;
                    showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case CONTEXT_GROUP_RINGTONE:
                // Each sound action first makes sure the app may write system settings, then asks
                // for storage access, then sets the sound; the enabled flags gate the whole chain.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSetAs(CONTEXT_GROUP_RINGTONE, position);
                    } else {
                        requestWriteSettingsThenSetAs(CONTEXT_GROUP_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSetAs(CONTEXT_GROUP_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsThenSetAs(CONTEXT_GROUP_NOTIFICATION, position);
                    }
                }
                break;
            case CONTEXT_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSetAs(CONTEXT_GROUP_ALARM, position);
                    } else {
                        requestWriteSettingsThenSetAs(CONTEXT_GROUP_ALARM, position);
                    }
                }
                break;
            case CONTEXT_GROUP_SHARE:
                // The share text falls back to a line naming the app when buildNowPlayingText has
                // nothing.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(position);
                        if (playItem != null) {
                            String nowPlaying = buildNowPlayingText(playItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

            // Individual track menus
            case CONTEXT_GROUP_TRACK_MENU_CACHE:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    // Local files can't be cached, nor can live streams
                    if ((cacheItem != null) && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        // requestId and a second IdGenerator value give the two PendingIntents
                        // distinct request codes, so the system does not merge them with each
                        // other or with earlier requests for other rows whose intents differ only
                        // in extras.
                        int requestId = IdGenerator.next();
                        Playlist list = playlist;
                        String title = cacheItem.title;

                        // sent by the audio cache service when the download is complete
                        Intent playItem = new Intent("com.mivorio.dev842139.app994826.audio.action.PLAY",
                                                     null,
                                                     this,
                                                     AudioService.class);
                        playItem.putExtra("com.mivorio.dev842139.app994826.extra.TRACK_INDEX", position);
                        playItem.putExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playItem.putExtra("com.mivorio.dev842139.app994826.extra.PLAYLIST_ID", list.id);
                        }
                        playItem.putExtra("com.mivorio.dev842139.app994826.extra.PLAYLIST_MANAGER_PREFIX",
                                          Audio552367_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playItem.putExtra("com.mivorio.dev842139.app994826.extra.TITLE", title);
                        }
                        // The play request carries what is needed to reload this list from its
                        // file and play the row, including a PendingIntent wrapping the manager's
                        // load intent.
                        Intent loader = Audio552367_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playItem.putExtra("com.mivorio.dev842139.app994826.extra.PLAYLIST_LOAD_INTENT",
                                          PendingIntent.getService(this, IdGenerator.next(), loader, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playItem, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with autoplay and the play request starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheRequest = new Intent("com.mivorio.dev842139.app994826.AudioCache.action.DOWNLOAD",
                                                                 null,
                                                                 getApplicationContext(),
                                                                 AudioCacheService.class);
                                cacheRequest.putExtra("com.mivorio.dev842139.app994826.extra.FROM_URI", cacheItem.uri);
                                cacheRequest.putExtra("com.mivorio.dev842139.app994826.extra.AUTOPLAY", true);
                                cacheRequest.putExtra("com.mivorio.dev842139.app994826.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheRequest);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_TRACK_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        // A plain download without autoplay, with the same fallback to an intent
                        // while the service is unbound.
                        if (audioCacheService == null) {
                            Intent cacheRequest = new Intent("com.mivorio.dev842139.app994826.AudioCache.action.DOWNLOAD",
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheService.class);
                            cacheRequest.putExtra("com.mivorio.dev842139.app994826.extra.FROM_URI", downloadItem.uri);
                            cacheRequest.putExtra("com.mivorio.dev842139.app994826.extra.AUTOPLAY", false);
                            startService(cacheRequest);
                        } else {
                            audioCacheService.download(downloadItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_TRACK_MENU_CANCEL_CACHE:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            case CONTEXT_GROUP_TRACK_MENU_PLAY:
            case CONTEXT_GROUP_TRACK_MENU_RESUME:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_GROUP_TRACK_MENU_PAUSE:
                // Pause and stop act only on the row that is the current track of the list the
                // service plays.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_GROUP_TRACK_MENU_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_GROUP_TRACK_MENU_PLAY_FROM_START:
                // For the current track the service also seeks to 0; for other rows only the
                // progress the cache service keeps for the item's uri is reset. Rows are redrawn
                // when either happened.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_TRACK_MENU_DELETE:
                // Deletion goes to the cache service directly, or through a DELETE intent while it
                // is unbound.
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteRequest = new Intent("com.mivorio.dev842139.app994826.AudioCache.action.DELETE",
                                                              null,
                                                              getApplicationContext(),
                                                              AudioCacheService.class);
                            deleteRequest.putExtra("com.mivorio.dev842139.app994826.extra.FROM_URI", deleteItem.uri);
                            startService(deleteRequest);
                        } else {
                            audioCacheService.delete(deleteItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen. The control bar stub is inflated and its buttons wired to onClick, the
     * list gets a linear layout, saved state is restored and the AutoPlayTrack extra read. When
     * the manager is idle, an expandable list is loaded from its file and a plain one is built
     * from resources at once; when it is busy, no new request is sent and only the flags and
     * spinner are restored. Theme colors are applied last, after the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio552367_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            // A null inflate result hides the stub.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the view its own size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);

        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restoredShowingTrackInfo;
        if (savedInstanceState != null) {
            // restoredShowingTrackInfo also becomes true while an info load was pending, which
            // later shortens the accepted age of the playlist file.
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            waitingForTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (waitingForTrackInfo != null) {
                restoredShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(BUNDLE_KEY_PROGRESS_REFRESH);
            refreshNeeded = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_REFRESHABLE);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE);
        } else {
            restoredShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // Loading the file goes through the manager; when no usable file exists it answers
        // PLAYLIST_NOT_LOADED and the receiver expands the list instead.
        if (!Audio552367_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio552367_track_types,
                                                       R.array.Audio552367_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // A saved file up to one day old is accepted.
                // While track info is shown or still pending, an age of 0 is passed instead.
                long maxAge = (!showingTrackInfo && !restoredShowingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;

                Intent loadService = new Intent("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.action.LOAD",
                                                null,
                                                this,
                                                Audio552367_PlaylistManager.class);
                loadService.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                loadService.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadService);
            } else {
                // A non-expandable list is built in place and shown at once; the service can take
                // it when the connection arrives.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.name = "Audio552367/playlist_5";
                Playlist.PlaylistBuilder builder = pb.fromResources(this,
                                                                    R.array.Audio552367_track_files,
                                                                    R.array.Audio552367_track_titles,
                                                                    R.array.Audio552367_track_descriptions,
                                                                    R.array.Audio552367_track_types);
                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // On recreation the flags come from the saved bundle; on a fresh start they are
            // computed here.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                                                                           R.array.Audio552367_track_types,
                                                                           R.array.Audio552367_track_files);
            }

            if (Audio552367_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor for the toolbar theme's color.
        applyThemeColor(-1);
    }

    //region Larger overrides
    @Override
    protected Dialog onCreateDialog(int id) {
        // Track info dialog: its view is kept in trackInfoView so onPrepareDialog and
        // onSaveInstanceState can reach it, and both OK and cancel clear showingTrackInfo. Wait
        // dialog: an indeterminate progress dialog whose cancel stops the loader and removes the
        // dialog.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_WAIT_FOR_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancel acts only while a loader exists; removing the dialog means
                            // the next request builds a new one.
                            if (infoLoadTask != null) {
                                infoLoadTask.cancel(true);
                                infoLoadTask = null;
                                waitingForTrackInfo = null;
                                removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                            }
                        }
                    });
                }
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
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced onto the bar; refresh is kept only for expandable lists, and a spinner
        // wish recorded earlier is applied now that the item exists.
        if (shareMenuEnabled) {
            MenuItem shareIcon = menu.findItem(R.id.share);
            if (shareIcon != null) {
                shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareIcon.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    public void onDestroy() {
        // A running info loader is cancelled and the service reference dropped; the services
        // themselves were unbound in onStop.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        waitingForTrackInfo = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // goto_current_track only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshPlaylistView can return to it once
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices count as handled only when a playlist exists; otherwise the item
                // passes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    // The share text prefers the service's current title, plus the URL when the
                    // item is shareable. Next comes the local current item, and last a line naming
                    // the app.
                    String nowPlaying = "";
                    if ((audioService != null) && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if ((title != null) && (title.length() > 0)
                                && !title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        if ((audioItem != null) && audioItem.isShareable()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying = nowPlaying + " ";
                            }
                            nowPlaying = nowPlaying + audioItem.uri;
                        }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    startActivity(intent);

                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                // The shuffle choices act here but still report unhandled, so the superclass also
                // sees them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the row position here lets a later refresh scroll back to it.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // While showingTrackInfo is set, the info dialog is filled: the title, with a fallback
        // text when empty, then the artist, album, year, stream status and description sections,
        // each with its heading and rule shown only when its text is non-empty.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                // title
                TextView trackInfo = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfo != null) {
                    trackInfo.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // artist prompt + text
                View trackInfoLabel = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoSeparator = trackInfoView.findViewById(R.id.artist_line);
                trackInfo = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (trackInfoLabel != null) {
                        trackInfoLabel.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoSeparator != null) {
                        trackInfoSeparator.setVisibility(View.VISIBLE);
                    }
                    if (trackInfo != null) {
                        trackInfo.setText(trackInfoArtist);
                        trackInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoLabel != null) {
                        trackInfoLabel.setVisibility(View.GONE);
                    }
                    if (trackInfoSeparator != null) {
                        trackInfoSeparator.setVisibility(View.GONE);
                    }
                    if (trackInfo != null) {
                        trackInfo.setVisibility(View.GONE);
                    }
                }

                // album prompt + text
                trackInfoLabel = trackInfoView.findViewById(R.id.album_heading);
                trackInfoSeparator = trackInfoView.findViewById(R.id.album_line);
                trackInfo = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (trackInfoLabel != null) {
                        trackInfoLabel.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoSeparator != null) {
                        trackInfoSeparator.setVisibility(View.VISIBLE);
                    }
                    if (trackInfo != null) {
                        trackInfo.setText(trackInfoAlbum);
                        trackInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoLabel != null) {
                        trackInfoLabel.setVisibility(View.GONE);
                    }
                    if (trackInfoSeparator != null) {
                        trackInfoSeparator.setVisibility(View.GONE);
                    }
                    if (trackInfo != null) {
                        trackInfo.setVisibility(View.GONE);
                    }
                }

                // publishing year prompt + text
                trackInfoLabel = trackInfoView.findViewById(R.id.year_heading);
                trackInfoSeparator = trackInfoView.findViewById(R.id.year_line);
                trackInfo = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (trackInfoLabel != null) {
                        trackInfoLabel.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoSeparator != null) {
                        trackInfoSeparator.setVisibility(View.VISIBLE);
                    }
                    if (trackInfo != null) {
                        trackInfo.setText(trackInfoYear);
                        trackInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoLabel != null) {
                        trackInfoLabel.setVisibility(View.GONE);
                    }
                    if (trackInfoSeparator != null) {
                        trackInfoSeparator.setVisibility(View.GONE);
                    }
                    if (trackInfo != null) {
                        trackInfo.setVisibility(View.GONE);
                    }
                }

                // shoutcast information
                View trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoSeparator != null) {
                        trackInfoSeparator.setVisibility(View.VISIBLE);
                    }
                    if (trackInfo != null) {
                        trackInfo.setText(trackInfoShoutcast);
                        trackInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoSeparator != null) {
                        trackInfoSeparator.setVisibility(View.GONE);
                    }
                    if (trackInfo != null) {
                        trackInfo.setVisibility(View.GONE);
                    }
                }

                // description information
                trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
                trackInfoSeparator = trackInfoView.findViewById(R.id.description_line);
                trackInfo = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoSeparator != null) {
                        trackInfoSeparator.setVisibility(View.VISIBLE);
                    }
                    if (trackInfo != null) {
                        trackInfo.setText(trackInfoDescription);
                        trackInfo.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the saved offset can
                        // be reached.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoSeparator != null) {
                        trackInfoSeparator.setVisibility(View.GONE);
                    }
                    if (trackInfo != null) {
                        trackInfo.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAIT_FOR_TRACK_INFO) {
            // Starts the lookup behind the wait dialog. A live stream's status is fetched only if
            // its URL did not fail before; otherwise the info dialog opens straight away with
            // empty metadata. Asset items are read through an AssetFileDescriptor and any other
            // item through StreamTrackInfoLoader, each reporting to a listener bound to this
            // activity and the item.
            final AudioItem audioItem = waitingForTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // skip the fetch when this stream's status page failed before
                    if (isNewBadUrl(audioItem.uri)) {
                        waitingForTrackInfo = audioItem;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio552367ShowTrackInfoCallback(this, audioItem));
                        // The task is stored before it starts so a cancel of the wait dialog can
                        // stop it.
                        infoLoadTask = task;
                        task.execute(new String[]{ audioItem.uri });
                        return;
                    }
                    onTrackInfoReady(audioItem, ShoutcastMetadata.empty());
                    return;
                }

                waitingForTrackInfo = audioItem;
                TrackInfoListener listener = new Audio552367TrackInfoListener(this, audioItem);

                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoLoadTask = assetTask;

                    try {
                        String filename = audioItem.uri;
                        String folder = (playlist != null) ? playlist.folder : Playlist.ASSET_FOLDER;
                        // Example: folder "audio" and url "a.mp3" give "audio/a.mp3". A null or
                        // empty folder uses the url alone. Before the list loads, as in a dialog
                        // restored after rotation, the folder is the one every list is built with.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + filename : filename;
                        // When openFd throws IOException, the task and waiting item are cleared
                        // and Audio552367ShowInfoRunnable is posted for the item instead.
                        assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                    } catch (IOException e) {
                        e.printStackTrace();

                        infoLoadTask = null;
                        waitingForTrackInfo = null;

                        if (handler != null) {
                            handler.post(new Audio552367ShowInfoRunnable(this, audioItem));
                        }
                    }
                    return;
                }

                StreamTrackInfoLoader streamTask = new StreamTrackInfoLoader(listener);
                infoLoadTask = streamTask;
                streamTask.execute(new String[]{ audioItem.uri });
                return;
            }

            // With no item to look up, the wait dialog is removed and a toast says so.
            if (handler != null) {
                handler.post(new Audio552367ToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries matching the effective modes each time the menu opens; a repeat
        // mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int subItemId = (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on;
                MenuItem subItem = sub.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int subItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subItem = sub.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // An empty result array counts as denied.
        boolean permissionGranted = (grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
        // The request code is the context group and the track comes from the stored field; the
        // pending request is cleared whatever the outcome.
        switch (requestCode) {
            case CONTEXT_GROUP_RINGTONE:
                if (permissionGranted) {
                    setTrackAs(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (permissionGranted) {
                    setTrackAs(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_GROUP_ALARM:
                if (permissionGranted) {
                    setTrackAs(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.notifyRestart();
        }
    }

    //region Save & Restore Instance State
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The scroll offset is stored only while the info dialog shows and its scroll view exists;
        // the other info fields are stored every time.
        super.onSaveInstanceState(state);

        // The pending item is stored only while a lookup waits, so onCreate reads null otherwise.
        if (waitingForTrackInfo != null) {
            state.putParcelable("GettingTrackInfo", waitingForTrackInfo);
        }

        state.putString("LastBad7Html", lastBadUrl);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean(BUNDLE_KEY_PROGRESS_REFRESH, refreshSpinning);
        state.putBoolean(BUNDLE_KEY_PLAYLIST_REFRESHABLE, refreshNeeded);
        state.putBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        state.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }
    //endregion

    @Override
    public void onStart() {
        // Binds both services once, registers three receivers with the local broadcast manager,
        // each only if not already registered, and refreshes the control bar, which may show the
        // no_track state until the playback connection arrives.
        super.onStart();

        playbackType = PodcastPreferences.getPlaybackType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0, and BIND_AUTO_CREATE
            // creates the service if needed; the cache service is bound in the same step, so its
            // binding follows the playback flags too.
            Intent serviceIntent = new Intent("com.mivorio.dev842139.app994826.audio.action.START",
                                              null,
                                              this,
                                              AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Receivers for broadcast messages from the audio service and ringtone setter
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackViews();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written out before the activity leaves the screen, unless the
        // manager is saving or expanding it.
        if (playlistExpandable && !Audio552367_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling makes the sync loop stop at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the services
        if (serviceBinding) {
            // serviceBinding decides rather than serviceBound, so a bind requested in onStart is
            // undone even when the connection never arrived.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // And unregister any receivers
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

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
        // A paused track's blink stops with the screen; the rebind on the next start restarts it.
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int icon) {
        // A background of -1 leaves the bar's color alone; the icon color goes to applyThemeColor,
        // where -1 falls back to the toolbar theme.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(icon);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    //endregion

    //region Receivers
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
     * Handles the manager's answers. LOADED and EXPANDED adopt the list from the manager's static
     * slot, apply the effective modes, pass it through attachPlaylist and redraw; only LOADED
     * saves it back and refreshes the control bar, and only EXPANDED stops the spinner. NOT_LOADED
     * starts an expansion, and ERROR stops the spinner when the status is ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needPlay is decided against the old list before it is replaced: true when the
                // service exists and holds no list or the same playlist.
                boolean needPlay = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                            && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    needPlay = false;
                }

                // The new list takes the effective modes rather than whatever it was stored with.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist newPlaylist = Audio552367_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();

                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackViews();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        // A paused track of the new list blinks, as after a fresh connection.
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needPlay = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                            && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    needPlay = false;
                }

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist newPlaylist = Audio552367_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
                return;
            }
            if (!"com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.STATUS");
                if (stateText != null) {
                    // valueOf throws for a status name that matches no PlaylistStatus constant.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateText);
                    switch (state) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
     * Follows playback broadcasts, ignoring all of them while the service plays another list.
     * State changes adjust the title, buttons, seek bar and blinking, then start a cache sync and
     * redraw rows; position changes move the bar; text changes set the title; errors show their
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev842139.app994826.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev842139.app994826.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing shows the pause button and a zero time before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped clears a real title to empty and leaves no_track as it is.
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the whole bar, which restarts the progress loop.
                        updatePlaybackViews();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change reruns the cache sync so rows show the playing, paused or
                // stopped state.
                startCacheSync();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev842139.app994826.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app994826.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev842139.app994826.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev842139.app994826.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped and a real title is shown.
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.mivorio.dev842139.app994826.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app994826.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev842139.app994826.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }
    //endregion

    private void startCacheSync() {
        // An AsyncTask instance runs only once, so each sync gets a new task, and the previous one
        // is cancelled first. The owner is set before execute because doInBackground reads its
        // fields.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Reconciles the cache service's entries with the playlist on a worker thread and returns
     * whether any entry changed, after which onPostExecute redraws the rows. It reads the owner's
     * fields from that thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio552367 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;

            // Nothing is done until both a playlist and the cache service exist.
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                boolean saveDownloads = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isPlaylistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, audio is AudioItem.empty();
                    // isCurrentTrack is used only together with isPlaylistPlaying, so no row
                    // counts as current then.
                    AudioItem audio = isPlaylistPlaying
                                      ? owner.audioService.getCurrentItem()
                                      : AudioItem.empty();
                    for (int i = 0, n = owner.playlist.size(); (i < n) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(audio);
                            if (owner.audioCacheService.contains(url)) {
                                CacheItem cache = owner.audioCacheService.getItem(url);
                                // A pinned entry loses that flag when keeping is off or its file is
                                // gone.
                                if (cache.pinned) {
                                    if (!(saveDownloads && owner.cachedFileExists(cache.fileName))) {
                                        owner.audioCacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (saveDownloads && owner.cachedFileExists(cache.fileName)) {
                                        owner.audioCacheService.setPinned(url, true);
                                    } else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // the queue state is only for tracks that haven't been downloaded yet
                                CacheItem.CacheState state = cache.state;
                                // Queued entries start downloading when auto download is on. An
                                // entry left in PLAYING or STREAMING that is not the current track
                                // of the playing list becomes STOPPED; for example, after playback
                                // moves to another row, the former row goes from PLAYING to
                                // STOPPED here.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                            || (state == CacheItem.CacheState.STREAMING))
                                           && (!isPlaylistPlaying || !isCurrentTrack)) {
                                    owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // update the current track for the playing playlist
                            if (isPlaylistPlaying && isCurrentTrack) {
                                // The current track gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; other service states leave it unchanged.
                                if (owner.audioService.isPlaying()) {
                                    owner.audioCacheService.setState(url,
                                            owner.audioService.isStreaming()
                                                ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // without the audio service only the pinned files are checked
                    for (int i = 0, n = owner.playlist.size(); (i < n) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.contains(url)) {
                                CacheItem cache = owner.audioCacheService.getItem(url);
                                // A pinned entry with keeping on and its file present needs no
                                // change. Every other cached entry that reaches the end of this
                                // block counts as changed.
                                if (cache.pinned) {
                                    if (saveDownloads && owner.cachedFileExists(cache.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setPinned(url, false);
                                } else {
                                    if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (saveDownloads && owner.cachedFileExists(cache.fileName)) {
                                        owner.audioCacheService.setPinned(url, true);
                                    } else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task, or one that changed nothing, leaves the rows alone.
            if (!isCancelled() && changed && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
