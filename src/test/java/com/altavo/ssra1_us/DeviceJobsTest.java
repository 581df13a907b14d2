/*
 * Robolectric tests that drive the robot list, unbinding and adding a robot through real
 * activities, then check views, toasts, dialogs, stored preferences and the next started intent.
 * Every test starts with connected Wi-Fi and coarse location granted. Tests that need a signed-in
 * list call login() before main(), because the list loads while the activity is being created.
 * After each click or start, idle() runs the work posted to the main looper, and idle(seconds)
 * moves the clock forward so the pairing countdown and retry timers fire. Several tests change
 * robotC's owner, waiting flag or subDomainId and read the result back.
 */
package com.altavo.ssra1_us;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.service.ACCloud;
import com.accloud.service.ACException;
import com.accloud.service.ACUserInfo;
import com.altavo.ssra1_us.activity.*;
import com.altavo.ssra1_us.fragment.DeviceFragment;
import com.altavo.ssra1_us.utils.Constants;
import com.altavo.ssra1_us.utils.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: the robot list, unbinding, and adding a robot, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * Used for system services, the permission grant and the SpUtils preferences that the screens
     * read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robot record for physical id SSRA1WAIT03, the one the add flow pairs; tests change its
     * waiting flag or subDomainId and then check its owner.
     */
    private ACCloud.Robot robotC;

    @Before
    public void setUp() {
        // Fetched again for each test, before any test changes it.
        robotC = AC.cloud().robot("SSRA1WAIT03");
        wifi(true);
        // Granted once here so every screen built in a test, including AddActivity, finds the
        // permission already in place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * With on true, installs a connected Wi-Fi network as the active one; with false, clears the
     * active network. The SSID "HomeNet" is set either way, so only connectivity differs, and
     * addRobotCEndToEnd expects that SSID on tv_ssid.
     */
    private void wifi(boolean on) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    private static void idle() {
        // Runs only tasks already due; the looper clock does not move.
        ShadowLooper.idleMainLooper();
    }

    private static void idle(int seconds) {
        // Advances the main-looper clock and runs each delayed task that falls due, which is how
        // the pairing countdown is stepped through.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private void login() {
        // An error callback fails the test at once; the idle() after it runs whatever the login
        // posted to the main looper.
        AC.accountMgr().login("demo@example.com", "demo1234", new PayloadCallback<ACUserInfo>() {
            public void success(ACUserInfo u) { }
            public void error(ACException e) { fail(e.getMessage()); }
        });
        idle();
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and visible; the idle() that
        // follows runs posted work such as the list load.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    private MainActivity main() {
        return start(MainActivity.class, null);
    }

    private Intent next(Activity a, Class<?> expected) {
        // Each call takes one intent off the shadow's queue, so a later call or
        // getNextStartedActivity() checks for a further start. The returned intent is fed to
        // start() to open the next screen.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started, expected " + expected.getSimpleName(), i);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    private static RecyclerView laidOut(Activity a, int id) {
        RecyclerView rv = a.findViewById(id);
        // Without an exact measure and layout the RecyclerView attaches no children and row()
        // would find nothing. Only rows that fit in the 1920 px height become children.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /** The list row showing this name, or null. */
    private static View row(Activity a, String name) {
        // Lays out again on each call, so the rows reflect the adapter's latest data, for example
        // after a refresh or delete.
        RecyclerView rv = laidOut(a, R.id.listView);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View r = rv.getChildAt(i);
            if (name.equals(text(r, R.id.tv_name))) return r;
        }
        return null;
    }

    private static String text(View parent, int id) {
        // Throws if the id is missing or its view is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String state(Activity a, String name) {
        // For a name with no row, row() returns null and this throws, so a missing robot fails the
        // test.
        return text(row(a, name), R.id.tv_state);
    }

    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        // Lets dialogs, toasts and started activities triggered by the click appear before the
        // caller checks them.
        idle();
    }

    /** The add screen as the pairing guide opens it, with location granted and the window focused. */
    private AddActivity addScreen(Intent intent) {
        // Unlike start(), this also reports window focus gained before idling.
        AddActivity a = Robolectric.buildActivity(AddActivity.class, intent).setup().windowFocusChanged(true).get();
        idle();
        return a;
    }

    private void connect(AddActivity a, String pw) {
        ((EditText) a.findViewById(R.id.et_pass)).setText(pw);
        click(a.getWindow().getDecorView(), R.id.bt_connect);
    }

    /**
     * Saves the subdomain choice that SelectActivity_ would store, then opens AddActivity
     * directly, skipping the list and guide screens. The tests that set robotC.subDomainId to 1234
     * rely on it differing from the id saved here.
     */
    private AddActivity guideToAddScreen() {
        SpUtils.saveString(app, SelectActivity_.KEY_SUBDOMAIN, "ssra1");
        SpUtils.saveLong(app, SelectActivity_.KEY_SUBDOMAIN_ID, 6767);
        return addScreen(new Intent(app, AddActivity.class));
    }

    @Test
    public void signedOutShowsAddButtonAndNotice() {
        // No login, so the signed-out layout shows and its add button leads to LoginActivity.
        MainActivity m = main();
        assertEquals(View.VISIBLE, m.findViewById(R.id.bt_add).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.tv_notice).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.listView).getVisibility());
        click(m.getWindow().getDecorView(), R.id.bt_add);
        next(m, LoginActivity.class);
    }

    @Test
    public void listShowsEachRobotWithNameAndState() {
        login();
        MainActivity m = main();
        assertEquals(View.GONE, m.findViewById(R.id.bt_add).getVisibility());
        assertEquals("Online", state(m, "Living room"));
        assertEquals("Offline", state(m, "Bedroom"));
    }

    @Test
    public void pullToRefreshReloadsTheList() {
        login();
        MainActivity m = main();
        // Changed after the first load, so Bedroom reads Online only if the refresh really queries
        // again.
        AC.cloud().robot("SSRA1OFFLINE02").setOnline(true);
        DeviceFragment f = (DeviceFragment) m.getSupportFragmentManager().findFragmentByTag("DeviceFragment");
        android.support.v4.widget.SwipeRefreshLayout srl = m.findViewById(R.id.refreshLayout);
        // Puts the layout in its pulled state so the final assert checks that the fragment clears
        // it.
        srl.setRefreshing(true);
        f.onRefresh(); // what the layout calls when pulled
        idle();
        assertEquals("Online", state(m, "Bedroom"));
        assertFalse(srl.isRefreshing());
    }

    @Test
    public void offlineRobotShowsNoticeInsteadOfMap() throws Exception {
        login();
        MainActivity m = main();
        // Bedroom is offline: the tap shows a dialog, OK dismisses it and no screen opens.
        click(row(m, "Bedroom"), R.id.ll_content);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        click(d.getWindow().getDecorView(), R.id.tv_ok);
        assertFalse(d.isShowing());
        assertNull(shadowOf(m).getNextStartedActivity());

        // Listed online, but the 0x41 query then answers 3807: the row turns offline.
        AC.cloud().robot("SSRA1ONLINE01").setOnline(false);
        DeviceFragment f = (DeviceFragment) m.getSupportFragmentManager().findFragmentByTag("DeviceFragment");
        f.showList();
        // Polls for up to 500 rounds of 20 ms, idling each round so results posted from the pool
        // threads reach the list.
        for (int i = 0; i < 500 && !"Offline".equals(state(m, "Living room")); i++) {
            Thread.sleep(20); // the query runs on the fragment's thread pool
            idle();
        }
        assertEquals("Offline", state(m, "Living room"));
        click(row(m, "Living room"), R.id.ll_content);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(m).getNextStartedActivity());
    }

    @Test
    public void tappingOnlineRobotStoresItsKeysAndOpensMap() {
        login();
        MainActivity m = main();
        // The tap stores the robot's physical id and device id in preferences before MapActivity
        // opens.
        click(row(m, "Living room"), R.id.ll_content);
        next(m, MapActivity.class);
        assertEquals("SSRA1ONLINE01", SpUtils.getString(m, DeviceFragment.KEY_PHYSICALID));
        assertEquals(2001, SpUtils.getLong(m, DeviceFragment.KEY_DEVICEID));
    }

    @Test
    public void deleteMenuUnbindsAndReloads() {
        login();
        MainActivity m = main();
        // Opens the confirmation dialog; confirming unbinds, shows a toast and reloads, leaving
        // only Living room and no users on the robot.
        click(row(m, "Bedroom"), R.id.tv_delete);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_confirm);
        assertEquals("Robot removed", ShadowToast.getTextOfLatestToast());
        assertNull(row(m, "Bedroom"));
        assertNotNull(row(m, "Living room"));
        assertTrue(AC.cloud().robot("SSRA1OFFLINE02").users.isEmpty());
    }

    @Test
    public void addRobotCEndToEnd() {
        login();
        MainActivity m = main();
        click(m.getWindow().getDecorView(), R.id.image_add);
        SelectActivity_ s = start(SelectActivity_.class, next(m, SelectActivity_.class));
        RecyclerView types = laidOut(s, R.id.recyclerView);
        // The type list has one entry for each device_name string; the first entry leads on to the
        // AP guide.
        assertEquals(app.getResources().getStringArray(R.array.device_name).length, types.getAdapter().getItemCount());
        types.findViewHolderForAdapterPosition(0).itemView.performClick();
        ApGuideActivity g = start(ApGuideActivity.class, next(s, ApGuideActivity.class));
        click(g.getWindow().getDecorView(), R.id.bt_next);
        AddActivity a = addScreen(next(g, AddActivity.class));
        assertEquals("HomeNet", text(a.getWindow().getDecorView(), R.id.tv_ssid));
        connect(a, "secret123");
        idle(2); // the robot is found, checked unowned and bound
        assertEquals(1001, robotC.owner);
        Dialog named = ShadowDialog.getLatestDialog();
        ((EditText) named.findViewById(R.id.et_name)).setText("Kitchen");
        click(named.getWindow().getDecorView(), R.id.tv_confirm);
        // Confirming the name makes AddActivity open MainActivity, whose freshly loaded list shows
        // the new robot under that name.
        MainActivity back = start(MainActivity.class, next(a, MainActivity.class));
        assertEquals("Online", state(back, "Kitchen"));
    }

    @Test
    public void wifiPasswordMustBeGiven() {
        // No login needed: both passwords are refused with a toast before any pairing dialog
        // opens, as the null latest dialog shows.
        AddActivity a = guideToAddScreen();
        connect(a, "");
        assertEquals("Enter the password", ShadowToast.getTextOfLatestToast());
        connect(a, "pässwörd");
        assertEquals("The password contains characters that are not allowed", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutWifiTheWifiScreenOpensSettings() {
        // Set before MainActivity starts, so the add button leads to WifiActivity instead of the
        // type list.
        wifi(false);
        login();
        MainActivity m = main();
        click(m.getWindow().getDecorView(), R.id.image_add);
        WifiActivity w = start(WifiActivity.class, next(m, WifiActivity.class));
        click(w.getWindow().getDecorView(), R.id.bt_settings);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(w).getNextStartedActivity().getAction());
    }

    @Test
    public void pairingWithoutRobotEndsOnFailureScreenAfter80s() {
        login();
        // The robot is never found, so pairing runs until the countdown ends.
        robotC.setWaiting(false);
        AddActivity a = guideToAddScreen();
        connect(a, "secret123");
        idle(10);
        // After 10 s the countdown dialog reads 69s and no screen has opened yet.
        assertEquals("69s", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_time));
        assertNull(shadowOf(a).getNextStartedActivity());
        // 71 more seconds make 81 s in all, past the 80 s limit, and BindFailActivity opens; its
        // retry button finishes it.
        idle(71);
        BindFailActivity f = start(BindFailActivity.class, next(a, BindFailActivity.class));
        click(f.getWindow().getDecorView(), R.id.bt_retry);
        assertTrue(f.isFinishing());
    }

    @Test
    public void pairingRetriesUntilTheRobotTurnsUp() {
        login();
        robotC.setWaiting(false);
        AddActivity a = guideToAddScreen();
        connect(a, "secret123");
        idle(6); // first attempt: error 1999 at 5 s, the next one starts 2 s later
        robotC.setWaiting(true);
        // The attempt begun at 7 s now finds the robot and binds it by 9 s.
        idle(3);
        assertEquals(1001, robotC.owner);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_cancel); // left unnamed
        MainActivity back = start(MainActivity.class, next(a, MainActivity.class));
        // Cancelling the name dialog still returns to the list.
        assertEquals("Online", state(back, "SSRA1WAIT03")); // no name: its physical id
    }

    @Test
    public void robotOfAnotherSubdomainIdIsNeverBound() {
        login();
        // The robot is found but never bound; after 81 s its owner is still 0 and the fail screen
        // opens.
        robotC.subDomainId = 1234;
        AddActivity a = guideToAddScreen();
        connect(a, "secret123");
        idle(81);
        assertEquals(0, robotC.owner);
        next(a, BindFailActivity.class);
    }

    @Test
    public void aFailureAfterTheCountdownOpensNoSecondFailScreen() {
        login();
        robotC.subDomainId = 1234; // found and refused every second
        AddActivity a = guideToAddScreen();
        connect(a, "secret123");
        // 64.5 s in, mid-attempt; the failure of that attempt lands after the countdown has ended.
        ShadowLooper.idleMainLooper(64500, TimeUnit.MILLISECONDS);
        robotC.setWaiting(false); // the attempt begun at 64 s fails at 79 s, handled 2 s later
        idle(20);
        next(a, BindFailActivity.class);
        // Only one fail screen started: the late failure opens no second one.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void statusQueriesQueuedBeforeAnUnbindDoNotCrash() throws Exception {
        login();
        MainActivity m = main();
        DeviceFragment f = (DeviceFragment) m.getSupportFragmentManager().findFragmentByTag("DeviceFragment");
        final CountDownLatch busy = new CountDownLatch(1);
        for (int i = 0; i < 3; i++) { // the pool's three threads wait, so the queries queue up
            // Three tasks block on the latch, so the status queries from showList wait in the
            // queue until after the unbind.
            f.poolExecutor.execute(() -> { try { busy.await(); } catch (InterruptedException ignored) { } });
        }
        f.showList(); // two queries queued
        click(row(m, "Bedroom"), R.id.tv_delete);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_confirm);
        final List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on the pool threads are collected here instead of being lost; the
        // saved handler is restored in finally so later tests see the usual one.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            busy.countDown();
            // Waits up to 10 s for the pool to drain; the sleep and idle() after it deliver
            // results posted back to the main thread.
            for (int i = 0; i < 500 && (f.poolExecutor.getActiveCount() > 0 || !f.poolExecutor.getQueue().isEmpty()); i++) {
                Thread.sleep(20);
            }
            Thread.sleep(100);
            idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
        assertEquals(Collections.emptyList(), crashes);
        // The remaining row still gets its status despite the unbind.
        assertEquals("Online", state(m, "Living room"));
    }

    @Test
    public void modelChosenInSelectActivityIsTheOnePaired() {
        SpUtils.saveString(app, SelectActivity_.KEY_SUBDOMAIN, "ssra1"); // an earlier choice
        SelectActivity s = start(SelectActivity.class, null);
        // The earlier saved choice must not win: AddActivity's subdomain field is the x780 one
        // picked on this screen.
        click(s.getWindow().getDecorView(), R.id.rl_x780);
        AddActivity a = addScreen(next(s, AddActivity.class));
        assertEquals(Constants.subdomain_x780, ReflectionHelpers.getField(a, "subdomain"));
    }
}
