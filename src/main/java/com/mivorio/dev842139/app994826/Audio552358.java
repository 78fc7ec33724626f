/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService for playback while a bound AudioCacheService keeps per-track cache
 * records. Buttons, menus and list clicks turn into intents sent to the services. Results come
 * back as local broadcasts, whose receivers update the seek bar, time texts, title, play and pause
 * buttons, and the list. The playlist field is shared with the service: when both describe the
 * same playlist, the activity adopts or hands over one object, and isPlayingThisPlaylist gates
 * most screen updates. Binding happens in onStart and unbinding in onStop, so audioService and
 * cacheService can be null at many points. Setting a sound runs a write-settings check, then a
 * storage permission request, and pendingType and pendingIndex carry the request across the
 * dialogs and callbacks.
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

import com.mivorio.dev842139.app994826.AudioService.PlaybackState;
import com.mivorio.dev842139.app994826.Playlist.RepeatMode;
import com.mivorio.dev842139.app994826.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio552358 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * String resource id of the app name, used in share texts. -1 until onCreate sets it.
     */
    int appNameRes = -1;
    /**
     * Request code of a sound-setting request that is waiting on a dialog, a permission prompt or
     * the system settings screen. The value -1 means none is waiting. It is set together with
     * pendingIndex and always cleared together with it, so a maintainer should never reset one
     * without the other.
     */
    private int pendingType = -1;
    /**
     * List position of the track whose sound-setting request is waiting.
     * onRequestPermissionsResult reads it rather than any value carried in the result, because the
     * permission request itself carries only the type as its request code.
     */
    private int pendingIndex = -1;

    private static boolean enabledByDefault = true;

    /**
     * Replaced from PodcastPreferences.getPlaybackType each time onStart runs. Until the first
     * start it holds STREAM.
     */
    private PlaybackType playerMode = PlaybackType.STREAM;

    /**
     * A single Toast created lazily by showToast and then reused. Repeated taps on the shuffle or
     * repeat indicator change the text of this one object rather than building a new toast for
     * each tap.
     */
    private Toast toast = null;

    /**
     * Stores type and index first, because the permission answer arrives later in
     * onRequestPermissionsResult, which reads pendingIndex. When storage write access is already
     * granted, the matching sound is set at once and the pending values are cleared. Otherwise the
     * user either sees an explanation dialog or gets the system prompt directly. The type is
     * reused as the permission request code, so it must be one of the three PERMISSION_REQUEST
     * constants.
     */
    private void saveWithStoragePermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // This is true once the user has denied the permission before, so an explanation is
            // shown first and the system prompt only follows a positive answer.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The positive button asks for the permission with pendingType as the
                        // request code, so the answer lands in the matching case of
                        // onRequestPermissionsResult. Any other button leads to clearing the
                        // pending values.
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio552358.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;
                            // This case has no break and falls into default, so pressing cancel
                            // and any other button both clear the pending type and index.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // cancel
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No explanation is needed here, so the system prompt appears at once. Its result
                // uses pendingIndex, which was set at the top of this method.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // request codes map to the ringtone types
            switch (type) {
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after a direct dispatch. A type that matches no case sets no sound but still
            // clears the pending state.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Builds the share text "listening to ..." for one item. With a title and album "A", artist
     * "B", year "Y" and URL "u", the text is "T (A, B, Y) u". With artist only it is "T (B) u".
     * With no title only the URL is used. A null item or an empty title with no URL gives an empty
     * string, for which the callers share the app's name.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Stays empty when the item is null, or when it has neither a title nor a URL. The final
        // return keeps it empty in that case.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // Without a title, the URL alone becomes the text, whether or not the item is
            // shareable.
            if (title == null || title.length() <= 0) {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis is added only when at least one of album, artist or year is
                // present. Album first, then artist, then year, joined by ", ". For example, album
                // "A" and year "Y" with no artist give "T (A, Y)", and year alone gives "T (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += (", " + artist);
                        }
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += (", " + year);
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // Only a shareable item gets its URI appended after a space. A non-shareable item
                // yields just the title and its parenthesis.
                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        text = title + " " + audioItem.uri;
                    } else {
                        text = title + audioItem.uri;
                    }
                } else {
                    text = title;
                }
            }
        }
        // The listening_to format string wraps the text. An empty result is returned unformatted
        // so that callers can detect it by length and share the app's name instead.
        return (text.length() == 0) ? "" : this.getString(R.string.listening_to, text);
    }

    /**
     * Called when track info has been fetched. It first clears the task and pending item, because
     * the fetch is over and onSaveInstanceState must not save a finished request. The dialog work
     * is posted to handler, which was created on the activity's thread, so the views are touched
     * there whichever thread delivered the result.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    // Removes the progress dialog (id 3) before showing the info dialog (id 2).
                    // removeDialog also discards the progress dialog, so the next showDialog(3)
                    // builds a new one through onCreateDialog.
                    removeDialog(3);
                    String shoutcast = "";
                    String lineSeparator = System.getProperty("line.separator");
                    // The metadata is compared with ShoutcastMetadata.empty() by reference. Only
                    // null or that exact object takes the no-metadata branch, where the title is
                    // used alone and the shoutcast text stays empty.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = trackItem.title;
                    } else {
                        if (metadata.getSongTitle().length() > 0) {
                            // The song title follows the title after a blank line, and only when
                            // it is non-empty.
                            trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // Builds five lines joined by the platform line separator: online or
                        // offline status chosen by metadata.online != 0, then current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate.
                        shoutcast = Audio552358.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + Audio552358.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + lineSeparator
                                + Audio552358.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineSeparator
                                + Audio552358.this.getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSeparator
                                + Audio552358.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so that onPrepareDialog hides their rows.
                    // This call fills only the title, description and shoutcast texts.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // A new info dialog starts scrolled to the top. onSaveInstanceState later
                    // overwrites this with the live scroll position so that a recreated dialog
                    // reopens where it was.
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the views only
                    // while showingTrackInfo is true. The OK button or a cancel clears it again.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(trackItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadUrl. A null URL gives false. For
     * example, with lastBadUrl null and url "s", the result is true. In onPrepareDialog, a false
     * result for a live stream skips the network fetch and shows empty metadata instead.
     */
    private boolean isNewBadUrl(String url) {
        boolean isNew = false;
        if (url != null) {
            if (!url.equals(lastBadUrl)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * An accentColor of -1 means: derive a readable color from the toolbar theme attribute; any
     * other value is used as the active tint directly. If the attribute does not resolve (returns
     * 0) and accentColor is -1, activeTintColor keeps its previous value. The inactive tint is the
     * toolbar base color blended with the active tint. Transport controls and time texts get the
     * active tint, while shuffle and repeat start inactive until their update methods repaint them
     * by mode.
     */
    private void applyTheme(int accentColor) {
        if (accentColor == -1) {
            int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                activeTintColor = ThemeUtils.getReadableColor(ThemeUtils.getThemeColor(this, attr));
            }
        } else {
            activeTintColor = accentColor;
        }
        // Starts equal to the active tint, so that it is still defined when the toolbar theme
        // attribute cannot be resolved and no blend takes place.
        inactiveTintColor = activeTintColor;
        int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            int inactiveBaseColor = ThemeUtils.getThemeColor(this, attr);
            inactiveTintColor = ThemeUtils.blendColor(inactiveBaseColor, activeTintColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeTintColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeTintColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeTintColor);
        }
    }

    /**
     * Request codes double as pending types. They must not collide with
     * WRITE_SETTINGS_PERMISSION_CODE.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;

    /**
     * Request code for the system write-settings screen opened with startActivityForResult.
     * onActivityResult recognizes the return by this value.
     */
    private static final int WRITE_SETTINGS_PERMISSION_CODE = 50;

    /**
     * Keys in the activity's own getPreferences store, written by saveListPosition. Only the list
     * index is read back, by restoreListPosition.
     */
    private final static String EXTRA_LIST_INDEX = "listIndex";
    private final static String EXTRA_PLAYER_STATE = "playerState";
    private final static String EXTRA_CURRENT_TRACK = "currentTrack";

    /**
     * Static, so one checker serves every instance of this screen. isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();

    /**
     * At any time updatePlayPauseButtons leaves exactly one of these two visible. Both are looked
     * up lazily and cached.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Looked up again by refreshPlaybackState and set to null in onStop. Its maximum is the
     * service's duration, so progress uses the same units as getPosition and seekTo.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Mirrors the last text passed to setTrackTitle, even when the view is missing. Comparing it
     * with the no_track string decides whether later updates may overwrite or clear the title. It
     * is saved and restored with the instance state.
     */
    private String statusText;
    private TextView trackTitleView;

    /**
     * Control which context menu actions are added and which are acted on. The ringtone entry also
     * requires telephony, checked when the menu is built.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true, the toolbar share item is shown as an action with its own icon. When false, the
     * item is removed from the menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Blink phase for the current-time view. Each tick applies this visibility and then flips it,
     * so the view alternates between visible and invisible.
     */
    private boolean timeVisible = false;

    /**
     * Null until the playlist is built in onCreate or arrives from the playlist manager. It can
     * also be replaced by the service's own object in onServiceConnected when both describe the
     * same playlist.
     */
    private Playlist playlist;

    private final Handler handler = new Handler();

    /**
     * Toggles the current-time view each time the blinker fires, to show a paused track.
     * stopTimeBlink leaves the view visible.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * The three receivers are registered in onStart only while their fields are null, and
     * unregistered and nulled in onStop. This way each visible period holds exactly one
     * registration of each.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Set when the binding connects and nulled in onDestroy. Every use checks for null, because
     * broadcasts and clicks can arrive before the first connection completes.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from connection until disconnection or onStop. bindingStarted is true
     * from the bindService call until onStop, and it stops onStart and playTrack from binding
     * twice.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * True from the cache connection until disconnection or onStop. onStop unbinds the cache
     * service only when this is set.
     */
    private boolean cacheConnected;

    private AudioCacheService cacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession pendingRequest;

    /**
     * On connection it syncs the screen with the service and restarts the blink for a paused track
     * of this playlist. It then reconciles playlists: an empty service receives this playlist, and
     * a service holding the same playlist has its object adopted here. Last, it runs any pending
     * autoplay or resume and repaints the mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackState();
            if (audioService != null && isPlayingThisPlaylist()) {
                PlaybackState state = audioService.getPlaybackState();
                if (state == PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks receives this playlist with autostart off, so binding
                // by itself does not start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds the same playlist, this activity adopts the
                    // service's instance and points the adapter at it, so list highlights follow
                    // the service's index and state. A service holding a different playlist is
                    // left untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An autoplay track from the launching intent takes priority over a pending
                // resume. Both are cleared after use, so a later reconnection does not play them
                // again. For example, an AutoPlayTrack extra of 2 plays track 2 once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            // Both modes are read from the stored preferences first, so the indicators show the
            // saved choice even when the service's playlist holds other modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection it merges the shared cache data file named audio_cache.dat, then sets this
     * screen's own file name. After that it starts a cache sync so the list shows each track's
     * cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheConnected = true;
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.setCurrentName("Audio552358_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            pendingRequest = null;
        }
    };

    /**
     * Has an empty onReceive, so any broadcast it receives changes nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions. Both actions are matched, but
     * neither branch acts on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app994826.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev842139.app994826.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the answers to load, expand and save requests sent to Audio552358_PlaylistManager. A
     * loaded or expanded playlist replaces the current one, keeps the current shuffle and repeat
     * modes, and is attached to the service. A failed load falls back to expansion. An expansion
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because isSamePlaylist must
                // compare the service against the playlist that was showing. True also when the
                // service holds no playlist at all.
                boolean servicePlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Both modes are read before the field is replaced, because getShuffleMode and
                // getRepeatMode fall back to the old playlist's fields. The loaded playlist then
                // takes these modes, so a reload does not reset shuffle or repeat.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is fetched through the manager's static accessor; the
                // broadcast itself carries no playlist.
                Playlist loadedPlaylist = Audio552358_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved straight after loading. savePlaylist sets the manager's current
                    // playlist to this one before starting the save.
                    savePlaylist();
                    // If the service was playing the old playlist, or held none, it is given the
                    // new object and restarts from index 0.
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Re-reads position, duration and title from the service now that the playlist
                    // has changed, and restarts the blink if this playlist is paused.
                    refreshPlaybackState();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that brings no playlist starts an expansion from the resource arrays. Its
                // result comes back here as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that there is no save here and no playback
                // refresh.
                boolean servicePlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio552358_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner started by expandPlaylist stops whether or not a playlist came back.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not
                // one of its constants. A missing extra is skipped by the null check.
                String statusString = intent.getStringExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only ERROR_EXPANDING is handled: it stops the spinner that
                        // expandPlaylist started. Every other status is ignored.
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist, so playback
            // started from another screen does not change this screen's controls or title.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app994826.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev842139.app994826.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing, and
                // IllegalArgumentException for a name that is not a PlaybackState constant.
                switch (PlaybackState.valueOf(stateString)) {
                    // Preparing shows the service's title and the pause button, stops any blink,
                    // and resets the seek bar and time to zero before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar field is null after onStop, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // After a stop the title is cleared, unless it already shows the no_track
                        // text. For example, "Song A" becomes "", while the no_track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing triggers a full refresh, which re-reads duration and position and
                    // starts progressUpdater.
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and makes the current time blink until a later
                    // state change stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // After every state change the cache records are resynced, because the current
                // track's PLAYING, PAUSED or STREAMING state follows the player. The list is then
                // redrawn.
                startCacheSync();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev842139.app994826.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent. It is applied to the seek bar
                    // and the time text, which keep the same units as the seek bar's maximum.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app994826.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.mivorio.dev842139.app994826.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev842139.app994826.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A non-empty text that arrives while
                // the service is stopped becomes "", unless the title already shows no_track,
                // which matches the clearing done in the Stopped case.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // An error message replaces the title. A missing message leaves the title unchanged.
            if ("com.mivorio.dev842139.app994826.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app994826.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service, carrying over the service's current track and playback
     * state when the service already holds the same playlist. If the service's playlist is neither
     * isEqualTo the field (callers set the field to newPlaylist first) nor isSamePlaylist
     * newPlaylist, it returns without attaching. Nothing happens without a service or with a null
     * newPlaylist.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only while the new playlist holds the item
                    // being played there. Otherwise the item is looked up in the new playlist,
                    // first by item and then by URL, because a reloaded playlist holds new item
                    // objects.
                    if (currentIndex == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index found in neither way stays -1 and is rejected here, so the new
                    // playlist keeps its own index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service has a playlist, including when
                // it was isEqualTo the field and the index step was skipped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist yet; then no index or state is copied
            // first.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button id. Back or an outside
     * touch goes to cancelListener instead, so callers must clear their state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the user to allow changing system settings, needed before a sound can be set. The
     * result comes back through onActivityResult with WRITE_SETTINGS_PERMISSION_CODE.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch(i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS with this package's URI opens the switch
                        // for this app. onActivityResult then checks canWriteSettings again rather
                        // than reading the result code.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app994826"));
                        Audio552358.this.startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * A missing key yields OFF; null comes back only when the preferences object is null.
     * RepeatMode.valueOf throws IllegalArgumentException if the stored text is not a constant
     * name.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(value);
        }
        return mode;
    }

    /**
     * A missing key yields SEQUENTIAL. The stored text must be a ShuffleMode constant name, or
     * valueOf throws IllegalArgumentException.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(value);
        }
        return mode;
    }

    /**
     * The stored preference wins. The playlist, then the service, then SEQUENTIAL are used only
     * when loading returned null. For example, with nothing stored the default SEQUENTIAL comes
     * back even if the playlist holds SHUFFLE.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: stored preference first, then playlist, service and OFF when
     * loading returned null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the local playlist, repaints the indicator, stores the
     * mode under REPEAT_MODE with a synchronous commit, and shows the toast only when its text is
     * non-empty. The menu handlers pass null, so they show no toast.
     */
    private void setRepeatMode(RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Turning shuffle on shuffles the local playlist. The service's playlist is also shuffled, but
     * only when there is no local playlist or the two do not have the same tracks. Turning shuffle
     * off only sets the mode fields; any reordering is up to Playlist. The mode is then stored
     * under PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * OFF shows the repeat icon with the inactive tint. ONE_TRACK shows the repeat-one icon with
     * the active tint. ALL_TRACKS shows the repeat icon with the active tint, which is the last
     * filter set in that case.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps whatever icon is already shown. The other modes set
     * the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reacts only to changes made by the user. The service seeks only when it plays this playlist,
     * but the time text follows the drag either way.
     */
    private SeekBar.OnSeekBarChangeListener onSeekChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Reschedules itself every 1000 ms while the service is playing, and stops rescheduling once
     * playback pauses or stops. refreshPlaybackState starts it again. A position of -1 is passed
     * to the seek bar as is and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the seek bar again each time, because onStop drops the field. Without a service, or
     * with the service on another playlist, every control resets to an idle state. Otherwise the
     * controls take duration, position, title and the playing state from the service, and progress
     * updates start when it is playing.
     */
    private void refreshPlaybackState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when its view is not yet cached, no text is
                    // recorded, or it shows no_track. This way a title set by a broadcast or
                    // restored from saved state is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" rather than a formatted negative time.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(onSeekChanged);
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Pause is visible only when isPlaying is true and the service holds this playlist; otherwise
     * play is visible. Callers may therefore pass the raw service state without checking the
     * playlist first.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is found once and then cached. A missing view makes the call do nothing.
     */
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
     * statusText is updated even when the view is missing, so later comparisons and the saved
     * state still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for a ringtone, the device has telephony. Each failure shows
     * its own long toast. On success SetRingtoneService is started with the item, the playlist
     * folder and the type. Its outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type) {
        if (Audio552358.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type is refused on a device without telephony;
                        // notification and alarm sounds still go ahead.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev842139.app994826.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev842139.app994826.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev842139.app994826.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * A null TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE yields false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Below API 23 there is no per-app write-settings switch, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onItemClick(int index) {
        // A negative index from the adapter is ignored.
        if (index >= 0) {
            playTrack(index);
            Audio552358.getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets the playlist's current index, reads the item through the adapter, hands the playlist to
     * the service and sends a play intent with TRACK_INDEX. Nothing is sent before the service has
     * connected once, because audioService is null then. When the binding was lost it binds again
     * with the same intent; otherwise it refreshes the controls at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = ((PlaylistAdapter)recyclerView.getAdapter());
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app994826.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropped so that the next setTrackTitle looks the view up again, and
            // refreshPlaybackState treats the title as replaceable.
            trackTitleView = null;
            if (!serviceBound) {
                bindingStarted = true;
                this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * Leaves the time visible after stopping, so a stop that lands in the hidden phase does not
     * leave the time blank. It acts only once the time view has been cached.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null) {
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the playlist isSamePlaylist the
     * service's one. Most controls use this to decide whether to act on the service or on the
     * local playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlaying;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns the string array activity_000_classes from resources.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String parents[] = null;
        boolean addClasses = true;
        if (addClasses) {
            parents = this.getResources().getStringArray(R.array.activity_000_classes);
        }
        return parents;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552358_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Dialog 2 state. It is filled by showTrackInfo, read by onPrepareDialog, and saved and
     * restored with the instance state so a rotated dialog shows the same text.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as the parcelable "GettingTrackInfo", and
     * onCreate restores it so a rotation during a fetch is not lost.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when the result reaches showTrackInfo.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared with item URLs by isNewBadUrl and kept across recreation under "LastBad7Html".
     * Being volatile, a write from any thread is seen by later reads on other threads.
     */
    volatile String lastBadUrl;

    /**
     * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only while
     * this is set.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next service connection or list refresh plays track 0 if the service is
     * stopped or paused on another playlist. onCreate starts it as false.
     */
    private boolean resumePending;
    /**
     * Chooses the load-from-file path in onCreate, and makes onStop save the playlist and
     * onRestart notify AdManager.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;

    /**
     * The toolbar refresh item. It is null until the menu is created, and stays null when the item
     * is removed.
     */
    private MenuItem refreshAction;

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. refreshList or
     * onServiceConnected consumes it, whichever has both a playlist and a service first.
     */
    private int autoPlayTrack = -1;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. Autoplay or resume runs here only when the service is already
     * connected; otherwise onServiceConnected handles it.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio552358);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only while the service is stopped, or is paused on a different
                // playlist. Either way the requested track is consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (resumePending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // Reached only after an autoplay or resume attempt. The bare return above skips it
            // when nothing was pending.
            resumePending = false;
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. It is separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getAppPrefs() {
        return this.getSharedPreferences("com.mivorio.dev842139.app994826.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With no saved entry the list scrolls to position 0.
            int index = prefs.getInt(EXTRA_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored. When no row is fully visible the result is
            // -1, which is saved as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(EXTRA_LIST_INDEX, index);
                    if (playlist != null) {
                        // The playback state name and current index are also written, under
                        // playerState and currentTrack.
                        editor.putString(EXTRA_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(EXTRA_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when a spinner was requested before the refresh item existed. onCreateOptionsMenu then
     * starts it. It is saved as "StartProgressWhenActionReady" so a rotation during an expansion
     * keeps the spinner.
     */
    private boolean progressPending;

    /**
     * Replaces the refresh item's icon with the refresh_progress layout. Without the item it only
     * records the request in progressPending.
     */
    private void startRefreshSpinner() {
        if (refreshAction != null) {
            MenuItem item = refreshAction;
            android.support.v4.view.MenuItemCompat.setActionView(item, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clearing the action view brings back the item's icon. The pending flag is cleared in any
     * case, so a spinner requested before the menu existed is dropped too.
     */
    private void stopRefreshSpinner() {
        if (refreshAction != null) {
            MenuItem item = refreshAction;
            android.support.v4.view.MenuItemCompat.setActionView(item, (View) null);
        }
        progressPending = false;
    }

    /**
     * Registers a playlist built from name, expand policy, modes and id only, without
     * fromResources, as the manager's current playlist. It then sends the ids of the four resource
     * arrays and the file name with SAVE_AFTER_EXPANDING set. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio552358_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same name as the playlist built directly in onCreate, so both describe one playlist.
        builder.name = "Audio552358/playlist_0";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio552358_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552358_track_files);
        intent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552358_track_titles);
        intent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552358_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552358_track_types);
        intent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", "Audio552358_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        startRefreshSpinner();
    }

    /**
     * The manager reads the playlist to save from its static current playlist, so that must be set
     * before the service starts. The file name matches the one used for loading.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.action.SAVE", null, this, Audio552358_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", "Audio552358_playlist.json");
        Audio552358_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(saveIntent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // A color of -1 leaves the controls' background unchanged; the accent still goes to
        // applyTheme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(accentColor);
    }

    /**
     * The display rotation recorded once in onCreate; -1 when no display was returned.
     */
    private int initialRotation = -1;

    /**
     * Inflates the music controls and wires their click listener, sets up the list, restores saved
     * dialog and title state, and reads the autoplay request. It then picks one of three playlist
     * paths: wait for a load already in progress, send a load request for an expandable playlist,
     * or build the playlist directly from resources. The theme is applied last, after the controls
     * exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio552358_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking the
            // stub's id.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo = false;
        // restoringTrackInfo becomes true when the info dialog was showing or a fetch was still
        // pending, so the load below is sent with a different age limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before any service state arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumePending = false;
        // When the manager is already loading, as after a rotation, no second request is sent; the
        // answer comes through the receiver registered in onStart.
        if (!Audio552358_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio552358_track_types, R.array.Audio552358_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // one day, or no limit while track info is being restored
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }
                Intent loadIntent = new Intent("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.action.LOAD", null, this, Audio552358_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", "Audio552358_playlist.json");
                loadIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                // The load answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The second
                // answer leads to expandPlaylist.
                this.startService(loadIntent);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays with
                // the same name as in expandPlaylist, and shown straight away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio552358/playlist_0";
                builder = builder.fromResources(this, R.array.Audio552358_track_files, R.array.Audio552358_track_titles, R.array.Audio552358_track_descriptions, R.array.Audio552358_track_types);
                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh launch the flags are computed here. A recreated activity already restored
            // them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio552358_track_types, R.array.Audio552358_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its spinner back, or a pending request for it if the menu
            // does not exist yet.
            if (Audio552358_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        applyTheme(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows fetch progress. Each is created once and reused
     * until removeDialog is called, and onPrepareDialog fills or starts it on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clearing the flag on OK or cancel stops a recreated activity
                                // from reopening the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and drops the pending
                // item, so no info dialog follows. It also removes the dialog so the next request
                // builds a new one. Nothing happens when no task is stored.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private int activeTintColor = -536870913;
    private int inactiveTintColor = -536870913;
    private int toolbarColor;

    /**
     * For dialog 2 it fills the title and five optional sections (artist, album, year, shoutcast,
     * description); each heading, divider line and text is shown only when its text is non-empty
     * and hidden otherwise. For dialog 3 it starts the fetch that matches the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is posted to the scroll view's queue, so it runs after
                            // this prepare pass has set the texts rather than during it. The
                            // position is the one saved with the instance state, or 0 for a new
                            // dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // A live stream fetches metadata only when isNewBadUrl is true for its URL;
                // otherwise it shows empty metadata at once. Other items read their info from the
                // bundled asset file, or load it from the URI.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadUrl(item.uri)) {
                            pendingItem = item;
                            Audio552358ShowTrackInfoCallback callback = new Audio552358ShowTrackInfoCallback(this, item);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener callback = new Audio552358TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String from = item.uri;
                                // Before the list loads, as in a dialog restored after rotation,
                                // the folder is the one every list is built with.
                                String assetFolder = (playlist != null) ? playlist.folder : Playlist.ASSET_FOLDER;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    from = assetFolder + "/" + from;
                                }
                                // openFd throws an IOException subclass for a missing asset or for
                                // one stored compressed. The catch below handles both.
                                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(from)});
                            } catch (IOException e) {
                                // On failure the task and pending item are cleared before showing,
                                // so onSaveInstanceState does not save a request that is finished.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio552358ShowInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamTrackInfoLoader streamTask = new StreamTrackInfoLoader(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so a toast runnable is
                    // posted instead.
                    if (handler != null) {
                        handler.post(new Audio552358ToastRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * The share item is shown as an always-visible action or removed, depending on
     * shareActionEnabled. The refresh item is kept only when needRefreshAction is set, and a
     * spinner requested before the menu existed starts now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshAction = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshAction = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio item for the current modes each time the menu opens. Any shuffle mode other
     * than SEQUENTIAL checks "on". Repeat checks off unless the mode is ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                ShuffleMode mode = getShuffleMode();
                int idToCheck = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sub.findItem(idToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always shows the no_current_track toast.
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
                // The repeat items act only when a playlist exists; without one they fall through
                // to the superclass.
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
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList restores it when
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                Audio552358.getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // Without a loaded service track, the text comes from the playlist's current item.
                // Otherwise it is the service's title, unless that is the no_track text, with the
                // URI appended when the item is shareable. For example, title "S" with shareable
                // URI "u" gives listening_to("S") + " u". An empty result falls back to the app
                // name.
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            text = buildNowPlayingText(currentItem);
                        }
                    }
                } else {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each entry's group id names the action and its item id carries the list position.
     * onContextItemSelected reads both back. Invalid positions and a missing playlist give an
     * empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs telephony as well as the flag; notification, alarm and
                // share depend only on their flags.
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
                    PlaylistAdapter.addTrackActions(menu, position, item, isPlayingThisPlaylist() && playlist.isCurrentIndex(position), audioService, cacheService);
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the list position, as set up in
     * onCreateItemContextMenu. An item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            AudioItem selectedItem;
            boolean playingThisPlaylist;
            Intent intent;
            switch (item.getGroupId()) {
                // Without write-settings access the user is sent to the settings screen first.
                // onActivityResult then resumes through saveWithStoragePermission with the stored
                // type and index.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            saveWithStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            saveWithStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            saveWithStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        intent = null;
                        if (playlist != null) {
                            // A missing item shows an error toast and no share sheet opens.
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The item is stored before showDialog, because onPrepareDialog for
                            // dialog 3 reads pendingItem to start the fetch.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Download-and-play applies only to downloadable items that are not live
                        // streams.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a new request code from IdGenerator.
                            // PendingIntents that differ only in extras count as the same one, so
                            // distinct codes keep separate requests from replacing each other.
                            int pendingId = IdGenerator.next();
                            Playlist cachePlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev842139.app994826.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev842139.app994826.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
                            if (cachePlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYLIST_ID", cachePlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYLIST_MANAGER_PREFIX", Audio552358_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev842139.app994826.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio552358_PlaylistManager.createLoadIntent(this, "Audio552358_playlist.json");
                            // The play intent carries a PendingIntent that reloads this screen's
                            // playlist file, together with the playlist id, the manager's action
                            // prefix and the title.
                            PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYLIST_LOAD_INTENT", loadPending);
                            PendingIntent autoplayPending = PendingIntent.getService(this, pendingId, playIntent, 0);
                            if (autoplayPending != null) {
                                // A bound cache service downloads directly; otherwise the same
                                // request goes to AudioCacheService as a DOWNLOAD intent with
                                // AUTOPLAY set.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoplayPending);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev842139.app994826.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app994826.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app994826.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app994826.extra.AUTOPLAY_INTENT", autoplayPending);
                                    this.startService(downloadIntent);
                                }
                                Audio552358.getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // Shown only when PendingIntent.getService returned null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem potentialItem = playlist.getItem(index);
                        if (potentialItem != null && potentialItem.isDownloadable() && !potentialItem.type.isLiveStream()) {
                            // A plain download without autoplay, sent directly when the cache
                            // service is bound or as an intent otherwise.
                            if (cacheService != null) {
                                cacheService.download(potentialItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev842139.app994826.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app994826.extra.FROM_URI", potentialItem.uri);
                                intent.putExtra("com.mivorio.dev842139.app994826.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling is done only through a bound cache service; there is no intent
                    // path.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem2 = playlist.getItem(index);
                        if (selectedItem2 != null) {
                            cacheService.cancelDownload(selectedItem2.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Both groups play the selected track through playTrack.
                    playTrack(index);
                    Audio552358.getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only when the service is playing this playlist and
                        // the position is its current track.
                        boolean isPlayable = playingThisPlaylist && playlist.isCurrentIndex(index);
                        if (isPlayable) {
                            // startIndex is reset and autostart turned off before the action
                            // intent, matching every other place that sends the service a command.
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayable = playingThisPlaylist && playlist.isCurrentIndex(index);
                        if (isPlayable) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist2 = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean reset = false;
                        // Playing this playlist rewinds to the start before resetting the cache
                        // progress. When it is not playing, only the progress is reset, and only if
                        // the cache service is bound.
                        if (playingThisPlaylist2 && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                            reset = true;
                        }
                        // The list is redrawn only when a reset happened, so a press with nothing
                        // to reset changes nothing.
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // with the URI is sent to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.delete(selectedItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev842139.app994826.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app994826.extra.FROM_URI", selectedItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // An unknown group goes to the superclass rather than being reported as
                    // handled.
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
     * Pause and stop send their actions. Previous and next ask the service only when it plays this
     * playlist; otherwise they only move the local current index and redraw the list, without
     * starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev842139.app994826.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio552358.getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
                // new state.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Whether access was granted is checked with canWriteSettings rather than resultCode. The
     * stored request resumes only when both pending values are set, and a refusal clears them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_CODE) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    saveWithStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code names the sound type and pendingIndex supplies the track. The pending
     * values are cleared after any code, including codes passed on to the superclass and denied
     * requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad after the superclass's delayed load, as onCreate does.
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Cancels any info fetch and drops the pending item, so no fetch result arrives after the
     * activity is gone.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds both services once per visible period, using bindingStarted to avoid a second bind. It
     * then registers the three receivers and syncs the controls. The refresh runs even before any
     * connection and shows the idle state until onServiceConnected refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlaybackType(this);
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            // The bind intent carries the START action and player type 0.
            Intent startIntent = new Intent("com.mivorio.dev842139.app994826.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same block, so it is bound only when the audio
            // binding is started here.
            this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app994826.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app994826.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app994826.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app994826.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app994826.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app994826.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev842139.app994826.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        refreshPlaybackState();
    }

    /**
     * Saves an expandable playlist unless a save is already running, and cancels the cache sync.
     * It then unbinds both services, unregisters the receivers, drops cached views and stops the
     * spinner, undoing what onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio552358_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindingStarted is checked rather than serviceBound, so a binding that has not connected
        // yet is also released.
        if (bindingStarted) {
            this.unbindService(audioConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (cacheConnected) {
            this.unbindService(cacheConnection);
            cacheConnected = false;
        }
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The views are dropped so that they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
        // A paused track's blink stops with the screen; the rebind on the next start restarts it.
        stopTimeBlink();
    }

    /**
     * Every key written here is read back in onCreate under the same name. The scroll position is
     * saved only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The assignment inside the call keeps the field and the saved value equal.
                outState.putInt("TrackInfoScrollY", trackInfoScrollY = scrollView.getScrollY());
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // AdManager is notified on restart only for an expandable playlist.
        if (this.playlistExpandable) {
            AdManager.notifyRestart();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so a later refreshList restores it.
        saveListPosition();
        retaining = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The sync run most recently started; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;

    /**
     * Asks the previous run to cancel before starting a new one. The old loop stops at its next
     * isCancelled check and does not redraw the list. The activity reference is set before
     * execute, because doInBackground reads it.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Compares this playlist's cache records with the files on disk and with the service's current
     * track, on a background thread. It returns true when any record changed, and onPostExecute
     * then redraws the list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio552358 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean refreshList = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both cache settings are read once per run, so a setting changed during the loop
                // applies from the next sync.
                boolean keepInCache = CacheSettings.isCacheAvailable();
                boolean startDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    AudioItem currentItem;
                    // When the service holds another playlist, AudioItem.empty() stands for the
                    // current item, so that no track here counts as current.
                    boolean playlistIsLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playlistIsLoaded) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    for (int trackNumber = 0; trackNumber < trackCount; trackNumber++) {
                        if (!isCancelled()) {
                            AudioItem audioItem = activity.playlist.getItem(trackNumber);
                            if (audioItem != null) {
                                String trackUrl = audioItem.uri;
                                boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                                if (activity.cacheService.contains(trackUrl)) {
                                    CacheItem cachedItem = activity.cacheService.getItem(trackUrl);
                                    // A pinned record stays pinned only while the cache is
                                    // available, its file name is non-empty and the file exists at
                                    // getPath. Otherwise it is unpinned and the list is marked for
                                    // redraw.
                                    if (cachedItem.pinned) {
                                        boolean reallyPinned = false;
                                        if (keepInCache) {
                                            if (activity.cacheService != null) {
                                                if (cachedItem.fileName != null) {
                                                    if (cachedItem.fileName.length() > 0) {
                                                        String cachedPath = activity.cacheService.getPath(trackUrl);
                                                        File cachedFile = new File(cachedPath);
                                                        if (cachedFile.exists()) {
                                                            reallyPinned = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (!reallyPinned) {
                                            activity.cacheService.setPinned(trackUrl, false);
                                            refreshList = true;
                                        }
                                    } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean reallyPinned = false;
                                        if (keepInCache) {
                                            if (activity.cacheService != null) {
                                                if (cachedItem.fileName != null) {
                                                    if (cachedItem.fileName.length() > 0) {
                                                        String cachedPath = activity.cacheService.getPath(trackUrl);
                                                        File cachedFile = new File(cachedPath);
                                                        if (cachedFile.exists()) {
                                                            reallyPinned = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (reallyPinned) {
                                            activity.cacheService.setPinned(trackUrl, true);
                                        } else {
                                            activity.cacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                        }
                                        refreshList = true;
                                    }
                                    // Uses the state of the record fetched at the top of this
                                    // iteration.
                                    CacheItem.CacheState cacheState = cachedItem.state;
                                    // With auto download on, a QUEUED downloadable, non-live track
                                    // starts downloading. Otherwise a PLAYING or STREAMING record
                                    // for a track that is not the service's current one becomes
                                    // STOPPED.
                                    if (!startDownloads || cacheState != CacheItem.CacheState.QUEUED) {
                                        if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                            if (!playlistIsLoaded || !isCurrentItem) {
                                                activity.cacheService.setState(trackUrl, CacheItem.CacheState.STOPPED);
                                                refreshList = true;
                                            }
                                        }
                                    } else {
                                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                            activity.cacheService.download(audioItem.uri);
                                        }
                                    }
                                }
                                // The current track's record follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused. This marks the list
                                // for redraw on every run during playback.
                                if (playlistIsLoaded && isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setState(trackUrl, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setState(trackUrl, CacheItem.CacheState.PLAYING);
                                        }
                                        refreshList = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setState(trackUrl, CacheItem.CacheState.PAUSED);
                                        refreshList = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    // Without a service only the pin checks run. A record that is still pinned, or
                    // one in any other state, skips the redraw flag through continue.
                    int trackCount = activity.playlist.size();
                    for (int trackNumber = 0; trackNumber < trackCount; trackNumber++) {
                        if (!isCancelled()) {
                            AudioItem audioItem = activity.playlist.getItem(trackNumber);
                            if (audioItem != null) {
                                String trackUrl = audioItem.uri;
                                if (activity.cacheService.contains(trackUrl)) {
                                    CacheItem cachedItem = activity.cacheService.getItem(trackUrl);
                                    if (cachedItem.pinned) {
                                        boolean reallyPinned = false;
                                        if (keepInCache) {
                                            if (activity.cacheService != null) {
                                                if (cachedItem.fileName != null) {
                                                    if (cachedItem.fileName.length() > 0) {
                                                        String cachedPath = activity.cacheService.getPath(trackUrl);
                                                        File cachedFile = new File(cachedPath);
                                                        if (cachedFile.exists()) {
                                                            reallyPinned = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (reallyPinned) {
                                            continue;
                                        }
                                        activity.cacheService.setPinned(trackUrl, false);
                                    } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean reallyPinned = false;
                                        if (keepInCache) {
                                            if (activity.cacheService != null) {
                                                if (cachedItem.fileName != null) {
                                                    if (cachedItem.fileName.length() > 0) {
                                                        String cachedPath = activity.cacheService.getPath(trackUrl);
                                                        File cachedFile = new File(cachedPath);
                                                        if (cachedFile.exists()) {
                                                            reallyPinned = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (reallyPinned) {
                                            activity.cacheService.setPinned(trackUrl, true);
                                        } else {
                                            activity.cacheService.setState(trackUrl, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                    refreshList = true;
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return refreshList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean refreshList) {
            if (!isCancelled()) {
                // The list is redrawn only when some record changed, and never for a cancelled
                // run.
                if (refreshList) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
