/*
 * Drives a two-dialog track info flow alongside playback. The context menu stores pendingItem and
 * shows wait dialog 3, whose onPrepareDialog starts the fetch that fits the track. The results
 * then fill the package-private trackInfo fields and show dialog 2, whose onPrepareDialog copies
 * them into its views. Those fields, pendingItem and the scroll offset go into the saved state, so
 * after recreation a restored dialog 3 fetches again and a restored dialog 2 shows the same text.
 * The service is bound only from onStart to onStop, and the playlist receiver only from onCreate
 * to onDestroy.
 */
package com.mivorio.dev842139.app994826;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Playlist screen of the tracks Audio552371_track_*: the playlist comes from its manager (loaded
 * from Audio552371_playlist.json, else expanded from the arrays and saved), a tap plays a track
 * through AudioService and the context menu shows its track info (dialog 3 while fetching, then
 * dialog 2).
 */
public class Audio552371 extends MivorioActivity implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Playlist file name, used by the load intent and as the file the expanded playlist is saved
     * to.
     */
    private static final String PLAYLIST_FILE = "Audio552371_playlist.json";
    /**
     * Prefix of the expand intent's extra keys; each key is this prefix plus a name such as
     * FILENAME.
     */
    private static final String EXTRA = "com.mivorio.dev842139.app994826.PlaylistManager.extra.";

    /**
     * Set when dialog 2 opens and cleared by its OK button or a cancel; while it is set,
     * onSaveInstanceState reads the live scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset that dialog 2 restores in onPrepareDialog; it is 0 for every newly shown
     * track.
     */
    int trackInfoScrollY;
    /**
     * These six texts fill dialog 2 and are saved as one array in this order: title, artist,
     * album, year, shoutcast, description.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; it is saved under GettingTrackInfo so a restored
     * dialog 3 can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so that cancelling dialog 3 or onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /** A live stream's URL whose stats page failed; its info then opens without a new fetch. */
    volatile String lastBadUrl;

    /**
     * Created with the activity on the main thread, so posted runnables run there even when a
     * result arrives on another thread.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    private PlaylistAdapter adapter;
    private AudioService audioService;
    private boolean serviceBound;
    private View trackInfoView;

    /**
     * audioService stays null until this connects, and onItemClick ignores taps until then.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /** No saved playlist: expand it from the arrays; a loaded or expanded one is shown. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only NOT_LOADED expands the playlist; PLAYLIST_LOADED and PLAYLIST_EXPANDED both
            // show the manager's loaded playlist when it has one.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else if (Audio552371_PlaylistManager.getLoadedPlaylist() != null) {
                playlist = Audio552371_PlaylistManager.getLoadedPlaylist();
                adapter.setPlaylist(playlist);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio552371_activity_title);
        // The string array is read by position, so its order must match the one
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
            String[] fields = savedInstanceState.getStringArray("TrackInfo");
            trackInfoTitle = fields[0];
            trackInfoArtist = fields[1];
            trackInfoAlbum = fields[2];
            trackInfoYear = fields[3];
            trackInfoShoutcast = fields[4];
            trackInfoDescription = fields[5];
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio552371);
        recyclerView.setAdapter(adapter);
        IntentFilter filter = new IntentFilter();
        // The receiver is registered before the load starts, so the manager's reply cannot arrive
        // unheard.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(Audio552371_PlaylistManager.getPrefix() + "broadcast." + broadcast);
        }
        // A broadcast matches only if every category it carries is in the filter, so replies
        // carrying CATEGORY_DEFAULT are accepted.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The manager's answer comes back as one of the three broadcasts registered above.
        startService(Audio552371_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    /** The manager builds the tracks into the playlist it holds, so an empty one is handed over first. */
    private void expandPlaylist() {
        Audio552371_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(getClass().getName(), "Audio552371/playlist_0").build());
        Intent intent = new Intent(Audio552371_PlaylistManager.getPrefix() + "action.EXPAND", null, this, Audio552371_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio552371_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio552371_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio552371_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio552371_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The bind result is kept because unbindService on a connection that never bound throws.
        Intent intent = new Intent(AudioService.PREFIX + "audio.action.START", null, this, AudioService.class);
        serviceBound = bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Cleared here as well, since onServiceDisconnected is not called for an unbind the
            // activity makes itself.
            audioService = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The receiver is removed first so no playlist broadcast reaches a destroyed activity; a
        // running fetch is then cancelled with interruption allowed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        super.onDestroy();
    }

    /** The service plays this playlist from the tapped track on. */
    @Override
    public void onItemClick(int position) {
        // Taps are ignored before the service connects, before the playlist arrives, or when they
        // fall outside the list.
        if (audioService != null && playlist != null && playlist.isValidIndex(position)) {
            // The service takes this very playlist object, whose current index is then moved to
            // the tapped row before the play intent carries the same index.
            audioService.setPlaylist(playlist);
            playlist.setCurrentIndex(position);
            adapter.notifyDataSetChanged();
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
            startService(intent);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The entry's group 6 and its item id, which holds the row position, are read back in
        // onContextItemSelected.
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = (playlist != null) ? playlist.getItem(menuItem.getItemId()) : null;
        // Items from other groups fall through to the superclass.
        if (menuItem.getGroupId() == 6 && item != null) {
            // Set before showDialog(3) because that dialog's onPrepareDialog starts the fetch for
            // this item.
            pendingItem = item;
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The inflated layout is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                    }
                    pendingItem = null;
                    // Removing the dialog, instead of only dismissing it, makes the next
                    // showDialog(3) build a new one.
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog and on a restore, so dialog 2 always shows the
        // current fields and dialog 3 starts a fetch every time it is shown.
        if (id == 2) {
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            // An empty or null title shows the track_has_no_title text, whereas other empty fields
            // are hidden.
            title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Posted so the scroll runs after the new text is laid out; ScrollView clamps scrollTo
            // to the content height it has at that moment.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == 3) {
            startTrackInfoFetch(pendingItem);
        }
    }

    /**
     * Shows the heading, line and text views for a non-empty value and sets all three GONE for
     * null or an empty string, so an empty field leaves no gap.
     */
    private void showField(int headingId, int lineId, int textId, String value) {
        int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * Stream stats for a live stream (none for a URL whose stats failed before), the file tags for
     * other tracks; without a pending item it fails with a toast.
     */
    private void startTrackInfoFetch(AudioItem item) {
        if (item == null) {
            // Posted rather than run, so it acts after onPrepareDialog has returned.
            handler.post(new Audio552371ErrorToast(this));
        } else if (item.type.isLiveStream()) {
            // A URL equal to lastBadUrl skips the network: once a stream's stats fail with
            // ERROR_IO, reopening its info goes straight to showTrackInfo with empty metadata,
            // which shows no stats.
            if (item.uri != null && !item.uri.equals(lastBadUrl)) {
                MetadataFetchTask task = new MetadataFetchTask(new Audio552371ShowTrackInfoCallback(this, item));
                // Stored before execute so that cancelling dialog 3 can reach the task from the
                // start.
                trackInfoTask = task;
                task.execute(item.uri);
            } else {
                showTrackInfo(item, ShoutcastMetadata.empty());
            }
        } else if (item.isAsset()) {
            // Before the list loads, as in a dialog restored after rotation, the folder is the one
            // every list is built with.
            String folder = (playlist != null) ? playlist.folder : Playlist.ASSET_FOLDER;
            try {
                AssetInfoTask task = new AssetInfoTask(new Audio552371TrackInfoListener(this, item));
                // Example: folder audio and uri a.mp3 open audio/a.mp3, while an empty or null
                // folder opens a.mp3 itself. If openFd throws IOException, as for a missing asset,
                // control lands in the catch.
                task.execute(getAssets().openFd((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri));
                trackInfoTask = task;
            } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                // Nothing is fetched after a failed open: the task and item are cleared and the
                // item goes to a posted runnable.
                pendingItem = null;
                handler.post(new Audio552371ShowInfoTask(this, item));
            }
        } else {
            // Every track that is neither a live stream nor an asset is read by
            // StreamTrackInfoLoader from its uri.
            StreamTrackInfoLoader task = new StreamTrackInfoLoader(new Audio552371TrackInfoListener(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /** Shows a live stream's info: its title (and song), its stats when there are any, its description. */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Cleared at once on the calling thread; the dialogs and fields are changed only in the
        // posted runnable, on the handler's thread.
        trackInfoTask = null;
        pendingItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String separator = System.getProperty("line.separator");
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // ShoutcastMetadata.empty() is compared by identity, so that instance, like null,
                // means no stats and no song line.
                if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                    if (metadata.getSongTitle().length() > 0) {
                        // Example: title Radio and song Tune give Radio, two line separators, then
                        // Tune.
                        trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                    }
                    // Five lines: status, current listeners with unique listeners, peak, maximum
                    // and bitrate, each filled into its string resource.
                    trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The offset is taken from the live view only while dialog 2 is open; otherwise the stored
        // value is saved unchanged.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        // Keys and array order must match what onCreate reads back.
        outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putStringArray("TrackInfo", new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription});
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return new NavigationChecker().isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552371_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
}
