/*
 * Binds each resource id to one tile, showing the lock mark from position FIRST_PAID on while
 * isUnlocked is false. A click reports the tile's current adapter position and its id through the
 * listener given to setListner. The ids array is used in the order given, so that order decides
 * which tiles are free.
 */
package com.dravatra.camerapicture;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The background tiles: each drawable in a square frame. While locked, the paid tiles carry a
 * lock mark.
 */
public class RecyclerResAdapter extends RecyclerView.Adapter<RecyclerResAdapter.TileHolder> {
    /** Tiles from this position on are paid: camera, gallery and five free backgrounds come first. */
    private static final int FIRST_PAID = 7;

    public interface OnItemClickListener {
        void onImageClick(int position, int imgid);
    }

    private final Context context;
    private final int[] ids;
    private boolean isUnlocked;
    private OnItemClickListener listener;

    public RecyclerResAdapter(Context context, int[] ids, boolean isUnlocked) {
        this.context = context;
        this.ids = ids;
        this.isUnlocked = isUnlocked;
    }

    public void setListner(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setUnlocked(boolean isUnlocked) {
        this.isUnlocked = isUnlocked;
        // Rebinds every tile so the lock marks follow the new state at once.
        notifyDataSetChanged();
    }

    @Override
    public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TileHolder(LayoutInflater.from(context).inflate(R.layout.item_background, parent, false));
    }

    @Override
    public void onBindViewHolder(final TileHolder holder, int position) {
        holder.image.setImageResource(ids[position]);
        holder.lock.setVisibility(!isUnlocked && position >= FIRST_PAID ? View.VISIBLE : View.GONE);
        // Holders are reused for other positions, so each bind sets a fresh click listener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not kept from the bind, so it stays right
                // after items move; NO_POSITION means the holder currently has no item.
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION)
                    listener.onImageClick(position, ids[position]);
            }
        });
    }

    @Override
    public int getItemCount() {
        return ids.length;
    }

    static class TileHolder extends RecyclerView.ViewHolder {
        /**
         * Both views are looked up once per holder, not on every bind.
         */
        final ImageView image, lock;

        TileHolder(View view) {
            super(view);
            image = view.findViewById(R.id.tile_img);
            lock = view.findViewById(R.id.lock_img);
        }
    }
}
