package com.altavo.ssra1_us.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
public class DevListAdapter_new extends RecyclerView.Adapter<DevListAdapter_new.ViewHolder> {

    private final Context context;
    private final List<ACUserDevice> devices;
    private OnClickListener onClickListener;
    /** The row whose delete menu is open, or null. */
    private HorizontalScrollView scrollingMenu;

    public DevListAdapter_new(Context context, List<ACUserDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Remembers the row whose menu is open; the one open before closes. null closes any open menu.
     */
    public void setScrollingMenu(HorizontalScrollView menu) {
        if (scrollingMenu != null && scrollingMenu != menu) {
            scrollingMenu.smoothScrollTo(0, 0);
        }
        scrollingMenu = menu;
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
        holder.tv_name.setText(TextUtils.isEmpty(name) ? device.getPhysicalDeviceId() : name);
        boolean online = device.getStatus() != 0;
        holder.tv_state.setText(online ? R.string.dev_fgm_online : R.string.dev_fgm_offline);
        holder.tv_state.setTextColor(context.getResources().getColor(online ? R.color.dev_online : R.color.dev_offline));
        holder.hsv_item.scrollTo(0, 0);
        if (scrollingMenu == holder.hsv_item) {
            scrollingMenu = null;
        }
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
                setScrollingMenu(null);
                if (onClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    onClickListener.onMenuClick(holder.getAdapterPosition());
                }
            }
        });
        holder.hsv_item.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN && scrollingMenu != holder.hsv_item) {
                    setScrollingMenu(null);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // The row snaps open when swiped past half of the menu, shut otherwise, once
                    // the scroll view has taken the lift.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            int menuWidth = holder.tv_delete.getWidth();
                            if (holder.hsv_item.getScrollX() >= menuWidth / 2) {
                                holder.hsv_item.smoothScrollTo(menuWidth, 0);
                                setScrollingMenu(holder.hsv_item);
                            } else {
                                holder.hsv_item.smoothScrollTo(0, 0);
                                if (scrollingMenu == holder.hsv_item) {
                                    scrollingMenu = null;
                                }
                            }
                        }
                    });
                }
                return false;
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
            hsv_item = (HorizontalScrollView) itemView.findViewById(R.id.hsv_item);
            ll_content = (LinearLayout) itemView.findViewById(R.id.ll_content);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_state = (TextView) itemView.findViewById(R.id.tv_state);
            tv_delete = (TextView) itemView.findViewById(R.id.tv_delete);
        }
    }

    public interface OnClickListener {
        void onMenuClick(int position);

        void onContentClick(int position);
    }
}
