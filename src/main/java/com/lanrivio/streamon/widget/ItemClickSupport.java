/*
 * Turns row taps in a RecyclerView into position callbacks. The instance is stored as a tag on the
 * RecyclerView and sets one shared click listener on each row view as it is attached. That
 * listener looks up the row's holder and reports its adapter position to whichever
 * OnItemClickListener is set at click time.
 */
package com.lanrivio.streamon.widget;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrivio.streamon.R;

/**
 * Item clicks for a RecyclerView: each row view gets a click listener as it is attached, which
 * reports the row's adapter position. One instance per RecyclerView; addTo again returns it.
 */
public class ItemClickSupport {
    private final RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;

    /**
     * One listener object is shared by every row; a tap made before any OnItemClickListener is set
     * is dropped.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(v);
                // The position can be RecyclerView.NO_POSITION (-1) when the row is no longer
                // bound to an adapter item, for example while it is being removed.
                mOnItemClickListener.onItemClicked(mRecyclerView, holder.getBindingAdapterPosition(), v);
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                view.setOnClickListener(mOnClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        // Reusing the tagged instance keeps a single attach listener per RecyclerView, so repeated
        // addTo calls share one OnItemClickListener slot.
        ItemClickSupport support = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(recyclerView);
            recyclerView.setTag(R.id.item_click_support, support);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}
