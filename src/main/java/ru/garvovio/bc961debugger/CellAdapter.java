/*
 * Shows a list of CellItemData as a row of text cells, one view per list entry. The adapter stores
 * the caller's list reference, not a copy, so the owner changes the list and then calls the
 * matching notify method. onBindViewHolder reads the entry at bind time and picks the active or
 * inactive background from its flag.
 */
package ru.garvovio.bc961debugger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CellAdapter extends RecyclerView.Adapter<CellAdapter.ViewHolder> {
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView cellObject;

        public ViewHolder(View itemView) {
            super(itemView);
            cellObject = itemView.findViewById(R.id.cell);
        }
    }

    private final Context context;
    private final List<CellItemData> dataList;

    public CellAdapter(Context context, List<CellItemData> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_template, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position must be inside dataList, which holds as long as each list change is
        // followed by the matching notify call.
        CellItemData data = dataList.get(position);
        holder.cellObject.setText(String.valueOf(data.cell_value));
        if(data.is_active) {
            holder.cellObject.setBackground(AppCompatResources.getDrawable(context, R.drawable.cell_active));
        } else {
            holder.cellObject.setBackground(AppCompatResources.getDrawable(context, R.drawable.cell_inactive));
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }
}
