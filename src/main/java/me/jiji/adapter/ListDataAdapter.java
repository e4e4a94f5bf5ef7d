/*
 * Base adapter that binds a ListData to a pull-to-refresh ListView. alloc retains the data and
 * registers for its events; dealloc cancels this adapter's operations, unregisters, releases and
 * cancels its environment, so alloc must come first and the two must be paired. getCount turns the
 * data's status and running operation into rows plus optional header, footer, more, ending or
 * error rows, and GetDataAtIndex maps positions back to data. Data events redraw the list and
 * finish the pull indicator, while scroll callbacks trigger onLastItemVisible or cancel a running
 * refresh.
 */
package me.jiji.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import me.data.Data;
import me.data.DataListener;
import me.data.ListData;
import me.jiji.R;
import me.jiji.cell.ListCell;

import util.misc.Environment;

/**
 * 列表数据适配器
 */
public abstract class ListDataAdapter extends BaseAdapter implements DataListener,
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView>,
        PullToRefreshBase.OnLastItemVisibleListener, AdapterView.OnItemLongClickListener,
        AbsListView.OnScrollListener {

    /**
     * 数据处理层的data对象
     */
    ListData mData;

    /**
     * 用于交互的监听器
     */
    public AdatperListener mListener;

    /**
     * 下拉刷新对象
     */
    PullToRefreshBase<ListView> mPullRefreshView;

    /**
     * 填充视图用
     */
    LayoutInflater mInflater;

    /**
     * 脚布局
     */
    View mFooterView;

    /**
     * 头布局
     */
    View mHeaderView;

    /**
     * 更多数据和错误视图
     */
    View mMoreDataView, mErrorView;

    /**
     * 列表结束的标致
     */
    protected boolean m_bHideEndingView;
    View mEndingView;

    /**
     * 加载中视图及其布局资源
     */
    View mLoadingView;
    /**
     * Layout resource for the loading view; -1 means none was chosen, and JijiDetailAdapter
     * assigns one in alloc.
     */
    protected int loadingView = -1;

    /**
     * 数据为空时候显示的提示
     */
    public String mEmptyDataHint;

    /**
     * 刷新失败时的错误提示
     */
    String mErrorDataHint = null;
    /**
     * When false, the empty, network-error and unknown states contribute no row instead of a
     * single error row.
     */
    protected boolean m_bHasErrorCell = true;

    /**
     * 请求环境,释放时用于取消操作
     */
    int[] mEnvironment;

    /**
     * 设置列表刷新控件
     *
     * @param view 刷新的列表控件
     */
    public void setPullRefresh(PullToRefreshBase<ListView> view) {
        mPullRefreshView = view;
    }

    /**
     * 构造一个列表数据适配器
     *
     * @param listData
     */
    public void alloc(Context context, ListData listData) {
        mData = listData;
        // Released in dealloc; alloc must run before Refresh or any call that reads mData.mList.
        mData.retain();
        mInflater = LayoutInflater.from(context);
        mData.AddListener(this);
    }

    public void dealloc() {
        // Cancellation uses hashCode, the same tag that Refresh passes.
        mData.CancleOperation(ListData.LIST_OPERATION_ALL, hashCode());
        mData.RemoveListener(this);
        mData.release();
        // With mData null, getCount reports only header and footer rows and GetDataAtIndex returns
        // null.
        mData = null;
        notifyDataSetInvalidated();
        Environment.Cancel(mEnvironment);
    }

    /**
     * 复制父环境并在末尾追加本适配器的标识
     */
    public void SetEnvironment(int environment[]) {
        // Example: parent {7, 9} gives {7, 9, hashCode()}, which dealloc passes to
        // Environment.Cancel.
        mEnvironment = new int[environment.length + 1];
        System.arraycopy(environment, 0, mEnvironment, 0, environment.length);
        mEnvironment[environment.length] = hashCode();
    }

    public void SetHeaderView(View view) {
        // Setting the same view again skips the redraw; null removes the header row.
        if (mHeaderView != view) {
            mHeaderView = view;
            notifyDataSetChanged();
        }
    }

    public void SetFooterView(View view) {
        if (mFooterView != view) {
            mFooterView = view;
            notifyDataSetChanged();
        }
    }

    /**
     * 刷新数据
     */
    public void Refresh() {
        mData.Refresh(hashCode());
        // If the refresh is running and no rows exist yet, the list is redrawn so getCount can
        // show its single placeholder row.
        if (mData.IsOperation(ListData.LIST_OPERATION_REFRESH)) {
            if (GetWrapRowNumber() == 0) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * 返回第一个可见元素的索引
     *
     * @return 没有数据对象时返回0, 数据无效时返回-1, 否则返回第一个可见元素的索引
     */
    public int getFirstVisiblePosition(ListView lv_view) {
        if (mData == null) {
            return 0;
        }

        int state = mData.GetStatus();
        if (state != Data.STATUS_HAVE_DATA) {
            return -1;
        }

        return lv_view.getFirstVisiblePosition();
    }

    /**
     * 设置第一个可见元素索引,索引无效或没有数据时进行刷新
     *
     * @param lv_view 当前滚动对象
     * @param value   值
     */
    public void SetFirstVisiblePosition(ListView lv_view, int value) {
        // A negative value from getFirstVisiblePosition or an empty data list triggers a refresh
        // instead of a selection.
        if (value < 0 || GetWrapRowNumber() == 0) {
            Refresh();
            return;
        }

        lv_view.setSelection(value);
    }

    /**
     * 获得wrap 里面的列表数据行数
     *
     * @return 列表数据行数
     */
    int GetWrapRowNumber() {
        return mData.mList.length;
    }

    /**
     * 获得要显示的数据,需要排除头空间的索引
     */
    public Object GetDataAtIndex(int index) {
        // The header occupies position 0; example: with a header, position 3 maps to data index 2.
        if (mHeaderView != null) {
            if (index == 0) {
                return null;
            }
            index--;
        }

        Object data = null;
        if (mData != null) {

            int state = mData.GetStatus();
            int row_number = 0;
            // Rows count only while refreshing or holding data; in any other state every position
            // returns null.
            if (mData.IsOperation(ListData.LIST_OPERATION_REFRESH)) {
                row_number = GetWrapRowNumber();
            } else if (state == Data.STATUS_HAVE_DATA) {
                row_number = GetWrapRowNumber();
            }

            // Positions past the data, such as the more or ending row, also yield null.
            if (index < row_number && index >= 0) {
                data = GetWrapDataAtIndex(index);
            }
        }

        return data;
    }

    @Override
    public int getCount() {
        int row_number = 0;
        if (mData != null) {
            int state = mData.GetStatus();

            // Example: refreshing with 10 rows and more available gives 11, or 10 if none remain
            // and the ending row is hidden; with 0 rows it gives one placeholder row.
            if (mData.IsOperation(ListData.LIST_OPERATION_REFRESH)) {
                row_number = GetWrapRowNumber();
                if (row_number == 0) {
                    row_number = 1;
                } else if (mData.m_bHasMore) {
                    row_number++;
                } else if (!m_bHideEndingView) {
                    row_number++;
                }

            } else if (state == Data.STATUS_EMPTY) {
                row_number = m_bHasErrorCell ? 1 : 0;
            } else if (state == Data.STATUS_NO_CONNECT_AND_NO_DATA) {
                row_number = 0;
            } else if (state == Data.STATUS_NETWORK_ERROR_AND_NO_DATA) {
                row_number = m_bHasErrorCell ? 1 : 0;
            } else if (state == Data.STATUS_HAVE_DATA) {
                // Example: 5 data rows, no more data, ending row shown, plus header and footer
                // gives 5 + 1 + 1 + 1 = 8.
                row_number = GetWrapRowNumber();
                if (mData.m_bHasMore) {
                    row_number++;
                } else if (!m_bHideEndingView) {
                    row_number++;
                }
            } else {
                row_number = m_bHasErrorCell ? 1 : 0;
            }
        }

        if (mHeaderView != null) {
            row_number++;
        }

        if (mFooterView != null) {
            row_number++;
        }

        return row_number;
    }

    /**
     * 行在列表中的位置: 0 唯一, 1 第一行, 2 中间, 3 最后一行
     */
    int getPositionForRow(int row) {
        // Based only on data rows, not header or extra rows; example with 3 rows: row 0 first, row
        // 1 middle, row 2 last.
        int count = GetWrapRowNumber();
        if (count == 1) {
            return ListCell.CELL_POSITION_ONLY_ONE;
        } else {
            if (row == 0) {
                return ListCell.CELL_POSITION_FIRST;
            } else if (row == count - 1) {
                return ListCell.CELL_POSITION_LAST;
            } else {
                return ListCell.CELL_POSITION_MIDDLE;
            }
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void DataEvent(Data data, int code, int ope, String error, Object[] ret_array) {
        // Change and preload events redraw only on success; every other operation redraws whatever
        // the outcome.
        if (ope == ListData.LIST_OPERATION_CHANGE) {
            if (code == Data.ERROR_SUCCESSFULL) {
                notifyDataSetChanged();
            }
        } else if (ope != ListData.LIST_OPERATION_PRELOAD || (code == Data.ERROR_SUCCESSFULL)) {
            notifyDataSetChanged();
        }

        if (ope == ListData.LIST_OPERATION_REFRESH) {
            if (mPullRefreshView != null) {
                // The pull indicator stops and the list jumps to the top on every refresh result,
                // success or failure.
                mPullRefreshView.onRefreshComplete();
                mPullRefreshView.getRefreshableView().setSelection(0);
            }

            if (code == Data.ERROR_SUCCESSFULL) {
                mErrorDataHint = null;
            } else {
                // Kept after a failed refresh and cleared by a successful one.
                mErrorDataHint = error;
            }
        } else if (ope == ListData.LIST_OPERATION_GET_MORE) {
            if (mMoreDataView != null) {
                // Hides view216 inside the more-data view once a get-more event arrives, whatever
                // its result.
                mMoreDataView.findViewById(R.id.view216).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * 获得wrap保存数据中的第index的数据
     *
     * @param index 列表中的位置
     * @return 返回数据
     */
    abstract Object GetWrapDataAtIndex(int index);

    /**
     * 单元格类型,默认只按数据决定
     *
     * @param data 单元格使用数据
     * @return 单元格类型
     */
    public Class<? extends ListCell> GetCellType(Object data, int position) {
        // Subclasses override this two-argument form to vary the cell by row; by default the
        // position is ignored.
        return GetCellType(data);
    }

    public abstract Class<? extends ListCell> GetCellType(Object data);

    @Override
    public abstract void onItemClick(AdapterView<?> adapterView, View view, int pos, long id);

    @Override
    public abstract boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id);

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first 5, 8 visible, 13 total gives 13 >= 13; this fires on every scroll
        // callback while the end is visible, so onLastItemVisible may be called repeatedly.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            onLastItemVisible();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Once the first visible item is beyond index 3, a running refresh tagged with this
        // adapter is cancelled and the pull indicator stopped.
        if (absListView.getFirstVisiblePosition() > 3) {
            if (mData.IsOperation(ListData.LIST_OPERATION_REFRESH)) {
                mData.CancleOperation(ListData.LIST_OPERATION_REFRESH, hashCode());
                // 停止刷新
                if (mPullRefreshView != null) {
                    mPullRefreshView.onRefreshComplete();
                }
            }
        }
    }
}
