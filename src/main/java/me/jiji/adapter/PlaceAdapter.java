/*
 * Lists recommended places with one cell type, a no-recommended-places hint for empty data, and
 * the ending row hidden once the data reports no more.
 */
package me.jiji.adapter;

import android.content.Context;

import me.data.ListData;
import me.jiji.cell.ListCell;
import me.jiji.cell.PlaceCell;

public class PlaceAdapter extends PositiveListDataAdapter {

    @Override
    public void alloc(Context context, ListData listData) {
        super.alloc(context, listData);
        mEmptyDataHint = "没有推荐地点";
        m_bHideEndingView = true;
    }

    @Override
    public Class<? extends ListCell> GetCellType(Object data) {
        return PlaceCell.class;
    }
}
