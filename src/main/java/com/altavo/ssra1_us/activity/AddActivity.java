/*
 * Pairs a new device over Wi-Fi. After the user enters the current network's password, it runs the
 * cloud SDK's AbleLink activation again and again, checks that the device found matches the stored
 * subdomain and has no owner, binds it, and then asks for a name. Each failed step posts
 * TAG_BIND_FAIL to the handler, and setBtStatus then either starts another activation or, once the
 * run has ended, shows the bind-fail screen. An 80-second CountDownTimer bounds the run; closing
 * the wait dialog sets isTimeOut, which stops the retry loop. The flags isTimeOut, isBack and
 * isFailShown are shared by the SDK callbacks, the timer and the dialog listeners, and each
 * connect tap resets them.
 */
package com.altavo.ssra1_us.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.ACDeviceActivator;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.service.ACDeviceBind;
import com.accloud.service.ACException;
import com.accloud.service.ACUserDevice;
import com.badoo.mobile.util.WeakHandler;
import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.base.BaseActivity;
import com.altavo.ssra1_us.utils.DeviceUtils;
import com.altavo.ssra1_us.utils.DialogUtils;
import com.altavo.ssra1_us.utils.KeyboardUtils;
import com.altavo.ssra1_us.utils.MyLog;
import com.altavo.ssra1_us.utils.SpUtils;
import com.altavo.ssra1_us.utils.ToastUtils;
import com.altavo.ssra1_us.utils.UserUtils;
import com.altavo.ssra1_us.utils.Utils;
import com.altavo.ssra1_us.utils.WifiUtils;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

/**
 * 添加设备界面
 */
