/*
 * Builds and shows a floating overlay window with a three-column grid of menu actions, where the
 * set of actions depends on the live, recording and streaming flags. The constructor inflates the
 * layout and prepares the window parameters. show() turns the caller's flag map into a MenuData
 * list, gives it to a new RecyclerViewMenuAdapter, wires the stored item-click listener and adds
 * this view to the given WindowManager; hide() removes it. setOnMenuClickListener wires the
 * buttons. setOnMenuListItemClickListener must be called before show(), because show() reads the
 * stored listener at that moment.
 */
package com.lanrivio.streamon.record.aot;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrivio.streamon.R;
import com.lanrivio.streamon.data.MenuData;
import com.lanrivio.streamon.util.DeviceUtils;
import com.lanrivio.streamon.util.LogUtils;
import com.lanrivio.streamon.util.TrayPreferenceUtils;
import com.lanrivio.streamon.util.Utils;
import com.lanrivio.streamon.widget.ItemClickSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lab.ggoma.service.GGomaMediaService;

public class AotMenuPopupView extends FrameLayout implements View.OnClickListener {
    private static final String TAG = "GGOMA_TAG_" + AotMenuPopupView.class.getSimpleName();

    /**
     * Not focusable, so key input stays with the window beneath. Not touch-modal, so touches
     * outside the popup pass through. Watch-outside-touch makes the system report those outside
     * touches to this view as ACTION_OUTSIDE.
     */
    private static final int FLAG_LAYOUT_PARAMS_IN_SCREEN = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
    private WindowManager.LayoutParams wmLayoutParams;
    private WindowManager windowManager;
    private View rootView;
    private View btnClose;
    private View btnFinishAot;
    private View btnToonationOverlay;
    private ItemClickSupport.OnItemClickListener onItemClickListener;
    private RecyclerView recyclerView;
    private Context mCtx;
    /**
     * Holds the list built by the last getDemoData call; each show() replaces it.
     */
    private List<MenuData> demoData;

    /**
     * Builds the items in a fixed order: the live or record entry, then mute, pause and chat while
     * live or recording, then overlay, chat message, screen and back. A null map yields an empty
     * list. When the map is non-null, the four keys are unboxed to boolean, so each must be
     * present. Example: streaming menu, live, not recording and not custom-RTMP-only gives state,
     * mute, pause, chat, overlay and chat message (six items). All four flags false gives record
     * start, overlay, screen and back (four items).
     */
    private List<MenuData> getDemoData(HashMap<String, Boolean> checkList) {
        return demoData = new ArrayList<MenuData>() {{
            if (checkList != null) {
                boolean isLive = checkList.get("is_live");
                boolean isRec = checkList.get("is_rec");
                boolean isCustomRtmpOnly = checkList.get("is_custom_rtmp_only");
                boolean isStreamingMenu = checkList.get("is_streaming_menu");

                // The streaming menu offers the live entry; otherwise a record start or stop entry
                // appears only while not live.
                if(isStreamingMenu){
                    if(isLive){
                        add(new MenuData(R.drawable.ic_state, mCtx.getString(R.string.state), "", false, MenuData.ACTION.LIVE));
                    }else{
                        add(new MenuData(R.drawable.ic_live, mCtx.getString(R.string.menu_record_live_start), "", false, MenuData.ACTION.LIVE));
                    }
                }else if(!isLive){
                    int res = isRec ? R.string.menu_record_rec_stop : R.string.menu_record_rec_start;
                    add(new MenuData(R.drawable.ic_record, mCtx.getString(res), "", false, MenuData.ACTION.RECORD));
                }
                if(isLive || isRec){
                    // The checked state of the mute, pause and screen entries comes from stored
                    // preferences, and onBindViewHolder uses it to swap in the alternate icon.
                    boolean isMute = TrayPreferenceUtils.getBoolean(mCtx, "tv.streamon.preference.KEY_RECORD_MUTE", false);
                    add(new MenuData(R.drawable.ic_sound, mCtx.getString(R.string.menu_record_mute), "", isMute, MenuData.ACTION.MUTE));
                    if (isLive) {
                        boolean isPause = TrayPreferenceUtils.getBoolean(mCtx, "tv.streamon.preference.KEY_RECORD_PAUSE", false);
                        add(new MenuData(R.drawable.ic_visible, mCtx.getString(R.string.action_pause), "", isPause, MenuData.ACTION.PAUSE));
                    }
                    if (isStreamingMenu) {
                        add(new MenuData(R.drawable.ic_chat, mCtx.getString(R.string.chat), "", false, MenuData.ACTION.CHAT));
                    }
                }

                add(new MenuData(R.drawable.ic_overlay, mCtx.getString(R.string.menu_overlay_manage), "", false, MenuData.ACTION.OVERLAY));
                if(!isCustomRtmpOnly && !isRec && isStreamingMenu){
                    add(new MenuData(R.drawable.ic_setting, mCtx.getString(R.string.menu_record_chat_msg), "", false, MenuData.ACTION.CHAT_MSG));
                }
                // Screen orientation and the back entry are offered only when neither live nor
                // recording.
                if(!isLive && !isRec) {
                    boolean isVerticalMode = TrayPreferenceUtils.getBoolean(mCtx, "tv.streamon.preference.KEY_VERTICAL_MODE", false);
                    add(new MenuData(R.drawable.ic_screen_horizontal, mCtx.getString(R.string.screen), "",
                            isVerticalMode, MenuData.ACTION.SCREEN));
                }
                if(!isLive && !isRec){
                    add(new MenuData(R.drawable.ic_aot_back, mCtx.getString(R.string.menu_record_back_stgamer), "", false, MenuData.ACTION.BACKTOGAMER));
                }
            }
        }};
    }

