/*
 * Lists comments with one cell type and a list-loading layout. loadErrorView stretches the
 * placeholder to the refresh control's height and remembers the original height; setErrorView
 * restores that height and hides the placeholder when the data is empty, or shows a network-error
 * picture otherwise.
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
import me.jiji.cell.JijiCommentCell;
import me.jiji.cell.ListCell;

public class JijiDetailAdapter extends PositiveListDataAdapter {

    /**
     * Height of layout_main before it was stretched; 0 means nothing was saved, so setErrorView
     * does no restore.
     */
    int mOriginHeight = 0;

    @Override
    public void alloc(Context context, ListData listData) {
        super.alloc(context, listData);
        mEmptyDataHint = "";
        loadingView = R.layout.view_list_loading;
    }

    @Override
    public Class<? extends ListCell> GetCellType(Object data) {
        return JijiCommentCell.class;
    }

    @Override
    protected View loadErrorView(LayoutInflater inflater) {
        View currentView = inflater.inflate(R.layout.view_empty, null);
        View layout = currentView.findViewById(R.id.layout_main);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        if (mPullRefreshView != null) {
            // Saved before overwriting so the empty case in setErrorView can undo the stretch.
            mOriginHeight = params.height;
            params.height = mPullRefreshView.getHeight();
            layout.setLayoutParams(params);
        }

        return currentView;
    }

    @Override
    protected void setErrorView(View currentView, boolean is_empty) {
        if (is_empty) {
            TextView tv_tips = (TextView) currentView.findViewById(R.id.tv_tips);
            tv_tips.setText(mEmptyDataHint);

            View layout = currentView.findViewById(R.id.layout_main);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            if (mOriginHeight != 0) {
                params.height = mOriginHeight;
                layout.setLayoutParams(params);
            }

            // GONE also removes the placeholder's space, so an empty comment list shows nothing.
            currentView.setVisibility(View.GONE);
        } else {
            // The tip text stays as the layout provides it; only the picture changes.
            ImageView img_tips = (ImageView) currentView.findViewById(R.id.img_tips);
            img_tips.setImageResource(R.drawable.network_error);
        }
    }
}
