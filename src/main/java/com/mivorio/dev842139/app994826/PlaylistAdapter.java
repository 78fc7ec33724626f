/*
 * Binds a Playlist to RecyclerView rows inflated from the layout given at construction. Each
 * RowHolder forwards taps and context-menu requests, with its adapter position, to the two
 * listeners given at construction. setPlaylist swaps the data and redraws every row, and
 * getItemCount and getItem treat a null playlist as empty. addTrackActions is a static helper that
 * fills a context menu and uses the row position as each item's id, so the chosen item tells which
 * row it came from.
 */
package com.mivorio.dev842139.app994826;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist screen: one row per track, the current track in bold. A tap goes to the
 * OnItemClickListener and a long press builds the row's context menu through the
 * TrackMenuListener, with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick(int position);
	}

	public interface TrackMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is redrawn, because no comparison between the old and the new playlist is
		// made.
		notifyDataSetChanged();
	}

	/** The track at the position, or null for a position without one. */
	public Object getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	/**
	 * Adds the row's track groups 11 to 19: downloads for a remote track not yet cached or on the
	 * way, and the playback groups by the service's state when the row is the current one of the
	 * playlist the service plays.
	 */
	public static void addTrackActions(ContextMenu menu, int position, AudioItem item, boolean current, AudioService audioService, AudioCacheService cacheService)
	{
		// The cache service is asked only when one is bound; without it the state is NONE, so no
		// stop-download item appears.
		CacheItem.CacheState cacheState = cacheService != null ? cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
		boolean downloading = cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
		boolean cached = cacheService != null && cacheService.isCached(item.uri);
		// Example: a downloadable remote track in state NONE and not cached gets groups 11 and 12.
		// Once QUEUED, it gets group 13 instead.
		if (item.isDownloadable() && !item.type.isLiveStream() && !cached && !downloading)
		{
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		if (downloading)
		{
			menu.add(13, position, 0, R.string.audio_context_menu_stop_download);
		}
		// Without a bound audio service only the download and delete groups can appear.
		if (audioService != null)
		{
			// A row that is not current always gets Play (14). The current row gets Play only when
			// the service is stopped, and Resume (15) when it is paused.
			if (!current || audioService.isStopped())
			{
				menu.add(14, position, 0, R.string.audio_context_menu_play);
			}
			else if (audioService.isPaused())
			{
				menu.add(15, position, 0, R.string.audio_context_menu_resume);
			}
			// Example: the current row while playing gets Pause (16), Stop (17) and, when the
			// service has a track, Play from start (18), but no Play or Resume.
			if (current && audioService.isPlaying())
			{
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
			}
			if (current && !audioService.isStopped())
			{
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			if (current && audioService.hasTrack())
			{
				menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
			}
		}
		if (cached)
		{
			menu.add(19, position, 0, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public int getItemCount()
	{
		// With no playlist the list has no rows, which also keeps onBindViewHolder from running
		// without a playlist.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// The parent is passed only for its layout params; attachToRoot is false because
		// RecyclerView adds the row itself.
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : null);
		// The typeface is set in both cases because holders are reused, and a row that was bold
		// for an earlier position must be reset.
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item != null ? item.description : null);
	}

	/**
	 * Inner, not static, so the holder reaches the adapter's listeners.
	 */
	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		RowHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// The position can be RecyclerView.NO_POSITION (-1) while the data changes before the
			// next layout; the listener receives it as is.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
