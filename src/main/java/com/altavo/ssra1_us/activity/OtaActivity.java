/*
 * Drives a device firmware upgrade through the AC cloud SDK. Tapping update sends a status query
 * to the device, and only a reply whose first byte is 2 opens a modal confirm dialog. Confirming
 * switches the dialog to its loading layout through the handler and asks the cloud to confirm the
 * upgrade to the target version held in SettingActivity.info. It then polls checkUpdate until no
 * update is pending, when the dialog closes, a toast appears and MainActivity is started three
 * seconds later. Device identifiers come from SpUtils in initData and are shared by every cloud
 * call.
 */
package com.altavo.ssra1_us.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.cloudservice.VoidCallback;
import com.accloud.service.ACDeviceMsg;
import com.accloud.service.ACException;
import com.accloud.service.ACOTACheckInfo;
import com.accloud.service.ACOTAUpgradeInfo;
import com.badoo.mobile.util.WeakHandler;
import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.base.BaseActivity;
import com.altavo.ssra1_us.utils.AlertDialogUtils;
import com.altavo.ssra1_us.utils.Constants;
import com.altavo.ssra1_us.utils.DialogUtils;
import com.altavo.ssra1_us.utils.DisplayUtil;
import com.altavo.ssra1_us.utils.MsgCodeUtils;
import com.altavo.ssra1_us.utils.MyLog;
import com.altavo.ssra1_us.utils.SpUtils;
import com.altavo.ssra1_us.utils.ToastUtils;

/**
 * Ota升级界面
 */

public class OtaActivity extends BaseActivity implements View.OnClickListener {
    ImageView image_back;
    TextView tv_status;
    Context context;
    Button bt_update;
    LinearLayout layout_confirm, layout_load;
    LayoutInflater inflater;
    Dialog loadDialog;
    android.support.v7.app.AlertDialog alertDialog;
    /**
     * Status query sent to the device; built once in initData and reused on each update tap.
     */
    ACDeviceMsg deviceMsg;
    /**
     * First byte of the last status reply; only 2 leads to the confirm dialog.
     */
    byte curStatus;
    final String TAG = OtaActivity.class.getSimpleName();
    final int HANDLER_TAG_WAIT = 2, TAG_STATUS_WRONG = 3;
    /**
     * Message codes routed through handler; each maps to one UI step in handleMessage.
     */
    final int HANDLER_HIDE_DIALOG = 5, HANDLER_UPDATE_UI = 6, HANDLER_TIAO_ZHUAN = 7;

    // 该handler使用弱引用处理机制
    WeakHandler handler = new WeakHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_TAG_WAIT:
                    // layout_confirm and layout_load are only set in showConfirmDialog, and this
                    // message is only sent from that dialog's confirm button, so both are set
                    // here.
                    layout_confirm.setVisibility(View.GONE);
                    layout_load.setVisibility(View.VISIBLE);
                    break;

                case HANDLER_HIDE_DIALOG:
                    AlertDialogUtils.hidden(alertDialog);

                    break;

