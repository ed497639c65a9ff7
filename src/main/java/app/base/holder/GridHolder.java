package app.base.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.qjm.lpm.R;

/**
 * Holds the nested grid of the region block row.
 */
public class GridHolder extends BaseViewHolder {
    public RecyclerView grid;

    public GridHolder(View itemView) {
        super(itemView);
        grid = itemView.findViewById(R.id.rv_grid);
    }
}
