/*
 * Asks the robot for its cleaning records, with the request sent cloud-only, and lists each
 * record's start time, duration and area. onCreate reads the robot's physical id and subdomain
 * from SpUtils, attaches HistoryAdapter to the shared records list and calls getHistory. The reply
 * bytes go to showRecords, which rebuilds records and then switches between the list and the
 * empty-state notice. HistoryAdapter reads records directly, so every rebuild has to be followed
 * by a notify.
 */
package com.altavo.ssra1_us.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.service.ACDeviceMsg;
import com.accloud.service.ACException;
import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.base.BaseActivity;
import com.altavo.ssra1_us.utils.Constants;
import com.altavo.ssra1_us.utils.DataUtils;
import com.altavo.ssra1_us.utils.DialogUtils;
import com.altavo.ssra1_us.utils.MsgCodeUtils;
import com.altavo.ssra1_us.utils.SpUtils;
import com.altavo.ssra1_us.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Cleaning history of the robot stored under KEY_PHYSICALID. The 0x43 reply holds 4 header bytes
 * (bytes 0..1 the record count, big-endian) and then 8 bytes per record: the start time as 4-byte
 * little-endian unix seconds, the duration in minutes and the area in m², both 2-byte big-endian.
 */
public class HistoryActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private ImageView image_back;
    private ListView listView;
    private TextView tv_notice;
    private Dialog dialog;
    private String physicalId, subdomain;
    /**
     * Each entry is {start seconds, duration minutes, area}; the list is final because the adapter
     * holds on to this same instance.
     */
    private final List<int[]> records = new ArrayList<>();
    private HistoryAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        context = this;
        // Both ids are read from SpUtils and are not checked here; they address the request in
        // getHistory.
        physicalId = SpUtils.getString(context, "KEY_PHYSICALID");
        subdomain = SpUtils.getString(context, "KEY_SUBDOMAIN");
        image_back = findViewById(R.id.image_back);
        listView = findViewById(R.id.lv_history);
        tv_notice = findViewById(R.id.tv_notice);
        adapter = new HistoryAdapter();
        listView.setAdapter(adapter);
        image_back.setOnClickListener(this);
        dialog = DialogUtils.createLoadingDialog(context);
        getHistory();
    }

    public void getHistory() {
        dialog.show();
        // The request payload is a single byte; the records arrive in the reply's content.
        ACDeviceMsg msg = new ACDeviceMsg(MsgCodeUtils.HistoryRecord, new byte[]{0x00});
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, msg, Constants.CLOUD_ONLY, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg reply) {
                DialogUtils.dismiss(dialog);
                // The reply content may be null or short; showRecords copes with both.
                showRecords(reply.getContent());
            }

            @Override
            public void error(ACException e) {
                DialogUtils.dismiss(dialog);
                // On error the list is not rebuilt, so the visibility of the list and the notice
                // is left unchanged.
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }

    private void showRecords(byte[] content) {
        records.clear();
        // With fewer than 4 bytes there is no header, so no records are read and the notice is
        // shown.
        if (content != null && content.length >= 4) {
            int count = DataUtils.bytesToInt2(content, 0);
            // The loop ends at the declared count or when the next 8-byte record would run past
            // the buffer. For example, with a length of 20 and a count of 3: i=0 needs 12 bytes,
            // i=1 needs 20, and i=2 would need 28, so it stops at 2 records.
            for (int i = 0; i < count && 4 + 8 * (i + 1) <= content.length; i++) {
                int off = 4 + 8 * i;
                // The 4 start-time bytes are copied out and read by DataUtils.toInt; duration and
                // area are read in place at offsets +4 and +6.
                int start = DataUtils.toInt(Arrays.copyOfRange(content, off, off + 4));
                records.add(new int[]{start, DataUtils.bytesToInt2(content, off + 4),
                        DataUtils.bytesToInt2(content, off + 6)});
            }
        }
        // The adapter is notified before the visibilities change, so the list never shows stale
        // rows.
        adapter.notifyDataSetChanged();
        tv_notice.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(records.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.image_back) {
            finish();
        }
    }

    private class HistoryAdapter extends BaseAdapter {
        /**
         * The format is built once per adapter and uses the device's default locale and time zone.
         */
        private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated only when no recycled view is offered; the child views are
                // looked up on every bind.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_history, parent, false);
            }
            // record[0] is masked to an unsigned long, so a start value with the top bit set stays
            // positive. For example, 0x80000000 becomes 2147483648 seconds instead of a negative
            // number, and it is then multiplied by 1000 for milliseconds.
            int[] record = records.get(position);
            ((TextView) convertView.findViewById(R.id.tv_start_time))
                    .setText(format.format(new Date((record[0] & 0xFFFFFFFFL) * 1000L)));
            ((TextView) convertView.findViewById(R.id.tv_duration))
                    .setText(getString(R.string.history_aty_duration, record[1]));
            ((TextView) convertView.findViewById(R.id.tv_clean_area))
                    .setText(getString(R.string.history_aty_area, record[2]));
            return convertView;
        }
    }
}