                // startCheck 查到升级完成后，关闭弹窗并提示升级成功
                case HANDLER_UPDATE_UI:
                    AlertDialogUtils.hidden(alertDialog);
                    ToastUtils.showToast(context, getString(R.string.ota_aty_update_done));
                    // 3s后跳转到首页
                    handler.sendEmptyMessageDelayed(HANDLER_TIAO_ZHUAN, 3 * 1000);
                    break;
                case HANDLER_TIAO_ZHUAN:
                    // Starts MainActivity without finishing this activity.
                    Intent intent = new Intent(OtaActivity.this, MainActivity.class);
                    startActivity(intent);
                    break;
            }
            return false;
        }
    });
    String subdomain, physicalId;
    long deviceId;
    int errorCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);
        initView();
        initData();
    }

    /**
     * 初始化布局
     */
    public void initView() {
        // Set first because the loading dialog and the inflater below both need it.
        context = this;

        // 加载中Dialog
        loadDialog = DialogUtils.createLoadingDialog(context);
        inflater = LayoutInflater.from(context);
        image_back = findViewById(R.id.image_back);
        bt_update = findViewById(R.id.bt_update);

        image_back.setOnClickListener(this);
        bt_update.setOnClickListener(this);
    }

    public void initData() {
        // Sent unchanged on every status query; the payload byte is fixed.
        deviceMsg = new ACDeviceMsg(MsgCodeUtils.WorkMode, new byte[]{0x02});
        // These three identifiers address every cloud call in this class, so initData must run
        // before any button tap.
        subdomain = SpUtils.getString(context, "KEY_SUBDOMAIN");
        physicalId = SpUtils.getString(context, "KEY_PHYSICALID");
        deviceId = SpUtils.getLong(context, "KEY_DEVICEID");
    }

    public void getDevStatus() {
        // 下发查看升级状态命令
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, deviceMsg, Constants.CLOUD_ONLY, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg deviceMsg) {
                loadDialog.dismiss();
                byte[] content = deviceMsg.getContent();
                // A null or empty payload only dismisses the loading dialog; no toast or dialog
                // follows.
                if (content != null && content.length > 0) {
                    curStatus = content[0];
                    // 当前状态为2，等待升级，其他提示无法升级
                    if (curStatus != 2) {
                        ToastUtils.showToast(context, getString(R.string.ota_aty_dev_status));
                    } else {
                        showConfirmDialog();
                    }
                }
            }

            @Override
            public void error(ACException e) {
                loadDialog.dismiss();
                // The SDK's error code is stored and also passed to the error toast.
                errorCode = e.getErrorCode();
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;

            case R.id.bt_update:
                // Shown here and dismissed by either callback of getDevStatus.
                loadDialog.show();
                getDevStatus();
                break;

            case R.id.tv_cancel:
                AlertDialogUtils.hidden(alertDialog);
                break;

            case R.id.tv_confirm:
                // Swaps the dialog to its loading layout before the confirm request goes out.
                handler.sendEmptyMessage(HANDLER_TAG_WAIT);
                // If SettingActivity.info is null or has no target version, otaUpdate sends
                // nothing and closes the dialog.
                otaUpdate(SettingActivity.info);
                break;
        }
    }

    /**
     * 轮询检查升级是否完成，完成后关闭弹窗并提示
     */
    public void startCheck() {
        // An error or a still-pending result calls startCheck again straight away, so polling
        // continues until a success reports isUpdate false.
        AC.otaMgr().checkUpdate(subdomain, new ACOTACheckInfo(deviceId, Constants.OTATYPE), new PayloadCallback<ACOTAUpgradeInfo>() {
            @Override
            public void error(ACException e) {
                startCheck();
            }

            @Override
            public void success(ACOTAUpgradeInfo info) {
                if (info.isUpdate()) {
                    startCheck();
                } else {
                    // Posted through the handler so the dialog and toast changes run in
                    // handleMessage.
                    handler.sendEmptyMessage(HANDLER_UPDATE_UI);
                }
            }
        });
    }

    /**
     * 确认升级弹窗
     */
    public void showConfirmDialog() {
        View view = inflater.inflate(R.layout.dialog_confirm_ota, null);
        // Dialog width is 300 dp converted to pixels for the current screen density.
        int width = DisplayUtil.dip2px(context, 300);
        int tv_update = R.id.tv_confirm;
        int tv_cancel = R.id.tv_cancel;
        // The dialog's buttons reuse this activity's onClick, which dispatches on their ids.
        view.findViewById(tv_update).setOnClickListener(this);
        view.findViewById(tv_cancel).setOnClickListener(this);
        layout_confirm = view.findViewById(R.id.layout_confirm);
        layout_load = view.findViewById(R.id.layout_load);
        tv_load = view.findViewById(R.id.tv_load);
        alertDialog = AlertDialogUtils.showDialog(context, view, width,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // With the key listener below consuming every key, including back, the dialog closes only
        // through its cancel button or code that calls AlertDialogUtils.hidden.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
    }

    /**
     * 下发确认升级命令
     */
    public void otaUpdate(ACOTAUpgradeInfo info) {
        // With no target version, confirmUpdate is never sent, the dialog closes and no error is
        // shown.
        if (info != null && !TextUtils.isEmpty(info.getTargetVersion())) {
            // The literal 2 is passed as is; on success polling starts through startCheck.
            AC.otaMgr().confirmUpdate(subdomain, deviceId, info.getTargetVersion(),
                    2, new VoidCallback() {
                        @Override
                        public void success() {
                            MyLog.e(TAG, "otaUpdate success");
                            startCheck();
                        }

                        @Override
                        public void error(ACException e) {
                            // On failure the dialog closes and a network error toast is shown
                            // instead of polling.
                            AlertDialogUtils.hidden(alertDialog);
                            ToastUtils.showToast(context, getString(R.string.setting_aty_network_error));
                        }
                    });

        } else {
            AlertDialogUtils.hidden(alertDialog);
        }
    }

    /**
     * Loading text inside the dialog, assigned in showConfirmDialog.
     */
    TextView tv_load;
}
