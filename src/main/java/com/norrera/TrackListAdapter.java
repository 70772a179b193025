/*
 * Binds a Playlist's items to RecyclerView rows inflated from a layout the caller passes in. The
 * playlist is held in a field that setPlaylist swaps and refreshes. Each row's click and
 * context-menu listeners are attached once in onCreateViewHolder and read the holder's adapter
 * position only when they fire, so a recycled row reports its current index. onBindViewHolder
 * fills the two texts and picks the title's leading mark from the playlist's playback state at its
 * current index.
 */
package com.norrera;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items as rows of title and description; the current row's title carries a
 * play or pause mark while the list plays or is paused. A tap selects the row's track, a long
 * press opens the screen's context menu for it.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

	/**
	 * Gets the adapter position of a tapped row; rows without a position are filtered out before
	 * the call.
	 */
	public interface TrackSelectListener {
		void onTrackSelected(int position);
	}

	public interface AudioContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackSelectListener selectListener;
	private final AudioContextMenuListener menuListener;
	private final int rowLayoutResId;
	/**
	 * May be null; then there are no rows and getItem returns null.
	 */
	private Playlist playlist;

	public TrackListAdapter(Context context, TrackSelectListener selectListener, AudioContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.selectListener = selectListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every visible row is redrawn, since the new playlist may differ in both size and
		// contents.
		notifyDataSetChanged();
	}

	/** The item at a position, or null. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Listeners are set here, not in onBindViewHolder, so each holder gets them once; a
		// position captured at this point would go stale once rows shift.
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = holder.getAdapterPosition();
				// NO_POSITION happens when the row was removed or the data changed without a
				// layout pass since; the tap is then dropped.
				if (position != RecyclerView.NO_POSITION) {
					selectListener.onTrackSelected(position);
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION) {
					menuListener.onCreateTrackContextMenu(menu, position);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : "");
		holder.description.setText(item != null ? item.description : "");
		// Only the row at the playlist's current index takes the playlist's state; every other
		// row, and a position with no item, counts as Stopped. With current index 2 and state
		// Paused, row 2 gets the pause mark and rows 0 and 1 get none.
		AudioService.PlaybackState state = item != null && playlist.isCurrentIndex(position) ? playlist.playbackState : AudioService.PlaybackState.Stopped;
		// A resource id of 0 clears the drawable, so Stopped rows show no mark; any state other
		// than Paused or Stopped shows the play icon.
		int mark = state == AudioService.PlaybackState.Paused ? android.R.drawable.ic_media_pause
				: state == AudioService.PlaybackState.Stopped ? 0 : android.R.drawable.ic_media_play;
		holder.title.setCompoundDrawablesWithIntrinsicBounds(mark, 0, 0, 0);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		ViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
		}
	}
}
