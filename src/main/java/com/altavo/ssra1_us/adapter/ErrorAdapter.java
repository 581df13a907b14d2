package com.altavo.ssra1_us.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.utils.DeviceUtils;

import java.util.ArrayList;

/**
 * Rows of the error-message log. Each entry is "time##code" as MsgActivity stores it; a row shows
 * the time and the text of the error code.
 */
public class ErrorAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> errorList;

    public ErrorAdapter(Context context, ArrayList<String> errorList) {
        this.context = context;
        this.errorList = errorList;
    }

    @Override
    public int getCount() {
        return errorList.size();
    }

    @Override
    public Object getItem(int position) {
        return errorList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_error, parent, false);
            holder = new ViewHolder();
            holder.tv_time = convertView.findViewById(R.id.tv_error_time);
            holder.tv_error = convertView.findViewById(R.id.tv_error_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String[] parts = errorList.get(position).split("##", 2);
        holder.tv_time.setText(parts[0]);
        String code = parts.length > 1 ? parts[1] : "";
        // A code without a known text keeps showing the code itself.
        holder.tv_error.setText(code);
        try {
            DeviceUtils.setErrorText(context, Integer.parseInt(code.trim()), holder.tv_error);
        } catch (NumberFormatException e) {
            // not a number: the raw code stays
        }
        return convertView;
    }

    static class ViewHolder {
        TextView tv_time;
        TextView tv_error;
    }
}
