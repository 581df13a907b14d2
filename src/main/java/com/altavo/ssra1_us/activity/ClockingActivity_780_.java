/*
 * Lists and edits the weekly clocks stored on a cloud-linked device, which keeps them as a 50-byte
 * table of ten 5-byte slots (number, on/off, week bit, hour, minute). onCreate asks for the table,
 * and each 50-byte reply is parsed two ways: into ClockInfo rows for the adapter, and into the
 * week bits that limit which days the edit form offers. Add, modify, delete and the open-all
 * switch change the static clock_byte copy in place and send the whole table back. The reply then
 * replaces that copy and rebuilds the list. isAdd and isModify tell save which slots to write, and
 * the reply clears the mode flags.
 */
package com.altavo.ssra1_us.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.service.ACDeviceMsg;
import com.accloud.service.ACException;
import com.badoo.mobile.util.WeakHandler;
import com.bumptech.glide.Glide;
import com.altavo.ssra1_us.R;
import com.altavo.ssra1_us.adapter.ClockListAdapter;
import com.altavo.ssra1_us.base.BaseActivity;
import com.altavo.ssra1_us.entity.ClockInfo;
import com.altavo.ssra1_us.utils.Constants;
import com.altavo.ssra1_us.utils.DialogUtils;
import com.altavo.ssra1_us.utils.MsgCodeUtils;
import com.altavo.ssra1_us.utils.SpUtils;
import com.altavo.ssra1_us.utils.TimeUtil;
import com.altavo.ssra1_us.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Hosts both the clock list and the edit form in one layout, and which of the two is visible
 * decides what the back arrow and the Back key do.
 */
