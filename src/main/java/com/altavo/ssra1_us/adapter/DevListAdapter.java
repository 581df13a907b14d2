/*
 * Shows the user's robots from a shared ACUserDevice list in swipeable rows. A robot with no name
 * shows its physical device id, and a robot counts as online when its status is non-zero. Content
 * taps and delete-menu taps go to the screen's OnClickListener by current adapter position, and
 * the SwipeMenuAdapter base tracks the one open menu. The list is held by reference, so the caller
 * edits it and then notifies this adapter.
 */
package com.altavo.ssra1_us.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.accloud.service.ACUserDevice;
import com.altavo.ssra1_us.R;

import java.util.List;

/**
 * The robot list: a row per robot with its name and online state. Swiping a row to the left
 * reveals its delete menu; only one menu is open at a time.
 */
public class DevListAdapter extends SwipeMenuAdapter<DevListAdapter.ViewHolder> {

    private final Context context;
    /**
     * This is the caller's own list instance; getItemCount and binding read it directly.
     */
    private final List<ACUserDevice> devices;
    private OnClickListener onClickListener;

    public DevListAdapter(Context context, List<ACUserDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // The content fills the row, so the menu stays out of sight until the row is swiped.
        int width = parent.getWidth() > 0 ? parent.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
        holder.ll_content.getLayoutParams().width = width;
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ACUserDevice device = devices.get(position);
        String name = device.getName();
        // TextUtils.isEmpty covers both a null and an empty name.
        holder.tv_name.setText(TextUtils.isEmpty(name) ? device.getPhysicalDeviceId() : name);
        // Status 0 means offline, and any other value means online.
        boolean online = device.getStatus() != 0;
        holder.tv_state.setText(online ? R.string.dev_fgm_online : R.string.dev_fgm_offline);
        holder.tv_state.setTextColor(context.getResources().getColor(online ? R.color.dev_online : R.color.dev_offline));
        // Every bind scrolls the row shut and, if this row was the open menu, forgets it, so
        // recycled rows never show a stale menu.
        bindSwipe(holder.hsv_item, holder.tv_delete);
        holder.ll_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scrollingMenu != null) { // a tap while a menu is open only closes it
                    setScrollingMenu(null);
                } else if (onClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    onClickListener.onContentClick(holder.getAdapterPosition());
                }
            }
        });
        holder.tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is closed first, so deleting the row does not leave it recorded as the
                // open menu.
                setScrollingMenu(null);
                if (onClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    onClickListener.onMenuClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        HorizontalScrollView hsv_item;
        LinearLayout ll_content;
        TextView tv_name, tv_state, tv_delete;

        ViewHolder(View itemView) {
            super(itemView);
            hsv_item = itemView.findViewById(R.id.hsv_item);
            ll_content = itemView.findViewById(R.id.ll_content);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_state = itemView.findViewById(R.id.tv_state);
            tv_delete = itemView.findViewById(R.id.tv_delete);
        }
    }

    /**
     * Same shape as the schedule adapter's listener: onMenuClick for a delete tap, onContentClick
     * for a tap on a row while no menu is open.
     */
    public interface OnClickListener {
        void onMenuClick(int position);

        void onContentClick(int position);
    }
}
