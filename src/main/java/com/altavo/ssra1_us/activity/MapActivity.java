/*
 * Shows the live state of one cleaning robot and sends it mode commands through the AC cloud SDK,
 * for the device whose IDs were stored in shared preferences. State arrives two ways: replies to
 * queries sent on each resume, handled in sendToDevice_WorkStatus and sendToDevice_ClockInfo, and
 * pushed property JSON handled by the receiver built in initPropertyReceiver. Both paths reset the
 * shared mode flags with clearAll, set the flags that match the reported status, and then redraw
 * the tabs, battery, control and along buttons from those flags. clickTab picks a command byte
 * from the current flags and disables the tabs until a reply arrives. The isStopped flag, set in
 * onStop and cleared in onResume, makes late callbacks return without touching the screen.
 */
package com.altavo.ssra1_us.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.cloudservice.VoidCallback;
import com.accloud.service.ACDeviceDataMgr;
import com.accloud.service.ACDeviceMsg;
import com.accloud.service.ACException;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.base.BaseActivity;
import com.altavo.ssra1_us.entity.PropertyInfo;
import com.altavo.ssra1_us.ui.PopupWindowWithMask;
import com.altavo.ssra1_us.utils.Constants;
import com.altavo.ssra1_us.utils.DeviceUtils;
import com.altavo.ssra1_us.utils.DisplayUtil;
import com.altavo.ssra1_us.utils.MsgCodeUtils;
import com.altavo.ssra1_us.utils.MyLog;
import com.altavo.ssra1_us.utils.SpUtils;
import com.altavo.ssra1_us.utils.TimeUtil;
import com.altavo.ssra1_us.utils.ToastUtils;
import com.altavo.ssra1_us.view.WordImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MapActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Action of the filter MyReceiver is registered with in onResume; intents with it carry the
     * workTime and cleanArea extras shown on screen.
     */
    public static final String INTENT_ACTION = "com.example.MapActivity";

    private final String TAG = MapActivity.class.getSimpleName();
    private Context context;
    private PopupWindow popWnd_error, popWnd_control;
    private IntentFilter filter;
    private MyReceiver receiver;
    private ACDeviceDataMgr.PropertyReceiver myPropertyReceiver;
    private Intent intent_clock;

    private String physicalId;
    private String subdomain;
    private long deviceId;
    private boolean isStart;//启动清扫
    private boolean isRecharge;//启动回冲
    private boolean isKeyPoint;//启动重点
    private boolean isCharging;//正在充电
    private boolean isStandBy;//待机模式
    private boolean isRemote;//遥控模式
    private boolean isRandom;//随机模式
    private boolean isMaxMode;//大吸力开启
    private boolean isAlongWall;//启动沿墙清扫
    private boolean isError;//是否有异常状态
    /**
     * Result of DeviceUtils.canChange for the last reported status; onClick passes it to
     * SettingActivity as the "canChange" extra.
     */
    private boolean canChange;
    /**
     * Set by clickTab while a mode command is waiting for its reply; the error path and the
     * stopped path check it before giving the tabs their clicks back.
     */
    private boolean isClickTab;
    /**
     * True from onStop until the next onResume; the cloud callbacks and the property receiver
     * check it and drop results that arrive in that window.
     */
    private boolean isStopped;
    /**
     * Tracks whether receiver is registered, so onResume never registers it twice and onStop only
     * unregisters what was registered.
     */
    private boolean registerTag;


    private ImageView image_back, image_setting, image_start, image_recharge, image_keyPoint, image_battery, image_clock, image_control,
            image_along, image_gif;
    private TextView tv_state, tv_area, tv_time, tv_start, tv_recharge, tv_keyPoint;
    private RelativeLayout tab_start, tab_recharge, tab_keyPoint;
    private RelativeLayout relativeLayout;
    private ACDeviceMsg msg_workMode;
    /**
     * View under which the error popup is dropped down.
     */
    private View anchorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        // Must run before initView: it sets context, physicalId and subdomain, which initView uses
        // for the popups, including the IDs passed to PopupWindowWithMask.
        getDeviceInfo();
        initView();
        initReceiver();
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before any request goes out, so replies to this resume's queries are not dropped
        // by the isStopped checks.
        isStopped = false;
        // A new receiver object is built on each resume because onStop unregisters and nulls the
        // old one; it must exist before registerPropertyReceiver hands it to the SDK.
        initPropertyReceiver();
        // Both queries are sent on every resume; their replies refresh the clock icon and the
        // mode, battery and error display.
        getClockInfo();
        getWorkStatus();
        registerPropertyReceiver();
        if (!registerTag) {
            registerTag = true;
            registerReceiver(receiver, filter);
        }
    }

    public void initPropertyReceiver() {
        // Pushed properties are parsed from JSON into PropertyInfo and go through the same flag
        // and label logic as the DevStatus reply in sendToDevice_WorkStatus, using getters instead
        // of byte offsets.
        myPropertyReceiver = new ACDeviceDataMgr.PropertyReceiver() {
            @Override
            public void onPropertyReceive(String physicalDeviceId, long eventTime, String propertyJson) {
                if (isStopped)
                    return;
                PropertyInfo info = new Gson().fromJson(propertyJson, PropertyInfo.class);
                if (info == null)
                    return;
                // Every flag is reset first, so only those set below for the current pattern stay
                // true; e.g. a push going from 0x06 to 0x02 turns isStart off and isStandBy on.
                clearAll();
                //异常信息
                final int errorCode = info.getError_info();
                // A non-zero code opens the popup only when it is not already open, so a later
                // push with a different code keeps the text of the first one; a code of 0 closes
                // it.
                if (errorCode != 0) {
                    isError = true;
                    if (popWnd_error != null && !popWnd_error.isShowing()) {
                        showErrorPopup(errorCode);
                    }
                } else {
                    if (popWnd_error != null && popWnd_error.isShowing()) {
                        popWnd_error.dismiss();
                    }
                }
                //工作模式
                final int workPattern = info.getWork_pattern();
                MyLog.e(TAG, "initPropertyReceiver  onPropertyReceive workPattern = " + workPattern);

                // Stored for the settings screen; it is recomputed on every push and every status
                // reply.
                canChange = DeviceUtils.canChange(subdomain, workPattern);
                switch (workPattern) {
                    case 0x00://离线
                        tv_state.setText(getString(R.string.map_aty_offline));
                        break;
                    case 0x01:
                        tv_state.setText(getString(R.string.map_aty_sleep));
                        break;
                    case 0x02://待机
                        isStandBy = true;
                        // isError was set earlier in this same call, so standby with a non-zero
                        // error code shows the device-error label instead of the standby label.
                        if (!isError) {
                            tv_state.setText(getString(R.string.map_aty_standby_mode));
                        } else {
                            tv_state.setText(getString(R.string.map_aty_device_error));
                        }
                        break;
                    case 0x03:
                        tv_state.setText(getString(R.string.map_aty_random));
                        isStart = true;
                        isRandom = true;
                        break;
                    case 0x04:
                        tv_state.setText(getString(R.string.map_aty_alongwall));
                        isAlongWall = true;
                        isStart = true;
                        break;
                    case 0x05://重点
                        tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                        isKeyPoint = true;
                        break;
                    case 0x06:
                        tv_state.setText(getString(R.string.map_aty_plan_mode));
                        isStart = true;
                        break;
                    case 0x08://回冲
                        tv_state.setText(getString(R.string.map_aty_recharge_mode));
                        isRecharge = true;
                        break;
                    case 0x09:
                        tv_state.setText(getString(R.string.map_aty_charge));
                        isCharging = true;
                        break;
                    case 0x0A://遥控模式
                        tv_state.setText(getString(R.string.map_aty_remote));
                        isRemote = true;
                        break;
                }
                int vacuumCleaning = info.getVacuum_cleaning();
                int batteryLevel = info.getBattery_level();
                isMaxMode = (vacuumCleaning == 1);
                // Saved per device under physicalId + "isMaxMode", the key the WorkMode reply
                // reads back after its clearAll.
                SpUtils.saveBoolean(context, physicalId + "isMaxMode", isMaxMode);

                // While charging, a level of 98 or more shows the full icon and anything lower the
                // charging icon; otherwise setBatteryImage picks one of four bar icons.
                if (isCharging) {
                    if (batteryLevel >= 98) {
                        image_battery.setImageResource(R.drawable.map_aty_charge_full);
                    } else {
                        image_battery.setImageResource(R.drawable.map_aty_charging);
                    }
                } else {
                    setBatteryImage(batteryLevel);
                }
                initStates();
                // The control button is only updated while its popup is closed; if the popup is
                // open and the robot is now cleaning, hidePopControl below closes it and the
                // dismiss listener sets the button instead.
                if (popWnd_control != null && !popWnd_control.isShowing()) {
                    setControlStatus(isStandBy || isRemote);
                }
                hidePopControl();
                // Along-wall cleaning and charging both show the along button in its unclickable
                // image.
                setAlongStatus(isAlongWall || isCharging);
            }
        };
    }

    private void registerPropertyReceiver() {
        // The receiver is registered only after the subscription succeeds; when it fails nothing
        // is registered and the screen is refreshed only by the queries sent from onResume.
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
     * Reuses the one PopupWindow created in initView, but inflates a new content view for each
     * error so its text, click handlers and timestamp belong to the new code.
     */
    private void showErrorPopup(final int errorCode) {
        View view = LayoutInflater.from(context).inflate(R.layout.popup_error, null);
        initErrorPopup(errorCode, view);
        popWnd_error.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popWnd_error.setContentView(view);
        // Neither outside touches nor focus close it; it closes through the delete icon, a zero
        // error code in a later status, onBackPressed or onStop.
        popWnd_error.setOutsideTouchable(false);
        popWnd_error.setFocusable(false);
        popWnd_error.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popWnd_error.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popWnd_error.showAsDropDown(anchorView);
    }

    public void initErrorPopup(final int errorCode, View view) {
        TextView textView = view.findViewById(R.id.tv_error);
        ImageView image_delete = view.findViewById(R.id.image_delete);
        DeviceUtils.setErrorText(context, errorCode, textView);
        // Taken when the popup is built, not when the text is tapped, so MsgActivity gets the time
        // the popup was shown.
        final String errorTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MsgActivity stores the error in its log and lists the log.
                startActivity(new Intent(context, MsgActivity.class).putExtra("ErrorTime", errorTime)
                        .putExtra("ErrorCode", String.valueOf(errorCode)));
            }
        });
        image_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popWnd_error != null) {
                    popWnd_error.dismiss();
                }
            }
        });
    }

    private void getWorkStatus() {
        // The reply is handled by the DevStatus case of sendToDevice_WorkStatus, which accepts
        // only 9 content bytes.
        ACDeviceMsg msg = new ACDeviceMsg(MsgCodeUtils.DevStatus, new byte[]{0x00});
        sendToDevice_WorkStatus(msg, physicalId);
    }

    public void getClockInfo() {
        // The reply is parsed in sendToDevice_ClockInfo, which accepts only 50 content bytes and
        // then sends the phone's current time to the device.
        ACDeviceMsg msg = new ACDeviceMsg(MsgCodeUtils.ClockInfos, new byte[]{0x00});
        sendToDevice_ClockInfo(msg, physicalId);
    }

    private void getDeviceInfo() {
        context = this;
        // These three values identify the device for every cloud call on this screen and prefix
        // the per-device preference keys.
        physicalId = SpUtils.getString(context, "KEY_PHYSICALID");
        subdomain = SpUtils.getString(context, "KEY_SUBDOMAIN");
        deviceId = SpUtils.getLong(context, "KEY_DEVICEID");


        msg_workMode = new ACDeviceMsg();
        // WorkMode (0x46) is a reply case in sendToDevice_WorkStatus. This one message object is
        // reused for every mode command, and only its content changes.
        msg_workMode.setCode(MsgCodeUtils.WorkMode);
    }

    public void initReceiver() {
        // Only built here; onResume registers it and onStop unregisters it, both guarded by
        // registerTag.
        receiver = new MyReceiver();
        filter = new IntentFilter();
        filter.addAction(INTENT_ACTION);
    }

    private void initView() {
        initTitle(subdomain);
        // Created without content; showErrorPopup fills it in each time it opens.
        popWnd_error = new PopupWindow(context);

        relativeLayout = findViewById(R.id.relativeLayout);
        image_gif = findViewById(R.id.image_gif);
        // Loaded through Glide, which plays the drawable as an animation when it is a GIF.
        Glide.with(this).load(R.drawable.map_bg).into(image_gif);
        image_back = findViewById(R.id.image_back);
        image_setting = findViewById(R.id.image_setting);
        image_start = findViewById(R.id.image_start);
        image_recharge = findViewById(R.id.image_recharge);
        image_keyPoint = findViewById(R.id.image_key_point);
        anchorView = findViewById(R.id.view_);
        tv_state = findViewById(R.id.tv_state);
        tv_area = findViewById(R.id.tv_area);
        tv_time = findViewById(R.id.tv_time);
        tv_start = findViewById(R.id.tv_start);
        tv_recharge = findViewById(R.id.tv_recharge);
        tv_keyPoint = findViewById(R.id.tv_keyPoint);

        tab_start = findViewById(R.id.tab_start);
        tab_recharge = findViewById(R.id.tab_recharge);
        tab_keyPoint = findViewById(R.id.tab_keyPoint);

        // On dismiss the control button becomes clickable again only in standby or remote mode,
        // the same rule used after every status.
        popWnd_control = new PopupWindowWithMask(context, relativeLayout, physicalId, subdomain);
        popWnd_control.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setControlStatus(isStandBy || isRemote);
            }
        });
        // Runs after relativeLayout is found, because initZoom adds its buttons to it.
        initZoom();
    }

    private void initTitle(String subdomain) {
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.map_aty_title_));
    }


    public void initZoom() {
        // Each view gets its id before a rule references it: the clock is placed ABOVE
        // image_battery and the along button ABOVE image_control, all 40 dp square with 20 dp
        // bottom and 25 dp side margins.
        image_battery = new ImageView(context);
        image_battery.setId(R.id.image_battery);
        image_battery.setImageResource(R.drawable.map_aty_battery4);
        RelativeLayout.LayoutParams params_battery = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 40), DisplayUtil.dip2px(context, 40));
        relativeLayout.addView(image_battery);
        params_battery.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params_battery.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params_battery.bottomMargin = DisplayUtil.dip2px(context, 20);
        params_battery.rightMargin = DisplayUtil.dip2px(context, 25);
        image_battery.setLayoutParams(params_battery);

        image_clock = new WordImageView(context, null);
        image_clock.setId(R.id.image_clock);
        image_clock.setContentDescription(getString(R.string.map_aty_word_clock));
        // Stays hidden until sendToDevice_ClockInfo answers, and is shown then only while the
        // battery icon is visible.
        image_clock.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params_clock = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 40), DisplayUtil.dip2px(context, 40));
        relativeLayout.addView(image_clock);
        params_clock.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params_clock.addRule(RelativeLayout.ABOVE, R.id.image_battery);
        params_clock.bottomMargin = DisplayUtil.dip2px(context, 20);
        params_clock.rightMargin = DisplayUtil.dip2px(context, 25);
        image_clock.setLayoutParams(params_clock);

        image_control = new WordImageView(context, null);
        image_control.setId(R.id.image_control);
        image_control.setContentDescription(getString(R.string.map_aty_word_remote));
        image_control.setOnClickListener(this);
        // Starts disabled; a later status in standby or remote mode enables it.
        setControlStatus(false);
        RelativeLayout.LayoutParams params_control = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 40), DisplayUtil.dip2px(context, 40));
        relativeLayout.addView(image_control);
        params_control.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params_control.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params_control.bottomMargin = DisplayUtil.dip2px(context, 20);
        params_control.leftMargin = DisplayUtil.dip2px(context, 25);
        image_control.setLayoutParams(params_control);

        image_along = new WordImageView(context, null);
        image_along.setId(R.id.image_along);
        image_along.setContentDescription(getString(R.string.map_aty_word_along));
        image_along.setOnClickListener(this);
        // Starts in the clickable image until a status says otherwise.
        image_along.setImageResource(R.drawable.map_aty_along_clickable);
        RelativeLayout.LayoutParams params_along = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 40), DisplayUtil.dip2px(context, 40));
        relativeLayout.addView(image_along);
        params_along.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params_along.addRule(RelativeLayout.ABOVE, R.id.image_control);
        params_along.bottomMargin = DisplayUtil.dip2px(context, 20);
        params_along.leftMargin = DisplayUtil.dip2px(context, 25);
        image_along.setLayoutParams(params_along);
    }

    private void setListener() {
        // The control and along buttons get this listener in initZoom, so they are not set here.
        image_back.setOnClickListener(this);
        image_setting.setOnClickListener(this);
        tab_start.setOnClickListener(this);
        tab_recharge.setOnClickListener(this);
        tab_keyPoint.setOnClickListener(this);
        image_clock.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                finish();
                break;

            case R.id.image_clock:
                // "zhiyitest" opens the same schedule screen as every other subdomain,
                // ClockingActivity_780_.
                if (subdomain.equals(Constants.subdomain_x430)) {
                    intent_clock = new Intent(this, ClockingActivity_780_.class);
                } else {
                    intent_clock = new Intent(this, ClockingActivity_780_.class);
                }
                startActivity(intent_clock);
                break;


            case R.id.tab_keyPoint:
                // Key-point is refused with a toast during recharge on x800 subdomains, and on any
                // device while charging; otherwise the command goes through clickTab.
                if (isRecharge && subdomain.equals(Constants.subdomain_x800)) {
                    ToastUtils.showToast(context, "回冲模式无法切换到重点");
                    return;
                } else if (isCharging) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charge));
                    return;
                }
                clickTab(view.getId());
                break;
            case R.id.tab_recharge:
                // Recharge is refused while the robot is already charging.
                if (isCharging) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charge));
                    return;
                }
                clickTab(view.getId());
                break;
            case R.id.tab_start:
                // Start has no precondition; clickTab decides between a start command and standby.
                clickTab(view.getId());
                break;
            case R.id.image_control:
                if (popWnd_control != null) {
                    // The button is disabled while the popup is open; its dismiss listener decides
                    // afterwards whether it becomes clickable again.
                    setControlStatus(false);
                    popWnd_control.showAtLocation(relativeLayout, Gravity.CENTER, 0, 0);
                }
                break;
            case R.id.image_setting:
                Intent intent = new Intent(context, SettingActivity.class);
                intent.putExtra("canChange", canChange);
                startActivity(intent);
                break;
            case R.id.image_along:
                // Along-wall cleaning is refused while charging, matching the unclickable image
                // setAlongStatus shows then.
                if (isCharging) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charge));
                    return;
                }
                clickTab(view.getId());
                break;
        }
    }

    //清除所有状态

    private void clearAll() {
        // Resets the selected look of the three tabs and every mode flag; callers then set only
        // the flags the new status implies, so this must run before a status is parsed, not after.
        image_start.setSelected(false);
        image_recharge.setSelected(false);
        image_keyPoint.setSelected(false);
        tv_start.setSelected(false);
        tv_recharge.setSelected(false);
        tv_keyPoint.setSelected(false);
        isRecharge = false;
        isStart = false;
        isKeyPoint = false;
        isStandBy = false;
        isCharging = false;
        isRandom = false;
        isRemote = false;
        isMaxMode = false;
        isError = false;
        canChange = false;
        isAlongWall = false;
    }

    /**
     * Each action toggles: if the mode is already active, 0x02 (standby) is sent instead. A
     * workMode of 100 (also when none was chosen) means the start command is chosen by subdomain.
     * msg_workMode keeps its last content, so a branch that sets nothing sends the previous bytes
     * again.
     */
    private void clickTab(int id) {
        switch (id) {
            case R.id.tab_start:
                if (!isStart) {
                    // E.g. nothing stored yields 100: a subdomain matching is430Or780or800or900
                    // sends {0x06}, one matching is782or785 sends {0x03}; a stored 0x06 or 0x03 is
                    // sent as is.
                    int workMode = SpUtils.getInt(context, physicalId + "workMode", 100);
                    if (workMode == 100) {
                        if (DeviceUtils.is430Or780or800or900(subdomain)) {
                            msg_workMode.setContent(new byte[]{0x06});
                        } else if (DeviceUtils.is782or785(subdomain)) {
                            msg_workMode.setContent(new byte[]{0x03});
                        }
                    } else if (workMode == 0x06) {
                        msg_workMode.setContent(new byte[]{0x06});
                    } else if (workMode == 0x03) {
                        msg_workMode.setContent(new byte[]{0x03});
                    }
                } else {
                    msg_workMode.setContent(new byte[]{0x02});
                }
                sendToDevice_WorkStatus(msg_workMode, physicalId);
                break;
            case R.id.tab_keyPoint:
                if (!isKeyPoint) {
                    msg_workMode.setContent(new byte[]{0x05});
                } else {
                    msg_workMode.setContent(new byte[]{0x02});
                }
                sendToDevice_WorkStatus(msg_workMode, physicalId);
                break;
            case R.id.tab_recharge:
                if (!isRecharge) {
                    msg_workMode.setContent(new byte[]{0x08});
                } else {
                    msg_workMode.setContent(new byte[]{0x02});
                }
                sendToDevice_WorkStatus(msg_workMode, physicalId);
                break;
            case R.id.image_along:
                if (isAlongWall) {
                    msg_workMode.setContent(new byte[]{0x02});
                } else {
                    msg_workMode.setContent(new byte[]{0x04});
                }
                sendToDevice_WorkStatus(msg_workMode, physicalId);
                break;
        }
        // The start, key-point and recharge tabs stay unclickable until a valid WorkMode reply, a
        // send error, or a reply arriving after onStop; a DevStatus reply leaves them as they are.
        isClickTab = true;
        setAllUnClickable();
    }

    public void setBatteryImage(int batteryLevel) {
        // The hex bounds are 6, 35 and 75: e.g. a level of 5 shows one bar, 20 two bars, 50 three
        // bars and 80 four bars.
        if (batteryLevel <= 0x06) {
            image_battery.setImageResource(R.drawable.map_aty_battery1);
        } else if (batteryLevel < 0x23) {
            image_battery.setImageResource(R.drawable.map_aty_battery2);
        } else if (batteryLevel < 0x4B) {
            image_battery.setImageResource(R.drawable.map_aty_battery3);
        } else if (batteryLevel >= 0x4B) {
            image_battery.setImageResource(R.drawable.map_aty_battery4);
        }
    }

    public void sendToDevice_WorkStatus(ACDeviceMsg msg, final String physicalDeviceId) {
        // Replies are handled by their message code, so this one callback serves both the status
        // query and every mode command.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg, Constants.CLOUD_ONLY, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void error(ACException e) {
                // A failed send shows the SDK error code; tabs disabled by clickTab are enabled
                // again so the user can retry.
                ToastUtils.showErrorToast(context, e.getErrorCode());
                if (isClickTab) {
                    isClickTab = false;
                    setAllClickable();
                }
            }

            @Override
            public void success(ACDeviceMsg reply) {
                // A reply after onStop changes no state except giving the tabs back their clicks.
                if (isStopped) {
                    if (isClickTab) {
                        isClickTab = false;
                        setAllClickable();
                    }
                    return;
                }
                int code = reply.getCode();
                byte[] content;
                switch (code) {
                    case MsgCodeUtils.DevStatus:
                        content = reply.getContent();
                        // A status block that is not exactly 9 bytes is ignored without touching
                        // flags, popups or tabs.
                        if (content == null || content.length != 9) {
                            return;
                        }
                        clearAll();
                        // Byte 8 is masked to 0..255; bytes 0, 3 and 5 read below are taken as
                        // signed Java bytes.
                        int errorCode = content[8] & 0xFF;
                        if (errorCode != 0x00) {
                            isError = true;
                            if (popWnd_error != null && !popWnd_error.isShowing()) {
                                showErrorPopup(errorCode);
                            }
                        } else {
                            if (popWnd_error != null && popWnd_error.isShowing()) {
                                popWnd_error.dismiss();
                            }
                        }
                        int workStatus = content[0x00];
                        canChange = DeviceUtils.canChange(subdomain, workStatus);
                        int mode = content[3];//0 正常模式 1 爬升模式
                        int batteryLevel = content[5];//电池电量：
                        switch (workStatus) {
                            case 0x00://离线
                                tv_state.setText(getString(R.string.map_aty_offline));
                                break;
                            case 0x01:
                                tv_state.setText(getString(R.string.map_aty_sleep));
                                break;
                            case 0x02://待机
                                isStandBy = true;
                                if (!isError) {
                                    tv_state.setText(getString(R.string.map_aty_standby_mode));
                                } else {
                                    tv_state.setText(getString(R.string.map_aty_device_error));
                                }
                                break;
                            case 0x03:
                                tv_state.setText(getString(R.string.map_aty_random));
                                isStart = true;
                                isRandom = true;
                                break;
                            case 0x04:
                                tv_state.setText(getString(R.string.map_aty_alongwall));
                                isAlongWall = true;
                                isStart = true;
                                break;
                            case 0x05://重点
                                isKeyPoint = true;
                                tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                                break;
                            case 0x06:
                                isStart = true;
                                tv_state.setText(getString(R.string.map_aty_plan_mode));
                                break;
                            case 0x08://回冲
                                isRecharge = true;
                                tv_state.setText(getString(R.string.map_aty_recharge_mode));
                                break;
                            case 0x09:
                                tv_state.setText(getString(R.string.map_aty_charge));
                                isCharging = true;
                                break;
                            case 0x0A://遥控模式
                                tv_state.setText(getString(R.string.map_aty_remote));
                                isRemote = true;
                                break;
                        }

                        // Byte 3 equal to 1 sets max mode; the result is saved per device after
                        // the switch.
                        isMaxMode = (mode == 1);
                        if (isCharging) {
                            if (batteryLevel >= 98) {
                                image_battery.setImageResource(R.drawable.map_aty_charge_full);
                            } else {
                                image_battery.setImageResource(R.drawable.map_aty_charging);
                            }
                        } else {
                            setBatteryImage(batteryLevel);
                        }
                        // The level is also stored per device under physicalDeviceId +
                        // "batteryCap".
                        SpUtils.saveInt(context, physicalDeviceId + "batteryCap", batteryLevel);
                        break;

                    case MsgCodeUtils.WorkMode:
                        content = reply.getContent();
                        // The 0x46 reply is the new work status only. It carries no suction byte,
                        // so isMaxMode is read back from what was stored before clearAll().
                        if (content == null || content.length != 1) {
                            return;
                        }
                        clearAll();
                        isMaxMode = SpUtils.getBoolean(context, physicalDeviceId + "isMaxMode");
                        int newStatus = content[0x00];
                        MyLog.e(TAG, "sendToDevice_WorkStatus success workStatus = " + newStatus);
                        canChange = DeviceUtils.canChange(subdomain, newStatus);
                        switch (newStatus) {
                            case 0x06:
                                tv_state.setText(getString(R.string.map_aty_plan_mode));
                                isStart = true;
                                break;
                            case 0x05:
                                tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                                isKeyPoint = true;
                                break;
                            case 0x08:
                                tv_state.setText(getString(R.string.map_aty_recharge_mode));
                                isRecharge = true;
                                break;
                            case 0x02:
                                // isError is false after clearAll here, so 0x02 always shows the
                                // standby label, never the device-error label.
                                tv_state.setText(getString(R.string.map_aty_standby_mode));
                                isStandBy = true;
                                break;
                            case 0x03:
                                tv_state.setText(getString(R.string.map_aty_random));
                                isStart = true;
                                isRandom = true;
                                break;
                            case 0x09:
                                tv_state.setText(getString(R.string.map_aty_charge));
                                isCharging = true;
                                // Unlike the DevStatus path, a 0x09 reply here also shows a toast.
                                ToastUtils.showToast(context, getString(R.string.map_aty_charge));
                                break;
                            case 0x0A:
                                tv_state.setText(getString(R.string.map_aty_remote));
                                isRemote = true;
                                break;
                            case 0x04:
                                tv_state.setText(getString(R.string.map_aty_alongwall));
                                isAlongWall = true;
                                isStart = true;
                                break;

                        }
                        // The tabs are enabled again only after a well-formed WorkMode reply.
                        setAllClickable();
                        break;
                }
                // Reached after either reply code, and with the flags unchanged for any other
                // code; a malformed DevStatus or WorkMode reply has already returned and skips
                // this redraw.
                SpUtils.saveBoolean(context, physicalDeviceId + "isMaxMode", isMaxMode);
                initStates();
                setControlStatus(isStandBy || isRemote);
                setAlongStatus(isAlongWall || isCharging);
            }
        });
    }

    public void setAlongStatus(boolean isClickable) {
        // A true argument shows the unclickable image; the click listener stays attached either
        // way, so taps still reach onClick, which checks isCharging itself.
        image_along.setImageResource(isClickable ? R.drawable.map_aty_along_unclickable : R.drawable.map_aty_along_clickable);
    }

    public void sendToDevice_ClockInfo(ACDeviceMsg msg, final String physicalDeviceId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg, Constants.CLOUD_ONLY, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void error(ACException e) {
                // On failure the clock turns grey and no time is sent to the device.
                if (image_battery.getVisibility() == View.VISIBLE) {
                    image_clock.setImageResource(R.drawable.map_aty_clock_gray_);
                    image_clock.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void success(ACDeviceMsg reply) {
                if (isStopped)
                    return;
                byte[] content = reply.getContent();
                // The 50 bytes are read as ten 5-byte groups: i stops at 0, 5, ..., 45 and checks
                // byte i+1, so the last index read is 46. The first non-zero byte found shows the
                // coloured clock and ends the method after sending the time.
                if (content != null && content.length == 50) {
                    for (int i = 0; i < content.length; i++) {
                        if (i % 5 == 0) {
                            if (content[i + 1] != 0) {
                                if (image_battery.getVisibility() == View.VISIBLE) {
                                    image_clock.setImageResource(R.drawable.map_aty_clock_);
                                    image_clock.setVisibility(View.VISIBLE);
                                }
                                ACDeviceMsg msg = new ACDeviceMsg(MsgCodeUtils.AdjustTime, TimeUtil.getTimeBytes());
                                sendToDevice_CurTime(msg, physicalDeviceId);
                                return;
                            }
                        }
                    }
                }
                // Reached when the reply is malformed or every checked byte is zero: the clock is
                // shown grey, and the current time is still sent, as in the non-zero case.
                if (image_battery.getVisibility() == View.VISIBLE) {
                    image_clock.setImageResource(R.drawable.map_aty_clock_gray_);
                    image_clock.setVisibility(View.VISIBLE);
                }
                ACDeviceMsg msg = new ACDeviceMsg(MsgCodeUtils.AdjustTime, TimeUtil.getTimeBytes());
                sendToDevice_CurTime(msg, physicalDeviceId);
            }
        });
    }

    public void sendToDevice_CurTime(ACDeviceMsg msg, String physicalDeviceId) {
        // Neither outcome of the time update is acted on.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, msg, Constants.CLOUD_ONLY, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void error(ACException e) {

                    }

                    @Override
                    public void success(ACDeviceMsg msg) {

                    }

                }
        );
    }

    public void initStates() {
        // The start tab label switches between stop and start, and the flags drive the selected
        // look of all three tabs.
        tv_start.setText(getString(isStart ? R.string.map_aty_stop_clean : R.string.map_aty_start_clean));
        image_start.setSelected(isStart);
        tv_start.setSelected(isStart);
        image_recharge.setSelected(isRecharge);
        tv_recharge.setSelected(isRecharge);
        image_keyPoint.setSelected(isKeyPoint);
        tv_keyPoint.setSelected(isKeyPoint);
        // When no start mode is active the area and time readouts go back to the placeholder; the
        // text is compared first so an unchanged placeholder is not set again.
        if (!isStart && !tv_area.getText().equals("——")) {
            tv_area.setText("——");
            tv_time.setText("——");
        }
    }

    public void setControlStatus(boolean isClickable) {
        // Both the image and the clickable state change, so a disabled control button cannot open
        // the popup.
        image_control.setImageResource(isClickable ? R.drawable.map_aty_dir_clickable_ : R.drawable.map_aty_dir_unclickable_);
        image_control.setClickable(isClickable);
    }

    public void setAllClickable() {
        // Only the three tabs; the along and control buttons are handled separately.
        tab_start.setClickable(true);
        tab_keyPoint.setClickable(true);
        tab_recharge.setClickable(true);
    }

    public void setAllUnClickable() {
        tab_start.setClickable(false);
        tab_keyPoint.setClickable(false);
        tab_recharge.setClickable(false);
    }

    public void hidePopControl() {
        // Any cleaning, key-point or recharge mode closes the remote-control popup if it is open.
        if (isStart || isKeyPoint || isRecharge) {
            if (popWnd_control != null && popWnd_control.isShowing()) {
                popWnd_control.dismiss();
            }
        }
    }

    public class MyReceiver extends BroadcastReceiver {
        /**
         * Both keep the last broadcast values; neither is reset when cleaning stops.
         */
        int workTime;
        int cleanArea;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Values are shown only while a start mode is active and not in random mode; e.g.
            // cleanArea 1250 shows "12.5㎡" and workTime 150 shows "2min" by integer division.
            if (!isStart) {
                return;
            }
            if (!isRandom) {
                workTime = intent.getIntExtra("workTime", 0);
                cleanArea = intent.getIntExtra("cleanArea", 0);
                tv_area.setText(cleanArea / 100.0 + "㎡");
                tv_time.setText(workTime / 60 + "min");
                return;
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Set first so cloud callbacks arriving from now on are dropped.
        isStopped = true;
        if (registerTag) {
            registerTag = false;
            unregisterReceiver(receiver);
        }
        // Closed so the error popup does not outlive the visible screen; the next status after
        // resume opens it again if the error remains.
        if (popWnd_error != null && popWnd_error.isShowing()) {
            popWnd_error.dismiss();
        }
        if (myPropertyReceiver != null) {
            // onResume registers a new one.
            AC.deviceDataMgr().unregisterPropertyReceiver(myPropertyReceiver);
            myPropertyReceiver = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open error popup; a second press leaves the screen.
        if (popWnd_error != null && popWnd_error.isShowing()) {
            popWnd_error.dismiss();
        } else {
            super.onBackPressed();
        }

    }

}
