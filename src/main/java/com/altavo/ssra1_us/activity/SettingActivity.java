/*
 * Shows and edits the settings of one cleaning robot, chosen by the ids and names that
 * getDeviceInfo reads from SpUtils. Suction, work-status and find-robot commands go through the AC
 * cloud binding as ACDeviceMsg objects with CLOUD_ONLY delivery. The suction flag is kept in step
 * by three sources: the status query in onResume, live property pushes, and command replies. Each
 * of these ends in initStatus, which saves the flag and updates the switch. A factory reset that
 * gets no reply is checked afterwards by listing the bound devices, with one retry.
 */
package com.altavo.ssra1_us.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.cloudservice.VoidCallback;
import com.accloud.service.ACDeviceDataMgr;
import com.accloud.service.ACDeviceMsg;
import com.accloud.service.ACException;
import com.accloud.service.ACOTACheckInfo;
import com.accloud.service.ACOTAUpgradeInfo;
import com.accloud.service.ACUserDevice;
import com.google.gson.Gson;
import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.base.BaseActivity;
import com.altavo.ssra1_us.entity.PropertyInfo;
import com.altavo.ssra1_us.utils.AlertDialogUtils;
import com.altavo.ssra1_us.utils.Constants;
import com.altavo.ssra1_us.utils.DeviceUtils;
import com.altavo.ssra1_us.utils.DialogUtils;
import com.altavo.ssra1_us.utils.DisplayUtil;
import com.altavo.ssra1_us.utils.MsgCodeUtils;
import com.altavo.ssra1_us.utils.SpUtils;
import com.altavo.ssra1_us.utils.ToastUtils;
import com.altavo.ssra1_us.utils.UserUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能设置界面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Dialog sizes in pixels, set in initView: width is 300 dp, height wraps its content, and
     * offSet is 30 dp.
     */
    private final String TAG = SettingActivity.class.getSimpleName();
    int width, height, offSet;
    private ImageView image_back, image_plan, image_random;
    private TextView tv_timer, tv_voice_switch, tv_light_switch, tv_mode, tv_suction_switch, tv_devName;
    private String physicalId, subdomain, devName;
    private RelativeLayout rl_voice, rl_light, rl_task, rl_mode, rl_facReset,
            rl_robotName, rl_suction, rl_consume, rl_history, rl_cleanMode, rl_ota, rl_plan, rl_random, rl_alongwall, rl_findRobot;
    /**
     * canChange gates the suction toggle and is refreshed by every status source; isStopped is set
     * in onStop so late network callbacks do nothing.
     */
    private boolean isVoiceOn, isLightOn, isMaxMode, canChange, isStopped;
    private long deviceId, owner, userId;
    private EditText et_name;
    private Context context;
    private LinearLayout radioGroup;
    private Dialog dialog;
    private AlertDialog alertDialog, nameDialog;
    private CountDownTimer timer;
    /**
     * Static, so the last OTA check result outlives this instance; checkOtaUpdate overwrites it on
     * every successful check.
     */
    public static ACOTAUpgradeInfo info;
    private int workMode;
    /**
     * Created anew in each onResume and released in onStop; registerMsg only registers it after
     * the property subscription succeeds.
     */
    private ACDeviceDataMgr.PropertyReceiver myPropertyReceiver;
    private Intent intent_clock;
    private int index;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Order matters: initView sets context and finds tv_suction_switch and tv_devName, and
        // getDeviceInfo reads SpUtils through that context and writes into those views.
        initView();
        initTimer();
        getDeviceInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the status query so its reply and later pushes are handled again after a
        // return from another screen.
        isStopped = false;
        getWorkStatus();
        myPropertyReceiver = new ACDeviceDataMgr.PropertyReceiver() {
            @Override
            public void onPropertyReceive(String physicalDeviceId, long timestamp, String json) {
                // Pushes that arrive after onStop are dropped, so they do not write preferences or
                // views while the screen is hidden.
                if (isStopped) {
                    return;
                }
                Gson gson = new Gson();
                PropertyInfo info = gson.fromJson(json, PropertyInfo.class);
                if (info != null) {
                    int work_pattern = info.getWork_pattern();
                    // The pushed work pattern decides whether the suction toggle is allowed, using
                    // the same DeviceUtils rule as the status reply.
                    canChange = DeviceUtils.canChange(subdomain, work_pattern);
                    int vacuum_cleaning = info.getVacuum_cleaning();
                    // vacuum_cleaning equal to 1 means max suction; any other value, including 0
                    // when the field is absent, gives normal.
                    isMaxMode = vacuum_cleaning == 1;
                    initStatus(isMaxMode);
                }
            }

        };
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
        // A find-robot countdown still running is stopped here, and the row is made clickable
        // again so a later visit can start a new one.
        if (timer != null) {
            timer.cancel();
            rl_findRobot.setClickable(true);
            tv_timer.setText(null);
        }
        if (myPropertyReceiver != null) {
            // The receiver is unregistered and set to null, so the next onResume builds a fresh
            // one and registerMsg registers that one.
            AC.deviceDataMgr().unregisterPropertyReceiver(myPropertyReceiver);
            myPropertyReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus arrives after onResume, so myPropertyReceiver already exists; the subscription is
        // made again on every focus gain, including after dialogs close.
        if(hasFocus){
            registerMsg();
        }
    }

    /**
     * Asks the device for its status with a one-byte payload. In the reply, byte 0 is read as the
     * work status for canChange and byte 3 as the suction flag, where 1 means max. Errors are
     * ignored, so the cached values from getDeviceInfo stay in place.
     */
    public void getWorkStatus() {
        byte[] content = {0x00};
        ACDeviceMsg msg = new ACDeviceMsg(MsgCodeUtils.DevStatus, content);
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, msg, Constants.CLOUD_ONLY, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg msg) {
                byte[] workStatus = msg.getContent();
                byte status = workStatus[0];
                canChange = DeviceUtils.canChange(subdomain, status);
                isMaxMode = workStatus[3] == 1;
                initStatus(isMaxMode);
            }

            @Override
            public void error(ACException e) {

            }
        });
    }

    /**
     * Subscribes to property pushes for deviceId and registers the receiver only on success, so a
     * failed subscription leaves no receiver listening.
     */
    public void registerMsg() {
        AC.deviceDataMgr().subscribeProperty(subdomain, deviceId, new VoidCallback() {
            @Override
            public void success() {
                AC.deviceDataMgr().registerPropertyReceiver(myPropertyReceiver);
            }

            @Override
            public void error(ACException e) {
            }
        });
    }

    /**
     * Builds a 10-second countdown with 1-second ticks; it is started only when a find-robot
     * command succeeds.
     */
    public void initTimer() {
        timer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division floors the remaining time, so 7,400 ms left shows as 7 followed
                // by the seconds label.
                tv_timer.setText(millisUntilFinished / 1000 + " " + getString(R.string.setting_aty_second));
            }

            @Override
            public void onFinish() {
                // Hides the countdown and makes the find-robot row clickable again; the success
                // callback makes the view visible for the next run.
                tv_timer.setVisibility(View.GONE);
                rl_findRobot.setClickable(true);
            }
        };
    }

    /**
     * Loads the selected device from SpUtils, whose keys were written elsewhere. The suction flag
     * and work mode are kept per device under physicalId plus a suffix.
     */
    private void getDeviceInfo() {
        physicalId = SpUtils.getString(context, "KEY_PHYSICALID");
        subdomain = SpUtils.getString(context, "KEY_SUBDOMAIN");
        devName = SpUtils.getString(context, "KEY_DEVNAME");
        deviceId = SpUtils.getLong(context, "KEY_DEVICEID");
        owner = SpUtils.getLong(context, "KEY_OWNER");
        userId = AC.accountMgr().getUserId();
        canChange = DeviceUtils.getCanChange(this);
        // The cached suction flag is shown at once, before the live status query in onResume
        // replies.
        isMaxMode = SpUtils.getBoolean(context, physicalId + "isMaxMode");
        tv_suction_switch.setSelected(isMaxMode);
        // When no name is stored, the physical id is shown instead.
        if (!TextUtils.isEmpty(devName)) {
            tv_devName.setText(devName);
        } else {
            tv_devName.setText(physicalId);
        }
        // The along-wall row appears only for the x800 subdomain; otherwise it keeps the
        // visibility given in the layout.
        if (subdomain.equals(Constants.subdomain_x800)) {
            rl_alongwall.setVisibility(View.VISIBLE);
        }
        workMode = SpUtils.getInt(context, physicalId + "workMode");
        // Stored modes 100 and 6 both select the plan row and 3 selects the random row; any other
        // value, such as 0 when nothing is stored, leaves both rows as the layout sets them.
        if (workMode == 100 || workMode == 6) {
            tv_mode.setText(getString(R.string.map_aty_plan_mode));
            image_plan.setSelected(true);
            image_random.setSelected(false);
        } else if (workMode == 3) {
            tv_mode.setText(getString(R.string.map_aty_random));
            image_random.setSelected(true);
            image_plan.setSelected(false);
        }
    }

    private void initView() {
        context = SettingActivity.this;
        width = DisplayUtil.dip2px(context, 300);
        height = ViewGroup.LayoutParams.WRAP_CONTENT;
        offSet = DisplayUtil.dip2px(context, 30);
        image_back = findViewById(R.id.image_back);
        tv_voice_switch = findViewById(R.id.tv_voice_switch);
        tv_light_switch = findViewById(R.id.tv_light_switch);
        tv_suction_switch = findViewById(R.id.tv_suction_switch);
        tv_devName = findViewById(R.id.tv_devName);
        tv_mode = findViewById(R.id.tv_mode);
        rl_voice = findViewById(R.id.rl_voice);
        rl_light = findViewById(R.id.rl_light);
        rl_task = findViewById(R.id.rl_timing);
        rl_consume = findViewById(R.id.rl_consume);
        rl_mode = findViewById(R.id.rl_mode);
        rl_facReset = findViewById(R.id.rl_facReset);
        rl_robotName = findViewById(R.id.rl_robotName);
        rl_ota = findViewById(R.id.rl_ota);
        rl_history = findViewById(R.id.rl_history);
        rl_suction = findViewById(R.id.rl_suction);
        rl_cleanMode = findViewById(R.id.rl_cleanMode);
        rl_findRobot = findViewById(R.id.rl_findRobot);
        rl_alongwall = findViewById(R.id.rl_alongwall);
        tv_timer = findViewById(R.id.tv_timer);
        radioGroup = findViewById(R.id.radioGroup);
        image_plan = findViewById(R.id.image_plan);
        image_random = findViewById(R.id.image_random);
        rl_plan = findViewById(R.id.rl_plan);
        rl_random = findViewById(R.id.rl_random);
        // A single loading dialog is shared by all commands; each callback dismisses it on success
        // or error.
        dialog = DialogUtils.createLoadingDialog(context);
        setListener();
    }

    public void setListener() {
        image_back.setOnClickListener(this);
        rl_voice.setOnClickListener(this);
        rl_light.setOnClickListener(this);
        rl_task.setOnClickListener(this);
        rl_consume.setOnClickListener(this);
        rl_mode.setOnClickListener(this);
        rl_facReset.setOnClickListener(this);
        rl_robotName.setOnClickListener(this);
        rl_ota.setOnClickListener(this);
        rl_history.setOnClickListener(this);
        rl_suction.setOnClickListener(this);
        rl_cleanMode.setOnClickListener(this);
        rl_findRobot.setOnClickListener(this);
        rl_plan.setOnClickListener(this);
        rl_random.setOnClickListener(this);
    }


    /**
     * Dispatches every row click, and also the cancel and confirm buttons of the factory-reset
     * dialog, because initFacResetView points them at this listener.
     */
    @Override
    public void onClick(View v) {
        View view;
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.rl_timing:
                if (subdomain.equals(Constants.subdomain_x430)) {
                    intent_clock = new Intent(SettingActivity.this, ClockingActivity_780_.class);
                } else {
                    intent_clock = new Intent(SettingActivity.this, ClockingActivity_780_.class);
                }
                startActivity(intent_clock);
                break;
            case R.id.rl_history:
                startActivity(new Intent(this, HistoryActivity.class));
                break;
            case R.id.rl_consume:
                startActivity(new Intent(this, ConsumesActivity.class));
                break;
            case R.id.rl_suction:
                // While the device status forbids a change, only a toast is shown and no command
                // is sent.
                if (canChange) {
                    ACDeviceMsg forceMsg;
                    // The command asks for the opposite of the current flag: max mode sends {0, 0}
                    // and normal sends {1, 0}. The flag itself changes only when the reply
                    // arrives.
                    if (isMaxMode) {
                        byte[] content = {0, 0};
                        forceMsg = new ACDeviceMsg(MsgCodeUtils.CleanForce, content);
                    } else {
                        byte[] content = {1, 0};
                        forceMsg = new ACDeviceMsg(MsgCodeUtils.CleanForce, content);
                    }
                    dialog.show();
                    sendToDeviceWithOption(forceMsg, physicalId);
                } else {
                    ToastUtils.showToast(context, getString(R.string.setting_aty_can_not));
                }
                break;
            case R.id.rl_cleanMode:
                // Toggles the mode picker open or closed without sending anything to the device.
                boolean visibility = radioGroup.getVisibility() == View.VISIBLE;
                if (visibility) {
                    radioGroup.setVisibility(View.GONE);
                } else {
                    radioGroup.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rl_mode:
                startActivity(new Intent(SettingActivity.this, ModeSetActivity.class));
                break;
            case R.id.rl_facReset:
                // Only the device owner may reset; any other bound user gets a toast.
                if (owner == userId) {
                    view = LayoutInflater.from(context).inflate(R.layout.dialog_delete, null);
                    alertDialog = AlertDialogUtils.showDialogBottom(context, view, width, height, offSet);
                    initFacResetView(view);
                } else {
                    ToastUtils.showToast(context, getString(R.string.setting_aty_only_admin));
                }
                break;
            case R.id.rl_robotName:
                if (owner == userId) {
                    view = LayoutInflater.from(context).inflate(R.layout.dialog_name, null);
                    nameDialog = AlertDialogUtils.showDialogBottom(context, view, width, height, offSet);
                    // Touching outside does not close the rename dialog; only its cancel or
                    // confirm button does.
                    nameDialog.setCanceledOnTouchOutside(false);
                    initReNameView(view);
                } else {
                    ToastUtils.showToast(context, getString(R.string.setting_aty_only_admin));
                }
                break;
            case R.id.rl_ota:
                checkOtaUpdate();
                break;
            case R.id.rl_plan:
                // Changes only local state: the selection images, the label and the stored mode 6.
                // No command goes to the device, and tapping the row that is already selected does
                // nothing.
                if (!image_plan.isSelected()) {
                    image_plan.setSelected(true);
                    image_random.setSelected(false);
                    tv_mode.setText(getString(R.string.map_aty_plan_mode));
                    SpUtils.saveInt(context, physicalId + "workMode", 6);
                }
                break;
            case R.id.rl_random:
                if (!image_random.isSelected()) {
                    image_random.setSelected(true);
                    image_plan.setSelected(false);
                    tv_mode.setText(getString(R.string.map_aty_random));
                    // Stores mode 3, which getDeviceInfo maps back to the random row on the next
                    // visit.
                    SpUtils.saveInt(context, physicalId + "workMode", 3);
                }
                break;
            case R.id.tv_dialog_cancel:
                AlertDialogUtils.hidden(alertDialog);
                break;
            // Hides the confirmation dialog and shows the loading dialog before the reset command
            // is sent; sendToDeviceFactoryReset decides how it ends.
            case R.id.tv_confirm:
                AlertDialogUtils.hidden(alertDialog);
                dialog.show();
                ACDeviceMsg reset = new ACDeviceMsg(MsgCodeUtils.FactoryReset, new byte[]{1});
                sendToDeviceFactoryReset(reset, physicalId);
                break;
            case R.id.rl_findRobot:
                dialog.show();
                byte[] content = {0x0B};
                ACDeviceMsg msg = new ACDeviceMsg(MsgCodeUtils.WorkMode, content);
                // The row stays clickable until success, so taps made while the request is pending
                // can each send another command.
                AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, msg, Constants.CLOUD_ONLY, new PayloadCallback<ACDeviceMsg>() {

                    @Override
                    public void error(ACException e) {
                        DialogUtils.dismiss(dialog);
                        ToastUtils.showErrorToast(context, e.getErrorCode());
                    }

                    @Override
                    public void success(ACDeviceMsg reply) {
                        DialogUtils.dismiss(dialog);
                        // Disabled until the countdown ends or the screen stops, so the command
                        // cannot be repeated during the 10 seconds.
                        rl_findRobot.setClickable(false);
                        tv_timer.setVisibility(View.VISIBLE);
                        timer.start();
                    }

                });
                break;
        }
    }

    /**
     * Shows a confirm or cancel dialog for the given upgrade. Confirm starts the update before
     * hiding the dialog; the dialog is stored in alertDialog, replacing any reset dialog held
     * there.
     */
    public void showOtaDialog(final ACOTAUpgradeInfo info) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_ota, null);
        TextView tv_confirm = view.findViewById(R.id.tv_confirm);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        alertDialog = DialogUtils.showDialog(context, view);
        tv_confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                otaUpdate(info);
                AlertDialogUtils.hidden(alertDialog);
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialogUtils.hidden(alertDialog);
            }
        });

    }

    /**
     * Confirms the upgrade to info's target version for this device. Success shows nothing, and
     * failure shows a network-error toast.
     */
    public void otaUpdate(ACOTAUpgradeInfo info) {
        AC.otaMgr().confirmUpdate(subdomain, deviceId, info.getTargetVersion(), 1, new VoidCallback() {
            @Override
            public void success() {
            }

            @Override
            public void error(ACException e) {
                ToastUtils.showToast(context, getString(R.string.setting_aty_network_error));
            }
        });
    }

    /**
     * Checks for an upgrade for deviceId. When one is available, the result is kept in the static
     * info field and OtaActivity is opened; otherwise a toast says the firmware is current.
     */
    public void checkOtaUpdate() {
        ACOTACheckInfo checkInfo = new ACOTACheckInfo(deviceId, 2);
        AC.otaMgr().checkUpdate(subdomain, checkInfo, new PayloadCallback<ACOTAUpgradeInfo>() {
            @Override
            public void success(ACOTAUpgradeInfo info) {
                SettingActivity.info = info;
                boolean update = info.isUpdate();
                if (update) {
                    Intent intent = new Intent(SettingActivity.this, OtaActivity.class);
                    startActivity(intent);
                } else {
                    ToastUtils.showToast(context, getString(R.string.setting_aty_newest));
                }
            }

            @Override
            public void error(ACException exception) {
                ToastUtils.showToast(context, getString(R.string.setting_aty_network_error));
            }
        });
    }

    /**
     * Builds a no-disturb message where each byte starts at 1 and becomes 0 when its feature is
     * on. For example, voice on and light off gives {0, 1}.
     */
    public ACDeviceMsg getAcDeviceMsg(boolean isVoiceOn, boolean isLightOn) {
        byte[] content = {1, 1};
        if (isVoiceOn) {
            content[0] = 0;
        }
        if (isLightOn) {
            content[1] = 0;
        }
        return new ACDeviceMsg(MsgCodeUtils.NoDisturbing, content);
    }

    /**
     * Sends any message and handles its reply. Only a CleanForce reply changes state: byte 0 equal
     * to 1 sets max mode and any other value clears it. Other reply codes just close the loading
     * dialog.
     */
    public void sendToDeviceWithOption(final ACDeviceMsg msg, String physicalId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, msg, Constants.CLOUD_ONLY, new PayloadCallback<ACDeviceMsg>() {

            @Override
            public void success(ACDeviceMsg reply) {
                // After onStop the reply is ignored, and the loading dialog is left as it is.
                if (isStopped) {
                    return;
                }
                DialogUtils.dismiss(dialog);
                byte[] content = reply.getContent();
                int code = reply.getCode();
                if (code == MsgCodeUtils.CleanForce) {
                    if (content[0] == 1) {
                        isMaxMode = true;
                    } else {
                        isMaxMode = false;
                    }
                    initStatus(isMaxMode);
                }
            }

            @Override
            public void error(ACException e) {
                DialogUtils.dismiss(dialog);
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }


    /**
     * A reply means the reset was accepted, so control returns to the main screen. An error does
     * not prove failure, so listDevices checks whether the device is still bound.
     */
    public void sendToDeviceFactoryReset(final ACDeviceMsg msg, String physicalId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, msg, Constants.CLOUD_ONLY, new PayloadCallback<ACDeviceMsg>() {

            @Override
            public void success(ACDeviceMsg reply) {
                if (isStopped) {
                    return;
                }
                goToMain();
            }

            @Override
            public void error(ACException e) {
                // Resets the attempt counter so listDevices makes at most two requests for this
                // reset.
                index = 0;
                listDevices();
            }
        });
    }

    /**
     * Persists the flag under the same per-device key that getDeviceInfo reads, then updates the
     * switch's selected state.
     */
    public void initStatus(boolean isMaxMode) {
        SpUtils.saveBoolean(context, physicalId + "isMaxMode", isMaxMode);
        tv_suction_switch.setSelected(isMaxMode);
    }

    public void initReNameView(View view) {
        et_name = view.findViewById(R.id.et_name);
        // UserUtils limits what may be typed into the new device name.
        UserUtils.setInputFilter(et_name);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        TextView tv_confirm = view.findViewById(R.id.tv_confirm);
        tv_cancel.setOnClickListener(new ReNameListener());
        tv_confirm.setOnClickListener(new ReNameListener());
    }

    public void initFacResetView(View view) {
        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_dialog_cancel = view.findViewById(R.id.tv_dialog_cancel);
        TextView tv_confirm = view.findViewById(R.id.tv_confirm);
        tv_title.setText(getString(R.string.setting_aty_factory_reset));
        tv_dialog_cancel.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
    }

    /**
     * Handles both rename buttons. The trimmed text is read before the switch, and DeviceUtils
     * receives tv_devName along with the new name.
     */
    public class ReNameListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String name = et_name.getText().toString().trim();
            switch (v.getId()) {
                case R.id.tv_cancel:
                    nameDialog.dismiss();
                    break;
                case R.id.tv_confirm:
                    nameDialog.dismiss();
                    DeviceUtils.renameDevice(context, deviceId, name, tv_devName, subdomain);
                    break;
            }

        }
    }

    /**
     * Closes the loading dialog and opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP, so any
     * activities above an existing MainActivity are removed; then this screen finishes.
     */
    public void goToMain() {
        DialogUtils.dismiss(dialog);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Counts each attempt before the request. The first call makes index 1; if it fails, the retry
     * makes index 2, and a second failure gives up with a timeout toast. A successful list with
     * the device still bound means the reset did not take effect. A list without it, or a null
     * list, is treated as reset done.
     */
    public void listDevices() {
        index++;
        AC.bindMgr().listDevicesWithStatus(new PayloadCallback<List<ACUserDevice>>() {
            @Override
            public void success(List<ACUserDevice> devices) {
                if (devices != null) {
                    List<String> strings = new ArrayList<>();
                    for (int i = 0; i < devices.size(); i++) {
                        strings.add(devices.get(i).getPhysicalDeviceId());
                    }
                    if (strings.contains(physicalId)) {
                        ToastUtils.showToast(context, getString(R.string.consume_aty_conn_timeout));
                        DialogUtils.dismiss(dialog);
                    } else {
                        goToMain();
                    }
                } else {
                    goToMain();
                }
            }

            @Override
            public void error(ACException e) {
                if (index < 2) {
                    listDevices();
                } else {
                    ToastUtils.showToast(context, getString(R.string.consume_aty_conn_timeout));
                    DialogUtils.dismiss(dialog);
                }
            }

        });
    }
}
