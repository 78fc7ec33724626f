/*
 * Plays an asset track through SoundboardService on Robolectric's media player. It checks audio
 * focus, the foreground notification, a restart on a second play, a pause on the noisy broadcast,
 * and resume and stop by action. The playback position only advances as the main looper's clock is
 * idled forward.
 */
package com.mivorio.dev842139.app994826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest
{
	@Test
	public void playWhilePlayingRestartsTheSoundAndHeadphonesUnpluggedPause() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Registers drum.wav with the shadow player as 2000 ms long with no preparation delay, so
		// it prepares at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context.getAssets().openFd("audio/drum.wav")), new ShadowMediaPlayer.MediaInfo(2000, 0));
		ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class).create();
		SoundboardService service = controller.get();
		service.setPlaylist(new Playlist.PlaylistBuilder("board", "Sounds").addTracks(new String[] { "drum.wav" },
				new String[] { "Drum" }, new String[] { "" }, new String[] { "asset" }).build());

		AudioServiceTest.send(controller, service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(context.getSystemService(AudioManager.class)).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
		assertEquals("Drum (playing)", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
		// Advancing the clock by 700 ms moves the position to 700, still inside the 2000 ms track.
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		assertEquals(700, service.getPosition());

		// Play while already playing restarts the sound from 0 instead of pausing it.
		AudioServiceTest.send(controller, service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertEquals(0, service.getPosition());

		// The headphones-unplugged broadcast goes to the app and is delivered once the looper
		// idles, which pauses playback.
		context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		ShadowLooper.idleMainLooper();
		assertTrue(service.isPaused());
		// PLAY_IF_PAUSED is sent by its full action string and resumes the paused sound.
		AudioServiceTest.send(controller, "com.mivorio.dev842139.app994826.soundboard.action.PLAY_IF_PAUSED", -1);
		assertTrue(service.isPlaying());
		AudioServiceTest.send(controller, service.getStopAction(), -1);
		assertTrue(service.isStopped());
	}
}
