/*
 * Holds one playlist track's metadata and identity, and carries it between components as a
 * Parcelable. Two items count as the same track when uri and type both match. The service uses
 * this to tell whether a requested track is already loaded, and to decide whether a finished track
 * should advance the playlist.
 */
package com.mivorio.dev842139.app994826;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. uri is an asset path (relative to the playlist folder) for ASSET tracks,
 * else a URL; it is also the track's cache key.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Kind of track, written in the _track_types arrays as "asset", "file", "stream" or "playlist".
	 */
	public enum TrackType
	{
		/** A file inside the APK under assets/ */
		ASSET,
		/** A remote file that can be downloaded and cached */
		FILE,
		/** A live stream: no duration, no seeking, never cached */
		STREAM,
		/** A remote M3U list, expanded into its tracks by the playlist manager */
		PLAYLIST;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		static TrackType parse(String name)
		{
			// Trimming and upper-casing with a fixed locale turns " stream " into STREAM whatever
			// the device language; an unknown name makes valueOf throw IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	/**
	 * Its null uri makes isSameTrack false against every item, itself included.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

	String uri;
	String title;
	String description;
	String artist;
	String album;
	String year;
	TrackType type;

	AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * A shared placeholder that matches no track.
	 */
	static AudioItem empty()
	{
		return EMPTY;
	}

	static boolean areSameTrack(AudioItem a, AudioItem b)
	{
		// Null-safe on the first argument; a null second argument is handled inside isSameTrack.
		return a != null && a.isSameTrack(b);
	}

	boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	boolean isDownloadable()
	{
		return type == TrackType.FILE;
	}

	/**
	 * True when the uri is a link others can open, so share texts end with it.
	 */
	boolean isShareable()
	{
		return type == TrackType.FILE || type == TrackType.STREAM;
	}

	boolean isSameTrack(AudioItem other)
	{
		// A track with a null uri equals nothing, and the same uri as ASSET and as FILE counts as
		// two different tracks.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The write order here must match the read order in createFromParcel field by field, or
		// values land in the wrong fields.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// type is passed as null and filled in last, because the parcel holds it after the
			// three optional strings.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
