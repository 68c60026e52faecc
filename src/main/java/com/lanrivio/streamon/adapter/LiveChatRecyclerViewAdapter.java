/*
 * Binds a list of LiveChatData items to RecyclerView rows inflated from one chat row layout. Rows
 * can show plain chat, YouTube or Twitch chat, gifts or YouTube super chats, and any other type is
 * hidden. The mutators change the backing list and send matching RecyclerView notifications,
 * logging any exception instead of throwing it. onBindViewHolder hands each item to
 * settingBasicRow, which resets a recycled holder's visibility, colors and background, adjusts
 * them for the chat type, then writes nickname and message into either the message views or the
 * gift views. A click listener must be set before holders are created, because ContentViewHolder
 * attaches it only in its constructor.
 */
package com.lanrivio.streamon.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.data.LiveChatData;
import com.lanrivio.streamon.data.VideoData;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.util.Utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.regex.Pattern;

@SuppressWarnings({"unused", "WeakerAccess"})
public class LiveChatRecyclerViewAdapter extends RecyclerView.Adapter<LiveChatRecyclerViewAdapter.ContentViewHolder> {
    private final static String TAG = "GGOMA_TAG_" + LiveChatRecyclerViewAdapter.class.getSimpleName();

    private final static int DEFAULT_QUICK_CHAT_ALPHA = 110;

    // Source-only marker for the int display mode. The constructor treats NONE as "no mode given",
    // and CASTER_EVENT is the one value the binding code checks on its own: it suppresses the
    // default gift text.
    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {
        int NONE = 0;
        int WATCHER = 1;
        int CASTER = 2;
        int CASTER_EVENT = 3;
    }

    private Context context;
    // After construction with a non-null list, this is the caller's own list object, so changes
    // made through getItems or by the caller show up in the adapter; they are only redrawn after a
    // notify call.
    private ArrayList<LiveChatData> mItems = new ArrayList<>();
    private ArrayList<View> mHeaderViews = new ArrayList<>();
    // Stays WATCHER unless the constructor receives a type greater than NONE.
    private int mTYPE = TYPE.WATCHER;
    private RequestManager mGlideRequestManager;
    private String myUserNo;
    private View.OnClickListener adapterClickListener;

    private VideoData currentVideoInfo;

    public LiveChatRecyclerViewAdapter(@NonNull Context context) {
        this(context, null, TYPE.NONE, "");
    }

    public LiveChatRecyclerViewAdapter(@NonNull Context context, @TYPE int type) {
        this(context, null, type, "");
    }

    public LiveChatRecyclerViewAdapter(@NonNull Context context, ArrayList<LiveChatData> items) {
        this(context, items, TYPE.NONE, "");
    }

    // Builds one Glide request manager with animations turned off and reuses it for every gift
    // icon. A null items list keeps the empty default list, and a type of NONE keeps WATCHER. init
    // must run after myUserNo is assigned, because it checks that field.
    public LiveChatRecyclerViewAdapter(@NonNull Context context, ArrayList<LiveChatData> items, @TYPE int type, String myUserNo) {
        this.context = context;
        RequestOptions options = new RequestOptions().dontAnimate();
        mGlideRequestManager = Glide.with(context).setDefaultRequestOptions(options);
        if (items != null) {
            mItems = items;
        }
        if (type > TYPE.NONE) {
            mTYPE = type;
        }
        this.myUserNo = myUserNo;
        init();
    }


    // The shorter constructors pass an empty user number, so for them the value always comes from
    // the stored preference instead.
    private void init() {
        if (TextUtils.isEmpty(this.myUserNo)) {
            this.myUserNo = TrayPreferenceUtils.getString(context, "tv.streamon.preference.KEY_USER_NO");
        }

    }

    public LiveChatData getItem(int position) {
        return mItems.get(position);
    }

    public ArrayList<LiveChatData> getItems() {
        return mItems;
    }

    // A null list is ignored. Because the whole list is reported as changed, every visible row is
    // rebound, not just the appended ones.
    public void addItems(ArrayList<LiveChatData> items) {
        if (items == null)
            return;

        try {
            mItems.addAll(items);
            notifyDataSetChanged();
        } catch (Exception e) {
            LogUtils.w(TAG, e.toString());
        }
    }

