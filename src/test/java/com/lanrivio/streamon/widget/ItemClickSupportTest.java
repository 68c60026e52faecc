/*
 * Checks that ItemClickSupport reports a row click with the RecyclerView, the row's adapter
 * position and the row view, and that attaching twice to the same list leaves only the later
 * listener. A three-row adapter is measured and laid out in a 400 by 400 list, so the rows exist
 * as children before one is clicked.
 */
package com.lanrivio.streamon.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrivio.streamon.adapter.WrapContentLinearLayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemClickSupportTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void rowClickReportsPositionAndRowViewToTheLatestListener() {
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(context));
        recyclerView.setAdapter(new RowAdapter());
        List<String> first = new ArrayList<>();
        List<Object> second = new ArrayList<>();
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((rv, position, v) -> first.add("row " + position));
        // A second addTo on the same list replaces the listener rather than adding one.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((rv, position, v) -> {
            second.add(rv);
            second.add(position);
            second.add(v);
        });
        // Measuring and laying out at exactly 400 by 400 makes the layout manager create the row
        // views; without it getChildAt would return null.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 400, 400);

        // Rows are 50 px high, so all three fit and child 1 is adapter position 1.
        View row = recyclerView.getChildAt(1);
        row.performClick();

        // The replaced listener got nothing.
        assertEquals(0, first.size());
        assertEquals(3, second.size());
        assertSame(recyclerView, second.get(0));
        // The position arrives boxed as Integer 1.
        assertEquals(1, second.get(1));
        assertSame(row, second.get(2));
    }

    /**
     * Three fixed rows, each a 50 px high TextView labelled with its position.
     */
    private static class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView textView = new TextView(parent.getContext());
            textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
            // An anonymous subclass, because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(textView) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("row " + position);
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }
}