    /**
     * A null listener leaves the current listeners in place. One listener serves the close, finish
     * and overlay buttons and the root view, so it must tell them apart by the view it receives.
     */
    public void setOnMenuClickListener(OnClickListener onMenuClickListener) {
        if (onMenuClickListener != null) {
            btnClose.setOnClickListener(onMenuClickListener);
            rootView.setOnClickListener(onMenuClickListener);
            btnFinishAot.setOnClickListener(onMenuClickListener);
            btnToonationOverlay.setOnClickListener(onMenuClickListener);
        }
    }

    public void setOnMenuListItemClickListener(ItemClickSupport.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public WindowManager.LayoutParams getWmLayoutParams() {
        return this.wmLayoutParams;
    }

    /**
     * The context must be a GGomaMediaService, since init() casts it to read its running state.
     */
    public AotMenuPopupView(Context context) {
        super(context);
        this.mCtx = context;
        init();
    }

    private void init() {
        inflate(mCtx, R.layout.aot_menu_popup, this);
        rootView = findViewById(R.id.layout_aot_menu_popup_root);
        btnClose = findViewById(R.id.btn_aot_menu_hide);
        btnFinishAot = findViewById(R.id.btn_aot_menu_finish);
        btnToonationOverlay = findViewById(R.id.btn_aot_menu_toonation);
        // While the service is running, the finish button is hidden and the overlay button is
        // shown; otherwise the reverse.
        if(((GGomaMediaService)mCtx).isRun()) {
            btnFinishAot.setVisibility(View.GONE);
            btnToonationOverlay.setVisibility(View.VISIBLE);
        }else{
            btnFinishAot.setVisibility(View.VISIBLE);
            btnToonationOverlay.setVisibility(View.GONE);
        }
        // When Utils.isKoreaApp() is false, the overlay button is hidden whatever the branch above
        // set.
        if(!Utils.isKoreaApp()){
            btnToonationOverlay.setVisibility(View.GONE);
        }
        recyclerView = findViewById(R.id.recyclerview);
        final GridLayoutManager manager = new GridLayoutManager(mCtx, 3);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // getChildAdapterPosition returns a negative value for a view that has no adapter
                // position, such as one being removed, and such views get all-zero offsets.
                int pos = parent.getChildAdapterPosition(view);
                if(pos >= 0)
                {
                    // Rows after the first get a top gap
                    if(pos >= 3) {
                        outRect.top = DeviceUtils.dpToPx(mCtx, 43.0f);
                    }
                }
                else
                {
                    outRect.left = 0;
                    outRect.right = 0;
                    outRect.top = 0;
                    outRect.bottom = 0;
                }
            }
        });
        manager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        wmLayoutParams = getWindowLayoutParams();
        // Places the popup centred horizontally at the top of the screen; this params object is
        // built once and reused by every show().
        wmLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        TextView title = findViewById(R.id.aot_menu_popup_title);
        title.setText(R.string.aot_gamer_menu);

    }

    /**
     * Below Android O TYPE_PHONE is used; from O on, apps must use TYPE_APPLICATION_OVERLAY for
     * such windows. WRAP_CONTENT sizes the window to the popup, and TRANSPARENT sets its pixel
     * format.
     */
    private WindowManager.LayoutParams getWindowLayoutParams() {
        int windowType = WindowManager.LayoutParams.TYPE_PHONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                FLAG_LAYOUT_PARAMS_IN_SCREEN,
                PixelFormat.TRANSPARENT);
    }

    /**
     * A null WindowManager makes this a no-op and leaves windowManager unset. Each call builds a
     * fresh adapter from the map passed now, so the menu reflects the current flags.
     */
    public void show(WindowManager wm, HashMap<String, Boolean> checkList) {
        if (wm == null) {
            return;
        }
        RecyclerViewMenuAdapter adapter = new RecyclerViewMenuAdapter(getDemoData(checkList));
        recyclerView.setAdapter(adapter);
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(onItemClickListener);
        windowManager = wm;
        // The WindowManager rejects adding a view that is already added, so calls to show() and
        // hide() must alternate.
        windowManager.addView(this, wmLayoutParams);
    }

    /**
     * Does nothing before the first show() with a non-null WindowManager, because windowManager is
     * only set there.
     */
    public void hide() {
        if (windowManager != null) {
            windowManager.removeViewImmediate(this);
        }
    }

    @Override
    public void onClick(View view) {
        // The clicked view must be a CheckedTextView; the method only logs its text.
        CheckedTextView tv = (CheckedTextView)view;
        LogUtils.n(TAG, "onClick !! : " + tv.getText().toString());
    }

    public class RecyclerViewMenuAdapter extends RecyclerView.Adapter<RecyclerViewMenuAdapter.ListItemViewHolder> {
        private List<MenuData> items;
        private SparseBooleanArray selectedItems;

        RecyclerViewMenuAdapter(List<MenuData> items) {
            this.items = items;
            selectedItems = new SparseBooleanArray();
        }


        public MenuData getItem(int position) {
            return items.get(position);
        }


        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(mCtx).inflate(R.layout.row_aot_menu_popup, parent, false);
            return new ListItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ListItemViewHolder holder, int position) {
            MenuData item = items.get(position);
            // A row whose item is null, or whose layout lacks the title view, is left unbound.
            if (holder.chkMenuTitle != null && item != null) {
                // The live-start entry is recognised by its title text, and only its first
                // character (span 0 to 1) is tinted with the c_d63860 colour.
                if(TextUtils.equals(item.getTitle(), getContext().getResources().getString(R.string.menu_record_live_start))){

                    SpannableStringBuilder sp = new SpannableStringBuilder(item.getTitle());
                    sp.setSpan(new ForegroundColorSpan(mCtx.getResources().getColor(R.color.c_d63860)), 0,  1,  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.chkMenuTitle.setText(sp);

                }else {
                    holder.chkMenuTitle.setText(item.getTitle());
                }
                holder.icon.setImageResource(item.getIconRes());
                // The bound item can be read back from the title view with
                // getTag(R.string.tag_info).
                holder.chkMenuTitle.setTag(R.string.tag_info, item);

                // The alternate icon replaces the default only for checked mute, pause or screen
                // entries. The default icon is set first on every bind, so a recycled holder never
                // keeps a stale alternate icon.
                if(item.getAction() == MenuData.ACTION.MUTE){
                    if(item.isCheck()) {
                        holder.icon.setImageResource(R.drawable.ic_mute);
                    }
                }else if(item.getAction() == MenuData.ACTION.PAUSE){
                    if(item.isCheck()){
                        holder.icon.setImageResource(R.drawable.ic_invisible);
                    }
                }else if(item.getAction() == MenuData.ACTION.SCREEN){
                    if(item.isCheck()){
                        holder.icon.setImageResource(R.drawable.ic_screen_vertical);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ListItemViewHolder extends RecyclerView.ViewHolder {
            TextView chkMenuTitle;
            AppCompatImageView icon;

            public ListItemViewHolder(View view) {
                super(view);
                chkMenuTitle = view.findViewById(R.id.chktxtview_aot_menu);
                icon = view.findViewById(R.id.row_aot_menu_popup_icon);
            }
        }
    }
}
