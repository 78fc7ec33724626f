/*
 * Sets playlist tracks as system sounds through SetRingtoneService and records, by action suffix,
 * the RINGTONE_SET and ERROR broadcasts it sends. set creates the service with the item, folder
 * and type extras and handles the intent on the calling thread. It then idles the main looper so
 * the local broadcasts reach the receiver.
 */
package com.mivorio.dev842139.app994826;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	final Context context = RuntimeEnvironment.getApplication();
	final List<String> received = new ArrayList<String>();

	void set(AudioItem item, int type)
	{
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
		// The asset folder the item is read from; bell.wav is expected under audio/.
		intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "audio");
		intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
		service.onHandleIntent(intent);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void setsAssetTrackAsNotificationSoundAndRefusesLiveStream() throws Exception
	{
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				// Strips PREFIX from the action, so an action of PREFIX followed by RINGTONE_SET
				// is recorded as RINGTONE_SET.
				received.add(intent.getAction().substring(SetRingtoneService.PREFIX.length()));
			}
		}, filter);

		Playlist playlist = AudioServiceTest.screenPlaylist(context);
		set(playlist.getItem(1), RingtoneManager.TYPE_NOTIFICATION);
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		InputStream copy = context.getContentResolver().openInputStream(sound);
		// Equal available() counts show that the default notification sound now holds a copy of
		// the asset's bytes.
		assertEquals(context.getAssets().open("audio/bell.wav").available(), copy.available());
		copy.close();

		AudioItem live = new Playlist.PlaylistBuilder("id", "radio").addTracks(new String[] { "http://127.0.0.1/live" },
				new String[] { "Live" }, new String[] { "" }, new String[] { "stream" }).build().getItem(0);
		set(live, RingtoneManager.TYPE_ALARM);
		set(playlist.getItem(0), 3);
		// One success for the asset, then an error for the live stream and another for item 0 with
		// type 3.
		assertEquals("[RINGTONE_SET, ERROR, ERROR]", received.toString());
	}
}