public class AddActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = AddActivity.class.getSimpleName();
    private String subdomain;
    private long subdomainId;
    /**
     * Per-attempt activation timeout in milliseconds passed to startAbleLink; deviceActive sets it
     * from indexDev, and the wait dialog's dismiss listener resets it to 5000.
     */
    private int timeout;
    private Context context;
    private AlertDialog waitDialog;
    private AlertDialog nameDialog;
    private ImageView image_back, image_pass;
    private TextView tv_time, tv_ap, tvSSID;
    private EditText et_pass, et_name;
    private Button bt_connect;
    private ACDeviceActivator deviceActivator;
    /**
     * isTimeOut ends the retry loop; isBack records that the wait dialog was closed with the back
     * key; isRefused stops the location prompt on every focus gain after a refusal; isFailShown
     * records that the countdown already opened the fail screen.
     */
    private boolean isTimeOut, isBack, isRefused, isFailShown;
    /**
     * Message codes are read only in handleMessage and state codes only in setBtStatus, so the
     * shared value 1 does not clash.
     */
    private final int TAG_BIND_FAIL = 1;
    private final int TAG_TIME_OUT = 5;
    private final int STATE_ACTIVATING = 1;
    private final int STATE_BOUND_SUC = 3;
    private final int STATE_BOUND_FAIL = 4;
    private final int DELAYMILLIS = 2000;
    /**
     * Number of activation attempts in the current run; dismissing the wait dialog sets it back to
     * 0.
     */
    private int indexDev;
    /**
     * Set by a successful bind and read when the naming dialog is confirmed.
     */
    private ACUserDevice mUserDevice;
    private String physicalDeviceId;
    private CountDownTimer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);
        // initView must run before getSubdomain because it assigns context, which getSubdomain
        // passes to SpUtils.
        initView();
        getSubdomain();
        initTimer();
        deviceActivator = AC.deviceActivator(17);
    }

    /**
     * 获取分域名和id
     */
    public void getSubdomain() {
        // A subdomain from DeviceUtils wins, and the stored KEY_SUBDOMAIN is used only when that
        // is null; the id is read from storage and later compared with the id the activated device
        // reports.
        String chosen = DeviceUtils.getSubdomain(this);
        subdomain = chosen != null ? chosen : SpUtils.getString(context, "KEY_SUBDOMAIN");
        subdomainId = SpUtils.getLong(context, "KEY_SUBDOMAIN_ID");
    }

    private void initView() {
        context = this;
        image_back = findViewById(R.id.image_back);
        image_pass = findViewById(R.id.image_pass);
        tv_ap = findViewById(R.id.tv_ap);
        tvSSID = findViewById(R.id.tv_ssid);
        et_pass = findViewById(R.id.et_pass);
        Utils.setTransformationMethod(et_pass, false);
        bt_connect = findViewById(R.id.bt_connect);
        image_back.setOnClickListener(this);
        image_pass.setOnClickListener(this);
        bt_connect.setOnClickListener(this);
        tv_ap.setOnClickListener(this);
    }

    /**
     * 启动设备激活流程
     */
    public void deviceActive() {
        // Each retry comes back here through setBtStatus(STATE_BOUND_FAIL), so this counter grows
        // with every failed attempt until the wait dialog's dismissal resets it.
        indexDev++;
        MyLog.e(TAG, "deviceActive=================" + indexDev);
        if (indexDev <= 10) { //激活超过10次后，timeout从5000ms改为15000ms
            timeout = 5 * 1000;
        } else {
            timeout = 15 * 1000;
        }
        // The SSID comes from the activator rather than tvSSID, and the password is read from the
        // field again on every retry.
        deviceActivator.startAbleLink(deviceActivator.getSSID(), et_pass.getText().toString(), timeout,
                new PayloadCallback<ACDeviceBind>() {

                    @Override
                    public void success(ACDeviceBind acDeviceBind) {
                        MyLog.e(TAG, "startAbleLink  success acDeviceBind.getSubdomainId " + acDeviceBind.getSubDomainId());
                        MyLog.e(TAG, "startAbleLink  success acDeviceBind.getPhysicalDeviceId() " + acDeviceBind.getPhysicalDeviceId());
                        // This local hides the field, so the check below uses
                        // AddActivity.this.subdomainId to compare the device's subdomain id with
                        // the stored one.
                        long subdomainId = acDeviceBind.getSubDomainId();
                        if (isTimeOut || subdomainId != AddActivity.this.subdomainId) { //激活时间超时或者分域id不匹配，则按激活失败处理
                            handler.sendEmptyMessage(TAG_BIND_FAIL);
                        } else {
                            isDeviceBound(acDeviceBind);
                        }
                    }

                    @Override
                    public void error(ACException e) {
                        MyLog.e(TAG, "startAbleLink  error " + e.toString());
                        if (e.getErrorCode() == 1999) {
                            handler.sendEmptyMessageDelayed(TAG_BIND_FAIL, DELAYMILLIS); //错误码1999时延时2000ms再处理激活失败
                        } else {
                            handler.sendEmptyMessage(TAG_BIND_FAIL);
                        }
                    }
                });
    }

    /**
     * 查询设备是否已绑定，已有主人则不继续绑定，按激活失败处理
     *
     * @param acDeviceBind 激活得到的设备信息
     */
    public void isDeviceBound(ACDeviceBind acDeviceBind) {
        physicalDeviceId = acDeviceBind.getPhysicalDeviceId();
        // A device that already has an owner is treated as a failed activation, so the loop
        // retries or ends according to isTimeOut.
        AC.bindMgr().isDeviceBound(physicalDeviceId, new PayloadCallback<Boolean>() {
            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "isDeviceBound  error  " + e.toString());
                handler.sendEmptyMessage(TAG_BIND_FAIL);
            }

            @Override
            public void success(Boolean aBoolean) {
                MyLog.e(TAG, "isDeviceBound  success  " + aBoolean);
                // isTimeOut is checked again because this answer can arrive after the countdown
                // has ended, and binding would then start after the run is over.
                if (!aBoolean && !isTimeOut) {
                    bindDevice(physicalDeviceId);
                } else {
                    handler.sendEmptyMessage(TAG_BIND_FAIL);
                }
            }
        });
    }

    /**
     * 绑定设备，异步操作
     *
     * @param physicalDeviceId 设备物理id
     */
    public void bindDevice(String physicalDeviceId) {
        AC.bindMgr().bindDevice(subdomain, physicalDeviceId, "", new PayloadCallback<ACUserDevice>() {
            @Override
            public void success(ACUserDevice acUserDevice) {
                MyLog.e(TAG, "bindDevice  success  ");
                // The bind result can arrive after the activity is destroyed; the UI steps are
                // skipped in that case.
                if (!isDestroyed()) {
                    mUserDevice = acUserDevice;
                    setBtStatus(STATE_BOUND_SUC);
                    // If hideDialog dismisses the wait dialog, its dismiss listener also stops
                    // AbleLink, cancels the countdown and sets isTimeOut, so no further retry
                    // starts.
                    DialogUtils.hideDialog(waitDialog);
                    showNameDialog(); //命名dialog
                }
            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "bindDevice  error  " + e.toString());
                handler.sendEmptyMessage(TAG_BIND_FAIL);
            }
        });
    }

    /**
     * 命名对话框
     */
    public void showNameDialog() {
        // Keeps a second naming dialog from stacking and avoids opening a window for a finished
        // activity.
        if (nameDialog != null && nameDialog.isShowing()) return;
        if (isDestroyed()) return;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_name, null);
        nameDialog = DialogUtils.showDialog(context, view);
        nameDialog.setCanceledOnTouchOutside(false);
        initDialogView(view);
    }

    /**
     * 显示等待对话框
     */
    public void showWaitDialog() {
        // The same guards apply here; tv_time is bound to each new dialog view so onTick writes
        // into the visible dialog.
        if (waitDialog != null && waitDialog.isShowing()) return;
        if (isDestroyed()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_wait, null);
        tv_time = view.findViewById(R.id.tv_time);
        builder.setView(view);
        waitDialog = builder.create();
        waitDialog.setCanceledOnTouchOutside(false);
        Window window = waitDialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.dialog_anim);
            window.setGravity(Gravity.BOTTOM);
        }
        waitDialog.show();

        // However the dialog closes, the run ends: AbleLink stops, the button comes back, and
        // isTimeOut makes any pending failure take the fail-screen branch instead of retrying.
        waitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopAbleLink();
                bt_connect.setClickable(true);
                bt_connect.setText(R.string.ap_aty_start_conn);
                timer.cancel();
                isTimeOut = true;
                indexDev = 0;
                timeout = 5 * 1000;
            }
        });
        waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false lets the dialog still handle the key so back closes it; isBack
                // then keeps setBtStatus from opening the fail screen.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    isBack = true;
                }
                return false;
            }
        });
    }

    /**
     * 命名对话框View
     *
     * @param view 对话框布局
     */
    public void initDialogView(View view) {
        et_name = view.findViewById(R.id.et_name);
        UserUtils.setInputFilter(et_name);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        TextView tv_confirm = view.findViewById(R.id.tv_confirm);
        tv_cancel.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.image_pass:
                // Toggles the password visibility and puts the cursor back at the position saved
                // before the transformation changed.
                boolean selected = !image_pass.isSelected();
                int selectionStart = et_pass.getSelectionStart();
                image_pass.setSelected(selected);
                Utils.setTransformationMethod(et_pass, selected);
                et_pass.setSelection(selectionStart);
                break;
            case R.id.bt_connect:
                // Checks run in order: an SSID is shown (filled once location permission is
                // granted), the password is not empty, and UserUtils accepts its characters; the
                // first failure shows a toast and nothing starts.
                String ssid = tvSSID.getText().toString();
                String pw = et_pass.getText().toString();
                if (TextUtils.isEmpty(ssid)) {
                    ToastUtils.showToast(context, getString(R.string.consume_aty_noWifi_conn));
                    return;
                }
                if (TextUtils.isEmpty(pw)) {
                    ToastUtils.showToast(context, getString(R.string.add_aty_input_pw));
                    return;
                }
                if (!UserUtils.checkWifiPassword(pw)) {
                    ToastUtils.showToast(context, getString(R.string.add_aty_error_char));
                    return;
                }
                KeyboardUtils.hideSoftInput(this);
                // Flags from an earlier run are cleared before the timer and first attempt start;
                // a leftover isTimeOut would turn the first failure into the fail screen.
                isTimeOut = false;
                isBack = false;
                isFailShown = false;
                timer.start();
                setBtStatus(STATE_ACTIVATING);
                deviceActive();
                break;
            case R.id.tv_cancel: //命名对话框取消
                // Cancel skips renaming and still goes to the main screen.
                DialogUtils.hideDialog(nameDialog);
                startActivity(new Intent(this, MainActivity.class));
                break;
            case R.id.tv_confirm: //命名对话框确定
                // mUserDevice is set in bindDevice's success just before the naming dialog opens;
                // the trimmed name is passed even when empty.
                String name = et_name.getText().toString().trim();
                DialogUtils.hideDialog(nameDialog);
                DeviceUtils.renameDevice(context, mUserDevice.getDeviceId(), name, null, subdomain);
                startActivity(new Intent(this, MainActivity.class));
                break;
            case R.id.tv_ap:
                // Clears the refusal so the permission is asked again when focus returns from the
                // AP guide.
                isRefused = false;
                startActivity(new Intent(this, ApGuideActivity.class));
                break;
        }
    }

    /**
     * Created on the main thread, so SDK and timer results posted here change the UI on that
     * thread.
     */
    WeakHandler handler = new WeakHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TAG_BIND_FAIL: //激活失败，未超时则重新激活
                    MyLog.e(TAG, "TAG_BIND_FAIL=======");
                    setBtStatus(STATE_BOUND_FAIL);
                    break;
                case TAG_TIME_OUT: //倒计时结束，跳转绑定失败界面
                    // Set before opening the screen so a later failure in setBtStatus does not
                    // open it a second time.
                    isFailShown = true;
                    Intent intent = new Intent(AddActivity.this, BindFailActivity.class);
                    startActivity(intent);
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer and activation so neither calls back into a finished activity, then
        // hides both dialogs.
        timer.cancel();
        stopAbleLink();
        DialogUtils.hideDialog(waitDialog);
        DialogUtils.hideDialog(nameDialog);
    }

    /**
     * 设置按钮文本
     *
     * @param status 激活状态
     */
    public void setBtStatus(int status) {
        switch (status) {
            case STATE_ACTIVATING:
                // The button stays disabled for the whole run; the wait dialog's dismiss listener
                // makes it clickable again.
                bt_connect.setClickable(false);
                bt_connect.setText(getString(R.string.add_aty_activate_wait_));
                showWaitDialog();
                break;
            case STATE_BOUND_SUC:
                bt_connect.setText(getString(R.string.add_aty_bind_suc));
                break;
            case STATE_BOUND_FAIL:
                // For example, a failure 30 seconds in, with isTimeOut false, starts another
                // attempt at once; after the run ends, a failure hides the dialog and opens the
                // fail screen at most once.
                if (isTimeOut) {
                    DialogUtils.hideDialog(waitDialog);
                    // isBack is set when the user closes the wait dialog with the back key, and
                    // isFailShown once the countdown has opened the fail screen. In either case
                    // it is not opened (again).
                    if (!isBack && !isFailShown) {
                        startActivity(new Intent(this, BindFailActivity.class));
                    }
                } else {
                    deviceActive();
                }
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Asks on each focus gain unless refused, so coming back to this screen refreshes the
        // SSID; a refusal stops the prompt until tv_ap is tapped.
        if (hasFocus && !isRefused) {
            RxPermissions rxPermissions = new RxPermissions(AddActivity.this);
            rxPermissions.requestEach(Manifest.permission.ACCESS_COARSE_LOCATION)
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(@NonNull Permission permission) throws Exception {
                            if (permission.granted) { // 用户已经同意该权限
                                isRefused = false;
                                // Only a non-empty SSID replaces the text, so otherwise the
                                // previous value stays.
                                String ssid = WifiUtils.getSsid(context);
                                if (!TextUtils.isEmpty(ssid)) {
                                    tvSSID.setText(ssid);
                                }
                            } else {
                                // 用户拒绝了该权限
                                isRefused = true;
                                ToastUtils.showToast(context, getString(R.string.access_location));
                            }
                        }
                    });
        }
    }

    public void stopAbleLink() {
        // Only a running link is stopped, so both the dismiss listener and onDestroy can call this
        // without checking first.
        if (deviceActivator != null && deviceActivator.isAbleLink()) {
            deviceActivator.stopAbleLink();
        }
    }

    public void initTimer() {
        // 80 seconds in total with one tick per second; for example, 79400 ms left shows "79s"
        // because the division truncates.
        timer = new CountDownTimer(80 * 1000, 1 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (waitDialog != null && waitDialog.isShowing()) {
                    tv_time.setText(String.valueOf(millisUntilFinished / 1000) + "s");
                }
            }

            @Override
            public void onFinish() {
                // The dialog is hidden before the message is sent, so its dismiss listener can
                // mark the run timed out before the fail screen opens.
                DialogUtils.hideDialog(waitDialog);
                handler.sendEmptyMessage(TAG_TIME_OUT);
            }
        };
    }

}
