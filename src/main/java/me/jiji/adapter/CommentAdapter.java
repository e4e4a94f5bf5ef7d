/*
 * Wraps the detail data for one id: the constructor gets it from the shared data factory and
 * subscribes to its events, the row count follows the length of its list, and the list is redrawn
 * whenever an event reports success.
 */
package me.jiji.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import me.data.Common;
import me.data.Data;
import me.data.DataListener;
import me.data.DataTransit;
import me.data.JijiDetailData;

public class CommentAdapter extends BaseAdapter implements DataListener {

    JijiDetailData mData;

    public CommentAdapter(int id) {

        DataTransit dt = new DataTransit();
        // The factory receives the id through the transit's first integer argument.
        dt.m_iArg0 = id;

        mData = (JijiDetailData) Common.GetSingletonsInstance().mDataFactory.CreateData(JijiDetailData.class, dt);
        mData.AddListener(this);

    }

    @Override
    public int getCount() {
        return mData.mList.length;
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
    public View getView(int position, View view, ViewGroup viewGroup) {
        return null;
    }

    @Override
    public void DataEvent(Data data, int code, int ope, String error, Object[] ret_array) {
        // 1 表示成功
        if(code == Data.ERROR_SUCCESSFULL) {
            // Failed events leave the list untouched.
            notifyDataSetChanged();
        }
    }

}
