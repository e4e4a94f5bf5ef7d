/*
 * Shows place rows with one cell type for all data and, after the base setup, hides the ending row
 * so a list with no more data gets no trailing extra row.
 */
package me.jiji.adapter;

import android.content.Context;

import me.data.ListData;
import me.jiji.cell.DefaultPlaceCell;
import me.jiji.cell.ListCell;

public class DefaultPlaceAdapter extends PositiveListDataAdapter {
    @Override
    public Class<? extends ListCell> GetCellType(Object data) {
        return DefaultPlaceCell.class;
    }

    @Override
    public void alloc(Context context, ListData listData) {
        super.alloc(context, listData);
        m_bHideEndingView = true;
    }

}