    // The new item is appended at the end, so its position is size minus one. For example, the
    // third item added to an empty list is reported at position 2.
    public void addItem(LiveChatData item) {
        if (item == null)
            return;

        try {
            mItems.add(item);
            notifyItemInserted(mItems.size() - 1);
        } catch (Exception e) {
            LogUtils.w(TAG, e.toString());
        }
    }

    // A null item is ignored. A position outside the list throws inside the try, so the error is
    // only logged and no change notification is sent.
    public void setItem(int position, LiveChatData item) {
        if (item == null)
            return;
        try {
            mItems.set(position, item);
            notifyItemChanged(position);
        } catch (Exception e) {
            LogUtils.w(TAG, e.toString());
        }
    }

    // An invalid position is only logged, and notifyItemRemoved is skipped, because the remove
    // call throws before it.
    public void removeItem(int position) {
        try {
            mItems.remove(position);
            notifyItemRemoved(position);
        } catch (Exception e) {
            LogUtils.w(TAG, e.toString());
        }
    }

    public void clear() {
        try {
            mItems.clear();
            notifyDataSetChanged();
        } catch (Exception e) {
            LogUtils.w(TAG, e.toString());
        }
    }

    public void addHeader(View v) {
        addHeader(0, v);
    }

    // Inserts at the given index and shifts later headers back. The single-argument overload
    // always inserts at 0, so the most recent header comes first. An index larger than the list
    // size throws, and that error is not caught here.
    public void addHeader(int index, View v) {
        mHeaderViews.add(index, v);
    }

    // The listener is read only when a ContentViewHolder is constructed. Calling this after rows
    // exist leaves those holders without it.
    public void setOnClickListener(View.OnClickListener clickListener) {
        adapterClickListener = clickListener;
    }


    @Override
    public ContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // viewType is ignored. Every row, whatever its chat type, uses the same layout, and
        // binding decides which parts are visible.
        View row = LayoutInflater.from(context).inflate(R.layout.row_live_chat_aot, parent, false);

