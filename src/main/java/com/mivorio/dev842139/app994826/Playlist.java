/*
 * Holds the tracks in display order together with a permutation of their indices, the play order,
 * which only SHUFFLE mode consults; previous and advance translate the current index to a
 * play-order position, step it, and translate back. PlaylistBuilder assembles the tracks from
 * resource arrays, expanding remote M3U lists, and build() copies them into a new Playlist.
 * PlaylistLoader saves a Playlist's fields and tracks as one JSON object and, after load() has
 * filled its json, reads them back into a new Playlist. Nothing here locks; only the builder's
 * cancel flag and state and the loader's state are volatile.
 */
package com.mivorio.dev842139.app994826;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, repeat and shuffle modes. Indices are the list
 * positions the screens show; while shuffling, next and previous follow a separate play order.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum ExpandPolicy
	{
		AUTOMATIC
	}

	/**
	 * MANUAL: the user asked for the next track. AUTOMATIC: the current track ended, so ONE_TRACK
	 * repeats it.
	 */
	public enum AdvanceMode
	{
		MANUAL, AUTOMATIC
	}

	/** Asset sub-folder of the tracks: assets/audio/<file> */
	static final String ASSET_FOLDER = "audio";

	String id;
	String title;
	String imageUrl;
	String author;
	String description;
	String link;
	String folder;
	ExpandPolicy expandPolicy;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * Tracks in display order; the indices the screens use are positions in this list.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * A permutation of item indices; addItem keeps it the identity, and only shuffle() reorders
	 * it.
	 */
	private final List<Integer> order = new ArrayList<Integer>();
	/** The play order is drawn by the first shuffle() */
	private boolean shuffled;
	/**
	 * -1 means no current track; setCurrentIndex accepts any value, and getItem turns an
	 * out-of-range one into null.
	 */
	private int currentIndex = -1;

	Playlist(String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	/**
	 * True when a track of the arrays is a remote list that the playlist manager must expand.
	 */
	static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesArrayRes);
		String[] files = resources.getStringArray(trackFilesArrayRes);
		// Only pairs up to the shorter array are checked; a playlist type with an empty file name
		// does not count.
		for (int i = 0; i < types.length && i < files.length; i++)
		{
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops a current index of the running service's playlist that points past its tracks.
	 */
	static void checkConsistency()
	{
		AudioService service = AudioService.getRunningService();
		Playlist playlist = (service != null) ? service.getPlaylist() : null;
		// Only the running service's playlist is checked; an index past the end, or below -1,
		// becomes -1.
		if (playlist != null && !playlist.isValidIndex(playlist.currentIndex))
		{
			playlist.currentIndex = -1;
		}
	}

	private void addItem(AudioItem item)
	{
		// The new item's index is the size taken before the add, so the third item gets 2.
		order.add(items.size());
		items.add(item);
	}

	int size()
	{
		return items.size();
	}

	AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	int getCurrentIndex()
	{
		return currentIndex;
	}

	void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	boolean isCurrentIndex(int index)
	{
		return index != -1 && index == currentIndex;
	}

	int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// Matches the same object or a track isSameTrack accepts; the first match wins.
			if (items.get(i) == item || items.get(i).isSameTrack(item))
			{
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
			{
				return i;
			}
		}
		return -1;
	}

	String getItemUri(int index)
	{
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	private int positionOf(int index)
	{
		// SEQUENTIAL maps position to index one-to-one; SHUFFLE looks the index up in the play
		// order with a linear search.
		return (shuffleMode == ShuffleMode.SHUFFLE) ? playOrder().indexOf(index) : index;
	}

	private int indexAt(int position)
	{
		return (shuffleMode == ShuffleMode.SHUFFLE) ? playOrder().get(position) : position;
	}

	/**
	 * A list built, read or set to SHUFFLE without a shuffle() draws its play order on first use.
	 */
	private List<Integer> playOrder()
	{
		if (!shuffled)
		{
			shuffle();
		}
		return order;
	}

	/**
	 * Moves to the previous track in play order; before the first it wraps only with ALL_TRACKS,
	 * else stays on the first. False for an empty list.
	 */
	boolean previous()
	{
		if (items.isEmpty())
		{
			return false;
		}
		// Without a current track it starts at the first position. With order [2, 0, 1] and
		// current 0, position 1 - 1 = 0 selects track 2.
		int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
		if (position < 0)
		{
			// With OFF or ONE_TRACK, previous from the first position stays there and still
			// returns true.
			position = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Moves to the next track in play order (the first when there is no current one). Past the last
	 * it wraps only with ALL_TRACKS; else it returns false and the index stays.
	 */
	boolean advance(AdvanceMode mode)
	{
		if (items.isEmpty())
		{
			return false;
		}
		// Only an automatic advance repeats one track; MANUAL moves on even with ONE_TRACK.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
		{
			return true;
		}
		int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
		// With three tracks in order and current 2, the position becomes 3: ALL_TRACKS wraps to
		// track 0, other modes leave the index at 2 and return false.
		if (position >= items.size())
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
			{
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Draws a new play order with the current track first, so the others follow it.
	 */
	void shuffle()
	{
		shuffled = true;
		// The existing permutation is shuffled in place, so it stays a permutation of all indices.
		Collections.shuffle(order);
		if (isValidIndex(currentIndex))
		{
			// Integer.valueOf makes remove drop the value, not the element at that position:
			// current 1 with [2, 1, 0] gives [1, 2, 0].
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	/**
	 * Same playlist (same id and title), whatever its tracks; null gives false.
	 */
	boolean isSamePlaylist(Playlist other)
	{
		return other != null && equal(id, other.id) && equal(title, other.title);
	}

	boolean isEqualTo(Object other)
	{
		return this == other;
	}

	/**
	 * Same tracks at the same positions and the same play order.
	 */
	boolean hasSameTracks(Playlist other)
	{
		// The play order is compared too, so the same tracks under different shuffles do not count
		// as the same.
		if (other == null || other.items.size() != items.size() || !other.order.equals(order))
		{
			return false;
		}
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i) != other.items.get(i) && !items.get(i).isSameTrack(other.items.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	private static boolean equal(String a, String b)
	{
		return (a == null) ? b == null : a.equals(b);
	}

	/**
	 * Builds a playlist from the four parallel track arrays. Tracks of type "playlist" name a remote
	 * M3U list whose entries become the tracks (network work: run it on a worker thread).
	 * cancel() may come from another thread while addTracks runs.
	 */
	static class PlaylistBuilder
	{
		private enum State
		{
			PENDING, RUNNING, DONE
		}

		String id;
		String name;
		ExpandPolicy expandPolicy;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String imageUrl;
		String author;
		String description;
		String link;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile so isRunning and isPending, called from another thread, see the worker's
		 * changes.
		 */
		private volatile State state = State.PENDING;
		private volatile boolean cancelled;
		/**
		 * Set when a remote list cannot be read; build() then returns null.
		 */
		private boolean failed;

		/**
		 * The context is not read; id and name stay null unless set afterwards.
		 */
		PlaylistBuilder(Context context)
		{
		}

		PlaylistBuilder(String id, String title)
		{
			this.id = id;
			this.name = title;
		}

		PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			state = State.RUNNING;
			try
			{
				// Cancellation is checked between tracks; titles, descriptions and types are
				// indexed alongside files, so each needs at least files.length entries.
				for (int i = 0; i < files.length && !cancelled; i++)
				{
					AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
					if (type == AudioItem.TrackType.PLAYLIST)
					{
						// The title given for a list is not used; each entry takes its title from
						// the M3U file and shares this description.
						addListEntries(files[i], descriptions[i]);
					}
					else
					{
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			}
			catch (IOException e)
			{
				// One unreadable list ends the whole loop; tracks added so far are kept, but
				// build() returns null.
				e.printStackTrace();
				failed = true;
			}
			// DONE is set even after a failure or a cancel, so state alone does not tell success.
			state = State.DONE;
			return this;
		}

		/**
		 * Reads an M3U list: "#EXTINF:<seconds>,<title>" lines name the next entry, a duration of -1
		 * marks a live stream; relative entries resolve against the list's URL.
		 */
		private void addListEntries(String location, String description) throws IOException
		{
			// location must be an absolute URL; a malformed one throws MalformedURLException, an
			// IOException, and fails the build.
			URL base = new URL(location);
			URLConnection connection = base.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try
			{
				String entryTitle = null;
				boolean live = false;
				String line;
				// The cancel flag is checked before each line, so a long list stops early.
				while (!cancelled && (line = reader.readLine()) != null)
				{
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
					{
						int comma = line.indexOf(',');
						// The text between "#EXTINF:" and the comma is the duration:
						// "#EXTINF:-1,Radio" is a live stream titled Radio, "#EXTINF:215,Song" a
						// file titled Song.
						live = line.substring(8, (comma < 0) ? line.length() : comma).trim().startsWith("-");
						// Without a comma the entry has no title and its uri is shown instead.
						entryTitle = (comma < 0) ? null : line.substring(comma + 1).trim();
					}
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						String uri = new URL(base, line).toString();
						AudioItem.TrackType type = live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE;
						items.add(new AudioItem(uri, (entryTitle != null) ? entryTitle : uri, description, type));
						// Reset so an #EXTINF tag applies only to the entry right after it.
						entryTitle = null;
						live = false;
					}
				}
			}
			finally
			{
				reader.close();
			}
		}

		/**
		 * Null once cancelled or when a list could not be read.
		 */
		Playlist build()
		{
			// A cancel or a failed list gives null even when tracks were added.
			if (cancelled || failed)
			{
				return null;
			}
			Playlist playlist = new Playlist(id, name);
			// The folder is always the asset folder, whatever the tracks are.
			playlist.folder = ASSET_FOLDER;
			playlist.expandPolicy = expandPolicy;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.description = description;
			playlist.link = link;
			for (AudioItem item : items)
			{
				// addItem builds an identity play order and shuffled stays false, so SHUFFLE draws
				// its order on first use.
				playlist.addItem(item);
			}
			return playlist;
		}

		void cancel()
		{
			cancelled = true;
		}

		boolean isCancelled()
		{
			return cancelled;
		}

		boolean isRunning()
		{
			return state == State.RUNNING;
		}

		boolean isPending()
		{
			return state == State.PENDING;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files. The save time travels in the
	 * file, so a load can tell its age from timestamp.
	 */
	static class PlaylistLoader
	{
		enum FileState
		{
			IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
		}

		/**
		 * Volatile so a load running on one thread sees CANCELLED written from another and stops
		 * copying.
		 */
		volatile FileState state = FileState.IDLE;
		long timestamp;

		private final Playlist playlist;
		private JSONObject json;

		PlaylistLoader()
		{
			this(null);
		}

		PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		private void finish(FileState result)
		{
			// A cancel is never overwritten by a later result.
			if (state != FileState.CANCELLED)
			{
				state = result;
			}
		}

		/**
		 * Reads the file; a missing file throws FileNotFoundException, an unreadable one IOException.
		 */
		void load(Context context, String fileName) throws IOException
		{
			// An already cancelled loader does no work and leaves json as it was.
			if (state == FileState.CANCELLED)
			{
				return;
			}
			state = FileState.LOADING;
			try
			{
				InputStream in = context.openFileInput(fileName);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try
				{
					byte[] buffer = new byte[4096];
					int count;
					// Copying stops at the end of the file or as soon as state becomes CANCELLED.
					while ((count = in.read(buffer)) != -1 && state != FileState.CANCELLED)
					{
						bytes.write(buffer, 0, count);
					}
				}
				finally
				{
					in.close();
				}
				if (state == FileState.CANCELLED)
				{
					return;
				}
				JSONObject object = new JSONObject(bytes.toString("UTF-8"));
				// A file without timestamp throws JSONException, which marks FAILED and raises an
				// IOException; json is kept only once the timestamp is read.
				timestamp = object.getLong("timestamp");
				json = object;
				finish(FileState.LOADED);
			}
			catch (JSONException e)
			{
				finish(FileState.FAILED);
				throw new IOException("Bad playlist file " + fileName, e);
			}
			catch (IOException e)
			{
				finish(FileState.FAILED);
				throw e;
			}
		}

		/**
		 * The playlist of the last load, null when nothing was loaded.
		 */
		Playlist readPlaylist(Context context) throws IOException
		{
			if (json == null)
			{
				return null;
			}
			try
			{
				// The play order is not stored, so the loaded list starts in identity order and
				// draws a new shuffle on first use.
				Playlist result = new Playlist(text(json, "id"), text(json, "title"));
				result.folder = text(json, "folder");
				result.imageUrl = text(json, "imageUrl");
				result.author = text(json, "author");
				result.description = text(json, "description");
				result.link = text(json, "link");
				String policy = text(json, "expandPolicy");
				// An unknown enum name throws IllegalArgumentException, which is wrapped into an
				// IOException below.
				result.expandPolicy = (policy != null) ? ExpandPolicy.valueOf(policy) : null;
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject entry = array.getJSONObject(i);
					AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"), text(entry, "description"),
							AudioItem.TrackType.valueOf(entry.getString("type")));
					item.artist = text(entry, "artist");
					item.album = text(entry, "album");
					item.year = text(entry, "year");
					result.addItem(item);
				}
				// A missing currentIndex means no current track.
				result.currentIndex = json.optInt("currentIndex", -1);
				return result;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				throw new IOException("Bad playlist data", e);
			}
		}

		private static String text(JSONObject object, String key)
		{
			// Missing keys and JSON null both give null; org.json's put with a null value leaves
			// the key out, so the null fields save writes come back as null.
			return object.isNull(key) ? null : object.optString(key);
		}

		void save(Context context, String fileName) throws IOException
		{
			state = FileState.SAVING;
			try
			{
				if (playlist == null)
				{
					// A loader made without a playlist can only load; save marks FAILED and
					// throws.
					throw new IOException("No playlist to save");
				}
				// Stamped before the JSON is built, so the file and this loader hold the same
				// time.
				timestamp = System.currentTimeMillis();
				JSONObject object = new JSONObject();
				object.put("timestamp", timestamp);
				object.put("id", playlist.id);
				object.put("title", playlist.title);
				object.put("folder", playlist.folder);
				object.put("imageUrl", playlist.imageUrl);
				object.put("author", playlist.author);
				object.put("description", playlist.description);
				object.put("link", playlist.link);
				object.put("expandPolicy", (playlist.expandPolicy != null) ? playlist.expandPolicy.name() : null);
				object.put("repeatMode", playlist.repeatMode.name());
				object.put("shuffleMode", playlist.shuffleMode.name());
				object.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject entry = new JSONObject();
					entry.put("uri", item.uri);
					entry.put("title", item.title);
					entry.put("description", item.description);
					entry.put("type", item.type.name());
					entry.put("artist", item.artist);
					entry.put("album", item.album);
					entry.put("year", item.year);
					array.put(entry);
				}
				object.put("items", array);
				// MODE_PRIVATE replaces any earlier file of that name in the app's private
				// storage.
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try
				{
					out.write(object.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				finish(FileState.SAVED);
			}
			catch (JSONException e)
			{
				finish(FileState.FAILED);
				throw new IOException("Cannot write playlist " + fileName, e);
			}
			catch (IOException e)
			{
				finish(FileState.FAILED);
				throw e;
			}
		}

		boolean isCancelled()
		{
			return state == FileState.CANCELLED;
		}

		boolean isFailed()
		{
			return state == FileState.FAILED;
		}

		boolean isLoading()
		{
			return state == FileState.LOADING;
		}

		boolean isSaving()
		{
			return state == FileState.SAVING;
		}
	}
}
