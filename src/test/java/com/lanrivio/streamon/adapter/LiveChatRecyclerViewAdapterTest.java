/*
 * Binds one holder first to a type 3 chat and then to a type 99 item. The row's root view must go
 * from VISIBLE to GONE, so a reused holder cannot keep showing the earlier message. The chat
 * helper sets only the type, nickname and message.
 */
package com.lanrivio.streamon.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.data.LiveChatData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The live chat rows (job 14's chat lists): a reused row never shows the chat it held before. */
@RunWith(RobolectricTestRunner.class)
public class LiveChatRecyclerViewAdapterTest {

    @Test
    public void rowOfATypeItDoesNotShowIsHiddenWhenItsHolderIsReused() {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<LiveChatData> items = new ArrayList<>();
        items.add(chat(3, "viewer", "hello"));
        items.add(chat(99, "system", "not a chat row"));
        LiveChatRecyclerViewAdapter adapter = new LiveChatRecyclerViewAdapter(app, items);
        // A bare FrameLayout serves as the parent, with view type 0; the same holder is then bound
        // twice below.
        LiveChatRecyclerViewAdapter.ContentViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        View row = holder.itemView.findViewById(R.id.cardview_live_chat_root);

        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, row.getVisibility());
        // Binding an item of a type the adapter does not show must hide the row that the first
        // bind made visible.
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.GONE, row.getVisibility());
    }

    private static LiveChatData chat(int type, String nick, String msg) {
        LiveChatData data = new LiveChatData();
        data.setType(type);
        data.setNickName(nick);
        data.setMsg(msg);
        return data;
    }
}