        return new ContentViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ContentViewHolder holder, int position) {
        settingBasicRow(holder, mItems.get(position));
    }


    @Override
    public long getItemId(int position) {
        // Negative positions and null entries give -1. Otherwise the id is the item's hashCode, so
        // two items with equal hash codes get the same id.
        if (position < 0 || mItems.get(position) == null) {
            return -1;
        }
        return mItems.get(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setCurrentVideoInfo(@NonNull VideoData currentVideoInfo) {
        this.currentVideoInfo = currentVideoInfo;
    }

    private void settingBasicRow(final ContentViewHolder holder, final LiveChatData chatData) {
        if (chatData == null)
            return;

        // Holders are recycled, so this block and the lines after it restore the defaults on every
        // bind: card, type icon and nickname shown, gift area hidden, no compound drawables, white
        // message, light blue nickname, transparent background.
        if (mTYPE == TYPE.CASTER || mTYPE == TYPE.CASTER_EVENT) {
            holder.cardViewRoot.setVisibility(View.VISIBLE);
            holder.imgviewChatTypeIcon.setVisibility(View.VISIBLE);
            holder.txtviewChatMsg.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.txtviewChatNickName.setVisibility(View.VISIBLE);
            holder.giftViewRoot.setVisibility(View.GONE);

        } else {
            holder.cardViewRoot.setVisibility(View.VISIBLE);
            holder.imgviewChatTypeIcon.setVisibility(View.VISIBLE);
            holder.txtviewChatNickName.setVisibility(View.VISIBLE);
            holder.giftViewRoot.setVisibility(View.GONE);
            holder.txtviewChatMsg.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        holder.msgRootView.setVisibility(View.VISIBLE);

        holder.txtviewChatMsg.setVisibility(View.VISIBLE);

        holder.txtviewChatMsg.setTextColor(context.getResources().getColor(R.color.c_ffffff));
        holder.txtviewChatNickName.setTextColor(context.getResources().getColor(R.color.c_87e0ff));
        holder.chatRoot.setBackgroundColor(Color.TRANSPARENT);
        String nickName = chatData.getNickName();
        String msg = chatData.getMsg();
        switch (chatData.getType()) {
            // Returning here also skips the tag and text steps at the end, so the row stays hidden
            // and keeps no reference to this item.
            default:
                // other chat types are not shown in this row
                holder.cardViewRoot.setVisibility(View.GONE);
                return;
            case LiveChatData.TYPE.GIFT:
                int giftCnt = chatData.getGiftCnt();
                int candyImgId;
                // Picks the largest tier the count reaches. For example, 7000 uses the 5000 icon,
                // 100000 or more uses the 100000 icon, and 2999 falls through to the default icon.
                if (giftCnt >= 100000) {
                    candyImgId = R.drawable.ic_candy_100000;
                } else if (giftCnt >= 50000) {
                    candyImgId = R.drawable.ic_candy_50000;
                } else if (giftCnt >= 10000) {
                    candyImgId = R.drawable.ic_candy_10000;
                } else if (giftCnt >= 5000) {
                    candyImgId = R.drawable.ic_candy_5000;
                } else if (giftCnt >= 3000) {
                    candyImgId = R.drawable.ic_candy_3000;
                } else {
                    candyImgId = R.drawable.ic_candy_default;
                }

                // A gift from a GM role that has an image URL shows the remote image, with a
                // transparent color filter applied first. Every other gift shows the tier icon
                // chosen above.
                if (TextUtils.equals(chatData.getRole(), LiveChatData.Role.USER_ROLE_GM) && !TextUtils.isEmpty(chatData.getGiftImgUrl())) {
                    holder.giftIcon.setColorFilter(ContextCompat.getColor(context, android.R.color.transparent));
                    mGlideRequestManager.load(chatData.getGiftImgUrl()).into(holder.giftIcon);
                } else {
                    // Clearing cancels any Glide load still attached to this recycled ImageView,
                    // so an earlier GM image cannot arrive later and replace the local icon.
                    mGlideRequestManager.clear(holder.giftIcon);
                    holder.giftIcon.setImageResource(candyImgId);
                }

                holder.txtviewGiftCnt.setText(String.valueOf(giftCnt));
                if (holder.giftCandyCountOnlyAot != null) {
                    holder.giftCandyCountOnlyAot.setVisibility(View.VISIBLE);
                    holder.giftCandyCountOnlyAot.setText(String.valueOf(giftCnt));
                }
                // The holder null-checks this view, so binding also works with a layout that lacks
                // it. The count is formatted into the string resource, for example "5000".
                if (mTYPE != TYPE.CASTER_EVENT && holder.txtviewGiftDefaultMsg != null) {
                    holder.txtviewGiftDefaultMsg.setText(String.format(context.getString(R.string.msg_success_giftpoint), String.valueOf(giftCnt)));
                }
                holder.giftViewRoot.setVisibility(View.VISIBLE);
                holder.giftIcon.setVisibility(View.VISIBLE);
                // Hiding the message root sends the final nickname and message into the gift views
                // instead of the chat views.
                holder.msgRootView.setVisibility(View.GONE);
                holder.txtviewChatMsg.setVisibility(View.GONE);
                break;
            case LiveChatData.TYPE.CHAT: // the app's own chat
                holder.imgviewChatTypeIcon.setVisibility(View.GONE);
                break;
            case LiveChatData.TYPE.CHAT_YOUTUBE:
                holder.imgviewChatTypeIcon.setImageResource(R.drawable.ic_youtube);
                holder.imgviewChatTypeIcon.setVisibility(View.VISIBLE);
                break;
            case LiveChatData.TYPE.CHAT_TWITCH:
                holder.imgviewChatTypeIcon.setImageResource(R.drawable.ic_twitch);
                holder.imgviewChatTypeIcon.setVisibility(View.VISIBLE);
                break;
            case LiveChatData.TYPE.CHAT_SUPER_YOUTUBE: // message is "amount||text"
                holder.imgviewChatTypeIcon.setImageResource(R.drawable.ic_youtube);
                holder.imgviewChatTypeIcon.setVisibility(View.VISIBLE);

                holder.msgRootView.setVisibility(View.GONE);
                holder.txtviewChatMsg.setVisibility(View.GONE);
                if (holder.giftCandyCountOnlyAot != null) {
                    holder.giftCandyCountOnlyAot.setVisibility(View.GONE);
                }

                String amount = msg;
                String message = msg;

                // The text is split on the literal "||". For example, "5000||hello" gives amount
                // "5000" and message "hello". Text without "||" is used unchanged for both. A
                // split that fails is only logged, and whatever was assigned before the failure
                // stays.
                if (msg.contains("||")) {
                    try {
                        amount = msg.split(Pattern.quote("||"))[0];
                        message = msg.split(Pattern.quote("||"))[1];
                    } catch (Exception e) {
                        LogUtils.d(TAG, e.toString());
                    }
                }


                holder.txtviewGiftCnt.setText("" + amount);
                // This text goes into a view hidden above. The shown text is the gift message,
                // which receives the message part through msg.
                holder.txtviewChatMsg.setText("SuperChat : " + message);

                holder.giftViewRoot.setVisibility(View.VISIBLE);

                // The transparent filter and the Glide clear undo any GM gift image left on this
                // recycled holder before the YouTube icon is set.
                holder.giftIcon.setColorFilter(ContextCompat.getColor(context, android.R.color.transparent));
                mGlideRequestManager.clear(holder.giftIcon);
                holder.giftIcon.setImageResource(R.drawable.ic_youtube);
                holder.giftIcon.setVisibility(View.VISIBLE);

                msg = message;
                break;
        }

        // Stores the bound item under R.string.tag_info on the card and on its root view, so code
        // holding either view, such as the click listener, can retrieve it with getTag.
        holder.cardViewRoot.setTag(R.string.tag_info, chatData);
        holder.cardViewRoot.getRootView().setTag(R.string.tag_info, chatData);
        holder.cardViewRoot.setVisibility(View.VISIBLE);

        // The message root's visibility, set in the switch, chooses the target views: plain and
        // platform chats fill the chat fields, while gifts and super chats fill the gift nickname
        // and gift message fields.
        if (holder.msgRootView.getVisibility() == View.VISIBLE) {
            holder.txtviewChatNickName.setText(nickName);

            holder.txtviewChatMsg.setText(msg);
        } else {
            holder.txtviewGiftNickname.setText(nickName);
            holder.txtviewGiftMsg.setText(msg);
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup rootView;

        public HeaderViewHolder(ViewGroup v) {
            super(v);
            rootView = v;
        }
    }

    // Declared as an inner class so it can read the adapter's context and click listener. All view
    // lookups happen once here, and binding only changes their content and visibility.
    class ContentViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private View msgRootView;
        private View giftViewRoot;
        private RelativeLayout chatRoot;
        private RelativeLayout cardViewRoot;
        private AppCompatImageView imgviewChatTypeIcon;
        private ImageView giftIcon;
        private TextView txtviewChatDate;
        private TextView txtviewChatNickName;
        private TextView txtviewChatMsg;
        private TextView txtviewGiftCnt;
        private TextView txtviewGiftMsg;
        private TextView txtviewGiftDefaultMsg;
        private TextView txtviewGiftNickname;
        private TextView giftCandyCountOnlyAot;

        public ContentViewHolder(View v) {
            super(v);
            rootView = v;

            cardViewRoot = v.findViewById(R.id.cardview_live_chat_root);
            chatRoot = v.findViewById(R.id.layout_live_chat_container);
            // The listener must already be set when the holder is built. It goes on the card,
            // whose tag holds the bound item.
            if (adapterClickListener != null) {
                cardViewRoot.setOnClickListener(adapterClickListener);
            }
            imgviewChatTypeIcon = v.findViewById(R.id.imgview_chat_type_icon);
            txtviewChatNickName = v.findViewById(R.id.txtview_row_live_chat_nickname);

            txtviewChatMsg = v.findViewById(R.id.txtview_row_live_chat_msg);
            // A long press copies the message text as it is currently shown. Returning false
            // leaves the long-click event unconsumed.
            txtviewChatMsg.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Utils.copyClipboard(context, txtviewChatMsg.getText().toString());
                    return false;
                }
            });

            giftIcon = v.findViewById(R.id.imgview_live_chat_gift_icon);
            giftViewRoot = v.findViewById(R.id.layout_row_live_chat_new_gift_root);
            txtviewGiftCnt = v.findViewById(R.id.txtview_row_live_chat_gift_cnt);
            txtviewGiftMsg = v.findViewById(R.id.row_live_chat_new_candy_msg);
            txtviewGiftDefaultMsg = v.findViewById(R.id.row_live_chat_new_candy_default_msg);
            txtviewGiftNickname = v.findViewById(R.id.row_live_chat_new_candy_nickname);
            // itemView is the same view as v here. settingBasicRow null-checks this field, so
            // binding still works with a layout that has no small count view.
            giftCandyCountOnlyAot = itemView.findViewById(R.id.txtview_row_live_chat_gift_cnt_small);

            msgRootView = v.findViewById(R.id.row_live_chat_new_msg_root);
        }
    }


    class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View v) {
            super(v);
        }
    }

}
