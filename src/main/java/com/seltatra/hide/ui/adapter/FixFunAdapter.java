/*
 * Binds a list of AppListItem entries to rows inflated from layout_launcher_fix_fun_item, showing
 * each item's icon and name on a light background and passing row clicks to the OnBtnClickListener
 * given at construction. setItems hands the list in without notifying the RecyclerView, and
 * refreshItem redraws the one row that equals a given item.
 */
package com.seltatra.hide.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.hider.master.vault.dialer.R;
import com.seltatra.gaia.helper.utils.LogUtils;
import com.seltatra.hide.bean.AppListItem;
import com.seltatra.hide.ui.acitivity.MainActivity;
import com.seltatra.hide.util.Logger;

import java.util.ArrayList;

public class FixFunAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = Logger.buildTagForClass(FixFunAdapter.class);
    /**
     * Stays null until setItems is called; until then getItemCount reports 0 and refreshItem
     * returns at once.
     */
    private ArrayList<AppListItem> items;

    private Context context;
    private MainActivity.OnBtnClickListener listener;

    public FixFunAdapter(Context context, MainActivity.OnBtnClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void refreshItem(AppListItem item){
        if (items == null){
            return;
        }
        // indexOf matches by equals, so an item not in the list gives -1 and no row is redrawn.
        int index = items.indexOf(item);
        LogUtils.log(TAG, "refresh item:", item, " index:", index);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    /**
     * Stores the caller's list reference and calls no notify method, so the caller must refresh
     * the view after replacing the list.
     */
    public void setItems(ArrayList<AppListItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With a null root, the layout_* attributes on the row layout's root are not applied
        // against the parent.
        View itemView = LayoutInflater.from(context).inflate(R.layout.layout_launcher_fix_fun_item, null, false);
        return new FixFunItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final AppListItem item = items.get(position);

        FixFunItemViewHolder viewHolder = (FixFunItemViewHolder) holder;
        viewHolder.iconView.setImageDrawable(item.getIcon());
        viewHolder.nameView.setText(item.getName());
        holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.item_back_launcher_light));
        holder.itemView.setClickable(true);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured when the row is bound, so a row moved without a rebind
                // reports its old index.
                listener.onBtnClick(position, item, holder.itemView);
            }
        });
    }

    private class FixFunItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameView;

        public FixFunItemViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.item_app_icon);
            nameView = itemView.findViewById(R.id.item_app_name);
        }
    }
}
