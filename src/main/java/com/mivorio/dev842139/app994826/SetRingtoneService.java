/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * asset-folder and sound-type extras. store copies the track's bytes from an asset or a URL into
 * shared storage and inserts a media store row with the matching flag. The returned content URI
 * then becomes the system default for that type. A live stream, a missing URI, an unknown type or
 * any caught exception leaves the result at ERROR, so exactly one broadcast goes out per intent.
 */
package com.mivorio.dev842139.app994826;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone (1), notification (2) or alarm (4) sound: copies it to the public
 * folder of that kind, adds it to the media store and makes it the default. Reports RINGTONE_SET
 * or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService
{
	static final String PREFIX = "com.mivorio.dev842139.app994826.SetRingtoneService.";
	static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// The default 0 matches none of the three types, so a missing extra makes store return
		// null and the result ERROR.
		int type = intent.getIntExtra(RINGTONE_TYPE, 0);
		// Starting at ERROR means every path that does not reach setActualDefaultRingtoneUri
		// reports failure.
		String result = ERROR;
		try
		{
			if (item != null && item.uri != null && !item.type.isLiveStream())
			{
				Uri sound = store(item, folder, type);
				if (sound != null)
				{
					RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
					result = RINGTONE_SET;
				}
			}
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
		}
		Intent broadcast = new Intent(result);
		// Receivers must list CATEGORY_DEFAULT in their filters, since every category of an intent
		// has to be in the filter for it to match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Copies the track into the public folder of the sound type and registers it; null for an
	 * unknown type.
	 */
	private Uri store(AudioItem item, String folder, int type) throws IOException
	{
		String directory;
		String flag;
		if (type == RingtoneManager.TYPE_RINGTONE)
		{
			directory = Environment.DIRECTORY_RINGTONES;
			flag = MediaStore.Audio.Media.IS_RINGTONE;
		}
		else if (type == RingtoneManager.TYPE_NOTIFICATION)
		{
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.Media.IS_NOTIFICATION;
		}
		else if (type == RingtoneManager.TYPE_ALARM)
		{
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.Media.IS_ALARM;
		}
		else
		{
			return null;
		}
		// The last path segment serves as both the file name and the source of the extension.
		// Example: a URI ending "/ep1.mp3" gives "ep1.mp3" and the MIME type audio/mpeg.
		String name = Uri.parse(item.uri).getLastPathSegment();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// An unknown or missing extension falls back to the generic audio type.
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		values.put(flag, true);
		// Asset names are relative to the folder extra when it is non-empty. Example: folder
		// "sounds" and uri "bell.ogg" open "sounds/bell.ogg".
		InputStream in = item.isAsset()
				? getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream();
		// The stream is opened before the try, so the finally closes it on every later path,
		// including thrown ones.
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// Scoped storage: the media store places the file under the folder of its kind.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				Uri entry = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (entry == null)
				{
					throw new IOException("Cannot add " + name);
				}
				// copy closes the media store output stream itself.
				copy(in, getContentResolver().openOutputStream(entry));
				return entry;
			}
			// Before Q the file is written straight into the public directory, replacing any file
			// of the same name.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// isDirectory is checked first because mkdirs returns false for a folder that already
			// exists.
			if (!dir.isDirectory() && !dir.mkdirs())
			{
				throw new IOException("Cannot create " + dir);
			}
			File file = new File(dir, name);
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			// Picks the internal or the external audio table from the file's path.
			Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			// A file set before gets a fresh media store entry.
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
			return getContentResolver().insert(table, values);
		}
		finally
		{
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			// Copies in 8 KB chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			// The output is closed even when a read or write throws; the input is left for the
			// caller to close.
			out.close();
		}
	}
}
