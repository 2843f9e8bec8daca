/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the playlist directly, so a
 * change to it shows only after setPlaylist or a notify call from the owner. onBindViewHolder
 * fills title and description, and marks the row at the playlist's current index as activated,
 * with an icon for the playlist's playbackState. Each RowHolder passes taps and context-menu
 * creation, with its adapter position, to the listeners given to the constructor.
 */
package com.mivorio.dev288282.app408032;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows the item's title and description, and the current
 * item carries a marker of the playback state. A tap on a row goes to the ItemClickListener, a
 * long press opens the row's context menu, which the OnTrackMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/** Receives taps on rows. */
	public interface ItemClickListener {
		void onItemClick(int index);
	}

	/** Fills the context menu of a row. */
	public interface OnTrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final OnTrackMenuListener menuListener;
	/**
	 * Layout for every row. It must contain row_title, row_description and row_state, because
	 * RowHolder and onBindViewHolder use them without null checks.
	 */
	private final int rowLayoutRes;
	private Playlist playlist;

	/** The playlist may be null: the list then shows no rows. */
	public PlaylistAdapter(Context context, ItemClickListener clickListener, OnTrackMenuListener menuListener,
			Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	/** Shows another playlist (or none). */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The item of a row, or null when there is no such row. */
	public AudioItem getItem(int index) {
		// Example: with 3 items, indices 0 to 2 return items, and 3 or -1 return null.
		if (playlist == null || index < 0 || index >= playlist.size()) {
			return null;
		}

		return playlist.getItem(index);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// A missing item binds as an empty row instead of failing.
		String title = item != null ? item.title : null;
		String description = item != null ? item.description : null;

		holder.title.setText(title);

		// isEmpty covers both null and the empty string. GONE lets the row shrink to the title
		// alone.
		if (TextUtils.isEmpty(description)) {
			holder.description.setText(null);
			holder.description.setVisibility(View.GONE);
		} else {
			holder.description.setText(description);
			holder.description.setVisibility(View.VISIBLE);
		}

		// Example: with current index 2 only row 2 is activated. Every other row clears the flag,
		// which matters because holders are reused.
		boolean current = playlist != null && playlist.getCurrentIndex() == position;
		holder.itemView.setActivated(current);

		if (current) {
			holder.state.setImageResource(getStateIcon(playlist.playbackState));
			holder.state.setVisibility(View.VISIBLE);
		} else {
			holder.state.setImageDrawable(null);
			// INVISIBLE keeps the icon's space, so rows line up whether or not they are current.
			holder.state.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Null, and any state other than Playing, Paused or Preparing, map to the stopped icon.
	 */
	private static int getStateIcon(AudioService.PlaybackState state) {
		if (state == null) {
			return R.drawable.ic_row_stopped;
		}

		switch (state) {
			case Playing:
				return R.drawable.ic_row_playing;
			case Paused:
				return R.drawable.ic_row_paused;
			case Preparing:
				return R.drawable.ic_row_preparing;
			default:
				return R.drawable.ic_row_stopped;
		}
	}

	/**
	 * Looks up the three row views once and registers itself on the row for clicks and
	 * context-menu creation.
	 */
	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;
		final ImageView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (ImageView) row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition is negative while the row's position is unknown, for example
			// during an update. Such taps are dropped.
			int index = getAdapterPosition();

			if (index >= 0 && clickListener != null) {
				clickListener.onItemClick(index);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int index = getAdapterPosition();

			if (index >= 0 && menuListener != null) {
				menuListener.onCreateTrackMenu(menu, index);
			}
		}
	}
}
