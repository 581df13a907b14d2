/*
 * Shows the remaining life of five consumables as progress bars and lets the user reset any one of
 * them through the AC cloud service. On creation the screen reads the subdomain and physical id
 * from stored preferences and sends a MatConditions request. The shared reply callback in
 * sendToDeviceWithOption fills the five bars from the reply bytes. A long press on a row opens a
 * bottom dialog whose confirm button sends a RestLifeTime message built by getAcDeviceMsg, and
 * when that reply arrives the bar chosen by curTag is set to 100.
 */
package com.altavo.ssra1_us.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.service.ACDeviceMsg;
import com.accloud.service.ACException;
import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.base.BaseActivity;
import com.altavo.ssra1_us.ui.HorProgressBar;
import com.altavo.ssra1_us.utils.AlertDialogUtils;
import com.altavo.ssra1_us.utils.Constants;
import com.altavo.ssra1_us.utils.DisplayUtil;
import com.altavo.ssra1_us.utils.MsgCodeUtils;
import com.altavo.ssra1_us.utils.SpUtils;
import com.altavo.ssra1_us.utils.ToastUtils;

/**
 * 易耗品
 *
 */
public class ConsumesActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
    private final String TAG = ConsumesActivity.class.getSimpleName();
    private ImageView image_back;
    private HorProgressBar pb_side, pb_roll, pb_filter, pb_rag, pb_battery;
    private RelativeLayout rl_side, rl_roll, rl_filter, rl_rag, rl_battery;
    private AlertDialog alertDialog;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Dialog width and offset are computed once in initView from 300dp and 30dp and reused for
     * every reset dialog; the height stays WRAP_CONTENT.
     */
    int width, height, offSet;
    private String subdomain;//域名
    private String physicalId;//设备id

    //长按删除
    private final int TAG_SIDE = 17;
    /**
     * This and the other reset tags only need to be distinct values; they are compared in
     * getAcDeviceMsg and the reply handler and are never sent to the device.
     */
    private final int TAG_ROLL = 18;
    private final int TAG_FILTER = 19;
    private final int TAG_RAG = 20;
    private final int TAG_BATTERY = 21;

    /**
     * 用于重置
     */
    private int curTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consumes);
        initView();
        // initView must run first, because it assigns context, which getAndSetData uses for the
        // inflater and the preference reads.
        getAndSetData();
    }

    private void getAndSetData() {
        // The inflater is kept for onLongClick, which inflates a fresh dialog view on every long
        // press.
        inflater = LayoutInflater.from(context);
        //获取设备id和域名
        subdomain = SpUtils.getString(context, "KEY_SUBDOMAIN");
        physicalId = SpUtils.getString(context, "KEY_PHYSICALID");
        //获取进度
        ACDeviceMsg msg_get = new ACDeviceMsg(MsgCodeUtils.MatConditions, new byte[]{0x00});
        // The answer to this request is handled in the MatConditions branch of the shared
        // callback, so the bars keep their layout values until it arrives.
        sendToDeviceWithOption(msg_get, physicalId);
    }

    private void initView() {
        context = this;
        width = DisplayUtil.dip2px(context, 300);
        height = ViewGroup.LayoutParams.WRAP_CONTENT;
        offSet = DisplayUtil.dip2px(context, 30);
        //进度条
        pb_side = findViewById(R.id.pb_side);
        pb_roll = findViewById(R.id.pb_roll);
        pb_filter = findViewById(R.id.pb_filter);
        pb_rag = findViewById(R.id.pb_rag);
        pb_battery = findViewById(R.id.pb_battery);
        //左上角--返回
        image_back = findViewById(R.id.image_back);
        //布局
        rl_side = findViewById(R.id.rl_side);
        rl_roll = findViewById(R.id.rl_roll);
        rl_filter = findViewById(R.id.rl_filter);
        rl_rag = findViewById(R.id.rl_rag);
        rl_battery = findViewById(R.id.rl_battery);
        //设置监听
        setListener();
    }

    private void setListener() {
        // Only the back arrow gets a click listener; the five rows respond to long presses alone.
        image_back.setOnClickListener(this);
        rl_side.setOnLongClickListener(this);
        rl_roll.setOnLongClickListener(this);
        rl_filter.setOnLongClickListener(this);
        rl_rag.setOnLongClickListener(this);
        rl_battery.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
        }
    }

    /**
     * 易耗品重置
     */
    @Override
    public boolean onLongClick(View v) {
        // Each branch inflates a new dialog_delete view, shows it and wires its buttons with the
        // row's tag; the branches differ only in title text and tag.
        View v_del;
        switch (v.getId()) {
            case R.id.rl_side:
                v_del = inflater.inflate(R.layout.dialog_delete, null);
                alertDialog = AlertDialogUtils.showDialogBottom(context, v_del, width, height, offSet);
                initResetView(v_del, getString(R.string.consume_aty_resetSide), TAG_SIDE);
                // curTag records the last row pressed, and the reset reply handler reads it rather
                // than the tag held by the dialog's listener to pick which bar to fill.
                curTag = TAG_SIDE;
                break;
            case R.id.rl_roll:
                v_del = inflater.inflate(R.layout.dialog_delete, null);
                alertDialog = AlertDialogUtils.showDialogBottom(context, v_del, width, height, offSet);
                initResetView(v_del, getString(R.string.consume_aty_resetRoll), TAG_ROLL);
                curTag = TAG_ROLL;
                break;
            case R.id.rl_filter:
                v_del = inflater.inflate(R.layout.dialog_delete, null);
                alertDialog = AlertDialogUtils.showDialogBottom(context, v_del, width, height, offSet);
                initResetView(v_del, getString(R.string.consume_aty_resetFilter), TAG_FILTER);
                curTag = TAG_FILTER;
                break;
            case R.id.rl_rag:
                v_del = inflater.inflate(R.layout.dialog_delete, null);
                alertDialog = AlertDialogUtils.showDialogBottom(context, v_del, width, height, offSet);
                initResetView(v_del, getString(R.string.consume_aty_resetRag), TAG_RAG);
                curTag = TAG_RAG;
                break;
            case R.id.rl_battery:
                v_del = inflater.inflate(R.layout.dialog_delete, null);
                alertDialog = AlertDialogUtils.showDialogBottom(context, v_del, width, height, offSet);
                initResetView(v_del, getString(R.string.consume_aty_resetBattery), TAG_BATTERY);
                curTag = TAG_BATTERY;
                break;
        }
        // Returning true consumes the long press, including for any view not matched above.
        return true;
    }

    /**
     * 初始化布局
     */
    public void initResetView(View view, String title, int tag) {
        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_cancel = view.findViewById(R.id.tv_dialog_cancel);
        TextView tv_confirm = view.findViewById(R.id.tv_confirm);
        tv_title.setText(title);
        // Both buttons get a listener carrying the same tag; MyListener tells them apart by view
        // id.
        tv_cancel.setOnClickListener(new MyListener(tag));
        tv_confirm.setOnClickListener(new MyListener(tag));
    }

    /**
     * 取消或确定
     * 确定-执行响应操作
     */
    public class MyListener implements View.OnClickListener {
        /**
         * The tag of the row whose dialog owns this listener; it is fixed at construction and used
         * to build the reset message.
         */
        private int tag;

        public MyListener(int tag) {
            this.tag = tag;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_dialog_cancel:
                    AlertDialogUtils.hidden(alertDialog);
                    break;
                case R.id.tv_confirm:
                    // The dialog is hidden before the message is sent, so it closes whatever the
                    // network outcome; a failure shows only as a toast.
                    AlertDialogUtils.hidden(alertDialog);
                    sendToDeviceWithOption(getAcDeviceMsg(tag), physicalId);
                    break;
            }
        }
    }

    /**
     * 发送重置--回复
     */
    public void sendToDeviceWithOption(ACDeviceMsg acDeviceMsg, String deviceID) {
        // Every message from this screen goes through this one call with the CLOUD_ONLY option, so
        // a single callback handles both the status reply and reset replies, branching on the
        // reply's code rather than on which request was sent.
        AC.bindMgr().sendToDeviceWithOption(subdomain, deviceID, acDeviceMsg, Constants.CLOUD_ONLY, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {
                byte[] bys = acDeviceMsg.getContent();
                int code = acDeviceMsg.getCode();
                switch (code) {
                    // For a status reply, content bytes 2 through 6 map in order to side, roll,
                    // filter, rag and battery; bytes 0 and 1 are not read, and the content must
                    // hold at least seven bytes.
                    case MsgCodeUtils.MatConditions:
                        //获取进度
                        pb_side.setProgress(bys[2]);
                        pb_roll.setProgress(bys[3]);
                        pb_filter.setProgress(bys[4]);
                        pb_rag.setProgress(bys[5]);
                        pb_battery.setProgress(bys[6]);
                        break;
                    // A reset reply shows a toast and sets one bar to full; the reply's content is
                    // not read here.
                    case MsgCodeUtils.RestLifeTime:
                        ToastUtils.showToast(context, getString(R.string.consume_aty_reset_done));
                        // For example, after a long press on the filter row, curTag is TAG_FILTER,
                        // so pb_filter is set to 100 when the reply arrives.
                        switch (curTag) {
                            case TAG_SIDE:
                                pb_side.setProgress(100);
                                break;
                            case TAG_ROLL:
                                pb_roll.setProgress(100);
                                break;
                            case TAG_FILTER:
                                pb_filter.setProgress(100);
                                break;
                            case TAG_RAG:
                                pb_rag.setProgress(100);
                                break;
                            case TAG_BATTERY:
                                pb_battery.setProgress(100);
                                break;
                        }
                        break;
                }
            }

            @Override
            public void error(ACException e) {
                // A failure of either request shows only an error toast built from the error code,
                // and the bars keep their current values.
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }

    /**
     * 根据传入数值--返回消息
     */
    public ACDeviceMsg getAcDeviceMsg(int tag) {
        // An unknown tag matches no case, so msg stays null and is returned as is.
        ACDeviceMsg msg = null;
        switch (tag) {
            case TAG_SIDE:
                // Each reset payload is five bytes with a single 0x01, whose position follows the
                // tag order side, roll, filter, rag, battery, while the other bytes stay 0x00; for
                // example, TAG_FILTER sets the third byte.
                msg = new ACDeviceMsg(MsgCodeUtils.RestLifeTime, new byte[]{0x01, 0x00, 0x00, 0x00, 0x00});
                break;
            case TAG_ROLL:
                msg = new ACDeviceMsg(MsgCodeUtils.RestLifeTime, new byte[]{0x00, 0x01, 0x00, 0x00, 0x00});
                break;
            case TAG_FILTER:
                msg = new ACDeviceMsg(MsgCodeUtils.RestLifeTime, new byte[]{0x00, 0x00, 0x01, 0x00, 0x00});
                break;
            case TAG_RAG:
                msg = new ACDeviceMsg(MsgCodeUtils.RestLifeTime, new byte[]{0x00, 0x00, 0x00, 0x01, 0x00});
                break;
            case TAG_BATTERY:
                msg = new ACDeviceMsg(MsgCodeUtils.RestLifeTime, new byte[]{0x00, 0x00, 0x00, 0x00, 0x01});
                break;
        }
        return msg;
    }
}
