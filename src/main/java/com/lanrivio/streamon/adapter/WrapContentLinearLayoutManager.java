package com.lanrivio.streamon.adapter;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrivio.streamon.util.LogUtils;

/**
 * LinearLayoutManager for chat lists whose adapters are changed from handlers: the
 * IndexOutOfBoundsException ("Inconsistency detected") that a change not yet notified can cause
 * during layout is logged instead of crashing; the next layout catches up.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {
    private static final String TAG = "GGOMA_TAG_" + WrapContentLinearLayoutManager.class.getSimpleName();

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            LogUtils.e(TAG, e.toString());
        }
    }
}
