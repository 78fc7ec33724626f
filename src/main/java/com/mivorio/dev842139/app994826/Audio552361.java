/*
 * Runs an Android screen that lists one playlist of audio tracks and controls playback through a
 * bound AudioService, while a bound AudioCacheService keeps each track's download state and a
 * playlist manager service loads, expands and saves the list. onCreate either builds the playlist
 * from resource arrays or asks the manager to load it. onStart binds both services and registers
 * local broadcast receivers, and onStop saves, unbinds and unregisters them. The playlist,
 * audioService and audioCacheService fields are shared by the connection callbacks, receivers,
 * menus and the background CacheStatusTask. Most playback actions act only when
 * isPlayingCurrentPlaylist confirms that the service holds this same list.
 */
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
 * Acts as its own click listener for the control bar and as the adapter's row-click and row-menu
 * listener, so every user action arrives in one of onClick, onItemClick, onCreateItemContextMenu
 * or onContextItemSelected.
 */
public class Audio552361 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.TrackMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * -1 means the app name resource has not been resolved yet. onCreate resolves it once, and
     * both share paths use it for the fallback text when a track yields no share text.
     */
    int appNameResId = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause, so it is
     * true only between a configuration-change retain and the next pause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It may be replaced by the service's own instance in
     * onServiceConnected, or by a freshly loaded or expanded list in PlaylistManagerReceiver. Code
     * holding an old reference therefore sees stale data.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * Decides the playlist path in onCreate: true sends a LOAD request to the manager, false
     * builds the list from resources at once. It also gates savePlaylist in onStop and the ad
     * restart notice in onRestart, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * Records a refresh animation that was requested before the options menu, and so refreshItem,
     * existed. onCreateOptionsMenu replays it, and the value is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * True only for an expandable playlist. When false, onCreateOptionsMenu removes the refresh
     * entry entirely.
     */
    private boolean needRefreshAction;
    /**
     * Asks for track 0 to start once the service connects or the list is refreshed. It is cleared
     * after use so that a later rebind does not restart playback.
     */
    private boolean playFirstOnConnect;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Mirrors the title shown in the control bar even when the view is missing. It is saved across
     * recreation and compared with the no_track placeholder to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no ringtone action is waiting. Otherwise it holds one of the values 1 to 3 while
     * the storage or write-settings prompts are open. Every outcome of those prompts resets it,
     * together with pendingPermissionTrack, to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart, so the STREAM default lasts only until
     * the first start.
     */
    private PlaybackType playerType = PlaybackType.STREAM;

    private static MivorioActivity.NavigationChecker activityHelper = new MivorioActivity.NavigationChecker();

    /**
     * The two dialog ids go through showDialog, onCreateDialog and onPrepareDialog. The progress
     * dialog starts the metadata fetch, and the info dialog displays its result.
     */
    static final int TrackInfoDialogId = 2;
    static final int GetTrackInfoDialogId = 3;

    /**
     * Inflated in onCreateDialog and filled on each onPrepareDialog. It stays null until the info
     * dialog has been created once, which the prepare and save paths check.
     */
    private View trackInfoView;
    /**
     * The track info fields hold the last fetched metadata so the dialog can be rebuilt after
     * rotation. onSaveInstanceState writes them and onCreate reads them back under matching keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched. A non-null value restored in onCreate forces a fresh
     * playlist reload, and it is cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task for the info dialog. It is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * A stream uri equal to this value skips the network metadata fetch in onPrepareDialog. It is
     * restored from saved state in onCreate.
     */
    volatile String lastBadUrl;

    private int toolbarColor;

    /**
     * Each receiver is non-null exactly while it is registered. onStart registers only null ones,
     * and onStop unregisters them and sets them back to null, so repeated starts never
     * double-register.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private CacheStatusTask cacheTask;

    /**
     * Keeps at most one cache sync running: any earlier task is cancelled before a new one is
     * created. The activity is handed over before execute because doInBackground reads its
     * playlist and service fields.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheStatusTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private AudioService audioService;
    /**
     * serviceBound follows the live connection, while bindRequested records that bindService was
     * called. The onStart guard checks both, and onStop uses bindRequested to decide whether
     * unbindService is due, even if the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on the matching group.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Each run flips the current time label between visible and invisible. Starting from
     * blinkVisible false, the first run hides it, the second shows it, and so on. resetBlink
     * forces it visible again when blinking stops.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Toast toast = null;
    /**
     * Placeholder colors until applyToolbarTheme derives the real ones in onCreate and again when
     * the toolbar swatch arrives.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed. Fetch results and error paths post to it so that
     * dialog changes run on the thread that owns this handler.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation captured in onCreate. It stays -1 if no display is returned.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * Whichever of onServiceConnected or refreshList sees it first plays it and resets it, so it
     * plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Polls the service position once a second. It reschedules itself only while the service
     * reports playing, so polling stops on pause or stop until refreshPlaybackUi posts it again. A
     * position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }
            // onStop nulls seekBar, so a run that is still queued after the screen stopped ends
            // here without rescheduling.
            if (seekBar == null) {
                isDebugLogging();
                return;
            }
            int progress = audioService.getPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // Scheduled on the seek bar view, so the callback runs on the UI thread that owns
                // the views it updates.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Handles the audio service connection: it refreshes the UI, restarts the paused blink,
     * reconciles which playlist instance both sides use, then plays any pending auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from a reference held by the binder, so the result may be null.
            // The code below checks for that before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            isDebugLogging();
            if (audioService != null) {
                // onStop stops the blink, so a service that is still paused on this list gets its
                // blinking back on reconnect.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // Three outcomes. If the service has the same non-empty list, its instance is adopted
            // so both share one current index. If the service list is null or empty, this
            // activity's list is given to the service. If the service plays a different non-empty
            // list, neither side changes.
            if ((playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        // isCacheStatusEnabled returns false, so auto-start is switched off in
                        // both branches.
                        audioService.setAutoStart(isCacheStatusEnabled());
                        isCacheStatusEnabled();
                        // The adapter must point at the adopted instance too; otherwise rows would
                        // show the old object's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isCacheStatusEnabled());
                }
                isCacheStatusEnabled();
                // An explicit auto-play index wins over playFirstOnConnect. Both are cleared so a
                // later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            // Runs after the playlist swap because getShuffleMode and getRepeatMode may fall back
            // to the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. The audioService reference stays set, so calls guarded by
            // a null check can still reach the old object.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service connection. The stored cache data must be loaded and the current
     * name set before startCacheSync, because the sync task queries this service for each track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrentName("Audio552361_cache.dat");
            isCacheStatusEnabled();
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // audioCacheService itself is not cleared, but cacheBound false keeps onStop from
            // unbinding a connection that is already gone.
            cacheBound = false;
            cacheSession = null;
            isCacheStatusEnabled();
        }
    };

    /**
     * These helpers return fixed values; callers branch on them, such as the auto-start flag that
     * isCacheStatusEnabled sets to false.
     */
    private static boolean isPlaybackUiEnabled() {
        return true;
    }

    private static boolean isDebugLogging() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isCacheStatusEnabled() {
        return false;
    }

    /**
     * False when no cache service is bound, or the name is null or empty. Otherwise the name is
     * resolved inside the cache service's directory, so "a.mp3" is checked as that directory's
     * "a.mp3".
     */
    private boolean isCachedFile(String path) {
        if (audioCacheService == null) {
            return false;
        }
        if ((path == null) || (path.length() <= 0)) {
            return false;
        }
        return new File(audioCacheService.getDirectory(), path).exists();
    }

    private boolean isDifferentFromLastBadUrl(String url) {
        // A null url counts as not different, so a stream item without a uri takes the no-fetch
        // path in onPrepareDialog.
        return ((url != null) && (!url.equals(lastBadUrl)));
    }

    /**
     * A status bar color of -1 means none was supplied, so the control bar keeps its color. The
     * action bar color is then passed on, and applyToolbarTheme treats -1 as a request to derive
     * colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int actionBarColor) {
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(actionBarColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * OK and Cancel share one listener that tells them apart by the which value. The cancel
     * listener covers back presses and outside taps, so every dismissal reaches one of the two.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of the ringtone flow, which runs after write-settings access is confirmed. The
     * permission type doubles as the request code, so onRequestPermissionsResult knows which sound
     * to set. When storage permission is already held, the sound is set at once and the pending
     * state is cleared.
     */
    private void requestRingtonePermission(final int permissionType, final int itemIndex) {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested once they confirm.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Reads the field rather than the parameter. Both hold the
                                        // same value unless another request replaced it while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(Audio552361.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // A refusal drops the pending request, so a later grant
                                        // elsewhere does not set a sound the user declined.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Permission has already been granted
            switch (permissionType) {
                // Maps the menu group to the RingtoneManager type. A type outside 1 to 3 does
                // nothing here and only clears the pending state.
                case RINGTONE_MENU_GROUP:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_MENU_GROUP:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_MENU_GROUP:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Request codes 1 to 3 set the sound for the stored track. An empty grantResults array, as
        // after an interrupted request, counts as a denial.
        switch (requestCode) {
            case RINGTONE_MENU_GROUP: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_SOUND_MENU_GROUP: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_SOUND_MENU_GROUP: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Other request codes go to the superclass, but the pending ringtone state is still
            // cleared below.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Runs after every branch, so a pending ringtone request ends with this callback whether
        // it was granted or not.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Dispatches on the clicked view's id across the control bar buttons. An unknown id does
        // nothing.
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this activity's list to the service first, so the button
                // restarts this list even if the service held another one. The track index is the
                // list's current index, or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev842139.app994826.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, the service moves to the previous track. Otherwise
            // only the local current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    final Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (id == R.id.next) {
            // Same split as previous: the service advances when it holds this list, otherwise the
            // local list advances in MANUAL mode and only the rows change.
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    final Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // A two-way toggle: any mode other than SEQUENTIAL goes back to SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step saves the mode and
            // shows a toast naming it.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Values 1 to 3 double as permission request codes and as the pendingPermissionType values
     * switched on in requestRingtonePermission and onRequestPermissionsResult. They must also stay
     * distinct from WRITE_SETTINGS_PERMISSION_CODE.
     */
    private final static int RINGTONE_MENU_GROUP = 1;
    private final static int NOTIFICATION_SOUND_MENU_GROUP = 2;
    private final static int ALARM_SOUND_MENU_GROUP = 3;
    /**
     * Groups 4 and 6 need no permission. Groups 11 to 19 come from
     * PlaylistAdapter.addTrackActions. Each group id selects the action, while the item id carries
     * the track index.
     */
    private final static int SHARE_MENU_GROUP = 4;
    private final static int TRACK_INFO_MENU_GROUP = 6;
    private final static int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private final static int PREPARE_MENU_GROUP = 12;
    private final static int RESET_MENU_GROUP = 13;
    private final static int PLAY_MENU_GROUP = 14;
    private final static int PLAY_MENU_GROUP_2 = 15;
    private final static int PAUSE_MENU_GROUP = 16;
    private final static int STOP_MENU_GROUP = 17;
    private final static int RESTART_MENU_GROUP = 18;
    private final static int DELETE_MENU_GROUP = 19;

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, final int itemIndex) {
        if ((playlist != null) && (playlist.isValidIndex(itemIndex))) {
            final AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(TRACK_INFO_MENU_GROUP, itemIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry is offered only on devices that hasTelephony accepts.
                // setAsRingtone repeats the check.
                if (hasTelephony()) {
                    contextMenu.add(RINGTONE_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                contextMenu.add(NOTIFICATION_SOUND_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(ALARM_SOUND_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(SHARE_MENU_GROUP, itemIndex, 0, R.string.audio_context_menu_share);
            }
            // The track groups 11 to 19 appear only where their handler in onContextItemSelected acts.
            if (audioItem != null) {
                // The adapter decides which track groups apply. It is told whether this row is the
                // track the service currently has for this list, and it is given both services.
                PlaylistAdapter.addTrackActions(contextMenu, itemIndex, audioItem, isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemIndex), audioService, audioCacheService);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName(); getActivityTitleForAnalytics();
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase()+"_event"; }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552361_activity_title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index placed by onCreateItemContextMenu. -1 marks an entry
        // that is not a track action, so it goes to the superclass.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case RINGTONE_MENU_GROUP:
                if (ringtoneEnabled) {
                    // The sound groups need write-settings access first. Without it, the settings
                    // prompt runs and onActivityResult later continues to the storage permission
                    // step with the same group and index.
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE_MENU_GROUP, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_MENU_GROUP, position);
                    }
                }
                break;

            case NOTIFICATION_SOUND_MENU_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_SOUND_MENU_GROUP, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_MENU_GROUP, position);
                    }
                }
                break;

            case ALARM_SOUND_MENU_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_SOUND_MENU_GROUP, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND_MENU_GROUP, position);
                    }
                }
                break;

            case SHARE_MENU_GROUP:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String text = buildShareText(trackItem);
                            // buildShareText returns an empty string only when the item has
                            // neither title nor uri. The share text then names the app.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Queues a download that carries a ready PLAY request for this track and list, wrapped
            // in a PendingIntent. Live streams and items that cannot be downloaded are skipped.
            case DOWNLOAD_AND_PLAY_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable()) {
                        if (audioItem.type.isLiveStream()) {
                            break;
                        }

                        // A fresh request code per PendingIntent matters: with flags 0, an
                        // existing PendingIntent that has the same intent and request code would
                        // be returned with its old extras, since extras do not count toward the
                        // match.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String intentTitle = audioItem.title;

                        Intent autoplayIntent = new Intent("com.mivorio.dev842139.app994826.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev842139.app994826.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoplayIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoplayIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYLIST_MANAGER_PREFIX", Audio552361_PlaylistManager.getActionPrefix());
                        if (intentTitle != null && ! intentTitle.isEmpty())
                            autoplayIntent.putExtra("com.mivorio.dev842139.app994826.extra.TITLE", intentTitle);
                        // A second PendingIntent is attached for a playlist manager load of the
                        // saved list file. It gets its own request code for the same reason.
                        Intent loadIntent = Audio552361_PlaylistManager.createLoadIntent(this, "Audio552361_playlist.json");
                        autoplayIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                autoplayIntent, 0);

                        // If no PendingIntent is available, a toast reports it and nothing is
                        // queued.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A bound cache service is called directly. Otherwise the same request
                        // goes by a DOWNLOAD intent with AUTOPLAY true, which starts the cache
                        // service if needed.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev842139.app994826.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev842139.app994826.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev842139.app994826.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev842139.app994826.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(cacheIntent);
                        }
                        getEventName(); getActivityTitleForAnalytics();
                    }
                }
                break;

            // Downloads without the autoplay request, using the same bound-or-intent split as
            // download-and-play. Live streams are skipped here as well.
            case PREPARE_MENU_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable()) {
                        if (audioItem.type.isLiveStream()) {
                            break;
                        }
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev842139.app994826.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev842139.app994826.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev842139.app994826.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
            }
            break;

            case RESET_MENU_GROUP: {
                // Cancelling needs the bound cache service. Unlike the download and delete groups,
                // there is no intent fallback, so this does nothing while unbound.
                if (audioCacheService == null) {
                    break;
                }
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            case PLAY_MENU_GROUP:
            // Both play groups behave the same: the track becomes current and playback starts on
            // it.
            case PLAY_MENU_GROUP_2: {
                playTrack(position);
                getEventName(); getActivityTitleForAnalytics();
            }
            break;

            case PAUSE_MENU_GROUP: {
                // Pause acts only on the service's current track of this same list. Any other row
                // is ignored, so one row cannot pause a different track.
                if ((audioService == null) || (playlist == null)) {
                    break;
                }
                if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
                    break;
                }
                if (!playlist.isCurrentIndex(position)) {
                    break;
                }
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;

            case STOP_MENU_GROUP: {
                // Stop has the same guards as pause: the service must hold this list and the row
                // must be its current track.
                if ((audioService == null) || (playlist == null)) {
                    break;
                }
                if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
                    break;
                }
                if (!playlist.isCurrentIndex(position)) {
                    break;
                }
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;

            // Resets the track's cache progress to 0. If it is the track now playing,
            // the service also seeks to the start. The list is redrawn only if something was
            // reset.
            case RESTART_MENU_GROUP: {
                if ((audioService == null) || (playlist == null)) {
                    break;
                }
                boolean changed = false;
                // The seek to 0 applies only when this row is the track now playing. In both
                // branches the cache progress change needs a bound cache service.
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
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            case DELETE_MENU_GROUP: {
                // Deletes the track's cached copy through the bound service, or through a DELETE
                // intent when unbound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev842139.app994826.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev842139.app994826.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
            }
            break;

            case TRACK_INFO_MENU_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is stored first because showDialog leads to onPrepareDialog,
                        // which reads pendingItem to choose and start the fetch task.
                        pendingItem = audioItem;
                        showDialog(GetTrackInfoDialogId);
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports the event as consumed, even when a guard skipped the
        // action.
        return true;
    }

    /**
     * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". A remote track
     * also gets its uri appended. Without a title, only the uri is used. The result is passed
     * through the listening_to format, unless it is empty, for which the callers share the app's
     * name.
     */
    private String buildShareText(AudioItem trackItem) {
        // Builds the title and a details part in parentheses from whichever of artist, album and
        // year are present. With only album and year, "Song", "B" and "2001" give "Song (B,
        // 2001)".
        String text = "";
        if (trackItem != null) {
            if ((trackItem.title != null) && (trackItem.title.length() > 0)) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                if (haveArtist || haveAlbum || haveYear) {
                    String details = " (";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", " + album;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            details += album;
                            if (haveYear) {
                                details += ", " + year;
                            }
                        } else if (haveYear) {
                            details += year;
                        }
                    }
                    details += ")";
                    text = trackItem.title + details;
                } else {
                    text = trackItem.title;
                }
                // A shareable item gets its uri appended after a space, so "Song" becomes "Song "
                // followed by the uri.
                if (trackItem.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += trackItem.uri;
                }
            } else if ((trackItem.uri != null) && (trackItem.uri.length() > 0)) {
                text = trackItem.uri;
            }
        }
        // Non-empty text is wrapped in the listening_to format. Empty text stays empty so that
        // callers can substitute the app name.
        text = (text.length() == 0) ? "" : getString(R.string.listening_to, text);
        return text;
    }

    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE rules it out.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio552361_activity_title);

        // The control bar is inflated from the stub. NO_ID as the inflated id leaves the id given
        // in the layout in place, instead of replacing it with another.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached, because updatePlayPauseButtons toggles their
        // visibility often.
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
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that content changes do not change the list's own size, so the RecyclerView can
        // skip some layout work on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean startRefresh = false;
        boolean needStartInfoTask = false;
        // A restored info dialog, or a fetch still pending, sets startRefresh. This forces the
        // manager load below to ignore any cached list age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startRefresh = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A non-null restored item means the progress dialog was open. The restored dialog's
            // onPrepareDialog then starts a new fetch from pendingItem.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needStartInfoTask = (pendingItem != null);
            if (needStartInfoTask) {
                startRefresh = true;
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            // Any non-negative index becomes a one-time auto-play request for the connection
            // callback or refreshList.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // If the manager is not already loading: an expandable list is requested from it, and a
        // plain list is built here from the four resource arrays and shown at once. If a load is
        // under way, only the flags are set, and the list arrives later by broadcast.
        if (! Audio552361_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio552361_track_types, R.array.Audio552361_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                if (showingTrackInfo || startRefresh) {
                    maxAge = 0;
                } else {
                    // The manager is asked to accept a stored list up to DAY_IN_MILLIS old, which
                    // is 86,400,000 ms. A max age of 0 is used when track info was being shown or
                    // fetched.
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                Intent playlistIntent = new Intent("com.mivorio.dev842139.app994826.Audio552361.PlaylistManager.action.LOAD",
                        null, this, Audio552361_PlaylistManager.class);
                playlistIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", "Audio552361_playlist.json");
                playlistIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(playlistIntent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Must equal the name used in loadPlaylist, so both builders produce the same
                // playlist.
                builder.name = "Audio552361/playlist_3";
                Playlist.PlaylistBuilder builder2 = builder.fromResources(this,
                        R.array.Audio552361_track_files,
                        R.array.Audio552361_track_titles,
                        R.array.Audio552361_track_descriptions,
                        R.array.Audio552361_track_types);
                builder2.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                // New lists take the saved shuffle and repeat modes, so the modes persist across
                // launches.
                builder2.shuffleMode = getShuffleMode();
                builder2.repeatMode = getRepeatMode();
                builder2.id = getClass().getName();
                playlist = builder2.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio552361_track_types, R.array.Audio552361_track_files);
                // Only on a fresh start. After recreation, needRefreshAction and
                // playlistExpandable were already restored from the saved state.
                needRefreshAction = playlistExpandable;
            }
            if (Audio552361_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    private void applyToolbarTheme(int actionBarColor) {
        // -1 derives the active color from the toolbar theme attribute, made readable by
        // ThemeUtils. Any other value is used as is. The inactive color is a blend of the theme
        // color with the active color, or equals the active color when the attribute does not
        // resolve.
        if (actionBarColor == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getReadableColor(ThemeUtils.getThemeColor(this, theme));
            }
        } else {
            activeColor = actionBarColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.getThemeColor(this, theme), activeColor);
        }

        // Play, pause, previous, next and both time labels use the active color. Shuffle and
        // repeat start out inactive until their update methods recolor them for the current mode.
        ImageView indicator = (ImageView) findViewById(R.id.play);
        if (indicator != null) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.pause);
        if (indicator != null) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        indicator = (ImageView) findViewById(R.id.prev);
        if (indicator != null) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.next);
        if (indicator != null) {
            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is always shown as a toolbar action with its icon. Otherwise the
        // entry is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is captured only when the refresh action is kept, so the animation helpers
        // can find it. A refresh requested before the menu existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static NavigationChecker, passing "material" along with this
        // activity.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata fetch still running and drops the pending item and service
        // reference before teardown.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                consumed = true;

                // The scroll position is saved first, because the expanded list later arrives
                // through refreshList, which restores it.
                saveListPosition();
                loadPlaylist();

                getEventName(); getActivityTitleForAnalytics();

            }
            break;

            case R.id.share: {
                String info = "";
                // The service's now-playing text is preferred unless it is the placeholder, and
                // shareable tracks get their uri appended. Without a service track, the playlist's
                // current item is used instead. If everything is empty, the share text names the
                // app.
                if (audioService != null) {
                    // Share prefers the service's now-playing text when it holds a track. With a
                    // service but no track, or with no service, the playlist's current item is
                    // used when one is selected.
                    if (audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                            title = getString(R.string.listening_to, title);
                            info = title;
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ((currentItem != null) && (currentItem.isShareable())) {
                            if (info.length() > 0) {
                                info += " ";
                            }
                            info += currentItem.uri;
                        }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        info = buildShareText(playlist.getCurrentItem());
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    info = buildShareText(playlist.getCurrentItem());
                }
                if (info.length() == 0) {
                    info = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(sendIntent);
                consumed = true;
            }
            break;

            case R.id.stop: {
                consumed = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

            case R.id.shuffle_mode_off: {
                // The shuffle entries leave consumed false, so after switching mode the item is
                // also passed to the superclass, whose result is returned.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
            }
            break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
            }
            break;

            case R.id.repeat_mode_off: {
                // Repeat entries act only with a playlist loaded; without one, the item goes to
                // the superclass.
                if (playlist != null) {
                    consumed = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    consumed = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    consumed = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
            }
            break;

            case R.id.goto_current_track: {
                // The go-to-current entry always answers with the no_current_track toast.
                consumed = true;
                final Toast toast = Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG);
                toast.show();
            }
            break;
        }

        if (!consumed) {
            return (super.onOptionsItemSelected(item));
        }
        return (true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the mode that getShuffleMode and getRepeatMode report,
        // each time the menu is shown, so the radio marks follow changes made from the control
        // bar.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedItemId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItemId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(checkedItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                // Any repeat mode besides ALL_TRACKS and ONE_TRACK marks the off entry.
                switch (repeatMode) {
                    case OFF:
                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                }
                menuItem = subMenu.findItem(checkedItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so that refreshList can scroll back to the same row later.
        saveListPosition();

        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the trackInfo fields. The title always shows, with a
        // placeholder when empty. Artist, album, year, stream summary and description each show
        // heading, divider and text only when non-empty, and are hidden with GONE otherwise.
        if (id == TrackInfoDialogId) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView text;
                View headingView;
                View lineView;
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    String info = trackInfoTitle;
                    if ((info == null) || (info.length() <= 0)) {
                        info = getString(R.string.track_has_no_title);
                    }
                    text.setText(info);
                }
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // Posted so the scroll runs after the dialog lays out the new text.
                            // Before layout, the content would be too short to reach
                            // trackInfoScrollY.
                            scrollview.post(new Runnable() {
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GetTrackInfoDialogId) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream uri equal to lastBadUrl skips the network fetch and shows the item
                    // with empty metadata. A null uri also takes this path.
                    if (isDifferentFromLastBadUrl(audioItem.uri)) {
                        pendingItem = audioItem;
                        MetadataFetchTask.LoadCallback listener = new Audio552361ShowTrackInfoCallback(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        metadataTask = task;
                        task.execute(new String[] { audioItem.uri });
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    return;
                }
                pendingItem = audioItem;
                TrackInfoListener listener = new TrackInfoReadyListener(this, audioItem);
                // Asset tracks are read from the app's asset folder through a file descriptor, not
                // over the network.
                if (audioItem.isAsset()) {
                    AssetInfoTask fileTask = new AssetInfoTask(listener);
                    metadataTask = fileTask;
                    try {
                        String assetPath = audioItem.uri;
                        // Before the list loads, as in a dialog restored after rotation, the folder is
                        // the one every list is built with.
                        String folderPath = (playlist != null) ? playlist.folder : Playlist.ASSET_FOLDER;
                        // A non-empty folder is prefixed, so folder "audio" with uri "a.mp3" opens
                        // "audio/a.mp3". An empty folder opens the uri as it stands.
                        if ((folderPath != null) && (! "".equals(folderPath))) {
                            assetPath = folderPath + "/" + assetPath;
                        }
                        fileTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    }
                    catch(IOException ex) {
                        // A missing or unreadable asset clears the fetch state and posts an empty
                        // info view, so the progress dialog is replaced rather than left spinning.
                        ex.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new ShowEmptyTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                StreamTrackInfoLoader streamTask = new StreamTrackInfoLoader(listener);
                metadataTask = streamTask;
                streamTask.execute(new String[] { audioItem.uri });
                return;
            }
            // With no pending item, as when the activity was recreated without one, a runnable is
            // posted that reports the info as unavailable.
            if (handler != null) {
                handler.post(new TrackInfoUnavailableRunnable(this));
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists notify the ad manager when the activity restarts.
        if (playlistExpandable) {
            AdManager.notifyRestart();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys match the ones onCreate reads back. The dialog's scroll position is read from
        // the live view only while the info dialog is showing; otherwise the last stored value is
        // saved.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            final View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
        // Marks the retain before delegating, and onPause clears it again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The info dialog is built once and reused. Both OK and cancel clear showingTrackInfo,
            // so the dialog is not restored after the next recreation.
            case TrackInfoDialogId:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = dlgBuilder.create();
                break;

            case GetTrackInfoDialogId:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog builds a new one instead of reusing this one.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(GetTrackInfoDialogId);
                        }
                    }
                });
                dialog = progressDlg;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private boolean canWriteSettings() {
        // Below Android M there is no separate write-settings grant, so the check always passes.
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * Kept apart from the request codes 1 to 3, so onActivityResult does not confuse this result
     * with a storage permission request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_CODE = 50;

    /**
     * First step of the ringtone flow when settings writes are not allowed. After the user
     * confirms, the system write-settings screen opens for this package, and the answer comes back
     * to onActivityResult.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int itemIndex) {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app994826"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_CODE);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The decision uses canWriteSettings, not resultCode. If access is now granted and a
        // request is still pending, the flow moves on to the storage permission step; otherwise
        // the request is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_CODE) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        // Every result, including this one, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Preferences supply a value whenever they exist, defaulting to OFF, so the playlist and
        // the service are consulted only if getModePreferences returns null.
        repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return (repeatMode);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Applies the mode to the service, to the local playlist and to the indicator, then saves
        // it. commit writes synchronously, so the next getSavedRepeatMode sees the new mode. A
        // null or empty toast text shows nothing.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        // OFF and any unlisted mode use the plain repeat icon in the inactive color. ONE_TRACK
        // uses the repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
        switch (repeatMode) {
            case OFF:
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            String repeat = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // The stored text must name a RepeatMode constant, since valueOf throws for any other
            // name.
            repeatMode = Playlist.RepeatMode.valueOf(repeat);
        }
        return (repeatMode);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        // Same lookup order as repeat: preferences first, defaulting to SEQUENTIAL, so the
        // playlist and service fallbacks apply only without preferences.
        playlistMode = getSavedShuffleMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (playlistMode);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Switching to SHUFFLE reorders the local list right away. Switching to SEQUENTIAL only
        // changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean randomize = true;
                if (playlist != null) {
                    // The service's list is shuffled separately only when its tracks differ from
                    // the local list's, so matching lists are not reordered a second time.
                    randomize = (! svcPlaylist.hasSameTracks(playlist));
                }
                if (randomize) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps whatever icon is present and only changes the color to active. SEQUENTIAL and
     * any other mode reset the icon and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL:
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            String mode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // The stored text must name a ShuffleMode constant, since valueOf throws for any other
            // name.
            playlistMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return (playlistMode);
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // One Toast is reused, so quick repeated taps replace the text on screen instead of
            // queuing a toast each.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Turns a RingtoneManager type into its display name for the error toasts. Any other type
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return (getString(resId));
    }

    private void setAsRingtone(int itemIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and telephony for the ringtone type. The first failure shows a toast and stops.
        // Only then is SetRingtoneService started.
        boolean isMounted = isExternalStorageMounted();
        if (!isMounted) {
            final Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        AudioItem audioItem = null;

        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                audioItem = playlist.getItem(itemIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    final Toast toast = Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    final Toast toast = Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.mivorio.dev842139.app994826.SetRingtoneService.AUDIO_ITEM", audioItem);
                // The service receives the playlist folder along with the item and the ringtone
                // type. SetRingtoneReceiver listens for its result broadcasts.
                serviceIntent.putExtra("com.mivorio.dev842139.app994826.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.mivorio.dev842139.app994826.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(serviceIntent);
            } else {
                final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            final Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    void showTrackInfo(AudioItem item, final ShoutcastMetadata metadata) {
        // Clears the fetch state at once, then posts the dialog switch: the progress dialog is
        // removed, the fields are filled, the scroll is reset to the top, and the info dialog is
        // shown.
        metadataTask = null;
        pendingItem = null;
        final AudioItem audioItem = item;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GetTrackInfoDialogId);
                    applyTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TrackInfoDialogId);
                    isDifferentFromLastBadUrl(audioItem.uri);
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem audioItem, ShoutcastMetadata metadata) {
        // Live metadata other than the shared empty instance adds the stream's song title after a
        // blank line. The title "Radio" with song "Tune" becomes "Radio", two line separators,
        // then "Tune". It also builds the five-line stream summary.
        if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
            String line = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + line + line + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Artist, album and year are always blanked here, so the info dialog hides those three
            // sections for every fetched track.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            // Any non-zero online value is shown as online.
            String status = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String listeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            String max = getString(R.string.metadata_max_listeners, metadata.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
            // Status, listener counts, peak, maximum and bitrate are joined with the platform line
            // separator, one per line.
            trackInfoShoutcast = status + line + listeners + line + peak + line + max + line + bitrate;
            trackInfoDescription = audioItem.description;
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = audioItem.description;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackType(this);
        // Both services are bound under one guard. BIND_AUTO_CREATE creates a service that is not
        // running, and the bind completes later in the connection callbacks.
        if ((! serviceBound) && (! bindRequested)) {
            bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev842139.app994826.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        }
        // Audio state, now-playing text, position, track change and error broadcasts all go to one
        // receiver, registered only if not already registered.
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
        // The playlist manager's loaded, not loaded, saved, expanded and error results. The load
        // started in onCreate reports back here.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994826.Audio552361.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app994826.Audio552361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app994826.Audio552361.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app994826.Audio552361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app994826.Audio552361.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Fills the controls from whatever service state is already known. The connection callback
        // refreshes them again once the service is bound.
        refreshPlaybackUi();
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every refresh, because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Without a service playing this list, the bar resets to an idle state: disabled seek bar,
        // "0:00" times, placeholder title, play button shown, no blink.
        if ((audioService == null) || (! isPlayingCurrentPlaylist())) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        int progress = 0;
        int duration = -1;
        String timeText = null;
        if (audioService.hasTrack()) {
            duration = audioService.getDuration();
            seekBar.setMax(duration);
            // The service title replaces the shown one only when none is shown yet or it is the
            // placeholder, so an error message set by a broadcast survives a refresh.
            if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            progress = audioService.getPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                timeText = TimeFormatter.format(progress);
            } else {
                seekBar.setProgress(0);
                timeText = "0:00";
            }
            setCurrentTimeText(timeText);
            duration = audioService.getDuration();
            if (duration != -1) {
                timeText = TimeFormatter.format(duration);
            } else {
                timeText = "0:00";
            }
            setTotalTimeText(timeText);
            if (audioService.isPlaying()) {
                // Restarts the once-a-second position polling that progressRunnable stops on
                // pause.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count. The service seeks only when it plays this list, but the
                // time label follows the drag in every case.
                if ((fromUser) && (audioService != null)) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Used on stop: the cached bar is reused if present, otherwise looked up, and progress and
     * time go back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String text) {
        // Time views are looked up once and cached. Unlike titleView, they are never cleared, so
        // they keep their references after onStop.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so onCreate can restore it and
        // refreshPlaybackUi can compare it with the placeholder.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Counts as playing only when the service plays this list. Exactly one of the play and
        // pause buttons is visible at any time.
        final boolean playing = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void resetBlink() {
        // Stops the blinker and forces the time visible, so it is never left hidden mid-blink.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is connected, this activity has a playlist, and the service's
        // list is the same playlist as this one.
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on every stop unless the manager is already saving.
        if (playlistExpandable) {
            if (! Audio552361_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (bindRequested) {
            // Voluntary unbinding does not call onServiceDisconnected, so both flags are reset
            // here. The next onStart can then bind again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Cached views are dropped so the next start looks them up again. A null seekBar also
        // stops progressRunnable at its next run.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // A paused track's blink stops with the screen; the rebind on the next start restarts it.
        resetBlink();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's list, so
            // another list's events never change these controls.
            if (! isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app994826.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev842139.app994826.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant, since valueOf
                // throws for anything else.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(value);
                switch (playbackState) {
                    case Preparing:
                        // Preparing shows the new title, shows the pause button and resets the
                        // time before the track starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A stop clears the title unless it already shows the placeholder.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        isPlaybackUiEnabled();
                        // Playing does a full refresh, which sets the new duration and restarts
                        // position polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pausing starts the blink on the current time label, which a later state
                        // or onStop stops.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Each state change re-syncs the tracks' cache states and redraws the rows, so row
                // badges follow playback.
                startCacheSync();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app994826.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A position broadcast moves the bar and time label directly, in addition to
                    // the polling.
                    int value = intent.getIntExtra("com.mivorio.dev842139.app994826.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.format(value));
                } else {
                    isDebugLogging();
                }
            } else if ("com.mivorio.dev842139.app994826.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String value = intent.getStringExtra("com.mivorio.dev842139.app994826.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. While the service is stopped, a new text is
                // replaced by an empty title unless the placeholder is showing.
                if ((value == null) || (value.length() == 0)) {
                    value = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            value = "";
                    }
                }
                setTrackTitle(value);
            } else if ("com.mivorio.dev842139.app994826.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update here
            } else if ("com.mivorio.dev842139.app994826.broadcast.ERROR".equals(action)) {
                // An error message from the service is shown in the title slot until the next
                // title update.
                String message = intent.getStringExtra("com.mivorio.dev842139.app994826.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev842139.app994826.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app994826.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            isCacheStatusEnabled();
        }
    }

    /**
     * Receives the manager's results. A loaded or expanded list replaces this activity's list
     * while keeping the saved modes, and the service's position is carried over. A failed load
     * falls back to an expand from resources. An expanding error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            PlaylistStatus playlistStatus;
            String statusStr;
            if ("com.mivorio.dev842139.app994826.Audio552361.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, because it compares the service's list
                // with the old one. A service without any list also counts, so it receives the new
                // list.
                boolean wasPlaying = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio552361_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is written back to storage at once. The expand path
                    // skips this because its request asks the manager to save after expanding.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isPlaybackUiEnabled();
                    refreshPlaybackUi();
                    isDebugLogging();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                    isCacheStatusEnabled();
                }
            } else if ("com.mivorio.dev842139.app994826.Audio552361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from the resource arrays by an expand
                // request.
                loadPlaylist();
            } else if ("com.mivorio.dev842139.app994826.Audio552361.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                            || (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio552361_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheStatusEnabled();
                }
                // Expansion ends the refresh animation even when no expanded list was returned.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev842139.app994826.Audio552361.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app994826.Audio552361.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusStr = intent.getStringExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // changes anything here.
                    playlistStatus = PlaylistStatus.valueOf(statusStr);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the new playlist's current index on the track the service is actually playing. The
     * service's own index is trusted only while the new list holds that track there. Otherwise
     * the item is looked up in the new list by identity, then by uri. For example, if the service
     * plays "b.mp3", which sits at index 4 of the reloaded list, the new list's index becomes 4.
     * An index that is not found (-1) leaves the new list's index untouched.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkConsistency();
                // When the service's list equals the one being replaced, no index lookup is
                // needed.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new list takes over the service's playback state and is then handed to the
                // service, replacing the old instance there.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private SharedPreferences getModePreferences() {
        // A named preferences file for shuffle and repeat modes, kept apart from the activity's
        // own preferences that hold the list position.
        return getSharedPreferences("com.mivorio.dev842139.app994826.AudioActivity",
                MODE_PRIVATE);
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter;
        // The adapter is created on the first call and reused afterwards with the new list. The
        // saved scroll position is then restored either way.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio552361));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // An auto-play request plays only if the service is stopped, or paused on another
                // list. While the service is playing, the request is dropped but still cleared
                // below.
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !isSame) {
                    // select the playlist to play but keep paused
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !isSame) {
                    // select the playlist to play but keep paused
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns here, leaving playFirstOnConnect
                // untouched.
                return;
            }
            playFirstOnConnect = false;
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set even when playback cannot start, so the row still becomes current.
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            // The item comes from the adapter. Without an adapter, or with no connected service,
            // nothing is played.
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Auto-start is switched off, and the explicit track index in the play intent decides
            // where playback begins.
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev842139.app994826.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropped so that setTrackTitle looks the title view up again on the next refresh.
            titleView = null;
            if (! serviceBound) {
                bindRequested = true;
                // The connection callback then refreshes the UI.
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void loadPlaylist() {
        // Publishes an empty list with the same name and id to the manager, then asks it to expand
        // the four resource arrays and save afterwards. The result arrives as PLAYLIST_EXPANDED,
        // which stops the animation started here.
        Intent playlistIntent = new Intent("com.mivorio.dev842139.app994826.Audio552361.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio552361_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio552361/playlist_3";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio552361_PlaylistManager.setCurrentPlaylist(newPlaylist);
        playlistIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552361_track_files);
        playlistIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552361_track_titles);
        playlistIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552361_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552361_track_types);
        playlistIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", "Audio552361_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        // The manager takes the list from its static current slot, so this must be set before the
        // SAVE request is sent.
        Intent playlistIntent = new Intent("com.mivorio.dev842139.app994826.Audio552361.PlaylistManager.action.SAVE",
                null, this, Audio552361_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", "Audio552361_playlist.json");
        Audio552361_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION, as with an empty list, is stored
            // as 0. The playback state and current index are stored as well.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    private void restoreListPosition() {
        // Only the stored row is read back, defaulting to 0. The stored playback state and current
        // track are not used here.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int pos = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void startRefreshAnimation() {
        // When the menu item exists, the spinner view is installed and nothing is pending.
        // Otherwise refreshAnimating stays true, and onCreateOptionsMenu installs it later.
        boolean animating = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            animating = false;
        }
        refreshAnimating = animating;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshAnimating = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Synchronises the cache state of every playlist track with the audio cache service.
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, which startCacheSync does. doInBackground then reads the
         * playlist and both services from this activity on a background thread.
         */
        Audio552361 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without a bound cache service nothing is reconciled and the result is false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in as current,
                    // and each track's isSameTrack check decides against it.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Stops early once cancelled, so a replaced task does not keep changing cache
                    // states.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // A pinned track is unpinned when caching is disabled
                                    // or its local file no longer exists.
                                    if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading when auto-download is on,
                                // except live streams and items that cannot be downloaded. Playing
                                // or streaming entries that are not the service's current track
                                // are set to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current track that is neither playing nor paused keeps
                                        // its cache state and does not mark the pass as changed.
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the pinned and downloaded flags are
                    // reconciled. Play states are not touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // True when any entry was changed, which tells onPostExecute to redraw.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task or an unchanged pass leaves the rows alone. Otherwise the whole
            // list redraws to show the new cache states.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
