/*
 * Shows an audio playlist in a list with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback by sending action intents to a bound AudioService while a bound
 * AudioCacheService tracks downloaded and pinned tracks. The playlist is either built at once from
 * array resources or, when those resources can expand, loaded or expanded by a playlist manager
 * service whose local broadcasts then replace the list, hand it to the player and refresh the
 * rows. onStart binds both services and registers three local broadcast receivers, and onStop
 * undoes all of it, so the receivers and the bindings are live only between those two calls.
 * Shuffle and repeat modes are kept in private preferences and copied onto the local and the
 * player's playlists. Context menu items carry the track index as their item id and the action as
 * their group id, which leads to ringtone setting through a two-step permission flow, sharing, a
 * track info dialog and cache actions.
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

import com.mivorio.dev842139.app994826.AudioService.PlaybackState;
import com.mivorio.dev842139.app994826.CacheItem.CacheState;
import com.mivorio.dev842139.app994826.Playlist.AdvanceMode;
import com.mivorio.dev842139.app994826.Playlist.ExpandPolicy;
import com.mivorio.dev842139.app994826.Playlist.PlaylistBuilder;
import com.mivorio.dev842139.app994826.Playlist.RepeatMode;
import com.mivorio.dev842139.app994826.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio552368 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Name of the saved playlist file, passed to the playlist manager when loading, saving and
     * expanding, and inside the reload PendingIntent built for download-and-play.
     */
    private static final String PLAYLIST_SAVE_NAME = "Audio552368_playlist.json";
    /**
     * Set as the cache service's current name once it connects, right after the audio cache file
     * has been merged in.
     */
    private static final String PLAYLIST_CACHE_NAME = "Audio552368_cache.dat";
    /**
     * Cache file that the cache service loads and merges as soon as it connects.
     */
    private static final String AUDIO_CACHE_NAME = "audio_cache.dat";
    /**
     * Maximum playlist age in days. onCreate turns it into milliseconds, 1 * 24 * 60 * 60 * 1000 =
     * 86,400,000, and sends that as the manager's max age unless a track info dialog or its
     * progress was showing, in which case 0 is sent.
     */
    private static final int PLAYLIST_CACHE_DAYS = 1;
    /**
     * These three values serve as context menu group ids, as the pending request type and as
     * runtime permission request codes, so onRequestPermissionsResult can map the code it gets
     * back to TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult acts only on this code
     * and then rechecks the permission itself.
     */
    private static final int REQUEST_CHANGE_SETTINGS_PERMISSION = 50;
    /**
     * Group id of the track info menu entry; choosing it stores the item in pendingItem and shows
     * dialog 3, which starts the metadata fetch.
     */
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    // State used to indicate that no request is pending.
    private static final int kPermissionStateIdle = -1;
    /**
     * -1 until onCreate looks up the app name resource; the id feeds the listening_to fallback
     * text used when a share would otherwise be empty.
     */
    int appNameId = -1;
    /**
     * This field and pendingTrackIndex are always set and cleared together.
     */
    private int pendingRequestType = kPermissionStateIdle;
    /**
     * Row index that the pending ringtone, notification or alarm request applies to, or -1 when
     * idle; it is read when the permission result or the settings screen result comes back.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every start; the play intents built here pass player type 0
     * in their extras.
     */
    private PlaybackType playerType = PlaybackType.STREAM;
    /**
     * Local playlist, null until built from resources or delivered by the playlist manager.
     * onServiceConnected may replace it with the player's own instance when both are the same
     * list, after which changes made through either field reach the same object.
     */
    private Playlist playlist;
    private String statusText; // Allow text to be restored when the screen changes orientation.
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheController;
    /**
     * Set by audioServiceConnection and cleared in onDestroy; onStop does not clear it, so most
     * callers check it for null rather than reading audioServiceBound.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and an unbind or disconnect.
     */
    private boolean audioServiceBound = false;
    /**
     * True from the bindService call in onStart or playTrack until onStop unbinds; together with
     * audioServiceBound it keeps onStart from binding twice while a connection is still on its
     * way.
     */
    private boolean bindRequested = false;
    private AudioCacheService audioCacheService;
    /**
     * True after the cache service connects; onStop unbinds the cache connection only in that
     * case.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The one running cache reconciliation; startCacheSync cancels it before starting another, and
     * onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set when the activity is being recreated for a configuration change and cleared again in the
     * next onPause.
     */
    private boolean resumingFromConfigChange;
    /**
     * Whether the track resources need the playlist manager; computed in onCreate and saved across
     * recreation. When true, onStop saves the list and onRestart notifies AdManager.
     */
    private boolean playlistExpandable;
    /**
     * Set by startPlaylistRefresh when the refresh menu item does not exist yet, so
     * onCreateOptionsMenu starts the progress view once it finds the item; saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set true for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * Non-null only while the menu exists and needRefresh kept the refresh item;
     * startPlaylistRefresh and stopPlaylistRefresh swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * These flags gate the ringtone, notification, alarm and share context menu entries and the
     * share toolbar item; each context handler checks its flag again before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();
    /**
     * Pending request to start playback at track 0; when autoPlayTrack is also set, autoPlayTrack
     * wins.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the starting intent's AutoPlayTrack extra, or -1 for none; reset to -1 once
     * the connection or a list refresh with a bound player has acted on it.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate, or -1 if no display was found.
     */
    private int displayRotation = -1;
    // Layout controls
    private SeekBar seekBar;
    /**
     * Views found lazily by the setter methods and then kept.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reused by showToast so a new message replaces the text of the toast already on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Alpha 0xdf is 223 of 255, about 87 percent opaque; applyToolbarColors later overwrites both
     * colours from the toolbar theme or swatch.
     */
    private int iconColor = 0xdfffffff; // default to transparent white
    private int iconTintColor = 0xdfffffff; // default to transparent white
    /**
     * Title colour from the toolbar swatch, used as the music controls' background.
     */
    private int toolbarColor;
    /**
     * Flipped by the blink runnable; true while the current time is invisible.
     */
    private boolean currentTimeHidden = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    // Track info
    boolean showingTrackInfo;
    /**
     * These track info fields are filled by showTrackInfo, read by onPrepareDialog to build dialog
     * 2 and saved in onSaveInstanceState so the dialog can be rebuilt after recreation; an empty
     * or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, captured on save and applied after the dialog's
     * layout; reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Running metadata task; cancelling the progress dialog or destroying the activity cancels it,
     * and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * Item whose details are being fetched; saved as GettingTrackInfo while non-null, and a
     * restored value makes onCreate treat the progress dialog as having been shown.
     */
    AudioItem pendingItem;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog and onSaveInstanceState look up its child
     * views.
     */
    private View trackInfoView;
    /**
     * URI compared with live stream URIs in isNewTrackMetadata, where a match skips the network
     * fetch; volatile makes a write from one thread visible to reads on others. Saved and restored
     * across recreation.
     */
    volatile String lastBadUrl;
    private static boolean logEnabled = true;
    /**
     * Set in onCreate; several methods call recyclerView.getAdapter without a null check, so they
     * expect onCreate to have run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Connection to the player service. On connect it refreshes the controls, restarts the paused
     * blink, reconciles the two playlists, carries out any pending auto play and redraws the
     * shuffle and repeat indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceControl) {
            // The binder is a ServiceBinder whose serviceReference gives the service; the result
            // can still be null, which is why the following steps check audioService.
            audioService = (AudioService) ((ServiceBinder) serviceControl).serviceReference.get();
            audioServiceBound = true;
            // Runs before the playlist sync, so while the player holds a different list the
            // controls show the reset state.
            updatePlaybackUi();
            // onStop stops the blink, so a player that is paused on this list has its blinking
            // current time restarted here after a rebind.
            if (audioService != null && isCurrentPlaylistPlaying() == true) {
                AudioService.PlaybackState playerState = audioService.getPlaybackState();

                if (playerState == AudioService.PlaybackState.Paused) {
                    if (progressUpdater != null) {
                        progressUpdater.start();
                    }
                }
            }
            // Synchronize the playlist with the service.
            if (playlist != null && audioService != null) {
                // An empty or missing service list means the local one is handed over in the else
                // branch; otherwise the lists are merged only when isSamePlaylist says they match.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The local field adopts the player's instance, keeping its current index and
                    // state, and the adapter is pointed at it so the rows show what the player is
                    // doing.
                    if (playlist.isSamePlaylist(servicePlaylist) == true) {
                        // just copy over the working copy of the playlist
                        playlist = servicePlaylist;
                        // startIndex 0 with auto start off is also set before playTrack and before
                        // the pause, stop and rewind context actions.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks yet, so it takes the local playlist and startIndex
                    // 0, as in onClick.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An index from the starting intent takes priority over the generic pending flag;
                // both are cleared after playTrack so a later reconnect does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    Audio552368.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending == true) {
                    Audio552368.this.playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Synchronize the shuffle and repeat indicators.
            updateShuffleIndicator(getShuffleMode());
            // Both indicators are redrawn from getShuffleMode and getRepeatMode, which read the
            // saved preference first.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Connection to the cache service, which holds per-URI download, pin and playback state.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Order matters: the saved cache is merged first, then the current name is set, then
            // the sync starts, so the reconciliation works on the merged entries.
            audioCacheService.loadAndMerge(AUDIO_CACHE_NAME);
            audioCacheService.setCurrentName(PLAYLIST_CACHE_NAME);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag and cacheController are cleared here; audioCacheService itself is not
            // reset.
            cacheBound = false;
            cacheController = null;
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkController progressUpdater = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips between VISIBLE and INVISIBLE; INVISIBLE keeps the view's space, so
            // the controls do not shift while the time blinks.
            if (currentTimeView != null) {
                if (currentTimeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });
    /**
     * Polls the player once a second while it plays, writing the position to the bar and the time
     * text; it stops rescheduling when playback stops, the service is gone or onStop has cleared
     * seekBar.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // -1 means no position; the bar is still given -1, which ProgressBar clamps to
                    // its minimum, and the time shows 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Row taps play the tapped track; negative indexes, such as RecyclerView's NO_POSITION of -1,
     * are ignored.
     */
    @Override
    public void onItemClick(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the track index as item id and the
     * action as group id, which is how onContextItemSelected finds both again.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex) == true) {
                AudioItem item = playlist.getItem(trackIndex);
                // A missing item still gets a generic header, but no track info entry and no track
                // actions.
                if (item != null) {
                    String title = item.title;
                    contextMenu.setHeaderTitle(title);
                    contextMenu.add(CONTEXT_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also depends on isPhoneIdle, which is false when the
                // telephony manager reports no phone radio.
                if (showRingtoneOption == true && isPhoneIdle() == true) {
                    contextMenu.add(REQUEST_PERMISSION_RINGTONE, trackIndex, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (showNotificationOption == true) {
                    contextMenu.add(REQUEST_PERMISSION_NOTIFICATION, trackIndex, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmOption == true) {
                    contextMenu.add(REQUEST_PERMISSION_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                // Group 4 is the share entry handled in onContextItemSelected.
                if (showShareOption == true) {
                    contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
                // The track groups 11 to 19 appear only where their handler in onContextItemSelected acts.
                if (item != null) {
                    // The fourth argument tells addTrackActions whether this row is the player's
                    // current track in this same playlist.
                    PlaylistAdapter.addTrackActions(contextMenu, trackIndex, item, isCurrentPlaylistPlaying() && playlist.isCurrentIndex(trackIndex), audioService, audioCacheService);
                }
            }
        }
    }

    /**
     * Same string resource the toolbar title is set from in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552368_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
     * Resumes a ringtone-type request after the user returns from the write-settings screen. The
     * permission is read back with canWriteSettings instead of from resultCode; when granted, the
     * stored request continues to the storage permission step, and when not, the pending pair is
     * cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGE_SETTINGS_PERMISSION) {
            if (canWriteSettings() == true) {
                // Both halves of the pending pair must be set; with nothing pending a granted
                // result does nothing.
                if (pendingRequestType != kPermissionStateIdle && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = kPermissionStateIdle;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons. Without a player most buttons do nothing, while previous
     * and next then only move the local current index.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The whole local list is handed to the player on every play, and the track index
                // extra is the local current index, or 0 with no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0; // without a current index the service starts at 0
                Intent play = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                play.putExtra("com.mivorio.dev842139.app994826.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                play.putExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
                startService(play);
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pause = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pause);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stop);
            }
        } else if (id == R.id.prev) {
            // When the player holds this playlist the previous action goes to the service;
            // otherwise only the local current index moves back and all rows redraw to show the
            // new highlight.
            if (isCurrentPlaylistPlaying() == true) {
                Intent prev = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(prev);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio552368.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Mirrors previous, with advance(MANUAL) moving the local index forward when the
            // player holds another list.
            if (isCurrentPlaylistPlaying() == true) {
                Intent next = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(next);
            } else {
                if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio552368.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Two-way toggle, each direction confirmed by a toast.
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Dispatches context menu choices. The item id carries the track index and the group id the
     * action, both set in onCreateItemContextMenu; an id of -1 and unknown groups go to the
     * superclass. Returns true for every known group even when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Ringtone, notification and alarm follow one path: with write-settings access the
                // storage permission is requested next, otherwise the write-settings rationale is
                // shown first and the request is kept pending for onActivityResult.
                case REQUEST_PERMISSION_RINGTONE:
                    if (showRingtoneOption == true) {
                        if (canWriteSettings() == true) {
                            requestStoragePermissionAndSet(groupId, position);
                        } else {
                            requestWriteSettingsAndSet(groupId, position);
                        }
                    }
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    if (showNotificationOption == true) {
                        if (canWriteSettings() == true) {
                            requestStoragePermissionAndSet(groupId, position);
                        } else {
                            requestWriteSettingsAndSet(groupId, position);
                        }
                    }
                    break;
                case REQUEST_PERMISSION_ALARM:
                    if (showAlarmOption == true) {
                        if (canWriteSettings() == true) {
                            requestStoragePermissionAndSet(groupId, position);
                        } else {
                            requestWriteSettingsAndSet(groupId, position);
                        }
                    }
                    break;
                // The item is stashed in pendingItem before showDialog(3), because onPrepareDialog
                // for that dialog reads pendingItem to decide what to fetch.
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 4:
                    if (showShareOption == true) {
                        // errorId 0 means no error; a resource id here is shown as a toast only
                        // when no share intent was built.
                        int errorId = 0;
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String title = getShareText(audioItem);
                                // getShareText returns an empty string for an item with neither
                                // title nor URI, and the app name then fills the listening_to
                                // text.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppInfo.getAppName(Audio552368.this, appNameId));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain"); //$NON-NLS-1$
                                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        } else if (errorId != 0) {
                            Toast.makeText(Audio552368.this, errorId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 11:
                    // Download the track and play it once it is available.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() == true) {
                            if (!audioItem.type.isLiveStream()) {
                                // Each PendingIntent takes a fresh request code from IdGenerator,
                                // because the platform treats PendingIntents with the same request
                                // code and equal intents as one, ignoring extras, so each download
                                // keeps its own play intent.
                                int pendingIntentId = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String itemTitle = audioItem.title;
                                // The play intent carries what the player needs to start this
                                // track later: index, player type, playlist id, the manager's
                                // action prefix, an optional title and a PendingIntent that asks
                                // the manager to load the saved playlist file.
                                Intent playIntent = new Intent("com.mivorio.dev842139.app994826.audio.action.PLAY", null,
                                        Audio552368.this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev842139.app994826.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio552368_PlaylistManager.getActionPrefix());
                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev842139.app994826.extra.TITLE", itemTitle);
                                }
                                Intent updateIntent = Audio552368_PlaylistManager
                                        .createLoadIntent(Audio552368.this, PLAYLIST_SAVE_NAME);
                                playIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(Audio552368.this, IdGenerator.next(),
                                                updateIntent, 0));
                                // Start the service.
                                Intent startIntent;
                                PendingIntent pendingIntent = PendingIntent.getService(Audio552368.this,
                                        pendingIntentId, playIntent, 0);
                                // With a bound cache service the download is requested directly;
                                // otherwise an explicit DOWNLOAD intent starts the cache service
                                // with the same URI, autoplay set and the play PendingIntent
                                // attached. A null PendingIntent shows an error toast instead.
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        startIntent = new Intent("com.mivorio.dev842139.app994826.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        startIntent.putExtra("com.mivorio.dev842139.app994826.extra.FROM_URI", audioItem.uri);
                                        startIntent.putExtra("com.mivorio.dev842139.app994826.extra.AUTOPLAY", true);
                                        startIntent.putExtra(
                                                "com.mivorio.dev842139.app994826.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(startIntent);
                                    }
                                    String eventName = getEventName();
                                    String screenName = getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(Audio552368.this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // Queue the track for download.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() == true) {
                            if (!audioItem.type.isLiveStream()) {
                                // Live streams and items that are not downloadable are skipped.
                                // When unbound, the request travels as an intent with autoplay
                                // false so the track is only stored; a bound service gets
                                // download(uri) directly.
                                if (audioCacheService == null) {
                                    Intent queueIntent = new Intent("com.mivorio.dev842139.app994826.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.mivorio.dev842139.app994826.extra.FROM_URI", audioItem.uri);
                                    queueIntent.putExtra("com.mivorio.dev842139.app994826.extra.AUTOPLAY", false);
                                    startService(queueIntent);
                                } else {
                                    audioCacheService.download(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent path as there is
                // for download and delete.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Both groups start the chosen row through playTrack.
                case 14:
                case 15:
                    playTrack(position);
                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                    break;
                // Pause acts only when the row is the player's current track in the same playlist;
                // for any other row nothing happens.
                case 16:
                    if (audioService != null) {
                        boolean matchesCurrentItem = false;
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    matchesCurrentItem = true;
                                }
                            }
                        }
                        if (matchesCurrentItem == true) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent controlIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(controlIntent);
                        }
                    }
                    break;
                // Same check as group 16, sending the stop action instead.
                case 17:
                    if (audioService != null) {
                        boolean matchesCurrentItem = false;
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    matchesCurrentItem = true;
                                }
                            }
                        }
                        if (matchesCurrentItem == true) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent controlIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(controlIntent);
                        }
                    }
                    break;
                case 18:
                    // Rewind the track to its start.
                    boolean notifyChanged = false;
                    // A bound player is needed even for rows that are not current. The current row
                    // is also sought to 0 in the player, while any other row only has its cached
                    // progress reset, which requires the cache service.
                    if (audioService != null) {
                        boolean matchesCurrentItem = false;
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    matchesCurrentItem = true;
                                }
                            }
                            if (matchesCurrentItem == true) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                notifyChanged = true;
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getItemUri(position), 0);
                                }
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getItemUri(position), 0);
                                    notifyChanged = true;
                                }
                            }
                            // All rows redraw so the reset progress shows, and only when the
                            // player or the cache was actually updated.
                            if (notifyChanged == true) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the downloaded track.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // When the cache service is not bound, deletion is requested through a
                            // DELETE intent that starts it; otherwise delete(uri) is called
                            // directly.
                            if (audioCacheService == null) {
                                Intent queueIntent = new Intent("com.mivorio.dev842139.app994826.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.mivorio.dev842139.app994826.extra.FROM_URI", audioItem.uri);
                                startService(queueIntent);
                            } else {
                                audioCacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the controls, the list and the playlist, then the volume stream, the content ad, the
     * rotation and the colours. Restored state is applied before the playlist branch because
     * hasShownProgressBar and the restored flags decide how the manager is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts stay inside this app's process; the same manager registers and
        // unregisters all three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio552368_activity_title);
        // Inflate the music controls layout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id from its own layout.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            // When the stub produces no view it is hidden.
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Set the click listeners for the music controls.
        if (playButton == null) {
            // playButton and pauseButton are kept in fields because updatePlayPauseButtons swaps
            // their visibility; the other buttons only need the click listener.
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
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // There is no null check here, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that its own size does not depend on the adapter contents, so
        // item changes do not force the list itself to be measured again.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            // Load the application name for displaying as the default status.
            appNameId = AppInfo.getAppNameResId(this);
        }
        // True when a track info dialog or its progress dialog was showing before recreation; the
        // manager is then asked for a max age of 0.
        boolean hasShownProgressBar = false;
        if (savedInstanceState != null) {
            // Restore some of the saved state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasShownProgressBar = showingTrackInfo;
            // Each key read here matches one written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // This status indicates if we need to show the progress indicator so the user knows what is happening.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasShownProgressBar = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text is put back into the title view right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A missing extra gives -1, meaning no auto play track.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the playlist manager is not already loading, expandable resources go through the
        // manager's LOAD action and the rest are built here at once; while it is loading, the
        // result arrives later through PlaylistManagerReceiver.
        if (Audio552368_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio552368_track_types, R.array.Audio552368_track_files);
            if (playlistExpandable == true) {
                needRefresh = true;
                long age = 0;

                // A max age of 86,400,000 ms is sent only when no info dialog or progress was
                // showing; otherwise the age stays 0.
                if (showingTrackInfo == false && hasShownProgressBar == false) {
                    // cache up to one day
                    age = PLAYLIST_CACHE_DAYS * (24 * 60 * 60 * 1000L);
                }

                // Run the Playlist Manager to handle playlist loading, refreshing, and saving.
                Intent importIntent = new Intent("com.mivorio.dev842139.app994826.Audio552368.PlaylistManager.action.LOAD", null,
                        Audio552368.this, Audio552368_PlaylistManager.class);
                importIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_NAME);
                importIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
                startService(importIntent);
            } else {
                // Name, expand policy, modes and id match those openPlaylistManager uses when it
                // builds a list for the manager.
                PlaylistBuilder builder = new PlaylistBuilder(Audio552368.this);
                builder.name = "Audio552368/playlist_6";
                // Create the playlist from the track resources.
                builder = builder.fromResources(Audio552368.this, R.array.Audio552368_track_files,
                        R.array.Audio552368_track_titles,
                        R.array.Audio552368_track_descriptions,
                        R.array.Audio552368_track_types);
                builder.expandPolicy = ExpandPolicy.AUTOMATIC;
                // Apply the default repeat and shuffle settings to the playlist.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id.
                builder.id = getClass().getName();
                playlist = builder.build();
                // refreshPlaylistView creates the adapter and may start auto play when the player
                // is already bound.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start, expandability and the refresh item are computed here; after
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio552368_track_types,
                        R.array.Audio552368_track_files);
                needRefresh = playlistExpandable;
            }
            // If the playlist is expanding, show the progress indicator so the user knows
            // what is happening.
            if (Audio552368_PlaylistManager.isExpanding(this) == true) {
                // Shows the refresh progress now, or marks it to start when the menu is created.
                startPlaylistRefresh();
            }
        }
        // Allow the up and down volume to change the volume without adjusting ringtones.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the icon colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates managed dialogs: 2 is the scrollable track details and 3 is the indeterminate
     * progress shown while they are fetched. The activity caches each created dialog by id and
     * calls onPrepareDialog before every show, so contents are filled there rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Display a scrollable view with the track's metadata.
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later save no
                                // longer records the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Progress indicator shown while getting the track's metadata.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling, for example with Back, cancels the running fetch, forgets the
                // pending item and removes the cached dialog so the next request builds a new one;
                // without a running task nothing is reset.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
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

    /**
     * Builds the options menu. The share item is forced onto the toolbar when enabled and removed
     * otherwise; the refresh item survives only with needRefresh, and a refresh that began before
     * the menu existed gets its progress view now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Set the appearance of the Share menu item.
        if (showShareMenuItem) {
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
        if (needRefresh == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startPlaylistRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands off to a superclass overload that also takes the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Cancels a running metadata fetch and drops the pending item and the player reference before
     * the superclass tears down. onSaveInstanceState has already run when the activity is being
     * recreated, so clearing pendingItem here does not remove it from the saved bundle.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items. handled stays false for the shuffle items and for repeat items
     * without a playlist, so those also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Saves the scroll position first, then asks the manager to expand the playlist again,
            // which also shows the refresh progress.
            case R.id.refresh:
                saveListPosition();
                openPlaylistManager();
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                handled = true;
                break;
            // Only a toast; no scrolling is done.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String title = "";
                Intent sendIntent = null;
                // The service's now-playing text is used while it has a track, but the no_track
                // placeholder is never shared. Otherwise the local current item is used.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (trackTitle.equals(getString(R.string.no_track)) == false) {
                            title = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        // Example: now playing text "Song" and a shareable current item give the
                        // listening_to text for "Song", then a space, then the item's URI.
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + currentItem.uri;
                    }
                } else {
                    // With no player track the local current item is used, and only when the list
                    // has a current index.
                    if (playlist != null) {
                        final int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            title = getShareText(audioItem);
                        }
                    }
                }
                // Falls back to the listening_to text with the app name when nothing else produced
                // text.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(Audio552368.this, appNameId));
                }
                sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain"); //$NON-NLS-1$
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state on every pause and clears the
     * configuration-change flag set on retain.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        resumingFromConfigChange = false;
    }

    /**
     * Fills the managed dialogs just before they show. For dialog 2, each section (artist, album,
     * year, stream details, description) has a heading, a divider and a text view that are shown
     * when its value is non-empty and set to GONE otherwise. For dialog 3 it starts the fetch that
     * ends in showTrackInfo or an error task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills only when showingTrackInfo is set and the view was inflated; otherwise the
                // dialog keeps its previous contents.
                if (showingTrackInfo == true && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title text instead of a blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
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
                    View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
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
                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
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

                            // Restore the scroll position once the view has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout; ScrollView clamps
                            // scrollTo to its content height, which is still 0 before the first
                            // layout pass.
                            if (scrollView != null) {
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
                break;
            case 3:
                // pendingItem is copied to a final local so the callbacks built below keep this
                // item even after the field changes.
                final AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    // For a live stream, metadata is fetched only when its URI differs from
                    // lastBadUrl. Otherwise the dialog opens at once with the item's own title
                    // and description.
                    if (trackItem.type.isLiveStream() == true) {
                        if (isNewTrackMetadata(trackItem.uri)) {
                            pendingItem = trackItem;
                            MetadataFetchTask.LoadCallback getMetadataListener = new Audio552368_LoadCallback(this, trackItem);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(getMetadataListener);
                            // currentTask keeps a handle so cancelling the progress dialog or
                            // destroying the activity can cancel the fetch.
                            currentTask = fetchTask;
                            fetchTask.execute(trackItem.uri);
                        } else {
                            // showTrackInfo compares the metadata with ShoutcastMetadata.empty()
                            // to choose the form that shows only the item's title and description.
                            showTrackInfo(trackItem, ShoutcastMetadata.empty());
                        }
                    } else {
                        // Non-stream items use the track's own tags: assets are opened as file
                        // descriptors for AssetInfoTask, and other URIs go to
                        // StreamTrackInfoLoader.
                        pendingItem = trackItem;
                        TrackInfoListener trackInfoListener = new Audio552368_TrackInfoListener(this, trackItem);
                        if (trackItem.isAsset()) {
                            String fileName = trackItem.uri;
                            AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                            currentTask = assetTask;
                            try {
                                // Assets live under the playlist folder when one is set. For
                                // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                                // Before the list loads, as in a dialog restored after rotation,
                                // the folder is the one every list is built with.
                                String folder = (playlist != null) ? playlist.folder : Playlist.ASSET_FOLDER;
                                if (folder == null || "".equals(folder)) {
                                    fileName = trackItem.uri;
                                } else {
                                    fileName = folder + "/" + trackItem.uri;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor, for example when it is stored compressed
                                // in the package.
                                AssetFileDescriptor descriptor = Audio552368.this.getAssets().openFd(fileName);
                                assetTask.execute(descriptor);
                            } catch (IOException e) {
                                // On failure the task and item are dropped and the info is shown
                                // through a posted Audio552368_ShowInfoTask, which runs after
                                // onPrepareDialog returns.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio552368_ShowInfoTask(this, trackItem));
                                }
                            }
                        } else {
                            StreamTrackInfoLoader mediaTask = new StreamTrackInfoLoader(trackInfoListener);
                            currentTask = mediaTask;
                            mediaTask.execute(trackItem.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        // With no pending item an error task is posted instead of a fetch.
                        handler.post(new Audio552368_TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown. Repeat starts at the off entry, which OFF keeps because the switch has no
     * case for it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage permission answer. The request code is the pending request type, so 1,
     * 2 and 3 map to ringtone, notification and alarm; only a first result of PERMISSION_GRANTED
     * goes on to setRingtoneOrSound with the stored row. A denial, or an empty result as sent when
     * the request is interrupted, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        // The pending pair is cleared after every result, including codes passed to the
        // superclass.
        pendingRequestType = kPermissionStateIdle;
        pendingTrackIndex = -1;
    }

    /**
     * AdManager is notified of the restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.notifyRestart();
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

    /**
     * Marks the coming recreation as a configuration change before the superclass builds the
     * retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumingFromConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and status state that onCreate reads back. pendingItem is stored only when
     * non-null and the scroll offset only while dialog 2 is open; otherwise onCreate reads 0 for
     * the offset.
     */
    @Override
    public void onSaveInstanceState(Bundle toSave) {
        super.onSaveInstanceState(toSave);
        if (pendingItem != null) {
            toSave.putParcelable("GettingTrackInfo", pendingItem);
        }
        toSave.putString("LastBad7Html", lastBadUrl);
        toSave.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo == true && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                toSave.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        toSave.putString("TrackInfoTitle", trackInfoTitle);
        toSave.putString("TrackInfoAlbum", trackInfoAlbum);
        toSave.putString("TrackInfoArtist", trackInfoArtist);
        toSave.putString("TrackInfoYear", trackInfoYear);
        toSave.putString("TrackInfoShoutcast", trackInfoShoutcast);
        toSave.putString("TrackInfoDescription", trackInfoDescription);
        toSave.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        toSave.putBoolean("NeedRefreshAction", needRefresh);
        toSave.putBoolean("PlaylistIsExpandable", playlistExpandable);
        toSave.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services once per start and registers the three local receivers,
     * then refreshes the controls, which show the reset state until the player connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackType(this);
        // Both bindings happen only when the player is neither bound nor pending; the cache
        // binding rides on the same check.
        if (audioServiceBound == false && bindRequested == false) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; the binding intent carries the START
            // action and player type 0.
            Intent bindIntent = new Intent("com.mivorio.dev842139.app994826.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
            // Connect the service to the app.
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Register receiver for changing status, progress, title.
        if (audioServiceReceiver == null) {
            // Player broadcasts for state, now playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994826.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994826.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994826.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994826.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app994826.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver is created only when its field is null; onStop unregisters it and
            // clears the field, so each start registers it once.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Register receiver to watch for set ringtone intent info.
        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService after setRingtoneOrSound starts it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994826.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app994826.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Register a receiver to watch for Playlist Manager broadcasts.
        if (playlistManagerReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error, handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev842139.app994826.Audio552368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app994826.Audio552368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app994826.Audio552368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app994826.Audio552368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app994826.Audio552368.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves the playlist when it came from the manager, cancels the cache sync, unbinds,
     * unregisters the receivers and stops the progress views. Clearing trackTitleView and seekBar
     * makes the setters and updatePlaybackUi find them again, and a null seekBar ends
     * seekBarUpdater's rescheduling.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Expandable lists are saved on stop unless the manager is still saving.
        if (playlistExpandable == true && Audio552368_PlaylistManager.isSaving(this) == false) {
            // Save the playlist when it needs to be restored for the next session.
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A requested binding is undone, connected or not. bindRequested is reset so onStart can
        // bind again.
        if (bindRequested == true) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(audioCacheServiceConnection);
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
        trackTitleView = null;
        seekBar = null;
        // Removes the refresh spinner and clears startProgressWhenReady.
        stopPlaylistRefresh();
        // A paused track's blink stops with the screen; the rebind on the next start restarts it.
        showTitleIndicator();
    }

    /**
     * -1 means the swatch had no title colour, so the background is left alone; the body colour,
     * -1 included, goes to applyToolbarColors either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTitleTextColor, int swatchBodyTextColor) {
        if (swatchTitleTextColor != -1) {
            toolbarColor = swatchTitleTextColor;
            // Apply to the music controls view.
            LinearLayout mcLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (mcLayout != null) {
                mcLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchBodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any type other than the
     * three, TYPE_ALL included, throws IllegalArgumentException, so callers pass only those.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType); //$NON-NLS-1$
        }
        return getString(resId);
    }

    /**
     * Example: title "Song", album "Best", artist "Band" and no year give "Song (Best,
     * Band)". A space and the URI are appended when the link is shareable. The result goes through
     * the listening_to string, unless it is empty, for which the callers share the app's name.
     */
    private String getShareText(AudioItem audioItem) {
        // Starts empty; the method returns empty only when the item is null or has neither a title
        // nor a URI.
        String title = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = false;
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasArtist = false;
                if (trackArtist != null && trackArtist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasYear = false;
                if (trackYear != null && trackYear.length() > 0) {
                    hasYear = true;
                }
                title = trackTitle;
                // Parentheses appear only when at least one of album, artist and year is present,
                // and the first present part has no leading comma. Example: no album, artist
                // "Band" and year "1999" give "Song (Band, 1999)"; the year alone gives "Song
                // (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title = trackTitle + " (";
                    if (hasAlbum == true) {
                        title += trackAlbum;
                        if (hasArtist == true) {
                            title += ", " + trackArtist;
                        }
                        if (hasYear == true) {
                            title += ", " + trackYear;
                        }
                    } else {
                        if (hasArtist == true) {
                            title += trackArtist;
                            if (hasYear == true) {
                                title += ", " + trackYear;
                            }
                        } else {
                            if (hasYear == true) {
                                title += trackYear;
                            }
                        }
                    }
                    title += ")";
                }
                // Include the link to the item if it should be shared.
                if (audioItem.isShareable() == true) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                // An item with no title shares its URI instead. With neither, the text stays
                // empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        return (title.length() == 0) ? "" : getString(R.string.listening_to, title);
    }

    // True when there is no telephony manager or the device has a phone radio.
    private boolean isPhoneIdle() {
        boolean answer = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null) {
            answer = true;
        } else {
            switch (manager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    break;
                default:
                    answer = true;
                    break;
            }
        }
        return answer;
    }

    /**
     * MEDIA_MOUNTED means storage is present with read and write access; read-only, removed and
     * other states count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Preferences file for the shuffle and repeat modes, named from the package and a fixed
     * suffix; the list position uses getPreferences, a separate file named after the activity
     * class.
     */
    private SharedPreferences getPrefs() {
        String mPrefsName = "com.mivorio.dev842139.app994826" + ".AudioActivity";
        SharedPreferences prefs = getSharedPreferences(mPrefsName,
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Resolves the repeat mode: the saved preference first, then the local playlist, then the
     * player's, then OFF. getSavedRepeatMode defaults the stored string to OFF's name, so it
     * returns null only when getPrefs does.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = RepeatMode.OFF;
        RepeatMode prefMode = getSavedRepeatMode();
        if (prefMode != null) {
            repeatMode = prefMode;
        } else {
            // Get the mode from the active playlist because there is no preference loaded yet.
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                // Get the mode from the service's playlist.
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, ending at SEQUENTIAL; getSavedShuffleMode likewise returns null
     * only when getPrefs does.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        ShuffleMode prefMode = getSavedShuffleMode();
        if (prefMode != null) {
            shuffleMode = prefMode;
        } else {
            // Get the mode from the active playlist because there is no preference loaded yet.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                // Get the mode from the service's playlist.
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
            }
        }
        return shuffleMode;
    }

    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // Use the value from our preferences.
            repeatMode = RepeatMode.valueOf(settings.getString(
                    "REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
        return repeatMode;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // Use the value from our settings.
            shuffleMode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
        return shuffleMode;
    }

    /**
     * True when the player is known and holds the same playlist as the local one, whatever its
     * state; a paused or stopped player on this list still counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the player. When the player
     * holds this playlist and has a track, the bar spans its duration, the position is shown and
     * the one-second updater starts if playing; any other case resets everything to 0:00 and the
     * no_track title.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying() == true) {
                int duration = 0;
                seekBar.setEnabled(true);
                boolean isPrepared = audioService.hasTrack();
                if (isPrepared == true) {
                    duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // Set the initial text to the track's title if the current text has not been set.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    String currentTime = "0:00";
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        currentTime = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);
                    String totalTime = "0:00";
                    // A duration of -1 leaves the total text at 0:00; the bar's max keeps whatever
                    // getDuration returned earlier.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only while the
                // player holds this playlist, while the time text follows the drag whenever a
                // player exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // See if the user changed the slider.
                        if (fromUser == true && audioService != null) {
                            if (isCurrentPlaylistPlaying() == true) {
                                audioService.seekTo(progress);
                            }
                            String currentTime = TimeFormatter.format(progress);
                            setCurrentTimeText(currentTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                // updatePlayPauseButtons checks isCurrentPlaylistPlaying again before showing
                // pause.
                boolean showPauseButton = audioService.isPlaying();
                updatePlayPauseButtons(showPauseButton);
            } else {
                // If the player is not available, reset the values and set them to the lowest position.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                showTitleIndicator();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager receives the playlist through its static setter before the SAVE intent is sent,
     * so the list is in place when the service handles the request.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev842139.app994826.Audio552368.PlaylistManager.action.SAVE",
                null, Audio552368.this, Audio552368_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_NAME);
        Audio552368_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Stops the blinking of the current time and shows it again.
    private void showTitleIndicator() {
        if (progressUpdater != null && currentTimeView != null) {
            progressUpdater.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the view on first use; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text is still saved and
     * restored across recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the manager to expand the playlist from the track arrays. A fresh list with the same
     * name, policy, modes and id is handed over first, the resource ids travel as extras,
     * SAVE_AFTER_EXPANDING asks for a save when done, and the refresh progress shows until
     * PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void openPlaylistManager() {
        Intent importIntent = new Intent(
                "com.mivorio.dev842139.app994826.Audio552368.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio552368_PlaylistManager.class);
        // Set the playlist manager's playlist so it can be expanded.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.name = "Audio552368/playlist_6";
        builder.expandPolicy = ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio552368_PlaylistManager.setCurrentPlaylist(builder.build());
        importIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio552368_track_files);
        importIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio552368_track_titles);
        importIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio552368_track_descriptions);
        importIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio552368_track_types);
        importIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_NAME);
        importIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(importIntent);
        startPlaylistRefresh();
    }

    /**
     * Plays one row. The local current index moves first; the rest needs a bound player and an
     * adapter item at that index, otherwise only the highlight changes.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, not from the playlist field; a missing adapter or item
        // stops here.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            final Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, Audio552368.this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev842139.app994826.extra.TRACK_INDEX",
                    index);
            startService(playIntent);
            // Clearing trackTitleView makes the next updatePlaybackUi set the title from the
            // player's now playing text.
            trackTitleView = null;
            // When not yet bound, the play intent doubles as the binding intent and
            // onServiceConnected refreshes the controls; otherwise they refresh now.
            if (audioServiceBound == false) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else
                updatePlaybackUi();
        }
    }

    /**
     * Applies a shuffle mode to the local list and the player's, updates the indicator, saves it
     * as PLAYLIST_MODE and shows the optional toast. Every call with SHUFFLE reshuffles the local
     * list.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // Reshuffling is skipped when hasSameTracks reports the service list already
                    // matches the local one. That is the case when both fields hold the same
                    // object after onServiceConnected adopted it, which was already shuffled
                    // above.
                    if (servicePlaylist.hasSameTracks(playlist) == false) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void startPlaylistRefresh() {
        boolean waitForReady = true;
        // Start the progress now if the menu item exists, otherwise once the menu is created.
        if (refreshMenuItem != null) {
            waitForReady = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            waitForReady = true;
        }
        // Saved across recreation so a rebuilt menu shows the progress again.
        startProgressWhenReady = waitForReady;
    }

    /**
     * Restores the refresh icon and cancels any deferred start.
     */
    private void stopPlaylistRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Scrolls to the first row saved by saveListPosition, or to the top if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Default to showing the list at the top.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        // Keep track of where we are in the list.
        if (layoutManager != null) {
            // No fully visible row gives -1 (NO_POSITION), which is stored as 0.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    // Save the player state and current track for the list so it can highlight the current track.
                    editor.putInt("listIndex", currentIndex);
                    // Player state and current track are stored beside the scroll position only
                    // when a playlist exists.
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
     * When both buttons exist exactly one is visible; pause is shown only when asked for and the
     * player holds this playlist.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (showPause == true && isCurrentPlaylistPlaying() == true) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause == true) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause == true) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Colours the control icons and texts. bodyColor -1 means use the toolbar theme's colour, and
     * if that theme attribute is missing iconColor keeps its previous value. The shuffle and
     * repeat indicators get iconTintColor, the theme colour blended with iconColor.
     */
    private void applyToolbarColors(int bodyColor) {
        // Update the icon colors of the playback controls.
        if (bodyColor == -1) {
            // Use the toolbar theme's color if no color was given.
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                bodyColor = ThemeUtils.getThemeColor(this, themeId);
                iconColor = bodyColor;
            }
        } else {
            iconColor = bodyColor;
        }
        // Make a tinted icon color to use for the shuffle and repeat indicators.
        iconTintColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconTintColor = ThemeUtils.blendColor(ThemeUtils.getThemeColor(this, toolbarTheme), iconColor);
        }
        // Update the images in the playback controls since they were set to partly transparent white to start.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    private boolean isNewTrackMetadata(String uri) {
        // False for a null URI or one equal to lastBadUrl; true otherwise.
        return (uri != null && uri.equals(lastBadUrl) == false);
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Ends a track info lookup. It clears the task and pending item at once and posts the UI work:
     * the progress dialog is removed, the info fields are filled, the scroll offset is reset and
     * dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    final String newLine = System.getProperty("line.separator");
                    // Stream metadata replaces the artist, album and year sections with a status
                    // block; the description still comes from the item.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String shoutcast = "";
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online value counts as online.
                        shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        // Each getString formats its numbers into the resource text; the lines are
                        // joined with the platform line separator, and the bitrate line has none
                        // after it.
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = shoutcast;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                    }
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio552368.this.showDialog(2);
                    isNewTrackMetadata(item.uri);
                }
            });
        }
    }

    // Hands the given playlist to the service, keeping the service's current track position.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Reconciles positions only when the player has a playlist that is not equal to the local
        // one. Callers pass the playlist field itself, so comparing with playlist here compares
        // with newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (servicePlaylist.isEqualTo(playlist) == false) {
                    // A player list that is a different playlist stops the method, and nothing is
                    // handed over.
                    if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }
                    // If the new list lacks the playing item at the service's index, that item
                    // is looked up in the new list, first as an item and then by URI. If neither
                    // matches, position stays -1 and the new list's current index is left as it
                    // was.
                    int position = servicePlaylist.getCurrentIndex();
                    // Example: the player is at index 3 playing X and the new list holds X at
                    // index 5. getItem(3) is not X, indexOf finds 5, and the new list's current
                    // index becomes 5.
                    if (position == -1 || AudioItem.areSameTrack(
                            newPlaylist.getItem(position),
                            audioService.getCurrentItem()) == false) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            int newPosition = newPlaylist.indexOf(serviceItem);
                            if (newPosition == -1) {
                                newPosition = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                            position = newPosition;
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position) == true) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Carries the player's state onto the new list whenever the player had a list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Handed over even when the player had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Records the request, then explains why write-settings access is needed. OK opens the system
     * page for this package with a request code checked in onActivityResult; Cancel, any other
     * button or dismissing clears the pending pair.
     */
    private void requestWriteSettingsAndSet(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app994826")); //$NON-NLS-1$
                        startActivityForResult(intent, REQUEST_CHANGE_SETTINGS_PERMISSION);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = kPermissionStateIdle;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = kPermissionStateIdle;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Records the request and makes sure the storage permission is granted before setting the
     * sound. Without it, a rationale is shown when the platform says one is due, else the request
     * goes straight out; the answer reaches onRequestPermissionsResult with pendingRequestType as
     * its code. With it, the sound is set now and the pending pair cleared.
     */
    private void requestStoragePermissionAndSet(int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial that did not
            // ask the platform to stop asking.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio552368.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = kPermissionStateIdle;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = kPermissionStateIdle;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
            }
        } else {
            // TYPE_ALL is only a start value; each case sets its own type, and an unknown request
            // type sets nothing.
            int ringtoneType = RingtoneManager.TYPE_ALL;
            switch (requestType) {
                case REQUEST_PERMISSION_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneOrSound(trackIndex, ringtoneType);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneOrSound(trackIndex, ringtoneType);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneOrSound(trackIndex, ringtoneType);
                    break;
            }
            pendingRequestType = kPermissionStateIdle;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets the repeat mode on the player, the local list and the indicator, saves it as
     * REPEAT_MODE with a synchronous commit and shows the optional toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Save the setting to be looked up the next time it's needed.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Lazily creates one short toast and reuses it; null or empty messages are ignored.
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
     * SHUFFLE gets the full icon colour and SEQUENTIAL the tint colour; only the sequential and
     * default branches reset the drawable.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int iconId = R.drawable.ic_shuffle_black_24dp;
            int tintColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(iconId));
                    tintColor = iconTintColor;
                    break;
                case SHUFFLE:
                    tintColor = iconColor;
                    break;
                default:
                    iconId = R.drawable.ic_shuffle_black_24dp;
                    view.setImageDrawable(getResources().getDrawable(iconId));
                    view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF keeps the plain icon with the tint colour; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with the full icon colour from the final filter.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int iconId = R.drawable.ic_repeat_black_24dp;
            int tintColor;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(iconId));
                    tintColor = iconTintColor;
                    break;
                case ALL_TRACKS:
                    iconId = R.drawable.ic_repeat_black_24dp;
                    view.setImageDrawable(getResources().getDrawable(iconId));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tintColor = iconColor;
                    break;
                case ONE_TRACK:
                    iconId = R.drawable.ic_repeat_one_black_24dp;
                    view.setImageDrawable(getResources().getDrawable(iconId));
                    tintColor = iconColor;
                    break;
                default:
                    iconId = R.drawable.ic_repeat_black_24dp;
                    view.setImageDrawable(getResources().getDrawable(iconId));
                    view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button id; Back or
     * an outside touch goes to cancelListener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks that storage is mounted, a playlist exists, the index is valid, the item is not a
     * live stream and, for ringtones, that isPhoneIdle holds; then starts SetRingtoneService with
     * the item, the folder and the type. Each failed check shows its own toast.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted() == true) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex) == true) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream() == false) {
                        // Notification and alarm sounds skip the phone check; only TYPE_RINGTONE
                        // requires it.
                        if (isPhoneIdle() == true || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev842139.app994826.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.mivorio.dev842139.app994826.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev842139.app994826.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(Audio552368.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // A live stream cannot be stored as a sound; the toast names the requested
                        // type.
                        String ringtoneName = getRingtoneTypeName(ringtoneType);
                        String text = getString(R.string.unable_to_set_live_stream,
                                ringtoneName);
                        Toast.makeText(Audio552368.this, text, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio552368.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio552368.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneName);
            Toast.makeText(Audio552368.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds the current playlist to the list and restores the scroll position, then starts any
     * pending auto play. The adapter is created on first use with this activity as context and
     * both listeners; later calls only swap its playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Audio552368.this,
                    Audio552368.this, Audio552368.this, playlist,
                    R.layout.audio_list_row_audio552368);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto play waits for a player: without one, autoPlayTrack and autoPlayPending stay set
        // for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // See if the service is playing the same playlist.
                boolean playlistsMatch = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                // Plays only when the player is stopped, or paused on another list; a player that
                // is playing, or paused on this list, is left alone.
                if (audioService.isStopped()
                        || (audioService.isPaused() && playlistsMatch == false)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared whether or not playback started, so it is tried once
                // here.
                autoPlayTrack = -1;
            } else if (autoPlayPending == true) {
                // See if the service is playing the same playlist.
                boolean playlistsMatch = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && playlistsMatch == false)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method returns here, leaving autoPlayPending as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * An AsyncTask instance can execute only once, so each sync creates a new task after
     * cancelling the old one.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Reconciles the cache entries of this playlist's tracks with the offline settings and the
     * player's state, off the UI thread. Pinned and downloaded entries stay pinned only when
     * retention is on and the offline file exists; queued ones start when auto download is on;
     * stale playing or streaming marks are stopped; and the player's current track gets its live
     * state. It returns whether anything changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio552368 activity;

        @Override
        protected final Boolean doInBackground(Void... unused) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without the cache service nothing is checked and false is returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean retainOfflineSettings = CacheSettings.isCacheAvailable();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean matchesCurrentItem = false;
                    AudioItem serviceItem = null;
                    // matchesCurrentItem here means the player holds this playlist; when it does
                    // not, an empty item stands in for the player's track.
                    matchesCurrentItem = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    if (matchesCurrentItem == true) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked for each item, so a cancel from onStop or from a newer sync ends
                        // the loop early.
                        if (isCancelled() == true) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist
                                .getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean matchesServiceItem = audioItem.isSameTrack(serviceItem);
                            if (activity.audioCacheService.contains(uri) == true) {
                                CacheItem data = activity.audioCacheService.getItem(uri);
                                // A pinned item keeps that flag only when retainOfflineSettings is
                                // on and its offline file exists; otherwise the flag is cleared.
                                if (data.pinned == true) {
                                    // User requested to have file stored offline.
                                    boolean moveFile = true;
                                    // Example: a pinned entry whose fileName is set but whose file
                                    // at getPath no longer exists is unpinned and marks the list
                                    // changed.
                                    if (retainOfflineSettings == true) {
                                        if (activity.audioCacheService != null
                                                && data.fileName != null && data.fileName.length() > 0) {
                                            final String offlineFile = activity.audioCacheService.getPath(uri);
                                            if (new File(offlineFile).exists() == true) {
                                                moveFile = false;
                                            }
                                        }
                                    }
                                    if (moveFile == true) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A downloaded item becomes pinned when retaining is on
                                    // and its offline file exists; otherwise it is reset to NONE.
                                    if (data.state == CacheState.DOWNLOADED) {
                                        // Example: a downloaded entry with retention on and its
                                        // file present becomes pinned; with retention off it is
                                        // reset to NONE. Both count as a change.
                                        boolean moveFile = true;
                                        if (retainOfflineSettings == true) {
                                            if (activity.audioCacheService != null
                                                    && data.fileName != null && data.fileName.length() > 0) {
                                                final String offlineFile = activity.audioCacheService.getPath(uri);
                                                if (new File(offlineFile).exists() == true) {
                                                    moveFile = false;
                                                }
                                            }
                                        }
                                        if (moveFile == true) {
                                            activity.audioCacheService.setState(uri, CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setPinned(uri, true);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheState state = data.state;
                                if (autoDownload == true && state == CacheState.QUEUED) {
                                    // Start the queued download.
                                    if (audioItem.isDownloadable() == true && audioItem.type.isLiveStream() == false) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    // Make sure the activity isn't playing something else.
                                    if (matchesCurrentItem == false || matchesServiceItem == false) {
                                        // A playing or streaming mark on a track the player is not
                                        // on, or on any track of a list the player does not hold,
                                        // becomes STOPPED.
                                        activity.audioCacheService.setState(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Runs for the player's current track whether or not it has a cache
                            // entry; a player that is neither playing nor paused leaves it
                            // untouched and does not set the change flag.
                            if (matchesCurrentItem == true && matchesServiceItem == true) {
                                // Update the state of the item currently being played.
                                if (activity.audioService.isPlaying() == true) {
                                    if (activity.audioService.isStreaming() == true) {
                                        activity.audioCacheService.setState(uri, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused() == true) {
                                    activity.audioCacheService.setState(uri, CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player only the pin and download reconciliation runs; playing marks
                    // and queued downloads are left as they are.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled() == true) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist
                                .getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri) == true) {
                                CacheItem data = activity.audioCacheService.getItem(uri);
                                if (data.pinned == true) {
                                    // User requested to have file stored offline.
                                    boolean moveFile = true;
                                    if (retainOfflineSettings == true) {
                                        if (activity.audioCacheService != null
                                                && data.fileName != null && data.fileName.length() > 0) {
                                            final String offlineFile = activity.audioCacheService.getPath(uri);
                                            if (new File(offlineFile).exists() == true) {
                                                moveFile = false;
                                            }
                                        }
                                    }
                                    if (moveFile == true) {
                                        activity.audioCacheService.setPinned(uri,
                                                false);
                                        changed = true;
                                    }
                                } else {
                                    if (data.state == CacheState.DOWNLOADED) {
                                        boolean moveFile = true;
                                        if (retainOfflineSettings == true) {
                                            if (activity.audioCacheService != null
                                                    && data.fileName != null && data.fileName.length() > 0) {
                                                final String offlineFile = activity.audioCacheService.getPath(uri);
                                                if (new File(offlineFile).exists() == true) {
                                                    moveFile = false;
                                                }
                                            }
                                        }
                                        if (moveFile == true) {
                                            activity.audioCacheService.setState(uri, CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setPinned(uri, true);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean doReload) {
            // Rows redraw only after an uncancelled run that changed something.
            if (isCancelled() == false && doReload.booleanValue() == true) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context appContext, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the player holds this playlist;
     * anything else is dropped at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context appContext, Intent intent) {
            String action = intent.getAction();
            /*
             * Stop updating if the player isn't playing this playlist.
             */
            if (isCurrentPlaylistPlaying() == false) {
                return;
            }
            if ("com.mivorio.dev842139.app994826.broadcast.STATE_CHANGED".equals(action) == true) {
                String state = intent.getStringExtra("com.mivorio.dev842139.app994826.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name; valueOf throws for any
                // other string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // The track is changing.
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        // Preparing shows the pause button and resets the position, since a new
                        // track is starting.
                        updatePlayPauseButtons(true);
                        showTitleIndicator();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String currentTimeText = "0:00";
                        setCurrentTimeText(currentTimeText);
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        currentTimeText = "0:00";
                        setCurrentTimeText(currentTimeText);
                        updatePlayPauseButtons(false);
                        showTitleIndicator();
                        // A title set from a track is blanked on stop, while the no_track text
                        // stays.
                        if (statusText != null) {
                            if (statusText.equals(
                                    getString(R.string.no_track)) == false) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi re-reads duration and position and restarts the
                        // one-second updater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showTitleIndicator();
                        break;
                    // Paused starts the blink; the Preparing, Stopped and Playing branches stop it
                    // through showTitleIndicator.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressUpdater != null) {
                            progressUpdater.start();
                        }
                        break;
                }
                // Every state change reruns the cache sync so the row states follow the player,
                // and all rows redraw.
                startCacheSync();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app994826.broadcast.POSITION_CHANGED".equals(action) == true) {
                if (seekBar != null) {
                    // A missing extra gives 0.
                    int position = intent.getIntExtra("com.mivorio.dev842139.app994826.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentTime = TimeFormatter.format(position);
                    setCurrentTimeText(currentTime);
                }
            } else if ("com.mivorio.dev842139.app994826.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
                String text = intent.getStringExtra("com.mivorio.dev842139.app994826.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Example: a stopped player announcing a title while
                // the view already shows an earlier title leaves an empty title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // If the player is stopped and a track title has been set, clear the text.
                    if (audioService != null) {
                        AudioService.PlaybackState playerState = audioService.getPlaybackState();
                        if (playerState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (statusText.equals(getString(R.string.no_track)) == false) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev842139.app994826.broadcast.TRACK_CHANGED".equals(action) == true) {
            } else if ("com.mivorio.dev842139.app994826.broadcast.ERROR".equals(action) == true) {
                // Display the error message reported by the service.
                String text = intent
                        .getStringExtra("com.mivorio.dev842139.app994826.extra.ERROR_MESSAGE");
                // The error message replaces the title text; a missing message leaves the title
                // unchanged.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app994826.SetRingtoneService.RINGTONE_SET".equals(action) == true) {
            } else if ("com.mivorio.dev842139.app994826.SetRingtoneService.ERROR".equals(action) == true) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the local one,
     * takes the saved modes, is reconciled with and handed to the player and is bound to the
     * adapter; a load that found nothing asks for an expansion, and an expand error stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // samePlaylists ends false when there is no player or when the player holds a
            // different list; a player with no list leaves it true, so true always implies
            // audioService is non-null.
            boolean samePlaylists = true;
            if ("com.mivorio.dev842139.app994826.Audio552368.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action) == true) {
                if (audioService == null || (audioService.getPlaylist() != null
                        && audioService.getPlaylist().isSamePlaylist(playlist) == false)) {
                    samePlaylists = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The list comes from the manager's static holder, not from the broadcast; null
                // leaves the local list untouched.
                Playlist loadedPlaylist = Audio552368_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved right away; the expanded branch skips this because
                    // the expand request already asked the manager to save.
                    savePlaylist();
                    if (samePlaylists == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // After the reload a paused player on this list has its blink restarted, as
                    // after a rebind.
                    if (audioService != null && isCurrentPlaylistPlaying() == true) {
                        AudioService.PlaybackState playerState = audioService.getPlaybackState();

                        if (playerState == AudioService.PlaybackState.Paused) {
                            if (progressUpdater != null) {
                                progressUpdater.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app994826.Audio552368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true) {
                // Try expanding the playlist instead.
                openPlaylistManager();
            } else if ("com.mivorio.dev842139.app994826.Audio552368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true) {
                if (audioService == null || (audioService.getPlaylist() != null
                        && audioService.getPlaylist()
                        .isSamePlaylist(playlist) == false)) {
                    samePlaylists = false;
                } else {
                    samePlaylists = true;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio552368_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylists == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress stops whether or not a list was delivered.
                stopPlaylistRefresh();
            } else if ("com.mivorio.dev842139.app994826.Audio552368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true) {
            } else if ("com.mivorio.dev842139.app994826.Audio552368.PlaylistManager.broadcast.ERROR".equals(action) == true) {
                String status = intent.getStringExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has handling.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Hide the refresh indicator because expanding failed.
                            stopPlaylistRefresh();
                            break;
                    }
                }
            }
        }
    }
}
