/*
 * Lists posts with one cell type and supplies the placeholder for an empty or failed list:
 * loadErrorView builds it from the empty layout, stretched to the refresh control's height, and
 * setErrorView fills it with either the empty-data hint and picture or a network-error picture and
 * retry message.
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

public class JijiAdapter extends PositiveListDataAdapter {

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
        View currentView = inflater.inflate(R.layout.view_empty, null);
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
        // is_empty picks the empty look or the network-error look; both branches set picture and
        // text, so a later call with the other flag replaces everything the previous one showed.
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
