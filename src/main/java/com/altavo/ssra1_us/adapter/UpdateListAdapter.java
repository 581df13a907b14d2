/*
 * Lists cloud user devices, one item_update row each, and reports taps by position in that same
 * list. The adapter keeps the caller's list rather than a copy, so on a tap the caller can read
 * devices.get(position). Any change the caller makes to that list must be followed by a notify
 * call on this adapter.
 */
package com.altavo.ssra1_us.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.accloud.service.ACUserDevice;
import com.altavo.ssra1_us.R;

import java.util.List;

/** Rows of the update popup: one per robot whose firmware has an update. */
public class UpdateListAdapter extends RecyclerView.Adapter<UpdateListAdapter.ViewHolder> {
    private final Context context;
    private final List<ACUserDevice> devices;
    /**
     * Optional click listener, checked for null at tap time.
     */
    private OnClickListener listener;

    public UpdateListAdapter(Context context, List<ACUserDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_update, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ACUserDevice device = devices.get(position);
        String name = device.getName();
        // A device with a null or empty name shows its physical device id instead, so no row is
        // blank.
        holder.tv_name.setText(TextUtils.isEmpty(name) ? device.getPhysicalDeviceId() : name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The adapter position at the moment of the tap. It can be -1
                    // (RecyclerView.NO_POSITION) while the row is being removed.
                    listener.onContentClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tv_name;

        ViewHolder(View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_update_name);
        }
    }

    public interface OnClickListener {
        void onContentClick(int position);
    }
}
