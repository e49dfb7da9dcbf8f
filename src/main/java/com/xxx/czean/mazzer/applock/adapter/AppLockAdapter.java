/*
 * Renders a flat list of ListItem rows in a RecyclerView and picks the header or app layout from
 * each item's getType. App rows bind the icon, label and selected state. When the adapter is
 * checkable, the whole row is the click target, and a tap writes the new state into the AppItem
 * before telling the AppCheckListener. The adapter holds the caller's list, so the AppItem objects
 * also serve as the store of the selection.
 */
package com.xxx.czean.mazzer.applock.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.applock.adapter.item.AppItem;
import com.xxx.czean.mazzer.applock.adapter.item.CategoryItem;
import com.xxx.czean.mazzer.applock.adapter.item.ListItem;

import java.util.Collections;
import java.util.List;

/**
 * Category headers and app rows. When checkable, each app row shows a check box and a tap on the
 * row toggles it and reports the change.
 */
public class AppLockAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface AppCheckListener {
        void onAppToggled(AppItem item, boolean checked);
    }

    private final boolean checkable;
    /**
     * Empty until setItems runs, so the list shows zero rows instead of failing on null.
     */
    private List<ListItem> items = Collections.emptyList();
    private AppCheckListener checkListener;

    public AppLockAdapter(boolean checkable) {
        this.checkable = checkable;
    }

    /** The list is kept, not copied: callers change it and notify. */
    public void setItems(List<ListItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setCheckListener(AppCheckListener listener) {
        this.checkListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the item, so creation and binding rely on every TYPE_CATEGORY row
        // being a CategoryItem and every other row an AppItem; anything else fails the cast.
        return items.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Any view type other than TYPE_CATEGORY gets the app layout.
        if (viewType == ListItem.TYPE_CATEGORY) {
            return new CategoryHolder(inflater.inflate(R.layout.item_app_lock_category, parent, false));
        }
        return new AppHolder(inflater.inflate(R.layout.item_app_lock_app, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem item = items.get(position);
        // Branches on the holder class, which onCreateViewHolder chose from the same item's type.
        if (holder instanceof CategoryHolder) {
            ((CategoryHolder) holder).titleView.setText(((CategoryItem) item).getTitle());
        } else {
            AppHolder appHolder = (AppHolder) holder;
            AppItem app = (AppItem) item;
            appHolder.iconView.setImageDrawable(app.getIcon());
            appHolder.labelView.setText(app.getLabel());
            // Visibility is set both ways on each bind, so a reused holder never carries a stale
            // state.
            appHolder.checkBox.setVisibility(checkable ? View.VISIBLE : View.GONE);
            // Set on every bind because holders are reused; without it a recycled row would show
            // the previous app's check.
            appHolder.checkBox.setChecked(app.isSelected());
        }
    }

    private static class CategoryHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        CategoryHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.app_lock_category_title);
        }
    }

    private class AppHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView iconView;
        final TextView labelView;
        final CheckBox checkBox;

        AppHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.app_lock_item_icon);
            labelView = itemView.findViewById(R.id.app_lock_item_label);
            checkBox = itemView.findViewById(R.id.app_lock_item_check);
            // Non-checkable adapters attach no listener, so tapping a row does nothing.
            if (checkable) {
                itemView.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION occurs when the row is being removed or the data changed before layout,
            // and the tap is then dropped.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            AppItem app = (AppItem) items.get(position);
            // The item is flipped first and the box then mirrors it, so a later rebind shows the
            // same state.
            app.setSelected(!app.isSelected());
            checkBox.setChecked(app.isSelected());
            if (checkListener != null) {
                // Passes the state after the flip, so a first tap on an unselected app reports
                // true.
                checkListener.onAppToggled(app, app.isSelected());
            }
        }
    }
}
