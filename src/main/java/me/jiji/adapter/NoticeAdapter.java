/*
 * Lists notices with one cell type; when there are none it shows a prompt to go post something,
 * and on failure a network-error picture, both inside the empty layout stretched to the refresh
 * control's height.
 */
package me.jiji.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.data.ListData;
import me.jiji.R;
import me.jiji.cell.ListCell;
import me.jiji.cell.NoticeCell;

public class NoticeAdapter extends PositiveListDataAdapter {

    @Override
    public void alloc(Context context, ListData listData) {
        super.alloc(context, listData);
        mEmptyDataHint = "你还没有新的消息，去叽叽几句吧";
    }

    @Override
    public Class<? extends ListCell> GetCellType(Object data) {
        return NoticeCell.class;
    }

    @Override
    protected View loadErrorView(LayoutInflater inflater) {
        View currentView = inflater.inflate(R.layout.view_empty, null);
        View layout = currentView.findViewById(R.id.layout_main);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        // Skipped when setPullRefresh was not called, leaving the inflated height.
        if (mPullRefreshView != null) {
            params.height = mPullRefreshView.getHeight();
            layout.setLayoutParams(params);
        }

        return currentView;
    }

    @Override
    protected void setErrorView(View currentView, boolean is_empty) {
        // Only the text changes for empty data and only the picture for errors, so each case keeps
        // whatever the layout or an earlier call left in the other.
        if (is_empty) {
            TextView tv_tips = (TextView) currentView.findViewById(R.id.tv_tips);
            tv_tips.setText(mEmptyDataHint);
        } else {
            ImageView img_tips = (ImageView) currentView.findViewById(R.id.img_tips);
            img_tips.setImageResource(R.drawable.network_error);
        }
    }
}
