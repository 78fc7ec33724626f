/*
 * Shows a playlist of audio tracks with transport controls, shuffle and repeat toggles, a seek
 * bar, track-info dialogs and a per-track context menu for ringtone, share and cache actions.
 * onCreate either builds the list from resource arrays or asks Audio552363_PlaylistManager to load
 * or expand it. onStart binds AudioService and AudioCacheService and registers three local
 * broadcast receivers, and onStop saves, unbinds and unregisters them. The service connection
 * callbacks and the receivers reconcile the shared playlist field with the service's copy and
 * repaint the controls. Most playback commands do nothing until onServiceConnected has set
 * audioService, and the shuffle and repeat choices persist in a private preferences file read by
 * getShuffleMode and getRepeatMode.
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
import android.content.res.Resources;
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

public class Audio552363 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * File name handed to the playlist manager for load, save and expand requests, and inside the
     * pending load intent that the download-then-play action attaches to the player intent.
     */
    private static final String PLAYLIST_FILENAME = "Audio552363_playlist.json";
    /**
     * PLAYER_STATE and CURRENT_TRACK are keys in the activity's own preferences, written by
     * saveScrollPosition next to "listIndex".
     */
    private static final String PLAYER_STATE = "playerState";
    /**
     * One day, the maximum age of the saved playlist when
     * loading. onCreate passes 0 instead while track info is being restored.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog.
     * Preparing GETTING_TRACK_INFO_DIALOG starts the fetch, and showTrackInfo then swaps it for
     * TRACK_INFO_DIALOG.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * The trackInfo fields hold the text last built by fillTrackInfo. They round-trip through
     * onSaveInstanceState and onCreate, so a recreated info dialog shows the same sections.
     * trackInfoScrollY is the description's vertical scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set by showTrackInfo and cleared by the dialog's OK button or cancel. onPrepareDialog fills
     * the info view only while this is true.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched. It is parcelled under "GettingTrackInfo", and when
     * restored it makes onCreate load the saved playlist with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running detail fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored under "LastBad7Html". A live stream whose uri equals this value skips the
     * metadata request in onPrepareDialog.
     */
    volatile String lastBadUrl;
    /**
     * Static, so every instance shares one checker. It is used only by isParentReachable.
     */
    private static MivorioActivity.NavigationChecker themeHelper = new MivorioActivity.NavigationChecker();

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True when the track resources need expanding by the playlist manager. It decides between
     * loading and building in onCreate, enables the save in onStop and the ad notice in onRestart,
     * and it is kept in the instance bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrack is set, track 0 starts once both the playlist and the service
     * are available. refreshPlaylistView and onServiceConnected clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Each flag gates both adding its context-menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is forced into the toolbar with an icon; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareActionVisible = true;

    /**
     * ARGB tints recomputed by applyThemeColors. defaultIconTint colours the main controls and the
     * "on" state of shuffle and repeat, and tintColor colours their "off" state.
     */
    private int defaultIconTint = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * Toggled by the blinker runnable to alternate the current-time label's visibility.
     */
    private boolean blinkState = false;
    private final Handler uiHandler = new Handler();
    private static boolean enabledDefault = true;

    /**
     * Records a request for the refresh spinner made before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner when it finds this set, and the flag is kept in the
     * instance bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set in onCreate when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * serviceBinding is set just before bindService and stays true after connection, while
     * serviceBound is set in onServiceConnected. onStart binds only when both are false, and
     * onStop unbinds whenever serviceBinding is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Set when the cache service connects. onStop unbinds audioCacheConnection only when it is
     * true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSession cacheObserver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Ringtone request carried across the permission dialogs, the system settings screen and the
     * runtime permission callback. The type is 1 for ringtone, 2 for notification and 3 for alarm,
     * the track is a playlist position, and -1 in either field means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private int displayRotation = -1;
    /**
     * Track position from the launch intent's "AutoPlayTrack" extra, -1 for none.
     * refreshPlaylistView or onServiceConnected consumes it once, whichever finds both the
     * playlist and the service ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlaybackType playerType = PlaybackType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown by the adapter. It may be replaced by the manager's loaded or expanded list,
     * or by the service's own object when both are the same playlist.
     */
    private Playlist playlist;

    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether to overwrite the title, and it is saved in the instance bundle.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private View trackInfoView;

    /**
     * One Toast is created lazily and reused by showToast, with its text replaced on each call.
     */
    private Toast toast = null;

    private int toolbarColor;

    /**
     * -1 means not resolved yet. onCreate resolves it once through AppInfo, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int appNameResId = -1;

    /**
     * Dispatches by view id. Play hands the activity's playlist to the service and starts it at
     * the playlist's current index, or 0 with no playlist. Prev and next go to the service only
     * when it holds this playlist; otherwise they just move the local cursor and redraw the rows.
     * Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // Every path in this class that calls setPlaylist also resets startIndex to 0
                    // right after.
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev842139.app994826.extra.TRACK_INDEX", currentIndex);
                    serviceIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist already requires a non-null audioService holding this
                // playlist, so the service intent below can use it directly. Otherwise only the
                // local cursor moves and no playback starts.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffled, so the toggle turns it back
                // to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: a stored mode of ONE_TRACK becomes ALL_TRACKS with the
                // repeating_all_songs toast, and the next tap turns repeat off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
            }
        }
    }

    /**
     * Acts on the context-menu entries built by onCreateItemContextMenu. Groups 1 to 3 set
     * ringtone, notification or alarm sound, 4 shares, 6 shows track info, 11 downloads then
     * plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds
     * and resets cache progress, and 19 deletes the cached file. Item id -1 and unknown groups go
     * to the superclass. Known groups return true even when a guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem itemSelected) {
        int selected = itemSelected.getItemId();
        if (selected == -1) {
            return super.onContextItemSelected(itemSelected);
        }
        // The group id selects the action and the item id is the track position. onCreateItemContextMenu
        // adds entries with this layout.
        int type = itemSelected.getGroupId();

        switch (type) {
            case 1:
                // With write-settings access the flow goes straight to the storage permission
                // check. Without it, a dialog sends the user to the system settings screen, and
                // onActivityResult with request code 50 resumes from the pending fields.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(1, selected);
                    } else {
                        requestWriteSettingsPermission(1, selected);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(2, selected);
                    } else {
                        requestWriteSettingsPermission(2, selected);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(3, selected);
                    } else {
                        requestWriteSettingsPermission(3, selected);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selected);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            // An item with neither title nor uri gives empty text, so the share
                            // falls back to the app name wrapped in listening_to.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                    AudioItem item = playlist.getItem(selected);
                    if (item != null) {
                        pendingTrackInfoItem = item;
                        // pendingTrackInfoItem must be set before showDialog, because
                        // onPrepareDialog reads it to choose and start the fetch.
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selected);
                    // Only downloadable items that are not live streams can be cached. Other items
                    // are ignored without a message.
                    if ((item != null) && (item.isDownloadable()) && !item.type.isLiveStream()) {
                        // A fresh request code keeps the player PendingIntent from matching and
                        // reusing one created earlier for another track, since extras do not count
                        // when PendingIntents are compared.
                        int requestCode = IdGenerator.next();
                        Playlist cachedPlaylist = playlist;
                        String trackTitle = item.title;
                        // The player intent carries the track position, player type 0, the
                        // playlist id, the manager's action prefix and the title when non-empty.
                        // It also carries a PendingIntent that starts the manager's load of
                        // PLAYLIST_FILENAME.
                        Intent playerIntent = new Intent("com.mivorio.dev842139.app994826.audio.action.PLAY",
                                null, this, AudioService.class);
                        playerIntent.putExtra("com.mivorio.dev842139.app994826.extra.TRACK_INDEX", selected);
                        playerIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);

                        if (cachedPlaylist != null) {
                            playerIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYLIST_ID",
                                    cachedPlaylist.id);
                        }

                        playerIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio552363_PlaylistManager.getActionPrefix());

                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            playerIntent.putExtra("com.mivorio.dev842139.app994826.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio552363_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playerIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYLIST_LOAD_INTENT", loadPending);
                        PendingIntent playerPending = PendingIntent.getService(this, requestCode, playerIntent, 0);
                        // With the cache service bound, the download is requested directly with
                        // the player PendingIntent. Otherwise the same request goes through a
                        // DOWNLOAD intent with AUTOPLAY true and the PendingIntent as
                        // AUTOPLAY_INTENT.
                        if (playerPending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, playerPending);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev842139.app994826.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev842139.app994826.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev842139.app994826.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev842139.app994826.extra.AUTOPLAY_INTENT", playerPending);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selected);
                    if ((item != null) && (item.isDownloadable()) && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Same eligibility check as group 11, but with no player intent
                            // attached and AUTOPLAY false in the fallback intent.
                            audioCacheService.download(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev842139.app994826.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev842139.app994826.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.mivorio.dev842139.app994826.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service. There is no intent fallback here,
                // unlike download and delete.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(selected);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both start the selected track through playTrack.
                playTrack(selected);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop apply only when the service holds this playlist and the selected
                // row is its current track. Auto-start is switched off before the command is sent.
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selected)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selected)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean redraw = false;
                    // For the current track, the player rewinds to 0 and the cache progress is
                    // reset. For other tracks, only the cache progress is reset, and only when
                    // the cache service is bound. The list is redrawn only if something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selected)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(selected), 0);
                        }
                        redraw = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(selected), 0);
                        redraw = true;
                    }
                    if (redraw) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selected);
                    if (item != null) {
                        if (audioCacheService != null) {
                            // Deletes through the bound cache service, or through a DELETE intent
                            // carrying the item's uri when it is not bound.
                            audioCacheService.delete(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev842139.app994826.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev842139.app994826.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(itemSelected);
        }
        return true;
    }

    /**
     * Inflates the controls stub and wires its buttons to onClick, then sets up the recycler view.
     * It restores dialog and status state from the bundle and reads the autoplay extra. Finally it
     * either starts a manager load or expansion, or builds the playlist synchronously from
     * resource arrays, and ends with volume stream, ad, rotation and theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio552363_activity_title);

        // With View.NO_ID the inflated controls keep the id from their own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsInflated = controlsStub.inflate();
            if (controlsInflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields and looked up only when still null, the
        // same pattern updatePlayPauseButtons uses.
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

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean withTrackInfo;
        // withTrackInfo ends true when the bundle says the info dialog was showing or a fetch was
        // pending. It chooses the maximum playlist age below.
        if (savedInstanceState == null) {
            withTrackInfo = false;
        } else {
            withTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = withTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                withTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring statusText also repaints the title view through setTrackTitle.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading, no second request is sent. A fresh start only
        // recomputes playlistExpandable, and the refresh spinner is restarted if an expansion is
        // running. The result then arrives through PlaylistManagerReceiver.
        boolean isLoading = Audio552363_PlaylistManager.isLoading(this);
        if (!isLoading) {
            // An expandable list is loaded from the saved file by the manager service.
            // PLAYLIST_LOADED delivers it, and PLAYLIST_NOT_LOADED triggers startPlaylistExpand.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio552363_track_types, R.array.Audio552363_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a normal start accepts a saved file up to DateUtils.DAY_IN_MILLIS old,
                // while a start with track info pending passes 0.
                long maxAge = withTrackInfo ? 0L : MAX_PLAYLIST_AGE_MILLISECS;
                Intent loadIntent = new Intent("com.mivorio.dev842139.app994826.Audio552363.PlaylistManager.action.LOAD", null,
                        this, Audio552363_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                loadIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A list that needs no expansion is built right away from the four parallel
                // resource arrays, so the adapter can be created before any service connects.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio552363/playlist_4";
                builder = builder.fromResources(this,
                        R.array.Audio552363_track_files,
                        R.array.Audio552363_track_titles,
                        R.array.Audio552363_track_descriptions,
                        R.array.Audio552363_track_types);
                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences, so the rebuilt list keeps
                // the user's last choices.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The id is the class name, the same id startPlaylistExpand gives the list it
                // builds.
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                boolean fromResources = Playlist.isExpandable(this, R.array.Audio552363_track_types, R.array.Audio552363_track_files);
                playlistExpandable = fromResources;
                needRefreshAction = playlistExpandable;
            }
            if (Audio552363_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * TRACK_INFO_DIALOG inflates a view kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its fields. Its OK button and cancel both clear
     * showingTrackInfo. GETTING_TRACK_INFO_DIALOG is an indeterminate progress dialog whose cancel
     * stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dlg, int button) {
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
            }
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Removing the managed dialog drops the cached instance, so the next
                            // showDialog builds and prepares a fresh one.
                            Audio552363.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills five sections, each header, rule and
     * text shown only when its value is non-empty, and the title falls back to track_has_no_title.
     * For the progress dialog it starts the fetch suited to the pending item: live-stream
     * metadata, asset file details or stream details.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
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
                            // Restore the scroll position once the dialog is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadUrl skips the metadata request and
                    // shows only the basic title and description.
                    if (differsFromLastBadUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask.LoadCallback metadataListener = new Audio552363ShowTrackInfoCallback(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    // ShoutcastMetadata.empty() makes fillTrackInfo use the plain item title and
                    // leave the shoutcast section empty.
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                // The listener is built with the item and passed to whichever task below fetches
                // its details.
                TrackInfoListener infoListener = new Audio552363TrackInfoListener(this, item);
                // Asset tracks are read through a file descriptor from the APK's assets. If
                // opening fails, the fetch state is cleared and a runnable built with the item is
                // posted instead.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // Before the list loads, as in a dialog restored after rotation, the folder is
                        // the one every list is built with.
                        String folder = (playlist != null) ? playlist.folder : Playlist.ASSET_FOLDER;
                        // Example: folder "media" and uri "a.mp3" give "media/a.mp3", while a null
                        // or empty folder uses the uri alone.
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audio552363ShowInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read from their uri by
                // StreamTrackInfoLoader.
                StreamTrackInfoLoader uriTask = new StreamTrackInfoLoader(infoListener);
                trackInfoTask = uriTask;
                uriTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item no task starts, and a runnable is posted to the UI handler
            // instead.
            if (uiHandler != null) {
                uiHandler.post(new Audio552363ToastRunnable(this));
            }
        }
    }

    /**
     * Inflates the options menu, then either pins the share item to the toolbar or removes it. The
     * refresh item is kept and remembered in refreshMenuItem only when needRefreshAction is set,
     * so start and stop of the refresh spinner can swap its action view. A spinner requested
     * before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes. Example: ONE_TRACK checks
     * repeat_mode_single, and any mode other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A vibrant colour of -1 leaves the controls' background unchanged. The accent colour goes to
     * applyThemeColors, which derives a tint from the theme when it is also -1.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int accentColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552363_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        Resources resources = getResources();
        int id = R.array.activity_000_classes;
        String[] parentClassArray = resources.getStringArray(id);
        return parentClassArray;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Cancels any running detail fetch and clears the pending item and the service reference
     * before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists report the restart to AdManager.
        if (playlistExpandable) {
            AdManager.notifyRestart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and playlist cursor on every pause, so restoreScrollPosition can
     * return to the same rows.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Writes the keys onCreate reads back, so the names on both sides must match. While the info
     * dialog is showing, the scroll offset is read live from its scroll view, so the restored
     * dialog reopens at the same description line.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the playback type, then binds both services once and registers the three local
     * receivers, each only while its field is null. onStop releases all of them. refreshPlaybackUi
     * runs before any connection callback; audioService is cleared only in onDestroy, so after a
     * restart it may still hold the earlier reference here, and onServiceConnected repaints again
     * once connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackType(this);

        // serviceBinding is set before bindService so a repeated onStart does not bind twice. The
        // cache service binding shares this guard.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent actionIntent = new Intent("com.mivorio.dev842139.app994826.audio.action.START", null, this,
                    AudioService.class);
            actionIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
            bindService(actionIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track change and error broadcasts from
            // the audio service all go to AudioServiceReceiver.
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
            // Load, not-loaded, save, expand and error results from the playlist manager go to
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994826.Audio552363.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app994826.Audio552363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app994826.Audio552363.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app994826.Audio552363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app994826.Audio552363.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then cancels the cache
     * sync, unbinds both services and unregisters the receivers. titleView and seekBar are dropped
     * so the next lookup finds the current views, and the refresh spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio552363_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding stays true after connection, so it decides whether there is a binding to
        // release; both flags are then cleared so onStart binds again.
        if (serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(audioCacheConnection);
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

        titleView = null;
        seekBar = null;
        stopRefreshProgress();
        // A paused track's blink stops with the screen; the rebind on the next start restarts it.
        stopBlinking();
    }

    /**
     * Ignores every broadcast unless the bound service holds this playlist. STATE_CHANGED maps the
     * playback state onto the buttons, title, seek bar and blinking clock, then resyncs the cache
     * rows and redraws. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the
     * title, ERROR shows the message, and TRACK_CHANGED does nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio552363.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app994826.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app994826.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name, so the broadcast must
                // carry a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Audio552363.this.audioService != null) {
                            Audio552363.this.setTrackTitle(Audio552363.this.audioService.getNowPlayingText());
                        }
                        Audio552363.this.updatePlayPauseButtons(true);
                        Audio552363.this.stopBlinking();
                        if (Audio552363.this.seekBar != null) {
                            Audio552363.this.seekBar.setProgress(0);
                        }
                        Audio552363.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (Audio552363.this.seekBar == null) {
                            Audio552363.this.seekBar = (SeekBar) Audio552363.this.findViewById(R.id.seekbar);
                        }
                        if (Audio552363.this.seekBar != null) {
                            Audio552363.this.seekBar.setProgress(0);
                        }
                        Audio552363.this.setCurrentTimeText("0:00");
                        Audio552363.this.updatePlayPauseButtons(false);
                        Audio552363.this.stopBlinking();
                        // A stopped player blanks the title unless it is null or already the
                        // no_track text.
                        if ((Audio552363.this.statusText == null ||
                                Audio552363.this.statusText.equals(Audio552363.this.getString(R.string.no_track)))) {
                            break;
                        }
                        Audio552363.this.setTrackTitle("");
                        break;
                    case Playing:
                        Audio552363.this.refreshPlaybackUi();
                        Audio552363.this.updatePlayPauseButtons(true);
                        Audio552363.this.stopBlinking();
                        break;
                    case Paused:
                        Audio552363.this.updatePlayPauseButtons(false);
                        // While paused, the blinker flashes the current-time label until
                        // stopBlinking runs.
                        if (Audio552363.this.blinker != null) {
                            Audio552363.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change restarts the cache sync, so PLAYING, STREAMING and PAUSED
                // marks follow the player.
                Audio552363.this.startCacheSync();
                RecyclerView.Adapter adapter = Audio552363.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app994826.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio552363.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app994826.extra.SEEK_POSITION", 0);
                    Audio552363.this.seekBar.setProgress(position);
                    Audio552363.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev842139.app994826.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev842139.app994826.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Example: when the service is stopped and the title
                // currently reads anything other than no_track, a non-empty text is replaced by
                // "".
                if (title == null || title.length() == 0) {
                    title = Audio552363.this.getString(R.string.no_track);
                } else if (Audio552363.this.audioService != null &&
                        Audio552363.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        Audio552363.this.statusText != null &&
                        !Audio552363.this.statusText.equals(Audio552363.this.getString(R.string.no_track))) {
                    title = "";
                }
                Audio552363.this.setTrackTitle(title);
            } else if (!"com.mivorio.dev842139.app994826.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.mivorio.dev842139.app994826.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.mivorio.dev842139.app994826.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        Audio552363.this.setTrackTitle(errorText);
                    }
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

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Cancels any previous sync so only the latest pass reports back, and sets the activity
     * reference before execute because doInBackground reads it.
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
     * Background pass over the playlist that reconciles each cached entry with its file on disk
     * and with the player's current track. It returns whether any entry changed, and onPostExecute
     * redraws the rows only then. It reads the activity's playlist and service fields from the
     * worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio552363 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            int count;
            int i;
            boolean changed;
            boolean hasPlayingSong;
            Playlist currentPlaylist = activity.playlist;
            changed = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // The cache and auto-download switches are read once per pass.
                boolean cacheDefaultEnabled = CacheSettings.isCacheAvailable();
                boolean autoDownloadDefaultEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    hasPlayingSong = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, tracks are compared against
                    // AudioItem.empty(), and hasPlayingSong is false anyway.
                    AudioItem playingItem = hasPlayingSong ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    for (i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingSong = item.isSameTrack(playingItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // A file counts as present only when caching is enabled, the
                                    // entry has a non-empty path and that path exists. With
                                    // caching switched off, every pinned entry is treated as
                                    // missing and is unpinned.
                                    boolean fileExists = cacheDefaultEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getPath(uri)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheDefaultEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getPath(uri)).exists();
                                    // A DOWNLOADED entry whose file vanished drops back to NONE.
                                    // One that still has its file is pinned. Either way the
                                    // row is redrawn.
                                    if (fileExists) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED downloadable non-live track
                                // starts downloading. A PLAYING or STREAMING mark on any track
                                // other than the service's current one becomes STOPPED.
                                if (autoDownloadDefaultEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!hasPlayingSong || !isPlayingSong) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the player runs
                            // and PAUSED while paused. In any other player state, continue skips
                            // marking the pass as changed.
                            if (hasPlayingSong && isPlayingSong) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file reconciliation runs. continue skips
                    // setting changed for a pinned entry whose file still exists and for any entry
                    // that is neither pinned nor DOWNLOADED.
                    count = activity.playlist.size();
                    for (i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = cacheDefaultEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getPath(uri)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setPinned(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheDefaultEnabled && (activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getPath(uri)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled pass never redraws, so the adapter is refreshed only by the newest sync
            // and only when something changed.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Each run flips currentTimeView between visible and invisible. stopBlinking forces it back to
     * visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service position once a second and reposts itself on the seek bar while the player
     * is playing, so it stops on its own once playback ends or pauses. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The title is followed by available details in parentheses, e.g. title "Song", artist "A",
     * year "1999" gives "Song (A, 1999)"; album "B" and year "2001" alone give "Song (B, 2001)". A
     * shareable item appends a space and its uri. Without a title, the uri alone is used. The
     * result is wrapped in listening_to, unless it is empty, for which the callers share the app's
     * name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A shareable item gets a space and its uri after the title, e.g. "Song (A)"
                // followed by " " and the uri.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return (text.length() == 0) ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Stores the request, then checks storage permission. If it is missing, either a rationale
     * dialog or a direct request follows, using the type (1 to 3) as request code so
     * onRequestPermissionsResult can map the code back to a ringtone kind. If granted, the
     * ringtone is set at once and the pending fields are cleared.
     */
    private void checkPermissionAndSetRingtone(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingPermissionType when
                                        // OK is pressed, which holds the same type stored on
                                        // entry.
                                        ActivityCompat.requestPermissions(Audio552363.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);
                                        return;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                setRingtoneFromItem(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Stores the request and explains why write-settings access is needed. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles.
     * Cancel, the negative button and any other button clear the pending request.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev842139.app994826"));
                                Audio552363.this.startActivityForResult(settingsIntent, 50);
                                return;
                            }
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the DialogInterface button
     * constant.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the fetch state, then posts the dialog swap to uiHandler. The handler is created with
     * the activity, so the swap runs on its thread whichever thread the callback uses. The swap
     * removes the progress dialog, fills the fields, resets the scroll to the top and shows the
     * info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * With real metadata, compared by reference against ShoutcastMetadata.empty(), the title gains
     * two line separators and the current song title when that is non-empty. The shoutcast section
     * gets five lines: status, current and unique listeners, peak, maximum and bitrate. Artist,
     * album and year are blanked so onPrepareDialog hides those sections, and the description
     * comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String shoutcast;
        if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                    ? (item.title + lineSeparator + lineSeparator + metadata.getSongTitle())
                    : item.title;
            shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean differsFromLastBadUrl(String uri) {
        // A null uri never differs, so a live item without a uri never triggers a metadata
        // request. A null lastBadUrl differs from every non-null uri.
        if (uri != null) {
            if (!uri.equals(lastBadUrl)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Private preferences file holding the PLAYLIST_MODE and REPEAT_MODE choices.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev842139.app994826.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            // An unset key yields OFF. valueOf throws if the stored name is not a RepeatMode
            // constant, so only mode.name() values should be written.
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        return mode;
    }

    /**
     * The stored preference wins. The playlist, then the service, then OFF are consulted only when
     * no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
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

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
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

    /**
     * Handles the toolbar and overflow items. Share builds text from the service or the playlist,
     * stop sends the stop action, and the shuffle and repeat entries apply their mode without a
     * toast. Refresh saves the list position and re-expands the playlist. Items left unhandled go
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlayingText = "";
                // A service with a track supplies its current title, unless it reads "no track",
                // plus the uri of a shareable item. Otherwise the playlist's current track is used.
                // Empty text falls back to the app title.
                if ((audioService != null) && audioService.hasTrack()) {
                    String listeningTitle = audioService.getNowPlayingText();
                    if ((listeningTitle != null) && (listeningTitle.length() > 0) && !listeningTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, listeningTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += current.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // This entry only reports no_current_track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes from the menu need a loaded playlist; without one the item falls
                // through to the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                saveScrollPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            default:
                break;
        }
        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), together with
     * the playlist's playback state name and cursor. commit writes synchronously, so the values
     * are on disk before the activity continues pausing.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        AudioService.PlaybackState playerState = playlist.playbackState;
                        editor.putString(PLAYER_STATE, playerState.name());

                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt(CURRENT_TRACK, currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the saved row, or to the top when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Puts the progress layout into the refresh item's action view when the item exists. Otherwise
     * it sets startProgressWhenReady so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the action view and any deferred start, so a spinner requested before the menu
     * existed does not appear afterwards.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the long-press menu with the action as group id and the position as item id, the
     * layout onContextItemSelected decodes. The ringtone entry also needs telephony, and the
     * track-info entry and header title need a readable item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
            // The track groups 11 to 19 appear only where their handler in onContextItemSelected acts.
            if (item != null) {
                PlaylistAdapter.addTrackActions(menu, position, item, isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position), audioService, audioCacheService);
            }
        }
    }

    /**
     * Request code 50 comes back from the write-settings screen. The result code is not consulted;
     * access is re-read with canWriteSettings, and the ringtone flow resumes only when both
     * pending values are still set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                        checkPermissionAndSetRingtone(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connect it takes the service from the binder, repaints the controls and resumes blinking
     * if this playlist is paused. A service with no or an empty playlist receives ours without
     * auto-start. One holding the same playlist has its object adopted here and in the adapter, so
     * both share one cursor and state. A different playlist is left alone. Any autoplay request is
     * then honoured and the indicators are redrawn.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Audio552363.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio552363.this.serviceBound = true;

            Audio552363.this.refreshPlaybackUi();

            if ((Audio552363.this.audioService != null) && Audio552363.this.isPlayingCurrentPlaylist() &&
                    (Audio552363.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (Audio552363.this.blinker != null) {
                    Audio552363.this.blinker.start();
                }
            }

            if ((Audio552363.this.playlist != null) && (Audio552363.this.audioService != null)) {
                Playlist servicePlaylist = Audio552363.this.audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    Audio552363.this.audioService.setPlaylist(Audio552363.this.playlist);
                    Audio552363.this.audioService.startIndex = 0;
                    Audio552363.this.audioService.setAutoStart(false);
                } else {
                    if (Audio552363.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio552363.this.playlist = servicePlaylist;
                        Audio552363.this.audioService.startIndex = 0;
                        Audio552363.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio552363.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // autoPlayTrack takes priority over autoPlayPending, and both are cleared once a
                // track is started here.
                if (Audio552363.this.autoPlayTrack >= 0) {
                    Audio552363.this.playTrack(Audio552363.this.autoPlayTrack);
                    Audio552363.this.autoPlayTrack = -1;
                    Audio552363.this.autoPlayPending = false;
                } else if (Audio552363.this.autoPlayPending) {
                    Audio552363.this.playTrack(0);
                    Audio552363.this.autoPlayPending = false;
                }
            }

            Audio552363.this.updateShuffleIndicator(getShuffleMode());
            Audio552363.this.updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            Audio552363.this.serviceBound = false;
        }
    };

    /**
     * On connect it merges entries from "audio_cache.dat", sets "Audio552363_cache.dat" as the
     * current store, then runs a cache sync so the rows reflect the cache at once.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Audio552363.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio552363.this.cacheBound = true;
            Audio552363.this.audioCacheService.loadAndMerge("audio_cache.dat");
            Audio552363.this.audioCacheService.setCurrentName("Audio552363_cache.dat");
            Audio552363.this.startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Audio552363.this.cacheBound = false;
            Audio552363.this.cacheObserver = null;
        }
    };

    /**
     * From API 23 writing system settings needs the user's grant, checked with
     * Settings.System.canWrite. Earlier versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The request code is the ringtone type stored by checkPermissionAndSetRingtone. On a grant
     * the pending track is set as that kind, and the pending fields are cleared on every path,
     * including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid index, not a live
     * stream, and telephony when a ringtone is asked for. Each failure shows its own toast.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtoneFromItem(int selectedIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(selectedIndex)) {
                item = playlist.getItem(selectedIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev842139.app994826.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev842139.app994826.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev842139.app994826.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value throws,
     * and the callers in this class pass only those three.
     */
    private String getRingtoneTypeLabel(int type) {
        int typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String typeName = getString(typeLabel);
        return typeName;
    }

    /**
     * A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(externalStorageState);
        return mounted;
    }

    /**
     * Looks up the seek bar again on each call. When the service holds this playlist, it enables
     * the bar, sets its range and the times, fills an empty or no_track title, starts the
     * once-a-second updater while playing and attaches the seek listener. Otherwise it resets bar,
     * times, buttons and title to the idle state and redraws the rows.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar range is the track duration, so positions from
                    // getPosition and values passed to seekTo share its units.
                    seekBar.setMax(audioService.getDuration());
                    if ((titleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    // A position or duration of -1 is shown as "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls from the updater
                        // and the receivers also fire this callback and would otherwise seek the
                        // player back to where it already is.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. It forces the label visible so
     * blinking cannot stop with it hidden.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible, and pause shows only when the player is playing
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean currentPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view is found, so the text is still saved and
        // compared later.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, apply the stored shuffle and
     * repeat modes, sync it into the service, rebind the adapter and redraw the indicators. LOADED
     * also saves the list back, repaints the controls and resumes blinking. EXPANDED stops the
     * refresh spinner. NOT_LOADED starts an expansion, ERROR stops the spinner for
     * ERROR_EXPANDING, and SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean keepPlaying;
            if ("com.mivorio.dev842139.app994826.Audio552363.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // keepPlaying is computed before the swap, against the old list. Example: a
                // service with no playlist gives true, so the new list is handed over afterwards.
                keepPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio552363_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back through the manager with the modes just applied.
                    savePlaylistToFile();
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app994826.Audio552363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.mivorio.dev842139.app994826.Audio552363.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                keepPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio552363_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.mivorio.dev842139.app994826.Audio552363.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app994826.Audio552363.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // valueOf throws when the status extra is not a PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a new playlist to the service while keeping the playing track. If the service's list
     * differs in content but is the same playlist, the new list's cursor goes to the service's
     * current track: first the same index, then a search by item, then by uri. Example: the
     * service is at index 3 on track X and the new list has X at 5, so the cursor becomes 5. A
     * service list of another playlist is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Both callers assign newPlaylist to the playlist field first, so this compares
                // the service's list with the new one.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new list takes the service's playback state so its rows can show it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Every path except the early return above hands the new list to the service with
            // startIndex reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Moves the cursor and reads the item from the adapter. With both an item and a service, it
     * hands the playlist over and starts the play action at that position. titleView is dropped so
     * the next title update looks the view up again, and the service is bound if not yet
     * connected, or the controls are repainted.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("com.mivorio.dev842139.app994826.extra.TRACK_INDEX", position);
            startService(playerIntent);

            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses tintColor to show shuffle off. SHUFFLE keeps the icon
     * and uses defaultIconTint to show it on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = defaultIconTint;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the local list and shuffles it for SHUFFLE. The service's list gets the
     * mode too, but is shuffled only when it does not already have the same tracks as the local
     * list. The choice is persisted for getShuffleMode, and the toast shows only when a message is
     * passed, as from the shuffle button.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            boolean same = (playlist != null) ? servicePlaylist.hasSameTracks(playlist) : false;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && !same) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain icon with tintColor. ONE_TRACK switches to the repeat-one icon, and
     * ALL_TRACKS keeps the plain icon; both end with defaultIconTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultIconTint;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = defaultIconTint;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service, the local list, the indicator and the stored preference together, so
     * getRepeatMode and the player agree. The toast shows only when a message is passed.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast, so quick successive mode changes replace the shown text rather than
     * stacking.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * With -1 the base tint is a readable colour derived from the toolbar theme; when that theme
     * does not resolve (0), the previous defaultIconTint stays. tintColor blends the theme colour
     * with the base tint, or equals it without a theme. The main controls and times take the base
     * tint, and shuffle and repeat take tintColor until their indicators are redrawn.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(Audio552363.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getReadableColor(ThemeUtils.getThemeColor(Audio552363.this, toolbarTheme));
                defaultIconTint = color;
            }
        } else {
            defaultIconTint = color;
        }
        tintColor = defaultIconTint;

        int toolbarTheme = ThemeUtils.resolveThemeAttr(Audio552363.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.blendColor(ThemeUtils.getThemeColor(Audio552363.this, toolbarTheme),
                    defaultIconTint);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(defaultIconTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultIconTint);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(defaultIconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultIconTint);
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
     * list position. With the service bound, a pending autoplay starts only if the service is
     * stopped, or paused on another playlist. autoPlayPending stays untouched when there is no
     * service or no autoplay request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio552363));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay fires only when the service is stopped, or paused on a different
                // playlist. autoPlayTrack is cleared whether or not it played.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsSame)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The list is handed over through the manager's static setter before the SAVE intent starts,
     * because the intent carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.mivorio.dev842139.app994826.Audio552363.PlaylistManager.action.SAVE", null,
                this, Audio552363_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio552363_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Registers an empty list carrying the name, modes and the class-name id, and passes the four
     * resource-array ids for the manager to fill it from. It asks for a save once expanded and
     * starts the refresh spinner, which PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.mivorio.dev842139.app994826.Audio552363.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio552363_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio552363/playlist_4";
        playlistBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();

        Audio552363_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio552363_track_files);
        expandIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio552363_track_titles);
        expandIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio552363_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio552363_track_types);
        expandIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshProgress();
    }
}
