/*
 * Tests one robot's clock schedule screen and its error-message log under Robolectric, reading and
 * writing the robot's clock table directly on AC.cloud(). Before each test, setUp signs in and
 * saves the keys the robot's screens read. A test puts a 50-byte table on robot.clocks and opens
 * ClockingActivity_780_ through open(). It then acts through clicks and checks both the bytes
 * written back to the robot and the rows on screen. After each step, show() measures, lays out and
 * draws the whole window so list rows exist and scroll views settle. rows() flattens each row's
 * texts into one string for comparison.
 */
package com.altavo.ssra1_us;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.service.ACCloud;
import com.accloud.service.ACException;
import com.accloud.service.ACUserInfo;
import com.altavo.ssra1_us.activity.ClockingActivity_780_;
import com.altavo.ssra1_us.activity.MapActivity;
import com.altavo.ssra1_us.activity.MsgActivity;
import com.altavo.ssra1_us.activity.SettingActivity;
import com.altavo.ssra1_us.utils.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the schedules of robot A (0x42/0x4a clock table) and the error-message log. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {
    private Context app;
    /**
     * The robot whose clock table and error code the tests set up; the screens' changes to its
     * clocks are read back from here.
     */
    private ACCloud.Robot robot;

    /**
     * Runs before every test, so each one starts signed in with this robot chosen.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        robot = AC.cloud().robot("SSRA1ONLINE01");
        // The callbacks are empty, so a failed sign-in does not stop setUp. The idle below lets
        // the callback run before any test step.
        AC.accountMgr().login("demo@example.com", "demo1234", new PayloadCallback<ACUserInfo>() {
            public void success(ACUserInfo info) {
            }

            public void error(ACException e) {
            }
        });
        // What the device list stores before it opens the robot's screens.
        SpUtils.saveString(app, "KEY_PHYSICALID", "SSRA1ONLINE01");
        SpUtils.saveString(app, "KEY_SUBDOMAIN", "ssra1");
        ShadowLooper.idleMainLooper();
    }

    /** A clock table with each {number, on/off, week, hour, minute} at its slot (number - 1) * 5. */
    private static byte[] table(int[]... slots) {
        // Fifty bytes hold ten five-byte slots, and slots not named stay all zero. Example: {2, 1,
        // 2, 7, 5} lands in bytes 5 to 9. A number above 10 would write past the array.
        byte[] t = new byte[50];
        for (int[] s : slots) {
            for (int j = 0; j < 5; j++) {
                // Each int is cut to a byte, so values above 127 wrap to negative.
                t[(s[0] - 1) * 5 + j] = (byte) s[j];
            }
        }
        return t;
    }

    private static byte[] slot(byte[] t, int number) {
        // Slot n is bytes (n - 1) * 5 up to, but not including, n * 5; slot 3 is bytes 10 to 14.
        return Arrays.copyOfRange(t, (number - 1) * 5, number * 5);
    }

    private Activity open(byte[] clocks) {
        // The table is placed on the robot before the activity is built, since the screen reads it
        // as it starts.
        robot.clocks = clocks;
        return show(Robolectric.buildActivity(ClockingActivity_780_.class).setup().get());
    }

    private static <T extends Activity> T show(T a) {
        // Idling first lets posted work, such as cloud answers, update the views before they are
        // measured.
        ShadowLooper.idleMainLooper();
        View decor = a.getWindow().getDecorView();
        int w = a.getResources().getDisplayMetrics().widthPixels, h = a.getResources().getDisplayMetrics().heightPixels;
        // The decor is measured and laid out at full screen size. Without this, RecyclerView would
        // create no rows, and widths such as the delete menu's would read as zero.
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        // A frame: scroll views move on to where a smooth scroll ends.
        decor.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
        return a;
    }

    private static void click(Activity a, int id) {
        // performClick runs the listener at once; show() then lays out and draws so the result can
        // be read.
        a.findViewById(id).performClick();
        show(a);
    }

    /** The visible texts of each row of a list, e.g. "07:05 Every Tuesday On". */
    private static List<String> rows(Activity a, int listId) {
        List<String> rows = new ArrayList<>();
        ViewGroup list = a.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            texts(list.getChildAt(i), sb);
            rows.add(sb.toString().trim());
        }
        return rows;
    }

    private static void texts(View v, StringBuilder sb) {
        // Delete-menu texts are skipped so a row reads only its time, days and state. Texts are
        // collected depth-first, each followed by a space, and the caller trims the last space.
        if (v instanceof TextView && v.getId() != R.id.tv_delete) {
            sb.append(((TextView) v).getText()).append(' ');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    private static View row(Activity a, int index, int id) {
        // The index counts the list's laid-out children, so the screen must have been shown first.
        return ((ViewGroup) a.findViewById(R.id.clock_list)).getChildAt(index).findViewById(id);
    }

    private static boolean shown(Activity a, int id) {
        // isShown is false when the view or any of its parents is not visible, unlike a check of
        // the view's own visibility alone.
        return a.findViewById(id).isShown();
    }

    private static void setTime(Activity a, int hour, int minute) {
        TimePicker picker = a.findViewById(R.id.timePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    /**
     * The week byte is a bit mask, read by the rows as 2 for Tuesday and 32 for Saturday. Because
     * slot 6 is off, the open-all switch starts unselected.
     */
    @Test
    public void listsTheRobotsClocksAndSkipsEmptySlots() {
        // Slot 4 has a number and a time but week 0: an empty slot.
        Activity a = open(table(new int[]{2, 1, 2, 7, 5}, new int[]{4, 1, 0, 10, 0}, new int[]{6, 0, 32, 18, 30}));
        assertEquals(Arrays.asList("07:05 Every Tuesday On", "18:30 Every Saturday Off"), rows(a, R.id.clock_list));
        assertFalse(shown(a, R.id.tv_noRecord));
        assertTrue(shown(a, R.id.tv_open_all));
        assertFalse(a.findViewById(R.id.tv_open_all).isSelected());

        // The row switch sends the table with that clock switched on; now all are on.
        row(a, 1, R.id.tv_clock_switch).performClick();
        show(a);
        // Only byte 1 of slot 6, the on/off byte, changes: from 0 to 1.
        assertArrayEquals(new byte[]{6, 1, 32, 18, 30}, slot(robot.clocks, 6));
        assertEquals("18:30 Every Saturday On", rows(a, R.id.clock_list).get(1));
        assertTrue(a.findViewById(R.id.tv_open_all).isSelected());
        assertEquals(app.getString(R.string.schedule_all_on), ((TextView) a.findViewById(R.id.tv_status)).getText());
    }

    @Test
    public void addsAClockForOneWeekdayAtItsSlot() {
        // An all-zero table holds no clock, so the no-record notice is shown.
        Activity a = open(new byte[50]);
        assertTrue(shown(a, R.id.tv_noRecord));
        click(a, R.id.bt_add);
        assertTrue(shown(a, R.id.layout_edit_clock));
        setTime(a, 21, 5);
        // Without a day, save does nothing.
        click(a, R.id.tv_save);
        assertArrayEquals(new byte[50], robot.clocks);
        click(a, R.id.rl_repeat);
        click(a, R.id.image_wed);
        assertEquals("Every Wednesday", ((TextView) a.findViewById(R.id.tv_days)).getText().toString());
        click(a, R.id.tv_save);

        // Wednesday is bit 4 and slot 3, bytes 10..14; the robot's clock was set too (0x4c).
        assertArrayEquals(new byte[]{3, 1, 4, 21, 5}, slot(robot.clocks, 3));
        // The time sent to the robot is only checked for having been set.
        assertNotNull(robot.time);
        assertTrue(shown(a, R.id.layout_clock_list));
        assertEquals(Arrays.asList("21:05 Every Wednesday On"), rows(a, R.id.clock_list));
    }

    @Test
    public void editsAClockKeepingItsOnOffState() {
        // Slot 1 is an off Monday clock (week 1) and slot 5 an on Friday clock (week 16).
        Activity a = open(table(new int[]{1, 0, 1, 8, 0}, new int[]{5, 1, 16, 9, 0}));
        // An add left by Cancel does not turn the edit into an add.
        click(a, R.id.bt_add);
        click(a, R.id.tv_cancel);
        // Tapping the first row's content opens that clock for editing; show() then lets the
        // editor fill in.
        row(a, 0, R.id.rl_content).performClick();
        show(a);
        assertEquals("Every Monday", ((TextView) a.findViewById(R.id.tv_days)).getText().toString());
        setTime(a, 10, 30);
        click(a, R.id.rl_repeat);
        // One clock per weekday: Friday has one, so it cannot be picked.
        assertTrue(a.findViewById(R.id.image_mon).isSelected());
        assertFalse(a.findViewById(R.id.image_fri).isEnabled());
        click(a, R.id.image_sun);
        click(a, R.id.tv_save);

        // Moving the clock to Sunday clears slot 1 down to its number and writes slot 7 with week
        // 64 and the new time. The off state (0) carries over.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0}, slot(robot.clocks, 1));
        assertArrayEquals(new byte[]{7, 0, 64, 10, 30}, slot(robot.clocks, 7));
        // Rows follow slot order: Friday (slot 5) comes before Sunday (slot 7).
        assertEquals(Arrays.asList("09:00 Every Friday On", "10:30 Every Sunday Off"), rows(a, R.id.clock_list));
    }

    @Test
    public void deletesAClockFromItsSwipeMenu() {
        Activity a = open(table(new int[]{4, 1, 8, 6, 45}));
        assertEquals(1, rows(a, R.id.clock_list).size());
        // A swipe past half the menu's width snaps the menu open.
        HorizontalScrollView hsv = (HorizontalScrollView) row(a, 0, R.id.hsv_clock);
        int menu = row(a, 0, R.id.tv_delete).getWidth();
        // Two thirds of the menu's width is past its halfway point, so on release the row should
        // snap fully open.
        hsv.scrollTo(menu * 2 / 3, 0);
        // Only a finger lift is dispatched; the scroll set just before takes the place of a drag.
        hsv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 500, 10, 0));
        // One second of looper time lets the snap's posted steps run before the scroll offset is
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        show(a);
        assertEquals(menu, hsv.getScrollX());
        row(a, 0, R.id.tv_delete).performClick();
        show(a);
        // Byte 17 is slot 4's week byte, (4 - 1) * 5 + 2, and zero there marks the slot empty.
        assertEquals(0, robot.clocks[17]);
        assertTrue(shown(a, R.id.tv_noRecord));
        assertFalse(shown(a, R.id.rl_open));
    }

    @Test
    public void switchesAllClocksOffAndOn() {
        // Slot 5 is on but has week 0, so it is empty and not listed.
        Activity a = open(table(new int[]{1, 1, 1, 8, 0}, new int[]{3, 1, 4, 9, 0}, new int[]{5, 1, 0, 0, 0}));
        assertTrue(a.findViewById(R.id.tv_open_all).isSelected());
        click(a, R.id.tv_open_all);
        // Bytes 1 and 11 are the on/off bytes of slots 1 and 3; byte 21 is slot 5's.
        assertEquals(0, robot.clocks[1]);
        assertEquals(0, robot.clocks[11]);
        assertEquals("empty slots stay as they are", 1, robot.clocks[21]);
        assertFalse(a.findViewById(R.id.tv_open_all).isSelected());
        assertEquals(Arrays.asList("08:00 Every Monday Off", "09:00 Every Wednesday Off"), rows(a, R.id.clock_list));

        // A second tap switches the listed clocks back on.
        click(a, R.id.tv_open_all);
        assertEquals(1, robot.clocks[1]);
        assertEquals(1, robot.clocks[11]);
        assertTrue(a.findViewById(R.id.tv_open_all).isSelected());
    }

    @Test
    public void sevenClocksAreTheLimit() {
        byte[] t = new byte[50];
        for (int n = 1; n <= 7; n++) {
            // Clock n sits at slot n with week bit 1 << (n - 1), so there is one clock per
            // weekday, from 1 for Monday up to 64 for Sunday, each on at 08:00.
            System.arraycopy(new byte[]{(byte) n, 1, (byte) (1 << (n - 1)), 8, 0}, 0, t, (n - 1) * 5, 5);
        }
        Activity a = open(t);
        assertEquals(7, ((RecyclerView) a.findViewById(R.id.clock_list)).getAdapter().getItemCount());
        // With seven clocks, add shows the limit toast instead of opening the editor.
        click(a, R.id.bt_add);
        assertEquals(app.getString(R.string.clock_aty_appointment_limit), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(a, R.id.layout_edit_clock));
    }

    @Test
    public void zhiyitestRobotsReachTheSameScheduleScreen() {
        // The subdomain saved in setUp is replaced so the map and settings screens open for
        // zhiyitest.
        SpUtils.saveString(app, "KEY_SUBDOMAIN", "zhiyitest");
        MapActivity map = show(Robolectric.buildActivity(MapActivity.class).setup().get());
        click(map, R.id.image_clock);
        // The click only asks to start the next activity. Robolectric records that intent, which
        // is checked here and later used to open the schedule screen.
        Intent started = shadowOf(map).getNextStartedActivity();
        assertEquals(ClockingActivity_780_.class.getName(), started.getComponent().getClassName());
        SettingActivity setting = show(Robolectric.buildActivity(SettingActivity.class).setup().get());
        click(setting, R.id.rl_timing);
        assertEquals(ClockingActivity_780_.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        // The seed gives robot A one clock: Tuesday at 09:30, in slot 2.
        Activity a = show(Robolectric.buildActivity(ClockingActivity_780_.class, started).setup().get());
        assertEquals(Arrays.asList("09:30 Every Tuesday On"), rows(a, R.id.clock_list));
    }

    private MsgActivity msg(Intent intent) {
        return show(Robolectric.buildActivity(MsgActivity.class, intent).setup().get());
    }

    /** The robot reports an error; on its control screen the user taps the error bar's text. */
    private MsgActivity tapError(int code) {
        // The code is set before the map screen is built, so the screen opens its error popup as
        // it starts.
        robot.setErrorCode(code);
        MapActivity map = show(Robolectric.buildActivity(MapActivity.class).setup().get());
        // The error bar is the most recent popup window. Tapping its text starts the message
        // screen, whose recorded intent opens it here.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_error).performClick();
        return msg(shadowOf(map).getNextStartedActivity());
    }

    @Test
    public void errorLogStoresEachTappedErrorAndListsThemAll() {
        tapError(0x21);
        MsgActivity a = tapError(0x91);
        List<String> rows = rows(a, R.id.listView);
        // Each row begins with a date and a time to the minute, followed by the error's text from
        // resources, so the match does not depend on when the test ran.
        String time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d ";
        assertEquals(2, rows.size());
        // Rows follow the order in which the errors were tapped: 0x21 first, then 0x91.
        assertTrue(rows.get(0), rows.get(0).matches(time + Pattern.quote(app.getString(R.string.adapter_error_td))));
        assertTrue(rows.get(1), rows.get(1).matches(time + Pattern.quote(app.getString(R.string.adapter_error_ljx))));
        assertFalse(shown(a, R.id.tv_notice));

        // From the main screen it only lists: nothing is added.
        a = msg(new Intent(app, MsgActivity.class).putExtra("isFromMain", true));
        // Both earlier entries are still listed, so the log outlives the activities that wrote it.
        assertEquals(2, rows(a, R.id.listView).size());
    }

    @Test
    public void emptyErrorLogShowsTheNotice() {
        // No error is tapped in this test, so the log starts empty.
        MsgActivity a = msg(new Intent(app, MsgActivity.class).putExtra("isFromMain", true));
        assertTrue(shown(a, R.id.tv_notice));
        assertFalse(shown(a, R.id.listView));
    }
}
