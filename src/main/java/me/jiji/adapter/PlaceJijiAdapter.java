/*
 * Lists the posts of a place with one cell type and builds its empty or failed placeholder from
 * the home empty layout, stretched to the refresh control's height; setErrorView then shows either
 * the no-posts hint with its picture or a network-error picture with a retry message.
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
import me.jiji.cell.JijiCell;
import me.jiji.cell.ListCell;

public class PlaceJijiAdapter extends PositiveListDataAdapter {
    @Override
    public void alloc(Context context, ListData listData) {
        super.alloc(context, listData);
        mEmptyDataHint = "这里没有叽叽";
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
        // Without a refresh control set through setPullRefresh, the layout keeps its inflated
        // height.
        if (mPullRefreshView != null) {
            params.height = mPullRefreshView.getHeight();
            layout.setLayoutParams(params);
        }

        return currentView;
    }

    @Override
    protected void setErrorView(View currentView, boolean is_empty) {
        // Both branches set picture and text, so a later call with the other flag replaces
        // everything the previous one showed.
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
}
