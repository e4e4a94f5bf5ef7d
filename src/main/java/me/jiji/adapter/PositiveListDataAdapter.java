/*
 * Maps list positions to rows. getView first peels off the header, then the footer at the last
 * position, then serves item rows through recycled ListCell views, and finally returns one status
 * row chosen from the ListData state. Items are listed while a refresh runs or while the data has
 * items; otherwise an error or empty row is shown. Taps and long presses reach the ListCell stored
 * as the row's tag, and pulling or reaching the end starts a refresh or the next page.
 */
package me.jiji.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import me.data.Data;
import me.data.ListData;
import me.jiji.R;
import me.jiji.cell.ListCell;

/**
 * A ListDataAdapter that draws the rows getCount counts, in its order: header, one row per item
 * through its ListCell, the "more" or ending row, the loading row of an empty refresh, the error
 * or empty row, footer.
 */
public abstract class PositiveListDataAdapter extends ListDataAdapter {

    @Override
    Object GetWrapDataAtIndex(int index) {
        // Indexes mList directly; the caller keeps the index below GetWrapRowNumber.
        return mData.mList[index];
    }

    /**
     * Only item rows are recycled; the header, footer and the extra rows are single views.
     */
    @Override
    public int getItemViewType(int pos) {
        return GetDataAtIndex(pos) != null ? 0 : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        if (mHeaderView != null) {
            if (pos == 0) {
                return mHeaderView;
            }
            // From here on, pos counts from the first item. For example, with a header, list
            // position 3 becomes row 2.
            pos--;
        }
        // getCount includes the header. With a header, a footer and getCount 10, the footer is
        // list position 9, which is pos 8 here, and 10 - 2 = 8 matches.
        if (mFooterView != null && pos == getCount() - (mHeaderView != null ? 2 : 1)) {
            return mFooterView;
        }

        boolean refreshing = mData.IsOperation(ListData.LIST_OPERATION_REFRESH);
        // Items stay listed during a refresh, so any old rows remain shown until the new result
        // arrives.
        boolean listed = refreshing || mData.GetStatus() == Data.STATUS_HAVE_DATA;
        int rows = listed ? GetWrapRowNumber() : 0;
        if (pos < rows) {
            Object json = GetWrapDataAtIndex(pos);
            Class<? extends ListCell> type = GetCellType(json, pos);
            ListCell cell = null;
            // A recycled view is reused only when its tag is a cell of the needed type. Otherwise
            // a new cell and view are built, so rows of different cell types never share views.
            if (convertView != null && type.isInstance(convertView.getTag())) {
                cell = (ListCell) convertView.getTag();
            } else {
                try {
                    cell = type.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                convertView = cell.LoadView(parent, pos);
                convertView.setTag(cell);
            }
            // Listener and data are set on every bind, because a recycled cell last showed another
            // row.
            cell.mListener = mListener;
            cell.SetData(pos, json, getPositionForRow(pos));
            return convertView;
        }

        // A refresh with no rows yet shows only the loading row.
        if (refreshing && rows == 0) {
            if (mLoadingView == null) {
                // A loadingView of -1 means no layout was given, so a plain ProgressBar is used.
                mLoadingView = loadingView != -1 ? mInflater.inflate(loadingView, parent, false)
                        : new ProgressBar(parent.getContext());
            }
            return mLoadingView;
        }

        // After the items comes the more row when m_bHasMore is set, or else the ending row. Each
        // is inflated once and reused after that.
        if (listed) {
            if (mData.m_bHasMore) {
                if (mMoreDataView == null) {
                    mMoreDataView = mInflater.inflate(R.layout.view_more, parent, false);
                }
                // The spinner shows while a page is being fetched; DataEvent hides it at the end.
                mMoreDataView.findViewById(R.id.view216).setVisibility(
                        mData.IsOperation(ListData.LIST_OPERATION_GET_MORE) ? View.VISIBLE : View.INVISIBLE);
                return mMoreDataView;
            }
            if (mEndingView == null) {
                mEndingView = mInflater.inflate(R.layout.view_footer, parent, false);
            }
            return mEndingView;
        }

        // Reached when nothing is listed and no refresh runs, so the status is either empty or an
        // error.
        if (mErrorView == null) {
            mErrorView = loadErrorView(mInflater);
        }
        // Set on every call, because the status can switch between empty and error while the same
        // view is kept.
        setErrorView(mErrorView, mData.GetStatus() == Data.STATUS_EMPTY);
        return mErrorView;
    }

    /**
     * The row shown for an empty list or a failed refresh; setErrorView fills it.
     */
    protected View loadErrorView(LayoutInflater inflater) {
        // Inflated without a parent, so the layout parameters on the layout's root are dropped.
        return inflater.inflate(R.layout.view_empty, null);
    }

    /**
     * An empty list shows mEmptyDataHint, a failure the server's error text.
     */
    protected void setErrorView(View currentView, boolean is_empty) {
        TextView tv_tips = (TextView) currentView.findViewById(R.id.tv_tips);
        if (is_empty) {
            tv_tips.setText(mEmptyDataHint);
        } else {
            tv_tips.setText(mErrorDataHint != null ? mErrorDataHint : "网络不好，请刷新试试");
        }
    }

    /**
     * The row's JSON goes to the cell kept as the row view's tag; other rows ignore taps.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // The ListView position counts its own header views, so they are subtracted before the
        // lookup.
        Object json = GetDataAtIndex(pos - ((ListView) adapterView).getHeaderViewsCount());
        if (json != null && view.getTag() instanceof ListCell) {
            ((ListCell) view.getTag()).onCellClick(view, json);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
        Object json = GetDataAtIndex(pos - ((ListView) adapterView).getHeaderViewsCount());
        // Returns the cell's answer, so true consumes the long press; rows without a cell return
        // false and let it pass on.
        if (json != null && view.getTag() instanceof ListCell) {
            return ((ListCell) view.getTag()).onCellLongClick(view, json);
        }
        return false;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        Refresh();
    }

    /**
     * Asks for the next page; ListData starts one only when there is more and nothing runs.
     */
    @Override
    public void onLastItemVisible() {
        // hashCode identifies this adapter as the caller. A true return shows the spinner at once,
        // but only if the more row has already been created.
        if (mData.GetMore(hashCode()) && mMoreDataView != null) {
            mMoreDataView.findViewById(R.id.view216).setVisibility(View.VISIBLE);
        }
    }
}
