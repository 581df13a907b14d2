/*
 * Binds each ClockInfo to a swipeable row of the schedule screen and keeps an open-all indicator
 * in step with the list. Rows show the time, the weekdays and an on/off label. Taps on the content
 * or on the delete menu go to the OnClickListener by adapter position, while taps on the switch
 * are handled here by switchClock. switchClock edits a copy of the schedule table held in the
 * static ClockingActivity_780_.clock_byte and sends it to the robot. On a 50-byte reply it stores
 * that table back in the static field and refreshes every row's open flag. A data observer
 * recomputes the open-all state after list changes.
 */
package com.altavo.ssra1_us.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.service.ACDeviceMsg;
import com.accloud.service.ACException;
import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.activity.ClockingActivity_780_;
import com.altavo.ssra1_us.entity.ClockInfo;
import com.altavo.ssra1_us.utils.Constants;
import com.altavo.ssra1_us.utils.MsgCodeUtils;
import com.altavo.ssra1_us.utils.TimeUtil;
import com.altavo.ssra1_us.utils.ToastUtils;

import java.util.List;

/**
 * Rows of the schedule screen: time, day and an on/off switch. Swiping a row to the left shows its
 * delete menu; at most one menu is open at a time.
 */
public class ClockListAdapter extends SwipeMenuAdapter<ClockListAdapter.ViewHolder> {

    /**
     * onMenuClick fires after the delete menu is tapped; onContentClick fires for a content tap
     * made while no menu is open.
     */
    public interface OnClickListener {
        void onMenuClick(int position);

        void onContentClick(int position);
    }

    private Context context;
    private List<ClockInfo> clockInfos;
    private String physicalId;
    private String subdomain;
    private OnClickListener listener;
    /**
     * These stay null until setSwitchView is called; updateSwitchView skips whichever is still
     * null.
     */
    private TextView tv_open_all, tv_status;

    public ClockListAdapter(Context context, List<ClockInfo> clockInfos, String physicalId, String subdomain) {
        this.context = context;
        this.clockInfos = clockInfos;
        this.physicalId = physicalId;
        this.subdomain = subdomain;
        // The open-all switch follows the list whenever the list changes.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // notifyDataSetChanged arrives here, including the one at the end of switchClock,
                // so a confirmed switch updates the open-all state.
                updateSwitchView();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                // Only full changes and range changes are observed here; insert and remove
                // notifications do not recompute the switch.
                updateSwitchView();
            }
        });
    }

    /**
     * The switch state is recomputed right away, so the views match the list as it is when they
     * are attached.
     */
    public void setSwitchView(TextView tv_open_all, TextView tv_status) {
        this.tv_open_all = tv_open_all;
        this.tv_status = tv_status;
        updateSwitchView();
    }

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * All on when no clock is switched off (also when there are none), as the screen counts it.
     */
    private void updateSwitchView() {
        // Any clock with isOpen 0 clears the flag. For example, flags {1, 0} give false, and an
        // empty list gives true.
        boolean allOn = true;
        for (ClockInfo clockInfo : clockInfos) {
            if (clockInfo.getIsOpen() == 0) {
                allOn = false;
            }
        }
        // The result is also written to a static field of ClockingActivity_780_, so that screen
        // and this adapter share it.
        ClockingActivity_780_.isSelected = allOn;
        if (tv_open_all != null) {
            tv_open_all.setSelected(allOn);
        }
        if (tv_status != null) {
            tv_status.setText(allOn ? R.string.schedule_all_on : R.string.schedule_not_all_on);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_clock_780, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ClockInfo clockInfo = clockInfos.get(position);
        // The content is set to the full screen width so the delete menu starts off-screen to its
        // right.
        holder.rl_content.getLayoutParams().width = context.getResources().getDisplayMetrics().widthPixels;
        // The row is scrolled shut on every bind, because a recycled holder may come back with its
        // menu open.
        bindSwipe(holder.hsv_clock, holder.tv_delete);
        holder.tv_clock_time.setText(TimeUtil.genExistTime(clockInfo.getHour(), clockInfo.getMinute()));
        holder.tv_clock_week.setText(TimeUtil.getWeek_780(context, clockInfo.getWeek()));
        // Any non-zero value counts as on.
        boolean isOpen = clockInfo.getIsOpen() != 0;
        holder.tv_clock_switch.setSelected(isOpen);
        holder.tv_clock_switch.setText(isOpen ? R.string.schedule_on : R.string.schedule_off);

        holder.rl_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while a menu is open only closes the menu.
                if (scrollingMenu != null) {
                    setScrollingMenu(null);
                    return;
                }
                // The position is read at tap time, not captured at bind time, because rows can
                // move; NO_POSITION means the holder is no longer laid out, and the tap is
                // dropped.
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.onContentClick(pos);
                }
            }
        });

        holder.tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is closed before the callback, so the open-menu reference does not
                // outlive a row the listener removes.
                setScrollingMenu(null);
                int pos = holder.getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.onMenuClick(pos);
                }
            }
        });

        holder.tv_clock_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    // Unlike the content tap, a switch tap is not blocked by an open menu.
                    switchClock(clockInfos.get(pos));
                }
            }
        });
    }

    /**
     * Sends the table with this clock's on/off byte flipped (0x4a); the robot's reply becomes the
     * screen's table.
     */
    private void switchClock(ClockInfo clockInfo) {
        // A clone is edited, so the shared table changes only when the robot's reply arrives.
        byte[] table = ClockingActivity_780_.clock_byte.clone();
        // Clocks are numbered from 1 and each takes 5 bytes, whose second byte is the on/off flag.
        // For example, clock 3 uses index (3-1)*5+1 = 11, set to 1 if the clock was off and to 0
        // otherwise.
        table[(clockInfo.getNumber() - 1) * 5 + 1] = (byte) (clockInfo.getIsOpen() == 0 ? 1 : 0);
        ACDeviceMsg msg = new ACDeviceMsg(MsgCodeUtils.Appointment, table);
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, msg, Constants.CLOUD_ONLY, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg reply) {
                byte[] content = reply.getContent();
                // A reply that is null or not 50 bytes is ignored without a toast, and the row
                // keeps its old state.
                if (content == null || content.length != 50) {
                    return;
                }
                // The robot's reply replaces the shared table, so later edits start from the
                // robot's state.
                ClockingActivity_780_.clock_byte = content;
                for (ClockInfo info : clockInfos) {
                    // Every clock, not only the tapped one, takes its flag from the reply.
                    info.setIsOpen(content[(info.getNumber() - 1) * 5 + 1]);
                }
                notifyDataSetChanged();
            }

            @Override
            public void error(ACException e) {
                // On error neither the table nor the rows change, so the switch shows its previous
                // state.
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }

    @Override
    public int getItemCount() {
        return clockInfos.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        HorizontalScrollView hsv_clock;
        View rl_content;
        TextView tv_clock_time, tv_clock_week, tv_clock_switch, tv_delete;

        ViewHolder(View itemView) {
            super(itemView);
            hsv_clock = itemView.findViewById(R.id.hsv_clock);
            rl_content = itemView.findViewById(R.id.rl_content);
            tv_clock_time = itemView.findViewById(R.id.tv_clock_time);
            tv_clock_week = itemView.findViewById(R.id.tv_clock_week);
            tv_clock_switch = itemView.findViewById(R.id.tv_clock_switch);
            tv_delete = itemView.findViewById(R.id.tv_delete);
        }
    }
}
