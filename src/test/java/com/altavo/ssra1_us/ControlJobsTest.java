/*
 * Robolectric tests of the robot control screen, MapActivity, and the screens reached from it. All
 * of them work on one robot record from AC.cloud(), whose fields the tests set to act as the
 * device and read back to see what the app sent. Before each test, open() signs in as the demo
 * owner and stores the chosen device's id, subdomain, name, device id and owner in SpUtils
 * preferences before any screen starts. Tests then change robot state, idle the main looper so
 * pushed updates reach the screen, and compare texts, drawable resource ids, visibility and
 * toasts.
 */
package com.altavo.ssra1_us;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.service.ACCloud;
import com.accloud.service.ACException;
import com.accloud.service.ACUserDevice;
import com.accloud.service.ACUserInfo;
import com.altavo.ssra1_us.activity.ConsumesActivity;
import com.altavo.ssra1_us.activity.HistoryActivity;
import com.altavo.ssra1_us.activity.MainActivity;
import com.altavo.ssra1_us.activity.MapActivity;
import com.altavo.ssra1_us.activity.ModeSetActivity;
import com.altavo.ssra1_us.activity.OtaActivity;
import com.altavo.ssra1_us.activity.SettingActivity;
import com.altavo.ssra1_us.utils.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: the control screen of robot A and its settings, against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class ControlJobsTest {
    private Context app;
    /**
     * Robot record the tests change and inspect, fetched by physical id in setUp.
     */
    private ACCloud.Robot robot;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        robot = AC.cloud().robot("SSRA1ONLINE01");
        open("demo@example.com", "demo1234");
    }

    /** Signs in and picks robot A the way the device list does before it opens MapActivity. */
    private void open(String email, String password) {
        // Nested callbacks: the device list is fetched only after login succeeds, and either error
        // is dropped silently, so a failed sign-in shows up later as wrong screen content rather
        // than here.
        AC.accountMgr().login(email, password, new PayloadCallback<ACUserInfo>() {
            public void success(ACUserInfo info) {
                AC.bindMgr().listDevicesWithStatus(new PayloadCallback<List<ACUserDevice>>() {
                    public void success(List<ACUserDevice> list) {
                        for (ACUserDevice d : list) {
                            // Only the device with this physical id is saved; the five keys
                            // overwrite what an earlier open() stored, which is how a guest
                            // sign-in replaces the owner's values.
                            if (d.getPhysicalDeviceId().equals("SSRA1ONLINE01")) {
                                SpUtils.saveString(app, "KEY_PHYSICALID", d.getPhysicalDeviceId());
                                SpUtils.saveString(app, "KEY_SUBDOMAIN", d.getSubDomain());
                                SpUtils.saveString(app, "KEY_DEVNAME", d.getName());
                                SpUtils.saveLong(app, "KEY_DEVICEID", d.getDeviceId());
                                SpUtils.saveLong(app, "KEY_OWNER", d.getOwner());
                            }
                        }
                    }

                    public void error(ACException e) {
                    }
                });
            }

            public void error(ACException e) {
            }
        });
        // One idle runs both callbacks in turn before the test goes on.
        idle();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static <T extends Activity> T start(Class<T> cls) {
        // Each start passes an explicit intent for the class and idles afterwards, so queued cloud
        // callbacks and pushed updates land before assertions.
        T activity = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
        idle();
        return activity;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Resource id the drawable was created from, read through the Robolectric shadow, so icons are
     * compared by id rather than by pixels.
     */
    private static int image(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    /**
     * Latest popup window recorded by the application shadow, which covers popups opened from any
     * activity.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // ---- control ----

    @Test
    public void controlShowsStateBatteryErrorAndClock() {
        MapActivity map = start(MapActivity.class);
        assertEquals(map.getString(R.string.map_aty_standby_mode), text(map, R.id.tv_state));
        assertEquals(R.drawable.map_aty_battery4, image(map, R.id.image_battery));
        assertEquals(R.drawable.map_aty_clock_, image(map, R.id.image_clock));
        assertTrue(map.findViewById(R.id.image_control).isClickable());

        // Error code 0x21 must bring up the error popup with the adapter_error_td text and change
        // the state label; setting it back to 0 closes the popup and restores standby.
        robot.setErrorCode(0x21);
        idle();
        PopupWindow popup = popup();
        assertTrue(popup.isShowing());
        assertEquals(map.getString(R.string.adapter_error_td),
                ((TextView) popup.getContentView().findViewById(R.id.tv_error)).getText().toString());
        assertEquals(map.getString(R.string.map_aty_device_error), text(map, R.id.tv_state));
        robot.setErrorCode(0);
        idle();
        assertFalse(popup.isShowing());
        assertEquals(map.getString(R.string.map_aty_standby_mode), text(map, R.id.tv_state));
    }

    @Test
    public void batteryThresholdsAndStates() {
        MapActivity map = start(MapActivity.class);
        // Each pair is a battery level and the icon expected for it, placed on both sides of every
        // step: 6 shows battery1, 7 to 34 battery2, 35 to 74 battery3, 75 battery4.
        int[][] levels = {{6, R.drawable.map_aty_battery1}, {7, R.drawable.map_aty_battery2},
                {34, R.drawable.map_aty_battery2}, {35, R.drawable.map_aty_battery3},
                {74, R.drawable.map_aty_battery3}, {75, R.drawable.map_aty_battery4}};
        for (int[] level : levels) {
            robot.setBattery(level[0]);
            idle();
            assertEquals("battery " + level[0], level[1], image(map, R.id.image_battery));
        }
        // Work status 9 shows as charging: charging icon, along-wall icon greyed, remote control
        // not clickable; at level 98 the full-charge icon replaces it.
        robot.setWorkStatus(9);
        idle();
        assertEquals(map.getString(R.string.map_aty_charge), text(map, R.id.tv_state));
        assertEquals(R.drawable.map_aty_charging, image(map, R.id.image_battery));
        assertEquals(R.drawable.map_aty_along_unclickable, image(map, R.id.image_along));
        assertFalse(map.findViewById(R.id.image_control).isClickable());
        robot.setBattery(98);
        idle();
        assertEquals(R.drawable.map_aty_charge_full, image(map, R.id.image_battery));
        // While charging the tabs refuse to move the robot.
        click(map, R.id.tab_recharge);
        // The refusal is only a toast; the status stays 9, so no command reached the robot.
        assertEquals(map.getString(R.string.map_aty_charge), toast());
        assertEquals(9, robot.workStatus);
    }

    @Test
    public void tabsSendWorkModeAndToggleBackToStandby() {
        // Suction starts at 1 to check that a mode tab keeps the max-suction flag, stored under
        // the physical id followed by isMaxMode.
        robot.suction = 1;
        MapActivity map = start(MapActivity.class);
        click(map, R.id.tab_keyPoint);
        assertEquals(5, robot.workStatus);
        assertTrue("max suction is still on", SpUtils.getBoolean(app, "SSRA1ONLINE01isMaxMode"));
        assertEquals(map.getString(R.string.map_aty_keyPoint_mode), text(map, R.id.tv_state));
        assertTrue(map.findViewById(R.id.image_key_point).isSelected());
        // A second tap on the active tab sends status 2 and deselects its icon; the along-wall
        // button toggles the same way between 4 and 2.
        click(map, R.id.tab_keyPoint);
        assertEquals(2, robot.workStatus);
        assertFalse(map.findViewById(R.id.image_key_point).isSelected());

        click(map, R.id.tab_recharge);
        assertEquals(8, robot.workStatus);
        assertEquals(map.getString(R.string.map_aty_recharge_mode), text(map, R.id.tv_state));
        click(map, R.id.image_along);
        assertEquals(4, robot.workStatus);
        assertEquals(map.getString(R.string.map_aty_alongwall), text(map, R.id.tv_state));
        click(map, R.id.image_along);
        assertEquals(2, robot.workStatus);
    }

    @Test
    public void startUsesTheChosenCleanModeAndShowsProgress() {
        SettingActivity setting = start(SettingActivity.class);
        // Picking plan in the clean-mode rows stores the choice the start tab later uses; start
        // then sends 6 and its label turns to stop.
        click(setting, R.id.rl_cleanMode);
        click(setting, R.id.rl_plan);
        assertEquals(setting.getString(R.string.map_aty_plan_mode), text(setting, R.id.tv_mode));

        MapActivity map = start(MapActivity.class);
        click(map, R.id.tab_start);
        assertEquals(6, robot.workStatus);
        assertEquals(map.getString(R.string.map_aty_plan_mode), text(map, R.id.tv_state));
        assertEquals(map.getString(R.string.map_aty_stop_clean), text(map, R.id.tv_start));
        // A broadcast on MapActivity.INTENT_ACTION carries progress: cleanArea 1234 shows as
        // 12.34㎡ and workTime 125 as 2min; stopping sets the area back to the dash placeholder.
        map.sendBroadcast(new Intent(MapActivity.INTENT_ACTION).putExtra("workTime", 125).putExtra("cleanArea", 1234));
        idle();
        assertEquals("12.34㎡", text(map, R.id.tv_area));
        assertEquals("2min", text(map, R.id.tv_time));
        click(map, R.id.tab_start);
        assertEquals(2, robot.workStatus);
        assertEquals("——", text(map, R.id.tv_area));
        assertEquals(map.getString(R.string.map_aty_start_clean), text(map, R.id.tv_start));
    }

    @Test
    public void startWithoutAChosenCleanModeCleansAsTheModelDoes() {
        MapActivity map = start(MapActivity.class);
        click(map, R.id.tab_start);
        // With no clean mode chosen in this test, start sends 3, shown as random.
        assertEquals(3, robot.workStatus);
        assertEquals(map.getString(R.string.map_aty_random), text(map, R.id.tv_state));
        click(map, R.id.tab_start);
        assertEquals(2, robot.workStatus);
    }

    @Test
    public void remoteControlPopupDrivesTheRobot() {
        MapActivity map = start(MapActivity.class);
        ViewGroup decor = (ViewGroup) map.getWindow().getDecorView();
        // Decor child count before opening, to show that the popup adds exactly one view and that
        // dismissing it removes that view again.
        int children = decor.getChildCount();
        click(map, R.id.image_control);
        PopupWindow popup = popup();
        assertTrue(popup.isShowing());
        assertEquals("the mask dims the screen", children + 1, decor.getChildCount());
        popup.getContentView().findViewById(R.id.bt_forward).performClick();
        idle();
        // Forward sets direction 1 and status 0x0A, labelled remote; left then sets direction 3.
        assertEquals(1, robot.direction);
        assertEquals(0x0A, robot.workStatus);
        assertEquals(map.getString(R.string.map_aty_remote), text(map, R.id.tv_state));
        popup.getContentView().findViewById(R.id.bt_left).performClick();
        idle();
        assertEquals(3, robot.direction);

        // Offline, a stop press fails, and the toast carries 3807 in the toast_error_code format.
        robot.setOnline(false);
        popup.getContentView().findViewById(R.id.bt_stop).performClick();
        idle();
        assertEquals(app.getString(R.string.toast_error_code, 3807), toast());
        popup.dismiss();
        idle();
        assertEquals(children, decor.getChildCount());
        // Offline now: the control button stays off after the popup closes.
        assertFalse(map.findViewById(R.id.image_control).isClickable());
    }

    // ---- settings ----

    @Test
    public void settingsSuctionCleanModeAndFindRobot() {
        SettingActivity setting = start(SettingActivity.class);
        assertEquals("Living room", text(setting, R.id.tv_devName));
        // Suction toggles between 1 and 0, and the switch is selected only at 1.
        click(setting, R.id.rl_suction);
        assertEquals(1, robot.suction);
        assertTrue(setting.findViewById(R.id.tv_suction_switch).isSelected());
        click(setting, R.id.rl_suction);
        assertEquals(0, robot.suction);
        assertFalse(setting.findViewById(R.id.tv_suction_switch).isSelected());

        // The clean-mode row opens the radio group, and picking random updates the label and
        // selects its icon.
        click(setting, R.id.rl_cleanMode);
        assertEquals(View.VISIBLE, setting.findViewById(R.id.radioGroup).getVisibility());
        click(setting, R.id.rl_random);
        assertEquals(setting.getString(R.string.map_aty_random), text(setting, R.id.tv_mode));
        assertTrue(setting.findViewById(R.id.image_random).isSelected());

        // Find robot counts one request, disables the row and shows a countdown ending in the
        // seconds word; after 11 idle seconds the countdown is gone and the row is clickable
        // again.
        click(setting, R.id.rl_findRobot);
        assertEquals(1, robot.findCount);
        assertFalse(setting.findViewById(R.id.rl_findRobot).isClickable());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.tv_timer).getVisibility());
        assertTrue(text(setting, R.id.tv_timer).endsWith(" " + setting.getString(R.string.setting_aty_second)));
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(View.GONE, setting.findViewById(R.id.tv_timer).getVisibility());
        assertTrue(setting.findViewById(R.id.rl_findRobot).isClickable());

        // The along-wall row follows the stored subdomain: hidden for this robot's own, shown on a
        // freshly started screen once another subdomain is stored.
        assertEquals(View.GONE, setting.findViewById(R.id.rl_alongwall).getVisibility());
        SpUtils.saveString(app, "KEY_SUBDOMAIN", "ilifex800");
        assertEquals(View.VISIBLE, start(SettingActivity.class).findViewById(R.id.rl_alongwall).getVisibility());
    }

    /** Leaving and coming back leaves one registered receiver per screen, and none once it stops. */
    @Test
    public void screensHoldOnePushReceiverAcrossStopAndResume() {
        // Holds the private receivers list of AC.cloud(), read by reflection, to count
        // registrations after the lifecycle churn.
        List<?> receivers = ReflectionHelpers.getField(AC.cloud(), "receivers");
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        idle();
        ActivityController<SettingActivity> setting =
                Robolectric.buildActivity(SettingActivity.class).setup().windowFocusChanged(true);
        idle();
        // Three stop, restart and resume rounds for both screens must end with two receivers, and
        // a push of status 5 still reaches MapActivity.
        for (int i = 0; i < 3; i++) {
            setting.pause().stop().restart().start().resume().windowFocusChanged(true);
            map.pause().stop().restart().start().resume();
            idle();
        }
        assertEquals(2, receivers.size());
        robot.setWorkStatus(5);
        idle();
        assertEquals(app.getString(R.string.map_aty_keyPoint_mode), text(map.get(), R.id.tv_state));
        // Once both screens stop, no receiver may remain.
        map.pause().stop();
        setting.pause().stop();
        assertEquals(0, receivers.size());
    }

    @Test
    public void suctionCannotChangeWhileTheRobotDocks() {
        // With status 8 set before the screen opens, the suction row only toasts
        // setting_aty_can_not and suction stays 0.
        robot.setWorkStatus(8);
        SettingActivity setting = start(SettingActivity.class);
        click(setting, R.id.rl_suction);
        assertEquals(setting.getString(R.string.setting_aty_can_not), toast());
        assertEquals(0, robot.suction);
    }

    @Test
    public void ownerRenamesAndResetsTheRobot() {
        SettingActivity setting = start(SettingActivity.class);
        // Renaming through the dialog updates both the robot record and the label.
        click(setting, R.id.rl_robotName);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_name)).setText("Kitchen");
        clickInDialog(R.id.tv_confirm);
        assertEquals("Kitchen", robot.name);
        assertEquals("Kitchen", text(setting, R.id.tv_devName));

        // A confirmed factory reset clears the owner to 0, starts MainActivity and finishes the
        // settings screen.
        click(setting, R.id.rl_facReset);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(setting.getString(R.string.setting_aty_factory_reset),
                ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        clickInDialog(R.id.tv_confirm);
        assertEquals(0, robot.owner);
        assertEquals(MainActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setting.isFinishing());
    }

    @Test
    public void factoryResetOfAnUnreachableRobotTimesOut() {
        SettingActivity setting = start(SettingActivity.class);
        // Offline, the confirmed reset ends with the connection-timeout toast; the owner stays
        // 1001 and the screen stays open.
        robot.setOnline(false);
        click(setting, R.id.rl_facReset);
        clickInDialog(R.id.tv_confirm);
        assertEquals(setting.getString(R.string.consume_aty_conn_timeout), toast());
        assertEquals(1001, robot.owner);
        assertFalse(setting.isFinishing());
    }

    @Test
    public void onlyTheOwnerMayResetOrRename() {
        // Running open() again as the guest overwrites the stored device values; both owner-only
        // rows then give the same refusal, and the reset in between makes the second check see
        // only the rename toast.
        open("guest@example.com", "guest1234");
        SettingActivity setting = start(SettingActivity.class);
        String onlyAdmin = setting.getString(R.string.setting_aty_only_admin);
        click(setting, R.id.rl_facReset);
        assertEquals(onlyAdmin, toast());
        ShadowToast.reset();
        click(setting, R.id.rl_robotName);
        assertEquals(onlyAdmin, toast());
        assertEquals(1001, robot.owner);
    }

    @Test
    public void firmwareUpdateEndToEnd() {
        SettingActivity setting = start(SettingActivity.class);
        // The update row opens OtaActivity, which is then started from that very intent.
        click(setting, R.id.rl_ota);
        Intent next = shadowOf(setting).getNextStartedActivity();
        assertEquals(OtaActivity.class.getName(), next.getComponent().getClassName());

        OtaActivity ota = Robolectric.buildActivity(OtaActivity.class, next).setup().get();
        click(ota, R.id.bt_update);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        ShadowToast.reset();
        // After confirming, the loading layout is visible, the firmware becomes 1.1.0 and the
        // dialog closes with one done toast; 60 more seconds must add no second toast, and the
        // screen hands over to MainActivity.
        clickInDialog(R.id.tv_confirm);
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.layout_load).getVisibility());
        assertEquals("1.1.0", robot.firmware);
        // Done once the cloud reports no pending update, and said once.
        assertFalse(confirm.isShowing());
        assertEquals(ota.getString(R.string.ota_aty_update_done), toast());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(MainActivity.class.getName(), shadowOf(ota).getNextStartedActivity().getComponent().getClassName());

        click(setting, R.id.rl_ota);
        assertEquals(setting.getString(R.string.setting_aty_newest), toast());
    }

    @Test
    public void failedFirmwareUpdateTellsOnlyTheError() {
        SettingActivity setting = start(SettingActivity.class);
        click(setting, R.id.rl_ota);
        OtaActivity ota = Robolectric.buildActivity(OtaActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
        click(ota, R.id.bt_update);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The robot goes offline before the confirm; after 60 s there is exactly one toast, the
        // network error, the firmware is unchanged and no screen was started.
        robot.setOnline(false);
        ShadowToast.reset();
        clickInDialog(R.id.tv_confirm);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertFalse(confirm.isShowing());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(ota.getString(R.string.setting_aty_network_error), toast());
        assertEquals("1.0.0", robot.firmware);
        assertEquals(null, shadowOf(ota).getNextStartedActivity());

        // With no update known, confirming closes the dialog and claims nothing.
        robot.setOnline(true);
        // Clearing the static SettingActivity.info leaves no update known; the toast count, still
        // running since the reset above, must stay at 1.
        SettingActivity.info = null;
        click(ota, R.id.bt_update);
        confirm = ShadowDialog.getLatestDialog();
        clickInDialog(R.id.tv_confirm);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertFalse(confirm.isShowing());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    // ---- modes, consumables, history ----

    @Test
    public void modesSendRoomModeAndForces() {
        ModeSetActivity modes = start(ModeSetActivity.class);
        ((Spinner) modes.findViewById(R.id.spRoomMode)).setSelection(2);
        // Each spinner is moved to position 2 and given 100 ms of looper time before the robot is
        // read; a reopened screen then selects position 2 in all three.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(2, robot.roomMode);
        ((Spinner) modes.findViewById(R.id.spDustForce)).setSelection(2);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(1, robot.suction);
        ((Spinner) modes.findViewById(R.id.spMopForce)).setSelection(2);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(1, robot.mopForce);

        // Reopened, the screen shows what the robot holds.
        modes = start(ModeSetActivity.class);
        assertEquals(2, ((Spinner) modes.findViewById(R.id.spRoomMode)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) modes.findViewById(R.id.spDustForce)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) modes.findViewById(R.id.spMopForce)).getSelectedItemPosition());
    }

    @Test
    public void consumablesShowLifeAndResetEachPart() {
        ConsumesActivity consumes = start(ConsumesActivity.class);
        // Side brush starts at 62 and rag at 88; a long click opens a reset dialog, and cancel
        // closes it and leaves the part alone.
        assertEquals(62, ((ProgressBar) consumes.findViewById(R.id.pb_side)).getProgress());
        assertEquals(88, ((ProgressBar) consumes.findViewById(R.id.pb_rag)).getProgress());
        consumes.findViewById(R.id.rl_side).performLongClick();
        idle();
        clickInDialog(R.id.tv_dialog_cancel);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(62, robot.consumables[0]);

        // Each row holds the row view, the expected dialog title, the progress bar and an index
        // into robot.consumables; confirming sets both the bar and that slot to 100.
        int[][] rows = {{R.id.rl_rag, R.string.consume_aty_resetRag, R.id.pb_rag, 3},
                {R.id.rl_battery, R.string.consume_aty_resetBattery, R.id.pb_battery, 4},
                {R.id.rl_filter, R.string.consume_aty_resetFilter, R.id.pb_filter, 2}};
        for (int[] row : rows) {
            consumes.findViewById(row[0]).performLongClick();
            idle();
            assertEquals(consumes.getString(row[1]),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString());
            clickInDialog(R.id.tv_confirm);
            assertEquals(consumes.getString(R.string.consume_aty_reset_done), toast());
            assertEquals(100, ((ProgressBar) consumes.findViewById(row[2])).getProgress());
            assertEquals(100, robot.consumables[row[3]]);
        }
        // Each reset touched only its own part.
        assertEquals(62, robot.consumables[0]);
        // Slots 0 and 1 keep their values, so each reset wrote only its own slot.
        assertEquals(75, robot.consumables[1]);
        assertEquals(62, ((ProgressBar) consumes.findViewById(R.id.pb_side)).getProgress());

    }

    @Test
    public void historyListsTheRecordsOrTellsThereAreNone() {
        SettingActivity setting = start(SettingActivity.class);
        // The history row starts HistoryActivity, which is built from that intent and listed after
        // an idle.
        click(setting, R.id.rl_history);
        Intent next = shadowOf(setting).getNextStartedActivity();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, next).setup().get();
        idle();
        ListView list = history.findViewById(R.id.lv_history);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The expected start text is the record's seconds times 1000 as a Date, formatted
        // yyyy-MM-dd HH:mm in the default locale and time zone.
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(1714554000L * 1000));
        assertEquals(start, ((TextView) row.findViewById(R.id.tv_start_time)).getText().toString());
        assertEquals("45 min", ((TextView) row.findViewById(R.id.tv_duration)).getText().toString());
        assertEquals("38 m²", ((TextView) row.findViewById(R.id.tv_clean_area)).getText().toString());
        assertEquals(View.GONE, history.findViewById(R.id.tv_notice).getVisibility());

        // With the robot's history emptied, a new screen lists nothing and shows the notice.
        robot.history.clear();
        HistoryActivity empty = start(HistoryActivity.class);
        assertEquals(0, ((ListView) empty.findViewById(R.id.lv_history)).getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_notice).getVisibility());
    }
}
