/*
 * Drives MainActivity under Robolectric, with sign-in going through AC's account manager and robot
 * firmware set directly on AC.cloud(). The tests cover the bottom tabs, the update badge and its
 * popup, and leaving with back. Any login() has to run before the activity is built, because the
 * badge tests expect the robots to be checked as the screen starts. Each test builds the screen
 * with start() or an ActivityController, then idles the main looper so that posted work and cloud
 * answers land before anything is asserted. Changing a robot's firmware before a start or a
 * pause/resume decides which robots count as due.
 */
package com.altavo.ssra1_us;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.service.ACException;
import com.accloud.service.ACUserInfo;
import com.altavo.ssra1_us.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: tabs, the firmware-update popup with its badge, and leaving with back. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Signs in the account the badge tests rely on. A failed sign-in fails the test at once
     * through the error callback.
     */
    private static void login() {
        login("demo@example.com", "demo1234");
    }

    /**
     * Calls the account manager's login, then idles the main looper so the callback has run before
     * the caller goes on. Without the idle, the session might not yet be set when the activity is
     * built.
     */
    private static void login(String email, String password) {
        AC.accountMgr().login(email, password, new PayloadCallback<ACUserInfo>() {
            @Override public void success(ACUserInfo info) { }
            // This throw happens while the looper is idled below, so a wrong password or an
            // unknown account stops the test there.
            @Override public void error(ACException e) { throw new AssertionError(e.getMessage()); }
        });
        ShadowLooper.idleMainLooper();
    }

    private static MainActivity start() {
        // setup() takes the activity through create, start and resume, so the screen is fully up
        // before the loop below lets its queued work finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the device list and the firmware checks answer on the main thread, partly via a pool
        for (int i = 0; i < 5; i++) {
            // Five steps of 100 ms move the looper clock 500 ms in total, so delayed posts within
            // that span run. A single idle with no time would run only what is already due.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return activity;
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A fragment counts only when it is found by its tag, is added and is not hidden. A hidden but
     * still added fragment therefore reads as not shown.
     */
    private static boolean shown(MainActivity a, String tag) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isAdded() && !f.isHidden();
    }

    /**
     * Gives the popup window most recently shown in the app, as recorded by the shadow
     * application.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The names in the popup's list, laid out as the popup shows them. */
    private static String rows(PopupWindow pop) {
        // RecyclerView creates no child rows until it is measured and laid out, so the list first
        // gets an exact 1000 by 800 pixel box. Rows that fall past that height are not read.
        RecyclerView list = pop.getContentView().findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 800);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's update name is followed by ';', so one robot gives "Living room;" and an
            // empty list gives "".
            sb.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_update_name)).getText()).append(';');
        }
        return sb.toString();
    }

    /**
     * Signed out, the device tab is the one shown first: its title, its selected label and the add
     * icon are checked, and the personal fragment stays hidden.
     */
    @Test
    public void opensOnTheDeviceTab() {
        MainActivity a = start();
        assertEquals("My robots", text(a, R.id.tv_title));
        assertTrue(shown(a, MainActivity.DEV_FRAGMENT_TAG));
        assertFalse(shown(a, MainActivity.PER_FRAGMENT_TAG));
        assertTrue(a.findViewById(R.id.tv_device).isSelected());
        assertFalse(a.findViewById(R.id.tv_personal).isSelected());
        assertEquals(View.VISIBLE, a.findViewById(R.id.image_add).getVisibility());
    }

    @Test
    public void tabsSwapFragmentsTitleAndAddIcon() {
        MainActivity a = start();
        // performClick runs the tab's listener at once. The idle after it lets any fragment change
        // settle before the checks.
        a.findViewById(R.id.rl_personal).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Personal center", text(a, R.id.tv_title));
        assertTrue(shown(a, MainActivity.PER_FRAGMENT_TAG));
        assertFalse(shown(a, MainActivity.DEV_FRAGMENT_TAG));
        assertTrue(a.findViewById(R.id.image_personal).isSelected());
        assertFalse(a.findViewById(R.id.image_device).isSelected());
        // The add icon belongs to the device tab only: it is GONE here and VISIBLE again after
        // returning.
        assertEquals(View.GONE, a.findViewById(R.id.image_add).getVisibility());

        // tapping the tab already shown changes nothing
        a.findViewById(R.id.rl_personal).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Personal center", text(a, R.id.tv_title));
        assertTrue(shown(a, MainActivity.PER_FRAGMENT_TAG));

        a.findViewById(R.id.rl_device).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("My robots", text(a, R.id.tv_title));
        assertTrue(shown(a, MainActivity.DEV_FRAGMENT_TAG));
        assertFalse(shown(a, MainActivity.PER_FRAGMENT_TAG));
        assertTrue(a.findViewById(R.id.tv_device).isSelected());
        assertEquals(View.VISIBLE, a.findViewById(R.id.image_add).getVisibility());
    }

    @Test
    public void bellListsTheRobotsDueForAnUpdateWithTheBadgeCount() {
        login();
        MainActivity a = start();
        // Living room runs 1.0.0 < 1.1.0; Bedroom is up to date
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_point).getVisibility());
        assertEquals("1", text(a, R.id.tv_point));
        // The popup has already opened on its own during start(), with no tap on the bell.
        PopupWindow pop = popup();
        assertNotNull("the popup opens by itself once", pop);
        assertTrue(pop.isShowing());
        // Dismissing the popup first means the bell's click below opens it again, and its list is
        // then read.
        pop.dismiss();
        ShadowLooper.idleMainLooper();

        a.findViewById(R.id.image_news).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(popup().isShowing());
        View content = popup().getContentView();
        assertEquals(View.VISIBLE, content.findViewById(R.id.recyclerView).getVisibility());
        // rows() also lays the list out, which the row tap below needs: getChildAt(0) finds no row
        // in a list that was never laid out.
        assertEquals("Living room;", rows(popup()));

        // tapping a row turns to the pages that explain the update
        ((RecyclerView) content.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // The click is handled at once, with no idle, so the list is already hidden and the pager
        // and its nav are shown.
        assertEquals(View.GONE, content.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.viewPager).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.ll_nav).getVisibility());
    }

    @Test
    public void badgeCountsEveryRobotDueAndPopupShowsPagesWhenNoneIs() {
        login();
        // Lowering the second robot's firmware before the screen starts makes two robots due. The
        // badge reads 2 and the list holds both names in that order.
        AC.cloud().robot("SSRA1OFFLINE02").firmware = "1.0.0";
        MainActivity a = start();
        assertEquals("2", text(a, R.id.tv_point));
        assertEquals("Living room;Bedroom;", rows(popup()));

        // signed out, no robot is checked: the bell shows the pages instead of a list
        popup().dismiss();
        // Logging out clears the session, so a screen built afterwards checks no robot and shows
        // no badge.
        AC.accountMgr().logout();
        MainActivity b = start();
        assertEquals(View.GONE, b.findViewById(R.id.tv_point).getVisibility());
        b.findViewById(R.id.image_news).performClick();
        ShadowLooper.idleMainLooper();
        View content = popup().getContentView();
        assertTrue(popup().isShowing());
        assertEquals(View.GONE, content.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.viewPager).getVisibility());
    }

    @Test
    public void badgeGoesWhenARefreshFindsNoRobotDue() {
        login();
        // A controller keeps hold of the same activity so it can be paused and resumed later. One
        // 500 ms idle lets the startup checks answer.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("1", text(c.get(), R.id.tv_point));
        popup().dismiss();
        // The only due robot is raised to the newest firmware, so the next check finds none.
        AC.cloud().robot("SSRA1ONLINE01").firmware = "1.1.0";
        c.pause().resume(); // the device tab lists the robots again and each is checked
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The refresh must remove the badge rather than keep the old count of 1.
        assertEquals(View.GONE, c.get().findViewById(R.id.tv_point).getVisibility());
    }

    @Test
    public void logOutForgetsTheRobotsDueAndTheNextAccountSeesOnlyItsOwn() {
        login();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("1", text(c.get(), R.id.tv_point));
        popup().dismiss();
        c.get().findViewById(R.id.rl_personal).performClick();
        // The exit row opens a confirmation dialog, and confirming it through the latest dialog
        // signs the user out.
        c.get().findViewById(R.id.rl_exit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        c.pause().resume(); // back from the log-in screen
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, c.get().findViewById(R.id.tv_point).getVisibility());
        c.get().findViewById(R.id.image_news).performClick();
        // Signed out, the bell shows the pages with the list hidden, so no robot from the earlier
        // account carries over.
        assertEquals(View.GONE, popup().getContentView().findViewById(R.id.recyclerView).getVisibility());
        popup().dismiss();

        // A second account signs in. After the resume, only its own due robot, "Living room", is
        // listed.
        login("guest@example.com", "guest1234");
        c.pause().resume();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        c.get().findViewById(R.id.image_news).performClick();
        assertEquals("Living room;", rows(popup()));
    }

    /**
     * The back handling uses the real clock, so this test sleeps for over two seconds.
     */
    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws InterruptedException {
        MainActivity a = start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press is consumed (onKeyDown returns true) and only shows the hint toast, so
        // the activity keeps running.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // the screen reads the wall clock: a second press after 2 s only hints again
        Thread.sleep(2100);
        // Resetting the toasts makes the next check see only the toast from the second press.
        ShadowToast.reset();
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // A third press right after the second falls within two seconds of it, so the activity
        // finishes.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
    }
}