public class ClockingActivity_780_ extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private final String TAG = ClockingActivity_780_.class.getSimpleName();

    private Context context;
    private ClockListAdapter adapter;
    private TimePicker timePicker;
    private RecyclerView listView;
    private LinearLayout ll_weekItems;
    private RelativeLayout rl_timer, rl_open;
    private RelativeLayout rl_repeat;
    private ArrayList<ClockInfo> clockInfos;
    private ArrayList<Byte> existWeekList;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout layout_clock_list, layout_edit_clock;
    /**
     * Shared copy of the device's 50-byte table, in which slot n starts at offset (n-1)*5. Edits
     * write into it and the whole array is sent. Each full 50-byte reply replaces it.
     */
    public static byte[] clock_byte;
    /**
     * repeatWeek holds the single week bit picked in the form, from 1 for Monday up to 64 for
     * Sunday, and number holds the slot that day maps to, 1 to 7. Zero means no day is picked yet,
     * and save refuses to send in that case.
     */
    private byte repeatWeek, number;

    private Button bt_add;
    private ImageView image_mon, image_tues, image_wed, image_thur, image_fri, image_sta, image_sun, image_back, image_down, image_repeat, image_clock;

    private TextView tv_save, tv_cancel;
    private TextView tv_time;
    private TextView tv_pm;
    private TextView tv_days;
    private TextView tv_noRecord;
    private TextView tv_open_all;
    private TextView tv_status;
    private int mHour, mMinute;
    /**
     * isAdd, isModify and isDelete mark what the pending send is for. Save checks isAdd before
     * isModify, and a 50-byte reply clears all three.
     */
    private boolean isShowPicker, isShowRepeat, isAdd, isModify, isDelete;
    /**
     * True when no used slot has its on/off byte at 0. It drives the selected state of the
     * open-all switch and decides which way that switch flips the slots.
     */
    public static boolean isSelected;
    /**
     * index is the list position of the clock opened for editing. count_close counts used slots
     * that are switched off while a reply is parsed, and it is reset at each send.
     */
    private int index, total, count_close;

    private String time;
    private ACDeviceMsg msg_appoint;
    private String subdomain;
    private String physicalId;
    private Dialog loadingDialog;
    /**
     * Formatted times of the parsed slots, added in the same order as clockInfos.
     */
    private ArrayList<String> orderInfos;
    private final int HANDLER_REFRESH_DONE = 0X10;
    private final int HANDLER_INIT_SWITCH = 0X11;
    /**
     * Both cases only touch views. The reply parsers post HANDLER_INIT_SWITCH here after
     * recomputing isSelected.
     */
    WeakHandler handler = new WeakHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Posted by onRefresh three seconds after a pull, to stop the spinner.
                case HANDLER_REFRESH_DONE:
                    refreshLayout.setRefreshing(false);
                    break;
                case HANDLER_INIT_SWITCH:
                    // Applies the isSelected value last computed by a reply parser to the open-all
                    // switch.
                    tv_open_all.setSelected(isSelected);
                    break;
            }
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_780);
        // initView must run first, because it finds the views that initData touches and creates
        // loadingDialog, which is shown on the next line. initData reads subdomain and physicalId,
        // which the request in getClockInfo needs.
        initView();
        loadingDialog.show();
        initData();
        getClockInfo();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Sets the picker's 12/24-hour mode from the system setting each time focus changes, so a
        // change made while away shows on return.
        if (DateFormat.is24HourFormat(context))
            timePicker.setIs24HourView(true);
        else
            timePicker.setIs24HourView(false);
    }
    public void getClockInfo() {
        // Asks the device for its schedule with code ClockInfos and a one-byte body of 0. The
        // reply is parsed in sendToDevice_getClockInfo.
        ACDeviceMsg acDeviceMsg = new ACDeviceMsg(MsgCodeUtils.ClockInfos, new byte[]{0});
        sendToDevice_getClockInfo(acDeviceMsg, physicalId);
    }

    private void initData() {
        context = ClockingActivity_780_.this;

        // Starts as 50 zero bytes, the same size the reply checks expect, until the device's table
        // replaces it.
        clock_byte = new byte[50];
        existWeekList = new ArrayList<>();

        // The arrows start matching the edit form's default state: time picker open, week row
        // closed.
        image_down.setImageResource(R.drawable.fgm_per_up);
        image_repeat.setImageResource(R.drawable.fgm_per_down);

        Calendar c = Calendar.getInstance();
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);

        // tv_time keeps the hour in 24-hour form while tv_pm shows AM or PM. At 14:05 the label
        // reads 14:05 with PM, since genMinute(5) gives 05.
        tv_pm.setText(mHour >= 12 ? getString(R.string.clock_aty_pm) : getString(R.string.clock_aty_am));
        tv_time.setText(mHour + ":" + genMinute(mMinute));

        clockInfos = new ArrayList<>();
        orderInfos = new ArrayList<>();

        // Device keys read from saved preferences. Every send from this screen uses them.
        subdomain = SpUtils.getString(ClockingActivity_780_.this, "KEY_SUBDOMAIN");
        physicalId = SpUtils.getString(ClockingActivity_780_.this, "KEY_PHYSICALID");

        adapter = new ClockListAdapter(ClockingActivity_780_.this, clockInfos, physicalId, subdomain);
        adapter.setSwitchView(tv_open_all, tv_status);
        listView.setLayoutManager(new LinearLayoutManager(ClockingActivity_780_.this));

        adapter.setOnClickListener(new ClockListAdapter.OnClickListener() {
            @Override
            public void onMenuClick(int position) {
                loadingDialog.show();
                isDelete = true;
                // Deletes a clock by zeroing its on/off, week, hour and minute bytes while keeping
                // its number. A zero week byte makes the parsers skip the slot, so the reply drops
                // it from the list.
                ClockInfo clockInfo = clockInfos.get(position);
                // Each clock occupies 5 bytes: number, on/off, week bit, hour, minute
                int position_number = (clockInfo.getNumber() - 1) * 5;
                // For clock number 3 the slot starts at offset 10, so bytes 10 to 14 become 3, 0,
                // 0, 0, 0.
                clock_byte[position_number] = clockInfo.getNumber();
                clock_byte[position_number + 1] = 0;
                clock_byte[position_number + 2] = 0;
                clock_byte[position_number + 3] = 0;
                clock_byte[position_number + 4] = 0;

                // The whole table is sent, not just the changed slot.
                msg_appoint.setContent(clock_byte);
                sendToDevice_modifyAppoint(msg_appoint, physicalId);
            }

            @Override
            public void onContentClick(int position) {
                // Opens the form with the tapped clock's time, day and slot. index lets save find
                // the old slot even if a different day is then picked.
                showEditClockLayout();
                setClockTime(position);
                ClockInfo clockInfo = clockInfos.get(position);
                byte week = clockInfo.getWeek();
                String show_name = TimeUtil.getWeek_780(context, week);
                tv_days.setText(show_name);
                repeatWeek = week;
                number = clockInfo.getNumber();
                // Modify mode, in which save empties the old slot and writes the new one.
                isModify = true;
                isAdd = false;
                index = position;
            }
        });

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll state change clears the adapter's scrolling-menu reference.
                adapter.setScrollingMenu(null);
            }
        });

        listView.setAdapter(adapter);
    }

    private void initView() {
        initImageView();
        // Default for the edit form is the time picker shown and the week row hidden. The repeat
        // and timer click handlers keep at most one of them open.
        isShowPicker = true;
        isShowRepeat = false;

        msg_appoint = new ACDeviceMsg();
        // One reusable message carries every schedule write, and only its content is swapped
        // before each send.
        msg_appoint.setCode(MsgCodeUtils.Appointment);

        image_clock = findViewById(R.id.image_clock);
        image_back = findViewById(R.id.image_back);
        image_down = findViewById(R.id.image_down);
        image_repeat = findViewById(R.id.image_repeat);
        layout_clock_list = findViewById(R.id.layout_clock_list);
        layout_edit_clock = findViewById(R.id.layout_edit_clock);
        rl_timer = findViewById(R.id.rl_timer);
        rl_open = findViewById(R.id.rl_open);
        rl_repeat = findViewById(R.id.rl_repeat);
        ll_weekItems = findViewById(R.id.ll_weekItems);
        bt_add = findViewById(R.id.bt_add);
        tv_save = findViewById(R.id.tv_save);
        tv_cancel = findViewById(R.id.tv_cancel);
        tv_time = findViewById(R.id.tv_time);
        tv_pm = findViewById(R.id.tv_pm);
        tv_days = findViewById(R.id.tv_days);
        tv_noRecord = findViewById(R.id.tv_noRecord);
        listView = findViewById(R.id.clock_list);
        refreshLayout = findViewById(R.id.refreshLayout);
        timePicker = findViewById(R.id.timePicker);
        tv_open_all = findViewById(R.id.tv_open_all);
        tv_status = findViewById(R.id.tv_status);

        tv_open_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.show();
                // Flips every used slot (week byte not 0) to the opposite of the current all-on
                // state. When every clock is on, they are all turned off; otherwise all are turned
                // on. Unused slots are left as they are.
                if (isSelected) {
                    for (int i = 0; i < clock_byte.length; i++) {
                        // Only slot starts (0, 5, ..., 45) are checked, so i + 2 stays at most 47.
                        if (i % 5 == 0) {
                            if (clock_byte[i + 2] != 0) {
                                clock_byte[i + 1] = 0;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < clock_byte.length; i++) {
                        if (i % 5 == 0) {
                            if (clock_byte[i + 2] != 0) {
                                clock_byte[i + 1] = 1;
                            }
                        }
                    }
                }

                msg_appoint.setContent(clock_byte);
                sendToDevice_modifyAppoint(msg_appoint, physicalId);
            }
        });

        refreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));

        // Created here, so nothing may show loadingDialog before initView has run.
        loadingDialog = DialogUtils.createLoadingDialog(this);

        // Picture shown in the empty-list state.
        Glide.with(this).load(R.drawable.fgm_ordlist_clock_).into(image_clock);

        setListener();
    }

    private void initImageView() {
        image_mon = findViewById(R.id.image_mon);
        image_tues = findViewById(R.id.image_tues);
        image_wed = findViewById(R.id.image_wed);
        image_thur = findViewById(R.id.image_thur);
        image_fri = findViewById(R.id.image_fri);
        image_sta = findViewById(R.id.image_sta);
        image_sun = findViewById(R.id.image_sun);

        // Each day passes its week bit, a power of two from 1 (Monday) to 64 (Sunday), and its
        // slot number from 1 to 7. Wednesday, for example, is bit 4 in slot 3.
        image_mon.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_mon), (byte) 1, (byte) 1));
        image_tues.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_tues), (byte) 2, (byte) 2));
        image_wed.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_wed), (byte) 4, (byte) 3));
        image_thur.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_thur), (byte) 8, (byte) 4));
        image_fri.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_fri), (byte) 16, (byte) 5));
        image_sta.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_sta), (byte) 32, (byte) 6));
        image_sun.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_sun), (byte) 64, (byte) 7));
    }

    private void setListener() {
        image_back.setOnClickListener(ClockingActivity_780_.this);
        bt_add.setOnClickListener(ClockingActivity_780_.this);
        tv_save.setOnClickListener(ClockingActivity_780_.this);
        tv_cancel.setOnClickListener(ClockingActivity_780_.this);
        rl_timer.setOnClickListener(ClockingActivity_780_.this);
        rl_repeat.setOnClickListener(ClockingActivity_780_.this);

        refreshLayout.setOnRefreshListener(this);

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Keeps mHour and mMinute in step with the picker, because save reads these fields
                // rather than the picker.
                mHour = hourOfDay;
                mMinute = minute;
                tv_time.setText(hourOfDay + ":" + genMinute(minute));
                boolean flag = hourOfDay >= 12;
                tv_pm.setText(flag ? getString(R.string.clock_aty_pm) : getString(R.string.clock_aty_am));
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                // Back arrow: from the edit form it returns to the list, otherwise it closes the
                // screen.
                if (layout_edit_clock.getVisibility() == View.VISIBLE) {
                    showClockListLayout();
                } else {
                    finish();
                }
                break;

            case R.id.bt_add:
                // Seven is the cap: one clock per weekday, since each day maps to its own slot.
                if (clockInfos != null && clockInfos.size() == 7) {
                    ToastUtils.showToast(context, getString(R.string.clock_aty_appointment_limit));
                    return;
                }
                showEditClockLayout();
                // New clocks start at the current time with no day picked. repeatWeek 0 keeps save
                // from sending until a day is chosen.
                setCurTime();
                isAdd = true;
                tv_days.setText(null);
                repeatWeek = 0;
                number = 0;
                break;

            case R.id.tv_cancel:
                showClockListLayout();
                break;

            case R.id.rl_repeat:
                // Toggles the week row and closes the time picker if it is open, so only one of
                // the two is expanded. intImage then refreshes which days can be picked.
                isShowRepeat = !isShowRepeat;
                ll_weekItems.setVisibility(isShowRepeat ? View.VISIBLE : View.GONE);
                image_repeat.setImageResource(isShowRepeat ? R.drawable.fgm_per_up : R.drawable.fgm_per_down);
                if (isShowPicker) {
                    isShowPicker = !isShowPicker;
                    timePicker.setVisibility(isShowPicker ? View.VISIBLE : View.GONE);
                    image_down.setImageResource(isShowPicker ? R.drawable.fgm_per_up : R.drawable.fgm_per_down);
                }
                intImage();
                break;

            case R.id.rl_timer:
                // Mirror of the repeat case: toggles the picker and collapses the week row if it
                // is open.
                isShowPicker = !isShowPicker;
                timePicker.setVisibility(isShowPicker ? View.VISIBLE : View.GONE);
                image_down.setImageResource(isShowPicker ? R.drawable.fgm_per_up : R.drawable.fgm_per_down);
                if (isShowRepeat) {
                    isShowRepeat = !isShowRepeat;
                    ll_weekItems.setVisibility(isShowRepeat ? View.VISIBLE : View.GONE);
                    image_repeat.setImageResource(isShowRepeat ? R.drawable.fgm_per_up : R.drawable.fgm_per_down);
                }
                break;

            case R.id.tv_save:
                // With no day picked, nothing is written or sent.
                if (repeatWeek == 0) {
                    return;
                }
                // A code-76 message carrying TimeUtil.getTimeBytes() goes out before the schedule.
                // Its reply runs through the same callback, which leaves it aside: the loading
                // dialog and save wait for the schedule's reply.
                ACDeviceMsg timeMsg = new ACDeviceMsg(MsgCodeUtils.AdjustTime, TimeUtil.getTimeBytes());
                sendToDevice_modifyAppoint(timeMsg, physicalId);

                // Zero-pads hour and minute, so 9:05 becomes 09:05.
                time = (mHour < 10 ? "0" + mHour : "" + mHour) + ":" + (mMinute < 10 ? "0" + mMinute : "" + mMinute);

                if (isAdd) {
                    // Add writes the picked day's slot, switched on. For Friday, number 5 gives
                    // offset 20, and bytes 20 to 24 become 5, 1, 16, hour, minute.
                    int position = (number - 1) * 5;
                    clock_byte[position] = number;
                    clock_byte[position + 1] = 1;
                    clock_byte[position + 2] = repeatWeek;
                    clock_byte[position + 3] = (byte) mHour;
                    clock_byte[position + 4] = (byte) mMinute;

                } else if (isModify) {
                    // Modify first empties the clock's old slot, then writes the new day's slot
                    // while keeping the old on/off byte. If the day did not change, both writes
                    // hit the same slot and the second one wins.
                    ClockInfo clockInfo = clockInfos.get(index);
                    int position_modify = (clockInfo.getNumber() - 1) * 5;
                    clock_byte[position_modify] = clockInfo.getNumber();
                    clock_byte[position_modify + 1] = 0;
                    clock_byte[position_modify + 2] = 0;
                    clock_byte[position_modify + 3] = 0;
                    clock_byte[position_modify + 4] = 0;

                    int position_add = (number - 1) * 5;
                    clock_byte[position_add] = number;
                    clock_byte[position_add + 1] = clockInfo.getIsOpen();
                    clock_byte[position_add + 2] = repeatWeek;
                    clock_byte[position_add + 3] = (byte) mHour;
                    clock_byte[position_add + 4] = (byte) mMinute;
                }
                // Save stays unclickable until the reply or an error re-enables it, which stops a
                // second send of the same edit.
                tv_save.setClickable(false);
                loadingDialog.show();
                msg_appoint.setContent(clock_byte);
                sendToDevice_modifyAppoint(msg_appoint, physicalId);
                total = 0;
                break;
        }
    }

    /**
     * Click handler for one weekday image, allowing one selected day at a time.
     */
    public class MyListener implements View.OnClickListener {

        private String label;
        private byte weekBit;
        private byte dayNumber;

        public MyListener(String label, byte weekBit, byte dayNumber) {
            this.label = label;
            this.weekBit = weekBit;
            this.dayNumber = dayNumber;
        }

        @Override
        public void onClick(View v) {
            // Clicking the day that is already selected does nothing, so a picked day can't be
            // cleared by tapping it again. Picking another day clears the rest first.
            if (!v.isSelected()) {
                clearAll();
                v.setSelected(true);

                tv_days.setText(label);
                repeatWeek = weekBit;

                number = dayNumber;
            }
        }
    }

    /**
     * Selects the image whose week bit equals weekBit exactly. A value of 0, or one with several
     * bits set, selects none.
     */
    public void setSelected(byte weekBit) {
        if (weekBit == 1) {
            image_mon.setSelected(true);
        } else if (weekBit == 2) {
            image_tues.setSelected(true);
        } else if (weekBit == 4) {
            image_wed.setSelected(true);
        } else if (weekBit == 8) {
            image_thur.setSelected(true);
        } else if (weekBit == 16) {
            image_fri.setSelected(true);
        } else if (weekBit == 32) {
            image_sta.setSelected(true);
        } else if (weekBit == 64) {
            image_sun.setSelected(true);
        }
    }

    /**
     * Re-enables all days, marks the day being edited, then disables every other day that already
     * has a clock, which keeps one clock per weekday. existWeekList must already hold the week bits
     * from the last device reply.
     */
    private void intImage() {
        image_mon.setEnabled(true);
        image_tues.setEnabled(true);
        image_wed.setEnabled(true);
        image_thur.setEnabled(true);
        image_fri.setEnabled(true);
        image_sta.setEnabled(true);
        image_sun.setEnabled(true);

        clearAll();
        setSelected(repeatWeek);

        // Example: when editing a Tuesday clock (repeatWeek 2) while Monday and Tuesday clocks
        // exist, Tuesday stays enabled and Monday is disabled.
        if (existWeekList.contains((byte) 1)) {
            if (!image_mon.isSelected()) {
                image_mon.setEnabled(false);
            }
        }

        if (existWeekList.contains((byte) 2)) {
            if (!image_tues.isSelected()) {
                image_tues.setEnabled(false);
            }
        }

        if (existWeekList.contains((byte) 4)) {
            if (!image_wed.isSelected()) {
                image_wed.setEnabled(false);
            }
        }

        if (existWeekList.contains((byte) 8)) {
            if (!image_thur.isSelected()) {
                image_thur.setEnabled(false);
            }
        }

        if (existWeekList.contains((byte) 16)) {
            if (!image_fri.isSelected()) {
                image_fri.setEnabled(false);
            }
        }

        if (existWeekList.contains((byte) 32)) {
            if (!image_sta.isSelected()) {
                image_sta.setEnabled(false);
            }
        }

        if (existWeekList.contains((byte) 64)) {
            if (!image_sun.isSelected()) {
                image_sun.setEnabled(false);
            }
        }
    }

    public void showClockListLayout() {
        layout_clock_list.setVisibility(View.VISIBLE);
        layout_edit_clock.setVisibility(View.GONE);
        // Shows the list and the open-all row only when at least one clock exists. Otherwise the
        // empty picture and text take their place.
        if (clockInfos != null && clockInfos.size() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);
            rl_open.setVisibility(View.VISIBLE);
            image_clock.setVisibility(View.GONE);
            tv_noRecord.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            rl_open.setVisibility(View.GONE);
            image_clock.setVisibility(View.VISIBLE);
            tv_noRecord.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadView() {
        // Ends a load: dismisses the dialog, brings the list back if the edit form was showing,
        // and redraws the adapter from clockInfos.
        DialogUtils.dismiss(loadingDialog);
        if (layout_clock_list.getVisibility() == View.GONE) {
            showClockListLayout();
        }
        adapter.notifyDataSetChanged();
    }

    public void showEditClockLayout() {
        // Resets the form to picker open and week row closed, leaving the arrow images as they
        // were.
        layout_edit_clock.setVisibility(View.VISIBLE);
        timePicker.setVisibility(View.VISIBLE);
        layout_clock_list.setVisibility(View.GONE);
        ll_weekItems.setVisibility(View.GONE);
        isShowPicker = true;
        isShowRepeat = false;
    }

    public void setClockTime(int position) {
        // Loads the tapped clock's stored hour and minute into the picker.
        ClockInfo clockInfo = clockInfos.get(position);
        byte hour = clockInfo.getHour();
        byte minute = clockInfo.getMinute();
        timePicker.setCurrentHour((int) hour);
        timePicker.setCurrentMinute((int) minute);
    }

    public void setCurTime() {
        Calendar c = Calendar.getInstance();
        // These locals shadow the fields, so mHour and mMinute are not assigned here.
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);
        timePicker.setCurrentHour(mHour);
        timePicker.setCurrentMinute(mMinute);
    }

    public String genMinute(int minute) {
        // Pads one-digit minutes with a leading zero: 7 gives 07, while 42 stays 42.
        return minute < 10 ? "0" + minute : "" + minute;
    }

    @Override
    public void onRefresh() {
        // A pull asks the device for nothing here; the spinner is just stopped after 3000 ms.
        handler.sendEmptyMessageDelayed(HANDLER_REFRESH_DONE, 3000);
    }

    public void clearAll() {
        // Deselects all seven day images and leaves their enabled state untouched.
        image_mon.setSelected(false);
        image_tues.setSelected(false);
        image_wed.setSelected(false);
        image_thur.setSelected(false);
        image_fri.setSelected(false);
        image_sta.setSelected(false);
        image_sun.setSelected(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back key leaves the edit form or closes the screen, and consumes the event. Unlike
            // the back arrow, it only swaps the two layouts, so the empty-state views are not
            // re-evaluated.
            if (layout_edit_clock.getVisibility() == View.VISIBLE) {
                layout_edit_clock.setVisibility(View.GONE);
                layout_clock_list.setVisibility(View.VISIBLE);
            } else {
                finish();
            }
            return true;
        }
        // Other keys, such as volume, keep their usual handling.
        return super.onKeyDown(keyCode, event);
    }

    public void sendToDevice_modifyAppoint(ACDeviceMsg acDeviceMsg, String deviceId) {
        // Sends over the cloud only and handles the reply for every schedule write. A 50-byte
        // reply becomes the new table: it replaces clock_byte, rebuilds clockInfos, orderInfos and
        // existWeekList, recomputes the all-on state, clears the mode flags and shows the list.
        count_close = 0;
        AC.bindMgr().sendToDeviceWithOption(subdomain, deviceId, acDeviceMsg, Constants.CLOUD_ONLY, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {
                // Replies to the time-adjust message sent from save are skipped, leaving the
                // dialog and the save button to the schedule reply.
                if (acDeviceMsg.getCode() == MsgCodeUtils.AdjustTime) return;
                DialogUtils.dismiss(loadingDialog);
                byte[] content = acDeviceMsg.getContent();
                // A missing body, or one of another length, keeps the current list and only lets
                // the user save again.
                if (content == null) {
                    tv_save.setClickable(true);
                } else if (content.length != 50) {
                    tv_save.setClickable(true);
                } else {
                    clockInfos.clear();
                    orderInfos.clear();
                    existWeekList.clear();
                    // Each slot start whose week byte is not 0 becomes a ClockInfo, with bytes 1
                    // to 4 of the slot giving on/off, week, hour and minute.
                    for (int i = 0; i < content.length; i++) {
                        clock_byte = content;
                        boolean canUse_byte = i % 5 == 0 && content[i + 2] != 0;
                        if (canUse_byte) {
                            ClockInfo clockInfo = new ClockInfo();

                            if (content[i + 1] == 0) {
                                count_close++;
                            }
                            clockInfo.setNumber(content[i]);
                            clockInfo.setIsOpen(content[i + 1]);
                            clockInfo.setWeek(content[i + 2]);
                            clockInfo.setHour(content[i + 3]);
                            clockInfo.setMinute(content[i + 4]);

                            String time = TimeUtil.genExistTime(clock_byte[i + 3], clock_byte[i + 4]);

                            orderInfos.add(time);
                            clockInfos.add(clockInfo);

                            TimeUtil.getExistWeekList(existWeekList, content[i + 2]);
                        }
                        // Recomputed on every pass of the loop, so the value after the last byte
                        // counts all closed slots.
                        isSelected = count_close == 0;
                        handler.sendEmptyMessage(HANDLER_INIT_SWITCH);
                    }

                    // Clears whichever mode flag was set for this send.
                    if (isAdd) {
                        isAdd = !isAdd;
                    }
                    if (isDelete) {
                        isDelete = !isDelete;
                    }
                    if (isModify) {
                        isModify = !isModify;
                    }
                    showClockListLayout();
                    adapter.notifyDataSetChanged();
                    tv_save.setClickable(true);
                }
            }

            @Override
            public void error(ACException e) {
                // On failure, the list and clock_byte keep their old content, and only the dialog
                // and the save button are reset.
                DialogUtils.dismiss(loadingDialog);
                tv_save.setClickable(true);
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }

    public void sendToDevice_getClockInfo(ACDeviceMsg acDeviceMsg, String deviceId) {
        // Handles the initial read from onCreate. A 50-byte reply fills clockInfos, orderInfos,
        // existWeekList and clock_byte from the device table, sets the all-on state and ends the
        // loading state.
        count_close = 0;
        AC.bindMgr().sendToDeviceWithOption(subdomain, deviceId, acDeviceMsg, Constants.CLOUD_ONLY, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {
                byte[] content = acDeviceMsg.getContent();
                // Any other length leaves the lists unchanged and only ends the loading state.
                if (content.length != 50) {
                    hideLoadView();
                    return;
                }
                existWeekList.clear();
                clock_byte = content;
                for (int i = 0; i < content.length; i++) {
                    // Same slot rule as the write reply: checking only multiples of 5 keeps i + 2
                    // within the 50 bytes.
                    boolean canUse_byte = i % 5 == 0 && content[i + 2] != 0;
                    if (canUse_byte) {
                        ClockInfo clockInfo = new ClockInfo();

                        if (content[i + 1] == 0) {
                            count_close++;
                        }
                        clockInfo.setNumber(content[i]);
                        clockInfo.setIsOpen(content[i + 1]);
                        clockInfo.setWeek(content[i + 2]);
                        clockInfo.setHour(content[i + 3]);
                        clockInfo.setMinute(content[i + 4]);

                        String time = TimeUtil.genExistTime(clock_byte[i + 3], clock_byte[i + 4]);

                        orderInfos.add(time);
                        clockInfos.add(clockInfo);

                        TimeUtil.getExistWeekList(existWeekList, content[i + 2]);
                    }
                }

                // All-on holds only when no used slot reads 0 in its on/off byte, and it is also
                // true when there are no clocks at all.
                isSelected = count_close == 0;
                handler.sendEmptyMessage(HANDLER_INIT_SWITCH);
                hideLoadView();
            }

            @Override
            public void error(ACException e) {
                // A failed read shows the error code and still ends the loading state, which shows
                // the list or its empty state.
                ToastUtils.showErrorToast(context, e.getErrorCode());
                hideLoadView();
            }
        });
    }
}
