/*
 * Shows each string of a fixed array as one item_type row and reports taps by row position. The
 * owner passes in the names, may set a click listener at any time, and gets back the tapped row's
 * index, which matches the index in its own copy of the same array.
 */
package com.altavo.ssra1_us.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altavo.ssra1_us.R;

/**
 * The list of robot models to add: one row per name.
 */
public class TypeAdapter extends RecyclerView.Adapter<TypeAdapter.ViewHolder> {

    private final Context context;
    private final String[] names;
    /**
     * Optional listener, read at tap time. A listener set after the rows are bound still gets
     * their clicks, and null makes taps do nothing.
     */
    private OnContentClickListener contentClickListener;

    public TypeAdapter(Context context, String[] names) {
        this.context = context;
        this.names = names;
    }

    public void setContentClickListener(OnContentClickListener listener) {
        this.contentClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_type, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.tv_type.setText(names[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contentClickListener != null) {
                    // The position is taken at tap time, not bind time, so it stays right after
                    // rows move. It can be RecyclerView.NO_POSITION (-1) while the row is being
                    // removed.
                    contentClickListener.onContentClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return names.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_type;

        ViewHolder(View itemView) {
            super(itemView);
            tv_type = itemView.findViewById(R.id.tv_type);
        }
    }

    public interface OnContentClickListener {
        void onContentClick(int position);
    }
}
