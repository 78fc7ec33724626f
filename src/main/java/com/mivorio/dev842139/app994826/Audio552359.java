/*
 * Shows a playlist of audio tracks, drives playback through a bound AudioService and reflects
 * download state from a bound AudioCacheService. onCreate either builds the list from resource
 * arrays or asks Audio552359_PlaylistManager to load a saved JSON playlist, whose result arrives
 * as a local broadcast handled by PlaylistManagerReceiver. onStart binds both services and
 * registers three local receivers, and onStop undoes each step, so the service fields can be null
 * at many points and are checked before use. Playback broadcasts for this list update the seek
 * bar, time texts and play/pause buttons, and each state change starts a CacheSyncTask that
 * reconciles cache entries with files and with the track being played. Context-menu entries set a
 * track as ringtone, notification or alarm sound after a permission flow whose progress is held in
 * pendingRequestCode and pendingPosition.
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

public class Audio552359 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Receives the two result actions that SetRingtoneService broadcasts after setAsSound starts
     * it. It is registered with LocalBroadcastManager in onStart and unregistered in onStop, so
     * results that arrive while the activity is stopped are not seen here.
     */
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
     * Background pass over the playlist that reconciles each cache entry with the files on disk
     * and with what the audio service is doing, then redraws the list if anything changed. The
     * activity field must be set before execute, as startCacheSync does. The pass reads the
     * activity's fields and calls the cache service from the worker thread, and its result reaches
     * the UI thread through onPostExecute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Owning activity, assigned by startCacheSync before execute; doInBackground reads its
         * playlist, audioService and audioCacheService from the worker thread while the UI thread
         * keeps running.
         */
        Audio552359 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Set to true when any entry's pin or state is changed; only then does onPostExecute
            // redraw the list.
            boolean playlistChanged = false;

            // Nothing is reconciled without both a playlist and a bound cache service; the task
            // then returns false and the list stays as drawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per pass. Without a usable cache every pinned or downloaded entry
                // counts as having no file, and without auto download queued entries are not
                // started.
                boolean autoCache = CacheSettings.isCacheAvailable();
                boolean allowDownloading = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // True when the service is playing from this very list; only then do the
                    // service's current item and playing state apply to these rows.
                    boolean weAreMaster = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared instead of
                    // the service's item; the current-track branch at the end of the loop also
                    // requires weAreMaster.
                    AudioItem currentItem = (weAreMaster ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int items = activity.playlist.size();

                    for (int i = 0; i < items; i++) {
                        // startCacheSync cancels a running task before starting the next one, so
                        // this check ends a superseded pass after at most one more item.
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            // Decided once per row and used both by the stale PLAYING/STREAMING
                            // check and by the state update at the end of the loop.
                            boolean isCurrent = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A pinned entry stays pinned only while its file exists; with the
                                // cache unavailable or the file gone it is unpinned. For example,
                                // fileName "t.mp3" is looked for as t.mp3 inside
                                // audioCacheService.getDirectory() by isCachedFileAvailable.
                                if (cacheItem.pinned) {
                                    boolean cacheFileExists = autoCache && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setPinned(url, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download that is not pinned yet is pinned when
                                    // its file is present, or dropped back to NONE when it is not;
                                    // either outcome counts as a change.
                                    boolean cacheFileExists = autoCache && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (cacheFileExists) {
                                        activity.audioCacheService.setPinned(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    playlistChanged = true;
                                }

                                // The checks below use the state read from the cacheItem fetched
                                // at the top of this entry.
                                CacheItem.CacheState itemState = cacheItem.state;

                                // Queued entries are handed to the cache service only when auto
                                // download is on, and only for items that can be downloaded and
                                // are not live streams; with auto download off they stay QUEUED.
                                if (allowDownloading && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING is set to STOPPED
                                    // when the service plays another list or another track. For
                                    // example, if row 2 still says PLAYING after the service moved
                                    // on to row 3, row 2 becomes STOPPED.
                                    if (!weAreMaster || !isCurrent) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);

                                        playlistChanged = true;
                                    }
                                }
                            }

                            // The current row of the playing list takes its state from the
                            // service: STREAMING or PLAYING while it plays, PAUSED while paused.
                            // This runs whether or not the URL had a cache entry, and a stopped
                            // service leaves the row untouched.
                            if (weAreMaster && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newState;

                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }

                                    activity.audioCacheService.setState(url, newState);

                                    playlistChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);

                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // without the audio service only the pinned and downloaded states are checked
                    int items = activity.playlist.size();

                    for (int i = 0; i < items; i++) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    boolean cacheFileExists = autoCache && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setPinned(url, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = autoCache && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (cacheFileExists) {
                                        activity.audioCacheService.setPinned(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return playlistChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. The redraw is skipped for a task cancelled by a newer sync or by
         * onStop, and for a pass that changed nothing; notifyDataSetChanged redraws every row
         * because changes are not tracked by position.
         */
        @Override
        protected final void onPostExecute(Boolean playlistChanged) {
            if (!isCancelled() && playlistChanged && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each flag switches one context-menu action on: onCreateItemContextMenu adds the entry and
     * onContextItemSelected acts on it only while its flag is true. shareMenuEnabled instead
     * decides between showing the toolbar share action and removing it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private static boolean ready = true;
    /**
     * Shared by every instance of this activity and consulted by isParentReachable with the theme
     * name "material".
     */
    private static MivorioActivity.NavigationChecker themeChecker = new MivorioActivity.NavigationChecker();
    /**
     * Hold the request code (1 ringtone, 2 notification, 3 alarm) and the playlist position while
     * a permission dialog, the system settings page or the runtime prompt is open. -1 in either
     * means nothing is pending, which onActivityResult checks before resuming.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * setAsSound refuses with a toast unless external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone radio; a null manager
     * is treated as having one. Without a radio the ringtone entry is not offered and setAsSound
     * refuses TYPE_RINGTONE.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Lower-cases "Audio" and joins it with "event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552359_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Below API level M writing system settings needs no runtime grant, so the result is true
     * there; from M on, Settings.System.canWrite reports whether this app holds the grant.
     */
    private boolean canWriteSystemSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Both buttons share one click listener, which tells them apart by whichButton. Dismissing by
     * back press or an outside touch goes to the cancel listener instead, so callers clear their
     * pending state in both places.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the code and position, then explains why the write-settings grant is needed. OK opens
     * the system page for this app's grant with request code 50, which onActivityResult matches to
     * resume; Cancel or dismissal clears the pending pair so a later result does nothing.
     */
    private void requestWriteSettingsPermission(final int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package in the URI selects whose toggle the settings page
                                // shows, so it must match this app's package name.
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app994826"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * requestCode 1, 2 and 3 choose ringtone, notification or alarm. position is the playlist
     * position, which is passed on to setAsSound. Both values are kept in
     * the pending fields until the permission flow ends.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // The sound is only set once WRITE_EXTERNAL_STORAGE is granted as well; this is the second
        // step after the write-settings check.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After an earlier denial an explanation comes first. OK then asks with
                // pendingRequestCode, which equals requestCode since it was just stored, so
                // onRequestPermissionsResult can map the answer back to the sound type.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio552359.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else {
                // the result is handled in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // we already have permission, so just do it
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The pending pair is cleared at once here because no dialog or prompt will report
            // back; a code other than 1 to 3 sets nothing.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the same values as the context-menu group ids, and each maps to its
     * RingtoneManager type; the position comes from pendingPosition, stored before the prompt. An
     * empty grantResults, as when the prompt is interrupted, counts as a denial. The pending pair
     * is cleared for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Checks run in order: storage mounted, a playlist, a valid index with an item, not a live
     * stream, and for ringtones a phone radio; each failure shows its own toast. On success
     * SetRingtoneService is started with the item, the playlist folder and the type, and its
     * result comes back as a local broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if(!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev842139.app994826.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev842139.app994826.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev842139.app994826.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used by this activity to their display names for
     * toasts; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }

        return typeName;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives playback broadcasts from AudioService through LocalBroadcastManager. Every
     * broadcast is dropped while the service is unbound or plays another playlist, so a different
     * list playing leaves this screen's controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev842139.app994826.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app994826.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is absent or names no PlaybackState
                // constant, so the service has to send one of the constant names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Playing:
                        // Playing re-reads duration, position and title through updatePlaybackUi,
                        // which also starts the once-a-second progressUpdater, then shows the
                        // pause button and stops any blinking of the elapsed time.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the elapsed time;
                        // resetTimeBlink stops the blink again on Playing, Stopped or Preparing.
                        updatePlayPauseButtons(false);

                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before its progress is
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        // After a stop the title is emptied when it shows anything other than the
                        // no_track text; the no_track text itself stays.
                        String currentText = statusText;

                        if (currentText != null && !currentText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;
                    // Preparing shows the service's now-playing text and the pause button at once,
                    // before any position is known, and zeroes progress and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // done for all states
                startCacheSync();
                // playlistView is dereferenced without a null check here, so it must have been set
                // in onCreate.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev842139.app994826.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra, defaulting to 0, goes straight into the seek bar, whose
                // maximum updatePlaybackUi sets from getDuration, so both use the service's unit.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app994826.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev842139.app994826.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or absent text becomes the no_track string. Otherwise, while the service
                // is stopped and the title shows something other than no_track, the new text is
                // replaced by an empty title, matching what the Stopped state leaves.
                String text = intent.getStringExtra("com.mivorio.dev842139.app994826.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        String currentText = statusText;

                        if (currentText != null && !currentText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitleText(text);
            }
            else if (!"com.mivorio.dev842139.app994826.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app994826.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED falls through without action; ERROR puts the service's message in
                // the title line, and an absent message leaves the title as it was.
                String message = intent.getStringExtra("com.mivorio.dev842139.app994826.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Receives the results of LOAD, EXPAND and SAVE requests sent to Audio552359_PlaylistManager.
     * The playlist never travels in the intent: it is read from the manager's static
     * getCurrentPlaylist, which expandPlaylist and savePlaylist set beforehand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app994826.Audio552359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Both the foreground test and the effective modes must be read before the
                // playlist field is replaced. isSamePlaylist() compares against the old list, and
                // the mode fallbacks read playlist.shuffleMode and playlist.repeatMode.
                boolean isForeground = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode effectiveRepeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode effectiveShuffleMode = getEffectiveShuffleMode();

                // A null current playlist leaves the activity's list, the service and the UI as
                // they were.
                Playlist loaded = Audio552359_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;

                    // the file has these set, but the saved preferences win
                    playlist.repeatMode = effectiveRepeatMode;
                    playlist.shuffleMode = effectiveShuffleMode;

                    // The service is synced before the list is redrawn, so the new list's current
                    // index and playback state match the service; refreshList can then serve a
                    // pending auto-play track.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleAndRepeatIndicators();
                    // Saving right after a load writes the preference modes set above back into
                    // the JSON file.
                    savePlaylist();

                    if (isForeground) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // updatePlaybackUi does not restart the paused-time blink, so a list loaded
                    // while its track is paused starts it here.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev842139.app994826.Audio552359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved file could be used, the list is rebuilt from the resource arrays;
                // expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev842139.app994826.Audio552359.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, but without an explicit save, since the expand
                // request carried SAVE_AFTER_EXPANDING, and without a playback UI refresh; the
                // spinner stops even when no playlist came back.
                boolean isForeground = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode effectiveRepeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode effectiveShuffleMode = getEffectiveShuffleMode();

                Playlist loaded = Audio552359_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;

                    // the file has these set, but the saved preferences win
                    playlist.repeatMode = effectiveRepeatMode;
                    playlist.shuffleMode = effectiveShuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleAndRepeatIndicators();

                    if (isForeground) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev842139.app994826.Audio552359.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app994826.Audio552359.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action. For ERROR, a status naming ERROR_EXPANDING stops
                // the spinner, and valueOf throws for a status that names no PlaylistStatus
                // constant.
                String message = intent.getStringExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.STATUS");

                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);

                    switch(status) {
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

    // ServiceConnections
    private boolean serviceBound = false;
    /**
     * bindRequested is set as soon as bindService is called and serviceBound only once the
     * connection arrives. onStart binds only when both are false, and onStop unbinds whenever a
     * bind was requested.
     */
    private boolean bindRequested = false;
    /**
     * Both are null until the connection callbacks below assign them from the binder's
     * serviceReference.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * At most one sync task is kept: startCacheSync replaces it and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Cancels a running pass before starting a new one, so only the newest pass can redraw the
     * list. A new AsyncTask is created each time because one task instance can execute only once.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    // IntentFilters
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;



    /**
     * Private preference file holding the PLAYLIST_MODE and REPEAT_MODE names; it is separate from
     * the activity's own getPreferences file that stores the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app994826.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * An absent key reads as SEQUENTIAL, so the result is null only when no preferences object
     * comes back; a stored name matching no ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeName);
        }

        return null;
    }

    /**
     * Same as getSavedShuffleMode, with OFF as the default for an absent key.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeName);
        }

        return null;
    }

    /**
     * The saved preference wins; only when it is null does the mode come from the activity's
     * playlist, then from the service, and last SEQUENTIAL. Callers that replace the playlist read
     * this before the swap.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same fallback order as getEffectiveShuffleMode, ending with RepeatMode.OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    // this list remembers where you were when you
    // last changed views or put the app in background,
    // so when you return it can scroll to that
    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class; with no saved entry the list
        // scrolls to 0.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row; -1, returned when no row is completely on screen, is
     * stored as 0. The playlist's playback state name and current index are recorded alongside,
     * and commit writes synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) listIndex = 0;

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

    // set while the activity is kept for a configuration change, cleared in onPause()
    private boolean configChanging;

    // string resource id of the app name, used in share texts
    int appNameRes = -1;

    /**
     * Sets up the controls and list, restores saved dialog and spinner state, then picks where the
     * playlist comes from. With the manager idle, an expandable list is requested from its JSON
     * file and arrives later by broadcast, while a fixed list is built here from resource arrays.
     * With the manager already busy, only the refresh flags and spinner are set and the pending
     * broadcast delivers the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio552359_activity_title);

        // The stub is replaced by the music_controls layout; with View.NO_ID the inflated root
        // keeps the id from its own layout, and onToolbarSwatchReady later looks it up by
        // R.id.music_controls.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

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

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        playlistView.setLayoutManager(layoutManager);

        // Resolved once per instance; the share texts use it for the listening_to fallback with
        // the app's name.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending;

        // After recreation the bundle brings back the info dialog's fields and scroll offset, the
        // status text and the spinner flags, under the keys onSaveInstanceState writes. A saved
        // pendingItem means a lookup was in progress, which also counts as info pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before the service reconnects and
            // updatePlaybackUi may replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Track index requested by the starting intent, -1 for none. It is played once, by
            // onServiceConnected or refreshList, whichever first finds both a playlist and a
            // service, and then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // No new LOAD or local build starts while the manager is still loading; isLoading reports
        // that state.
        if (!Audio552359_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio552359_track_types, R.array.Audio552359_track_files);

            if (playlistExpandable) {
                // need to refresh the icon in the action bar, once the menu is created
                needRefresh = true;

                long maxAgeMillis;

                // One day, or 0 while track info is shown or pending.
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0;
                }
                else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }

                // The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
                // leads to expandPlaylist.
                Intent managerIntent = new Intent("com.mivorio.dev842139.app994826.Audio552359.PlaylistManager.action.LOAD", null, this, Audio552359_PlaylistManager.class);
                managerIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", "Audio552359_playlist.json");
                managerIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

                startService(managerIntent);
            }
            else {
                // A fixed list is built synchronously from the four resource arrays; its name, id
                // and modes are set the same way expandPlaylist sets them.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Audio552359/playlist_1";

                builder = builder.fromResources(
                    this,
                    R.array.Audio552359_track_files,
                    R.array.Audio552359_track_titles,
                    R.array.Audio552359_track_descriptions,
                    R.array.Audio552359_track_types
                );

                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        }
        else {
            // With saved state the bundle's expandability and refresh flags are kept; otherwise
            // they are recomputed so the refresh action can appear.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio552359_track_types, R.array.Audio552359_track_files);
                needRefresh = playlistExpandable;
            }

            // A running expansion shows the spinner; if the menu does not exist yet,
            // startRefreshAnimation records that it should start once it does.
            if (Audio552359_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // the hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd();

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColorTheme take the accent from the toolbar theme; onToolbarSwatchReady
        // may call it again with a concrete color.
        applyColorTheme(-1);
    }

    /**
     * Reads the playback type, binds the audio and cache services unless a bind was already
     * requested, and registers the three local receivers only when their fields are null, so
     * repeated starts do not register twice. onStop undoes each step and nulls the fields.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev842139.app994826.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard; cacheBound becomes true only in
            // cacheConnection's onServiceConnected.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994826.Audio552359.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app994826.Audio552359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app994826.Audio552359.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app994826.Audio552359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app994826.Audio552359.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the services connect: with audioService still null the seek bar is disabled
        // and the title reads no_track until onServiceConnected refreshes again.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll offset is taken from the live
     * view only while the dialog is showing; otherwise no scroll offset is written.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * The list position is stored each time the activity leaves the foreground, and
     * restoreListPosition scrolls back to it on the next refreshList.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving, then tears down in order: the
     * cache sync task, both service bindings, the three receivers and the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio552359_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel(true) also interrupts the worker; the loop checks isCancelled on each item, and
        // onCancelled runs instead of onPostExecute, so no redraw follows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A requested binding is undone, connected or not. Both flags are cleared so the next
        // onStart binds again.
        if (bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // cacheBound is set only once the connection arrived, so only a connected cache binding is
        // undone here.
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

        // Dropping these makes the next setTrackTitleText and updatePlaybackUi look the views up
        // again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
        // A paused track's blink stops with the screen; the rebind on the next start restarts it.
        resetTimeBlink();
    }

    /**
     * Only an expandable playlist reports the restart to AdManager.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.notifyRestart();
        }
    }

    /**
     * True only for a non-null value that differs from lastBadUrl. A null value never counts as
     * new.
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
     * Cancels a running track-info lookup and drops the pending item and the service reference
     * before the superclass finishes; bindings and receivers were already released in onStop.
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
            R.array.activity_000_classes
        );
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isParentReachable(this, "material");
    }

    /**
     * Marks configChanging when the activity is retained across a configuration change; the
     * superclass's value is returned unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 leaves the control strip's color unchanged. The contrast color becomes
     * the accent, and -1 there makes applyColorTheme fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int contrast) {
        if (background != -1) {
            toolbarColor = background;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(contrast);
    }

    /**
     * Share becomes an always-visible action or is removed. The refresh item is kept only when
     * needRefresh is set, and its reference is stored so the spinner can attach to it; a spinner
     * requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handled items return true; unhandled ones, including repeat choices made without a playlist,
     * go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so refreshList can scroll back to it
                // when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            // With a service track, the text is the listening_to form of the now-playing text plus
            // the shareable URL; otherwise the playlist's current item is described. For example,
            // now-playing "Song" and shareable URI "u" give listening_to("Song") followed by " u".
            // An empty text falls back to listening_to with the app name. The service branch does
            // not check which playlist the track came from.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();

                    if (current != null && current.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                String shareTitle = (text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes)) : text);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Both shuffle choices change the mode and still return false, so the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The stop action is sent to the service as a start command; nothing is sent when it
            // is not bound.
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

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Code 50 is the write-settings page opened by requestWriteSettingsPermission. The result code
     * is ignored and the grant is checked again; when it is granted and a pending pair exists, the
     * storage permission step follows, otherwise the pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * statusText is updated even when the view is not found, since it is saved in the bundle and
     * compared with no_track to decide whether a title may be replaced.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The view is looked up on first use and kept; onStop clears titleView and seekBar but not
     * this field.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Looked up on first use and kept, like the current-time view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The pause button shows only while playing and the service plays this list; in every other
     * case the play button shows, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL, like any mode other than SHUFFLE, sets the shuffle drawable tinted with
     * iconColor; SHUFFLE changes only the tint to accentColor and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (buttonView != null) {
            switch (mode) {
                case SEQUENTIAL:
                default:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS share the repeat drawable and differ by tint, iconColor versus
     * accentColor; ONE_TRACK switches to the repeat-one drawable in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView modeIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (modeIcon != null) {
            switch (mode) {
                case OFF:
                default:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    modeIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    modeIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace the text of the showing toast instead of
     * queueing new ones; null or empty messages show nothing.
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
     * Sets the mode on the activity's list, then on the service's list, then updates the icon,
     * stores the mode name under PLAYLIST_MODE and shows msg. A service list with the same tracks
     * as the activity's list keeps its order; only a list with different tracks is shuffled there.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist list = null;

        if (audioService != null) {
            list = audioService.getPlaylist();
        }

        if (list != null) {
            list.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleAgain = true;

                if (this.playlist != null) {
                    if (list.hasSameTracks(this.playlist)) {
                        shuffleAgain = false;
                    }
                }

                if (shuffleAgain) {
                    list.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The service receives the mode through setRepeatMode and the activity's list through its
     * field; either may be absent. The name is committed under REPEAT_MODE, which
     * getSavedRepeatMode reads first on later calls.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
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

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * onCreateItemContextMenu stores the playlist position as the item id and the action as the
     * group id, so both are read back here. An id of -1 and groups without a case go to the
     * superclass; handled groups return true even when their action was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int itemGroupId = menuItem.getGroupId();
        boolean reportEvent = false;

        // Sound actions first need the write-settings grant; without it the settings page opens
        // and onActivityResult resumes with the storage permission step.
        switch (itemGroupId) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        requestRingtonePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        requestRingtonePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        requestRingtonePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // A track with no describable text is shared as listening_to with the app name.
            case 4: // share
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            String shareTitle = describeTrack(item);

                            if (shareTitle.length() == 0) {
                                shareTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(
                                Intent.EXTRA_TEXT,
                                shareTitle
                            );
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // pendingItem is set before showDialog(3) because onPrepareDialog reads it to start
            // the lookup.
            case 6: // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Builds a PLAY intent for this position and list, wrapped in a PendingIntent that the
            // cache service receives for playback after the download; a second PendingIntent
            // reloads the playlist file. Each gets its own IdGenerator request code because
            // PendingIntents whose intents differ only in extras would otherwise be matched as the
            // same one.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int pendingIntentId = IdGenerator.next();
                        Playlist list = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev842139.app994826.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev842139.app994826.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);

                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYLIST_ID", list.id);
                        }

                        playIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYLIST_MANAGER_PREFIX", Audio552359_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev842139.app994826.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio552359_PlaylistManager.createLoadIntent(this, "Audio552359_playlist.json");
                        playIntent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        // sent when the download finishes
                        PendingIntent playPendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);

                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the same PendingIntent starts it on
                            // the application context.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                    item.uri,
                                    false,
                                    true,
                                    playPendingIntent
                                );
                            }
                            else {
                                final Intent intent = new Intent("com.mivorio.dev842139.app994826.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app994826.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev842139.app994826.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev842139.app994826.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }

                            reportEvent = true;
                        }
                    }
                }
                break;

            // Same routing as download-and-play, but with AUTOPLAY false and no PendingIntent.
            case 12: // download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            final Intent intent = new Intent("com.mivorio.dev842139.app994826.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app994826.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev842139.app994826.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one this entry does nothing.
            case 13: // stop download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15: // play
                playTrack(position);
                reportEvent = true;
                break;

            // Pause applies only when this position is the current track of the list the service
            // plays; startIndex is zeroed and auto start turned off before the pause action is
            // sent.
            case 16: // pause
                boolean matchingAction = false;

                if (audioService != null && playlist != null) {
                    matchingAction = (
                        playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)
                    );
                }

                if (matchingAction) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // Same matching rule as pause, sending the service's stop action instead.
            case 17: // stop
                boolean matchingAction3 = false;

                if (audioService != null && playlist != null) {
                    matchingAction3 = (
                        playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)
                    );
                }

                if (matchingAction3) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(newIntent);
                }
                break;

            case 18: // rewind and reset progress
                boolean needsNotify = false;

                if (audioService != null && playlist != null) {
                    // Rewinding the current track also resets its cache progress to 0. Any other
                    // track only has its progress reset, and only when a cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }

                        needsNotify = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        needsNotify = true;
                    }

                    if (needsNotify) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // A bound cache service is asked to delete the entry for this URI directly; otherwise
            // a DELETE intent carrying the URI starts it.
            case 19: // delete
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev842139.app994826.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev842139.app994826.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.delete(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        if (reportEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Each entry's item id is the playlist position and its group id the action that
     * onContextItemSelected switches on. Nothing is added for an invalid position; a null item
     * still gets the sound and share entries under a generic header.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio as well as its flag.
            if (ringtoneEnabled && hasPhoneRadio()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The track groups 11 to 19 appear only where their handler in onContextItemSelected acts.
            if (item != null) {
                PlaylistAdapter.addTrackActions(contextMenu, position, item, isPlayingThisPlaylist() && playlist.isCurrentIndex(position), audioService, audioCacheService);
            }
        }
    }

    /**
     * Checks the submenu entries matching the effective modes each time the menu opens, so choices
     * made through the indicator buttons show here too; a repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();

            if (shuffleModeMenu != null) {
                MenuItem option = shuffleModeMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (option != null) {
                    option.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();

            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeat = getEffectiveRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeat) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem option = repeatModeMenu.findItem(id);

                if (option != null) {
                    option.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the share text. For example, title "Song", album "A", artist "B" and year "2000" give
     * "Song (A, B, 2000)". With no album this becomes "Song (B, 2000)", and with only a year "Song
     * (2000)". A shareable URL is added after a space. An item without a title yields its URL
     * alone. The result is wrapped in the listening_to string, unless there is no text at all: then
     * it is empty, for which the callers share the app's name.
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            if (title != null && title.length() > 0) {
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    text = title + " (";

                    if (haveAlbum) {
                        text += album;

                        if (haveArtist) {
                            text += ", " + artist;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else {
                        if (haveArtist) {
                            text += artist;
                            if (haveYear) {
                                text += ", " + year;
                            }
                        }
                        else {
                            if (haveYear) {
                                text += year;
                            }
                        }
                    }

                    text += ")";
                }
                else {
                    text = title;
                }

                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
            else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return (text.length() == 0) ? "" : getString(R.string.listening_to, text);
    }

    // asks the playlist manager service to expand the playlist
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
            "com.mivorio.dev842139.app994826.Audio552359.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Audio552359_PlaylistManager.class
        );

        // Before the request starts, the manager's current playlist becomes a list built without
        // fromResources, named and configured like the fixed list in onCreate; PLAYLIST_EXPANDED
        // later reads the manager's current playlist back.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio552359/playlist_1";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.id = getClass().getName();
        Audio552359_PlaylistManager.setCurrentPlaylist(builder.build());

        // The arrays are passed by resource id for the manager to read.
        expandIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552359_track_files);
        expandIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552359_track_titles);
        expandIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552359_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552359_track_types);
        expandIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", "Audio552359_playlist.json");
        expandIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * The list travels through the manager's static current playlist rather than the intent; only
     * the file name goes in the extras.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev842139.app994826.Audio552359.PlaylistManager.action.SAVE", null, this, Audio552359_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", "Audio552359_playlist.json");
        Audio552359_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on first use, with this activity as click and menu listener, and
     * afterwards only swaps its playlist; the scroll position is restored either way. With a
     * service bound, a requested auto-play track is played and then consumed.
     */
    private void refreshList() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio552359));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so the track plays when the service is stopped, or
                // when it is paused on another list. For example, a service paused on this same
                // list keeps its pause, and the request is still consumed below.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayFirst) {
                    return;
                }

                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    // hands the given playlist to the audio service, keeping the service's current track
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                // A service list that differs from the playlist field is left untouched, without a
                // hand-over, unless it is the same playlist as newPlaylist; the receiver callers
                // have already set the field to newPlaylist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept only while the new list holds the item being
                    // played there. Otherwise the current item is looked up in the new list,
                    // first as an item and then by URL. An index of -1 leaves the new playlist's
                    // index unchanged.
                    int index = servicePlaylist.getCurrentIndex();

                    // For example, a service at index 4 on item X keeps 4 when the new list also
                    // holds X there; if X moved to 2, indexOf finds 2; if X is not found as an
                    // item, indexOfUri matches it by URL.
                    if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service has a list, even when the
                // current index was kept.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The hand-over happens whether or not the service had a list; only the mismatch
            // return above skips it.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The path is relative to the cache service's directory; a null or empty path, or no bound
     * cache service, gives false without touching the file system.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getDirectory(), path).exists();
    }

    /**
     * With the refresh item present, the spinner layout replaces its icon at once. Otherwise
     * refreshSpinning is set so onCreateOptionsMenu starts it, which means the flag marks a
     * pending spinner rather than a running one.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startWhenReady = false;
        }
        else {
            startWhenReady = true;
        }

        refreshSpinning = startWhenReady;
    }

    /**
     * Clearing refreshSpinning also cancels a start that was waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        refreshSpinning = false;
    }

    /**
     * Moves the list's current index, then needs both an item from the adapter and a bound
     * service. The service gets this list, auto start is turned off and the PLAY action with the
     * index is started; titleView is dropped so it is looked up afresh. When the connection is not
     * live, the same intent is used to bind again.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter)playlistView.getAdapter());
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app994826.extra.TRACK_INDEX", index);

            // the service processes this intent once it is ready
            startService(intent);
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Play sends the list's current index, or 0 without a list. Previous and next go to the
     * service only while it plays this list; otherwise they move this list's own index and redraw.
     * The shuffle indicator toggles, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev842139.app994826.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev842139.app994826.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Id 2 is the track info dialog and id 3 the progress dialog of a running lookup. Each is
     * created once and reused by showDialog, while onPrepareDialog fills it every time;
     * removeDialog(3) discards the progress dialog so the next lookup gets a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Clearing showingTrackInfo on OK or cancel keeps onSaveInstanceState from
                        // recording the dialog as open.
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create()
                ;
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the task, forgets the item and discards the
                        // dialog; with no task running the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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
     * Id 2 fills the info dialog from the trackInfo fields, and each optional section hides its
     * heading, line and text when its value is empty. Id 3 starts the lookup for pendingItem,
     * choosing a metadata fetch, an asset read or a stream read.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;

                    // title
                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty title shows the track_has_no_title text instead of hiding the line.
                    if (text != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                        else {
                            text.setText(trackInfoTitle);
                        }
                    }

                    // artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    // album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    // year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    // shoutcast stream details
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    // description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posting delays the scroll until the dialog has laid out its
                                // text, so the offset saved before a rotation can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }

                }
                break;
            // A live stream fetches its metadata unless its URL equals lastBadUrl, in which case
            // empty metadata is shown at once. Other items read their tags from an asset file or
            // from the stream.
            case 3:
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewBadUrl(pendingItem.uri)) {
                            final AudioItem item = pendingItem;
                            pendingItem = item;

                            MetadataFetchTask task = new MetadataFetchTask(new Audio552359ShowTrackInfoCallback(this, item));

                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            // A live stream whose URL equals lastBadUrl skips the fetch and shows
                            // the dialog with empty metadata.
                            showTrackInfo(pendingItem, ShoutcastMetadata.empty());
                        }
                    }
                    else {
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        // One listener serves both the asset task and the stream loader.
                        final TrackInfoListener receiver = new Audio552359TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(receiver);
                            trackInfoTask = assetTask;

                            try {
                                String path = item.uri;

                                // Asset paths are relative to the playlist folder when one is set,
                                // for example folder "music" and URL "a.mp3" give "music/a.mp3".
                                // Before the list loads, as in a dialog restored after rotation,
                                // the folder is the one every list is built with.
                                String folder = (playlist != null) ? playlist.folder : Playlist.ASSET_FOLDER;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                // openFd throws an IOException when the path names no asset or the
                                // asset cannot be opened as a file descriptor; the catch then
                                // clears the task and item and posts an
                                // Audio552359ShowInfoRunnable for the item.
                                AssetFileDescriptor inputFile = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{inputFile});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Audio552359ShowInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Items that are neither assets nor live streams are read by
                            // StreamTrackInfoLoader from their URL.
                            StreamTrackInfoLoader loader = new StreamTrackInfoLoader(receiver);
                            trackInfoTask = loader;
                            loader.execute(new String[]{item.uri});
                        }

                    }
                }
                else {
                    // there is no longer an item this dialog knows about
                    if (uiHandler != null) {
                        uiHandler.post(new Audio552359ToastRunnable(this));
                    }
                }
                break;

        }
    }

    /**
     * May be called from the lookup callbacks. The task and item are cleared at once, and the
     * dialog swap is posted to uiHandler so it runs on the main thread: the progress dialog is
     * discarded, the fields are filled, the scroll resets to the top and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Metadata other than ShoutcastMetadata.empty(), compared by reference, puts the song title
     * after a blank line, so "Radio" and song "Tune" give "Radio", two line separators, then
     * "Tune", and builds five lines of status, current and unique listeners, peak, maximum and
     * bitrate; a nonzero online value reads as online. Artist, album and year are cleared on both
     * paths, so the dialog hides those sections; the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String shoutcastText;

        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title);
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Inflated in onCreateDialog(2) and read by onPrepareDialog, and by onSaveInstanceState for
     * the scroll offset.
     */
    View trackInfoView;

    /**
     * Contents of the info dialog, filled by setTrackInfo and kept across recreation through the
     * bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set before showDialog(3) and cleared when the lookup ends,
     * is cancelled or fails.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, cancelled from the progress dialog and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    // live stream URL compared before fetching its metadata again
    volatile String lastBadUrl;
    /**
     * True when the playlist comes from the manager by load or expansion rather than fixed
     * resource arrays; it decides whether onStop saves and onRestart notifies AdManager.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh entry, and null when that entry is removed.
     */
    private MenuItem refreshItem;
    /**
     * True while a spinner is waiting for the menu to exist; see startRefreshAnimation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh action.
     */
    private boolean needRefresh;
    /**
     * Replaced by loaded or expanded lists, and in onServiceConnected by the service's own list
     * when it is the same playlist, so the activity and the service can hold one shared object.
     */
    private Playlist playlist;
    private CacheSession pendingAction;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    /**
     * Last text put in the title line, kept even when no view was found.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * On connection the activity gives the service its list when the service has none or an empty
     * one, or adopts the service's list object when it is the same playlist; a different playlist
     * in the service keeps playing. A pending auto-play request is then served, and the indicators
     * are refreshed last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceReference.get() may return null, which the checks below allow for;
            // serviceBound is set either way.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist list = audioService.getPlaylist();

                if (list == null || list.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(list)) {
                    // Adopting the service's object means index and playback changes made by the
                    // service are visible to this list and its adapter.
                    playlist = list;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(list);
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);

                    autoPlayFirst = false;
                }
            }

            updateShuffleAndRepeatIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache data in audio_cache.dat is loaded and merged, this activity's cache
     * file name is set, and a sync pass then reconciles the entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrentName("Audio552359_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // pendingAction is dropped along with the connection.
            cacheBound = false;
            pendingAction = null;
        }
    };


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True while the info dialog is up; saved in the bundle under ShowingTrackInfo.
     */
    boolean showingTrackInfo;

    /**
     * Created with the activity on the main thread, so runnables posted through it from the lookup
     * paths run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    private int lastRotation = -1;

    /**
     * -1 means no auto-play request.
     */
    private int autoPlayTrack = -1;

    // toggles the current time's visibility while paused
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run shows or hides the elapsed time and flips timeVisible, so successive ticks
            // alternate; nothing happens before currentTimeView has been found.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private int toolbarColor;

    /**
     * Reposts itself every 1000 ms on the seek bar while the service is playing, and stops once
     * playback halts or the seek bar is gone; updatePlaybackUi starts it. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;

                if (seekBar != null) {
                    position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private boolean timeVisible = false;
    /**
     * Both colors start at the same value and are replaced by applyColorTheme from onCreate and
     * onToolbarSwatchReady.
     */
    private int accentColor = 0xDFFFFFFF, iconColor = 0xDFFFFFFF;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlaybackType playerType = PlaybackType.STREAM;
    private Toast toast = null;
    /**
     * An accent of -1 derives a readable color from the toolbar theme's color, keeping the
     * previous accent when the attribute does not resolve; any other value is used as given.
     * iconColor blends the toolbar theme color with the accent and tints only the shuffle and
     * repeat indicators, while buttons and texts use the accent.
     */
    private void applyColorTheme(int accent) {
        if(accent == -1) {
            int tbTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (tbTheme != 0) {
                accentColor = ThemeUtils.getReadableColor(ThemeUtils.getThemeColor(this, tbTheme));
            }
        }
        else {
            accentColor = accent;
        }

        iconColor = accentColor;

        int tbTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (tbTheme != 0) {
            iconColor = ThemeUtils.blendColor(ThemeUtils.getThemeColor(this, tbTheme), accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Acts only once currentTimeView exists: stops the blink and forces the time visible, so a
     * blink stopped on its hidden phase does not leave the time blank.
     */
    private void resetTimeBlink() {
        if (timeBlinker != null) {
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks the seek bar up afresh and splits on whether the service plays this list. If so, it
     * enables seeking, sets the maximum from the duration, fills position and total time, keeps a
     * title already showing something other than no_track, starts progressUpdater while playing
     * and installs a new seek listener. Otherwise each control returns to its idle look and the
     * list is redrawn.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());

                    boolean setTitle = true;

                    if (titleView != null) {
                        String track = statusText;

                        if (track != null && !track.equals(getString(R.string.no_track))) {
                            setTitle = false;
                        }
                    }

                    if (setTitle) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }

                // callback needs to take the new position(progress value) and use it to seek playback
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags act; the time text follows the thumb, but playback seeks
                    // only while the service plays this list.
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

                this.seekBar.setOnSeekBarChangeListener(listener);

                boolean isPlaying = this.audioService.isPlaying();

                this.updatePlayPauseButtons(isPlaying);
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                this.updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                this.resetTimeBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when both exist and Playlist.isSamePlaylist accepts the service's list as the
     * activity's list.
     */
    private boolean isPlayingThisPlaylist() {
        return (
            this.audioService != null
                && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
        );
    }

    /**
     * Applies the effective modes to both indicators; called after a list swap and after the
     * service connects.
     */
    private void updateShuffleAndRepeatIndicators() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }
}
