/*
 * Feeds a place's post list and also decides whether the place is open. getCount reads the place
 * description from the list data's extra JSON, stores the count, quota, category, title and
 * whether the place is the user's own, and reports a single row when the place is closed. getView
 * then builds the full-height invite-to-open view from those stored values or defers to the
 * parent's cells, so it depends on getCount having run first; the static fields are shared by
 * every instance.
 */
package me.jiji.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.data.Common;
import me.data.ListData;
import me.jiji.R;
import me.jiji.cell.JijiCell;
import me.jiji.cell.ListCell;
import me.jiji.dialog.InviteOpenDialog;

import util.misc.JsonUtils;

public class PlaceDetailAdapter extends PositiveListDataAdapter {

    /**
     * Static, so the latest getCount of any instance decides it; false while the shown place is
     * closed.
     */
    public static boolean isAvailable = true;

    /**
     * Remaining count shown in the invite view and passed to the dialog; static and shared.
     */
    public static int quota = 0;

    /**
     * Read from the extra JSON's count entry, 50 when absent.
     */
    public static int minCount = 0;

    public static boolean isDone = false;

    /**
     * Location category from the JSON, 1 when absent; handed to the invite dialog.
     */
    int mCategory = 1;

    String mTitle = "";

    /**
     * True when the user's own location id equals this place's id.
     */
    boolean mIsMine = false;

    @Override
    public void alloc(Context context, ListData listData) {
        super.alloc(context, listData);
        mEmptyDataHint = "附近2500米没有新内容，\n你来爆料吧";
    }

    @Override
    public Class<? extends ListCell> GetCellType(Object data) {
        return JijiCell.class;
    }

    @Override
    protected View loadErrorView(LayoutInflater inflater) {
        View currentView = inflater.inflate(R.layout.view_home_empty, null);
        View layout = currentView.findViewById(R.id.layout_main);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        if (mPullRefreshView != null) {
            params.height = mPullRefreshView.getHeight();
            layout.setLayoutParams(params);
        }

        return currentView;
    }

    @Override
    protected void setErrorView(View currentView, boolean is_empty) {
        if (is_empty) {
            ImageView img_tips = (ImageView) currentView.findViewById(R.id.img_tips);
            img_tips.setImageResource(R.drawable.home_no_jiji);

            TextView tv_tips = (TextView) currentView.findViewById(R.id.tv_tips);
            tv_tips.setText(mEmptyDataHint);
        } else {
            ImageView img_tips = (ImageView) currentView.findViewById(R.id.img_tips);
            img_tips.setImageResource(R.drawable.network_error);
            TextView tv_tips = (TextView) currentView.findViewById(R.id.tv_tips);
            tv_tips.setText("网络不好，请刷新试试");
        }
    }

    @Override
    public int getCount() {
        // mAdditional is re-read on every count, so the fields follow the current data.
        minCount = JsonUtils.getInteger(mData.mAdditional, "count", 50);
        quota = JsonUtils.getInteger(mData.mAdditional, "quota", 0);
        Object location = JsonUtils.getObject(mData.mAdditional, "location");
        mCategory = JsonUtils.getInteger(location, "category", 1);
        int placeId = JsonUtils.getInteger(location, "id", 0);
        mTitle = JsonUtils.getString(location, "title", "");

        // Example: a user whose location_id is 12 viewing place 12 gets mIsMine true; when both
        // ids are absent both default to 0 and also match.
        int myPlaceId = JsonUtils.getInteger(Common.GetSingletonsInstance().me.getData(), "location_id", 0);
        if (myPlaceId == placeId) {
            mIsMine = true;
        } else {
            mIsMine = false;
        }

        int closed = JsonUtils.getInteger(location, "closed", 0);
        if (closed == 1) {
            // 地点未开放时只显示一个邀请开放的视图
            isAvailable = false;
            return 1;
        } else {
            isAvailable = true;
            return super.getCount();
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // Reading closed from the data, rather than the static isAvailable, keeps this instance's
        // answer even if another instance's getCount changed the flag.
        Object loc = JsonUtils.getObject(mData.mAdditional, "location");
        int closed = JsonUtils.getInteger(loc, "closed", 0);
        if (closed == 1) {
            // The recycled view is not reused; a fresh invite layout is inflated on each call.
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_invite_open, null);
            View layout = view.findViewById(R.id.layout_open);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            // Sizing layout_open to the list's height makes the single row fill the visible area.
            params.height = viewGroup.getHeight();
            layout.setLayoutParams(params);
            TextView tv_tips = (TextView) layout.findViewById(R.id.tv_tips);
            String text = "";
            // Own place and others get different tip wording; for others the requirement label
            // also changes and tv_tips2 is hidden.
            if (mIsMine) {
                text = "距离" + mTitle;
            } else {
                text = "我才不会放过\n" + mTitle + "的爆料";
                TextView tv_about = (TextView) layout.findViewById(R.id.tv_require);
                tv_about.setText("距解锁目前还差");
                layout.findViewById(R.id.tv_tips2).setVisibility(View.GONE);
            }

            tv_tips.setText(text);
            TextView tv_count = (TextView) layout.findViewById(R.id.tv_count);
            tv_count.setText("" + quota);
            // The listener reads mTitle, quota, mCategory and mIsMine when clicked, so the dialog
            // gets the values current at that moment.
            view.findViewById(R.id.btn_open).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InviteOpenDialog dialog = new InviteOpenDialog(v.getContext());
                    dialog.setType(InviteOpenDialog.TYPE_INVITE_SNOOP);
                    dialog.setLocation(mTitle);
                    dialog.setLeftNumber(quota);
                    dialog.setCategory(mCategory);
                    dialog.setIsMine(mIsMine);
                    dialog.show();
                
                }
            });

            Button btnOpen = (Button) view.findViewById(R.id.btn_open);

            if (mIsMine) {
                btnOpen.setText(R.string.to_call);
            } else {
                btnOpen.setText(R.string.to_call_them);
            }
        } else {
            // Open places fall back to the parent's normal cell rendering.
            view = super.getView(position, view, viewGroup);
        }

        return view;
    }
}
