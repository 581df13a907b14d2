/*
 * Robolectric tests that drive the account screens (log in, sign-up, password reset, the personal
 * tab and feedback) by clicking real views, then check toasts, started intents and the data that
 * AC.accountMgr(), AC.bindMgr() and AC.cloud() report. Every click and activity start is followed
 * by idling the main looper, so posted work and callbacks have finished before an assertion runs.
 * A multi-screen flow is followed by starting each screen from the intent the previous one fired.
 * Static state that outlives a test, such as the personal tab's tap flag and the default locale,
 * is reset before or after use.
 */
package com.altavo.ssra1_us;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.*;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.service.*;
import com.altavo.ssra1_us.activity.*;
import com.altavo.ssra1_us.fragment.PersonalFragment;
import com.altavo.ssra1_us.utils.SpUtils;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.activity.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The account and personal-tab jobs (issue 4), each run from its start screen against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Application context used for string lookups, preference writes, asset reads and permission
     * grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A static flag: an avatar or scan tap in an earlier test would stop the next device list load. */
    @Before
    public void clearTapFlag() { PersonalFragment.isClick = false; }

    /**
     * Runs everything queued on the main looper now; the helpers call it after each action so
     * results are visible to the next assertion.
     */
    private static void idle() { ShadowLooper.idleMainLooper(); }
    private String str(int id) { return app.getString(id); }
    private static String toast() { return ShadowToast.getTextOfLatestToast(); }
    private static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }
    /**
     * Clicks the view with this id anywhere under the given root, then idles; a missing id throws
     * NullPointerException, failing the test at that step.
     */
    private static void click(View root, int id) { root.findViewById(id).performClick(); idle(); }
    private static void click(Activity a, int id) { click(a.getWindow().getDecorView(), id); }
    /**
     * Takes the next intent the activity passed to startActivity, or null if none is pending; each
     * call consumes one, so a null result proves a click went nowhere.
     */
    private static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }
    /**
     * setup() takes the activity through create, start, post-create, resume and visible; the idle
     * that follows lets anything those callbacks posted complete before the caller reads views.
     */
    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }
    private static <T extends Activity> T start(Class<T> cls) { return start(cls, null); }

    /** A callback that keeps the result (null on error). */
    static class Result<T> extends PayloadCallback<T> {
        /**
         * Stays null when error() is called, so a failed call shows up as a NullPointerException
         * where the test reads the value.
         */
        T value;
        public void success(T t) { value = t; }
        public void error(ACException e) {}
    }

    /**
     * Starts a login and idles so the callback has run; the outcome is not returned, so callers
     * check AC.accountMgr().isLogin() instead.
     */
    private static void login(String email, String pass) {
        AC.accountMgr().login(email, pass, new Result<>());
        idle();
    }

    /**
     * Linear search of AC.cloud().accounts by exact email; null when nothing matches, so a caller
     * that dereferences it fails at once.
     */
    private static ACCloud.Account account(String email) {
        for (ACCloud.Account a : AC.cloud().accounts) if (a.email.equals(email)) return a;
        return null;
    }

    /** The main screen on its personal tab. */
    private MainActivity personalTab() {
        // Every call starts a fresh MainActivity, which is how tests check what a new start shows.
        MainActivity main = start(MainActivity.class);
        click(main, R.id.rl_personal);
        return main;
    }

    /** The personal tab's own view (ids like tv_name also occur in the device list). */
    private static View tab(MainActivity main) {
        // findFragmentByTag returns null before the personal fragment is added, so this throws
        // unless personalTab() ran first.
        return main.getSupportFragmentManager().findFragmentByTag(MainActivity.PER_FRAGMENT_TAG).getView();
    }

    /**
     * Row count of the device list's RecyclerView adapter, which is the number of robots the
     * signed-in account sees.
     */
    private static int robotsListed(Activity main) {
        return ((RecyclerView) main.findViewById(R.id.listView)).getAdapter().getItemCount();
    }

    /**
     * Takes the newest log line under the ACAccountMgr tag, checks that it names the email, and
     * returns its last six characters as the code; a message ending in 482913 yields 482913. With
     * no such log, get(-1) throws.
     */
    private static String lastCode(String email) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ACAccountMgr");
        String msg = logs.get(logs.size() - 1).msg;
        assertTrue(msg.contains(email));
        return msg.substring(msg.length() - 6);
    }

    private static Dialog dialog() { return ShadowDialog.getLatestDialog(); }
    /**
     * Root view of the latest dialog's window, found through one of its children, so click(root,
     * id) searches inside that dialog rather than the activity.
     */
    private static View inDialog(int id) { return dialog().findViewById(id).getRootView(); }
    private static String txt(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }
    /**
     * Name of the asset the PDF view loaded, for example agree_en.pdf.
     */
    private static String pdf(Activity p) { return ((PDFView) p.findViewById(R.id.pdfView)).getLoadedAsset(); }
    /**
     * Compares the target class of a started intent; a null intent throws, so this also asserts
     * that something was started.
     */
    private static void assertOpens(Class<?> c, Intent i) { assertEquals(c.getName(), i.getComponent().getClassName()); }

    @Test
    public void logIn() {
        LoginActivity login = start(LoginActivity.class);
        // Email is checked before password, and a wrong password leaves the user signed out.
        click(login, R.id.bt_login);
        assertEquals(str(R.string.feedback_aty_input_email), toast());
        type(login, R.id.et_email, "demo@example.com");
        click(login, R.id.bt_login);
        assertEquals(str(R.string.login_aty_input_pw), toast());
        type(login, R.id.et_pass, "wrong123");
        click(login, R.id.bt_login);
        assertEquals(str(R.string.login_aty_login_fail), toast());
        assertFalse(AC.accountMgr().isLogin());

        // Both links open the first sign-up step and only the IS_RESETPW extra tells them apart;
        // the defaults given to getBooleanExtra are the opposite of the expected values, so a
        // missing extra fails.
        click(login, R.id.tv_register);
        Intent reg = next(login);
        assertOpens(RegisterActivity1.class, reg);
        assertFalse(reg.getBooleanExtra("IS_RESETPW", true));
        click(login, R.id.tv_forget);
        assertTrue(next(login).getBooleanExtra("IS_RESETPW", false));

        // With the right password the login screen finishes and hands over to MainActivity, whose
        // device list shows two robots for this account.
        type(login, R.id.et_pass, "demo1234");
        click(login, R.id.bt_login);
        assertTrue(AC.accountMgr().isLogin());
        assertTrue(login.isFinishing());
        Intent main = next(login);
        assertOpens(MainActivity.class, main);
        assertEquals(2, robotsListed(start(MainActivity.class, main)));
    }

    @Test
    public void registerNewAccount() {
        RegisterActivity1 r1 = start(RegisterActivity1.class);
        type(r1, R.id.tv_ssid, "new@example.com");
        click(r1, R.id.bt_next);
        // The address is accepted only after both the agreement and the policy are ticked, and
        // each unticked box gives its own toast in this order.
        assertEquals(str(R.string.read_user_agreement), toast());
        click(r1, R.id.image_agreement);
        click(r1, R.id.bt_next);
        assertEquals(str(R.string.agree_private_policy), toast());
        click(r1, R.id.image_policy);
        click(r1, R.id.bt_next);
        Intent toR2 = next(r1);
        // The address travels to step two as the str_email extra.
        assertEquals("new@example.com", toR2.getStringExtra("str_email"));

        RegisterActivity2 r2 = start(RegisterActivity2.class, toR2);
        // Asking for a code writes the log line the code is read from, so lastCode must run after
        // this click.
        click(r2, R.id.tv_gainCode);
        assertEquals(str(R.string.register2_aty_obtain_suc), toast());
        type(r2, R.id.et_code, lastCode("new@example.com"));
        type(r2, R.id.et_pass, "newpass1");
        click(r2, R.id.bt_connect);
        assertOpens(MainActivity.class, next(r2));
        assertTrue(AC.accountMgr().isLogin());
        // Logging out and back in with the chosen password proves the account was stored with it,
        // not merely signed in once.
        AC.accountMgr().logout();
        login("new@example.com", "newpass1");
        assertTrue(AC.accountMgr().isLogin());
    }

    @Test
    public void resetPassword() {
        // In reset mode the agreement boxes are hidden, and nothing has to be ticked before going
        // on.
        RegisterActivity1 r1 = start(RegisterActivity1.class, new Intent().putExtra("IS_RESETPW", true));
        assertEquals(View.GONE, r1.findViewById(R.id.ll_agreement).getVisibility());
        type(r1, R.id.tv_ssid, "demo@example.com");
        click(r1, R.id.bt_next);
        Intent toR2 = next(r1);
        assertTrue(toR2.getBooleanExtra("IS_RESETPW", false));

        RegisterActivity2 r2 = start(RegisterActivity2.class, toR2);
        assertEquals(str(R.string.register2_aty_reset_pw), txt(r2.getWindow().getDecorView(), R.id.tv_title));
        click(r2, R.id.tv_gainCode);
        type(r2, R.id.et_code, lastCode("demo@example.com"));
        type(r2, R.id.et_pass, "fresh999");
        click(r2, R.id.bt_connect);
        assertEquals(str(R.string.register2_aty_reset_suc), toast());
        assertOpens(MainActivity.class, next(r2));
        // The old password must now fail and the new one succeed, showing that the reset replaced
        // the stored password.
        AC.accountMgr().logout();
        login("demo@example.com", "demo1234");
        assertFalse(AC.accountMgr().isLogin());
        login("demo@example.com", "fresh999");
        assertTrue(AC.accountMgr().isLogin());
    }

    /** Email checks, and the registered / unknown address branches of both modes. */
    @Test
    public void emailRules() {
        RegisterActivity1 r1 = start(RegisterActivity1.class);
        click(r1, R.id.bt_next);
        assertEquals(str(R.string.feedback_aty_input_email), toast());
        // Each malformed address must be refused; it is passed as the assertion message so a
        // failure names it.
        for (String bad : new String[]{"demo@", "demo@example", "de mo@example.com"}) {
            type(r1, R.id.tv_ssid, bad);
            click(r1, R.id.bt_next);
            assertEquals(bad, str(R.string.register1_aty_email_wrong), toast());
        }
        // Both boxes are ticked first so the toast comes from the already-registered check, not
        // the agreement check.
        click(r1, R.id.image_agreement);
        click(r1, R.id.image_policy);
        type(r1, R.id.tv_ssid, "demo@example.com");
        click(r1, R.id.bt_next);
        assertEquals(str(R.string.register1_aty_email_registered), toast());
        // No intent may be pending, so a refused address stays on step one.
        assertNull(next(r1));

        // Reset mode reverses the rule: an address without an account is refused.
        RegisterActivity1 reset = start(RegisterActivity1.class, new Intent().putExtra("IS_RESETPW", true));
        type(reset, R.id.tv_ssid, "nobody@example.com");
        click(reset, R.id.bt_next);
        assertEquals(str(R.string.register1_aty_unknow_address), toast());
        assertNull(next(reset));
    }

    /** Code and password checks of the second step. */
    @Test
    public void codeAndPasswordRules() {
        // Step two is started directly with only the email extra; with both fields empty the code
        // check answers first.
        RegisterActivity2 r2 = start(RegisterActivity2.class, new Intent().putExtra("str_email", "new@example.com"));
        click(r2, R.id.bt_connect);
        assertEquals(str(R.string.register2_aty_input_code), toast());
        type(r2, R.id.et_code, "000000");
        // Three malformed passwords, each refused with the same reg_aty_error_char toast although
        // a code is filled in.
        for (String bad : new String[]{"abc12", "has space", "pässwort1"}) {
            type(r2, R.id.et_pass, bad);
            click(r2, R.id.bt_connect);
            assertEquals(bad, str(R.string.reg_aty_error_char), toast());
        }
        click(r2, R.id.tv_gainCode);
        String code = lastCode("new@example.com");
        // Types a code sure to differ from the one sent: 111111 if the real code is 000000,
        // otherwise 000000.
        type(r2, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        // This password passes the character check, so the wrong-code toast is what remains.
        type(r2, R.id.et_pass, "Pass_w0rd!");
        click(r2, R.id.bt_connect);
        assertEquals(str(R.string.register2_aty_code_wrong), toast());
        assertFalse(AC.accountMgr().isLogin());
    }

    /** After a code is sent, "get code" stays locked for 3 minutes, also when the screen is reopened. */
    @Test
    public void codeLock() {
        Intent intent = new Intent().putExtra("str_email", "new@example.com");
        RegisterActivity2 r2 = start(RegisterActivity2.class, intent);
        TextView gain = r2.findViewById(R.id.tv_gainCode);
        assertTrue(gain.isClickable());
        click(r2, R.id.tv_gainCode);
        assertFalse(gain.isClickable());
        assertEquals(str(R.string.register2_aty_send), gain.getText().toString());

        // A second screen for the same address starts locked as well, so the lock does not depend
        // on the first screen's instance.
        TextView again = start(RegisterActivity2.class, intent).findViewById(R.id.tv_gainCode);
        assertFalse(again.isClickable());
        // Still locked after 179 s and free after 181 s, on the reopened screen and the first one
        // alike, so the lock ends between those two marks.
        ShadowLooper.idleMainLooper(179, TimeUnit.SECONDS);
        assertFalse(again.isClickable());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(again.isClickable() && gain.isClickable());
        assertEquals(str(R.string.register2_aty_obtain_code), again.getText().toString());

        // A code sent 150 s ago leaves 30 s of lock.
        SpUtils.saveLong(app, "new@example.comregistersend_time", System.currentTimeMillis() - 150000);
        // The send time is stored in milliseconds under the email followed by registersend_time;
        // set 150000 ms back, the lock has 30 s left, so the screen is still locked after 28 s and
        // free after 31.
        TextView resumed = start(RegisterActivity2.class, intent).findViewById(R.id.tv_gainCode);
        ShadowLooper.idleMainLooper(28, TimeUnit.SECONDS);
        assertFalse(resumed.isClickable());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(resumed.isClickable());

        // Left for the mail while the code is sent: back after the lock, the code can be asked again.
        ActivityController<RegisterActivity2> away =
                Robolectric.buildActivity(RegisterActivity2.class, new Intent().putExtra("str_email", "mail@example.com")).setup();
        click(away.get(), R.id.tv_gainCode);
        assertFalse(away.get().findViewById(R.id.tv_gainCode).isClickable());
        // Stopped while locked, the screen is idled past the lock and its stored send time moved
        // 181 s back, so on restart it must unlock after one idle.
        away.pause().stop();
        ShadowLooper.idleMainLooper(181, TimeUnit.SECONDS);
        SpUtils.saveLong(app, "mail@example.comregistersend_time", System.currentTimeMillis() - 181000);
        away.restart().start().resume();
        idle();
        assertTrue(away.get().findViewById(R.id.tv_gainCode).isClickable());
    }

    /** The links of the sign-up screen and the rows of the personal tab open the PDF in every listed language. */
    @Test
    public void agreementAndPolicy() throws Exception {
        // The default locale is switched per language and restored in finally, so later tests and
        // the personal-tab checks below run in the original locale.
        Locale saved = Locale.getDefault();
        try {
            for (String lang : new String[]{"cs", "de", "en", "es", "fr", "it", "nl", "pl", "pt", "ja"}) {
                Locale.setDefault(new Locale(lang));
                // For ja the expected file is the English one; every other code maps to its own
                // file name.
                String file = lang.equals("ja") ? "en" : lang;
                RegisterActivity1 r1 = start(RegisterActivity1.class);
                for (int link : new int[]{R.id.tv_agreement, R.id.tv_policy}) {
                    TextView tv = r1.findViewById(link);
                    Spanned text = (Spanned) tv.getText();
                    // Fires the first ClickableSpan in the link text directly, as a tap on it
                    // would, then follows the started intent into ProtocolActivity.
                    text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(tv);
                    ProtocolActivity p = start(ProtocolActivity.class, next(r1));
                    String doc = (link == R.id.tv_agreement ? "agree_" : "policy_") + file + ".pdf";
                    assertEquals(doc, pdf(p));
                    // Reads at most 2048 bytes in a single read and decodes them as ISO-8859-1,
                    // which maps each byte to one char, to check the PDF header and a marker such
                    // as [de] naming the language.
                    byte[] b = new byte[2048];
                    try (InputStream in = app.getAssets().open(doc)) {
                        String content = new String(b, 0, in.read(b), "ISO-8859-1");
                        assertTrue(content.startsWith("%PDF") && content.contains("[" + file + "]"));
                    }
                }
            }
        } finally {
            Locale.setDefault(saved);
        }
        // Back in the restored locale, where the English files are expected, the personal tab rows
        // open the policy under its own title and then the agreement.
        MainActivity main = personalTab();
        click(main, R.id.rl_policy);
        ProtocolActivity p = start(ProtocolActivity.class, next(main));
        assertEquals("policy_en.pdf", pdf(p));
        assertEquals(str(R.string.protocol_aty_user_policy), txt(p.getWindow().getDecorView(), R.id.tv_title));
        click(main, R.id.rl_agreement);
        p = start(ProtocolActivity.class, next(main));
        assertEquals("agree_en.pdf", pdf(p));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, to tell the pictures apart
    public void profileRenameAndAvatar() throws Exception {
        login("demo@example.com", "demo1234");
        MainActivity main = personalTab();
        TextView name = tab(main).findViewById(R.id.tv_name);
        assertEquals("Demo", name.getText().toString());
        // Confirming an empty name is refused; a padded name is stored trimmed, both in the tab
        // and on the account record.
        click(tab(main), R.id.tv_name);
        View rename = inDialog(R.id.et_username);
        click(rename, R.id.tv_confirm);
        assertEquals(str(R.string.fgm_per_input_name), toast());
        ((EditText) rename.findViewById(R.id.et_username)).setText("  Robo Fan ");
        click(rename, R.id.tv_confirm);
        assertEquals("Robo Fan", name.getText().toString());
        assertEquals("Robo Fan", account("demo@example.com").nickName);

        // The photo folder could not be made before storage was granted.
        new File(android.os.Environment.getExternalStorageDirectory(), "ilife").delete();
        // The folder delete above makes the rest of the test depend on the photo folder being
        // created once storage and camera are granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        takePhoto(main, Color.RED);
        assertEquals(str(R.string.personal_fragment_setavatar_suc), toast());
        assertShows(main, Color.RED);
        assertTrue(account("demo@example.com").avatar.length() > 0);
        // The next start shows the stored picture; a new one replaces it, also on the start after.
        main = personalTab();
        assertShows(main, Color.RED);
        takePhoto(main, Color.BLUE);
        assertShows(main, Color.BLUE);
        assertShows(personalTab(), Color.BLUE);
    }

    /** Avatar tap, "take a picture", and the camera returns a photo of one colour. */
    private void takePhoto(MainActivity main, int colour) throws IOException {
        // Taps the avatar, picks the take-picture entry in the dialog and captures the camera
        // intent that was launched for a result.
        click(tab(main), R.id.image_avatar);
        click(inDialog(R.id.tv_takePic), R.id.tv_takePic);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo is a 40x40 bitmap of one colour written as PNG to temp.png in the photo folder
        // on external storage; the FileOutputStream fails if that folder does not exist by now.
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(new File(android.os.Environment.getExternalStorageDirectory(), "ilife/temp.png"))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // RESULT_OK arrives with no data intent, so the screen has to take the photo from the
        // file.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
    }

    /** Waits for the image loader, then checks the colour in the middle of the avatar. */
    private static void assertShows(MainActivity main, int colour) throws InterruptedException {
        ImageView avatar = tab(main).findViewById(R.id.image_avatar);
        Bitmap shown = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // Polls up to 250 times, each round with a 20 ms sleep and 20 ms of looper time (about
        // five seconds in all), drawing the current drawable into a 40x40 bitmap.
        for (int i = 0; i < 250; i++) {
            if (avatar.getDrawable() != null) {
                avatar.getDrawable().setBounds(0, 0, 40, 40);
                avatar.getDrawable().draw(new Canvas(shown));
                int c = shown.getPixel(20, 20);
                // Passes when the centre pixel's red and blue channels together differ from the
                // target by under 60; pure red against pure blue differs by 255 + 255 = 510, so
                // the two photos cannot be mistaken for each other.
                if (Math.abs(Color.red(c) - Color.red(colour)) + Math.abs(Color.blue(c) - Color.blue(colour)) < 60) return;
            }
            Thread.sleep(20); // the loader decodes on its own thread
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // and fades the picture in
        }
        fail("avatar does not show " + Integer.toHexString(colour));
    }

    /** Share a robot: the owner's robots are listed; a tap shows a QR image of a fresh share code. */
    @Test
    public void shareRobot() throws Exception {
        login("demo@example.com", "demo1234");
        MainActivity main = personalTab();
        // The share row shows the device list in place; four children are expected, the fourth
        // being the robot named Bedroom.
        click(main, R.id.rl_share);
        LinearLayout list = main.findViewById(R.id.linear_device);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(4, list.getChildCount());
        assertEquals("Bedroom", ((TextView) list.getChildAt(3)).getText().toString());
        list.getChildAt(3).performClick();
        idle();
        // The QR bitmap's pixels are handed to ZXing as ARGB ints.
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog().findViewById(R.id.image_qr)).getDrawable()).getBitmap();
        int w = qr.getWidth(), h = qr.getHeight();
        int[] px = new int[w * h];
        qr.getPixels(px, 0, w, 0, 0, w, h);
        // A generated code with nothing around it: read as such (without the hint about one code in
        // a thousand is misread).
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();

        // The code is redeemed from the guest account, and the bind must return device 2002.
        AC.accountMgr().logout();
        login("guest@example.com", "guest1234");
        Result<ACUserDevice> bound = new Result<>();
        AC.bindMgr().bindDeviceWithShareCode(code, bound);
        idle();
        assertEquals(2002, bound.value.getDeviceId());
    }

    /** Bind by scanning: the scanner's code binds the shared robot and the device list reloads. */
    @Test
    public void bindByScanning() {
        login("demo@example.com", "demo1234");
        Result<String> code = new Result<>();
        // The owner requests a share code for device 2002 before switching to the guest, who sees
        // one robot.
        AC.bindMgr().refreshShareCode(2002, 60, code);
        idle();
        AC.accountMgr().logout();
        login("guest@example.com", "guest1234");
        MainActivity main = personalTab();
        assertEquals(1, robotsListed(main));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(main, R.id.rl_scan);
        // The scan row launches CaptureActivity for a result; the test types the code instead of
        // scanning and then delivers the scanner's result code and intent back to MainActivity by
        // hand.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        CaptureActivity scanner = start(CaptureActivity.class, scan);
        type(scanner, R.id.et_scan_text, code.value);
        click(scanner, R.id.bt_scan_ok);
        shadowOf(main).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
        assertEquals(str(R.string.add_aty_bind_suc), toast());
        // A successful bind toasts and reloads the list, which now holds two robots.
        assertEquals(2, robotsListed(main));
    }

    /** Log out, the delete-account notice and the version label; a signed-out tab sends the user to log in. */
    @Test
    public void logOut() {
        login("demo@example.com", "demo1234");
        MainActivity main = personalTab();
        assertEquals("Version 1.0 US", txt(tab(main), R.id.tv_version));
        // The delete row only shows a notice, which its OK button closes.
        click(main, R.id.rl_delete);
        Dialog notice = dialog();
        click(inDialog(R.id.tv_ok), R.id.tv_ok);
        assertFalse(notice.isShowing());

        // Confirming exit signs out and opens LoginActivity; after that the share row only toasts
        // per_frag_not_login, and the header row leads back to login.
        click(main, R.id.rl_exit);
        click(inDialog(R.id.tv_confirm), R.id.tv_confirm);
        assertFalse(AC.accountMgr().isLogin());
        assertOpens(LoginActivity.class, next(main));
        click(main, R.id.rl_share);
        assertEquals(str(R.string.per_frag_not_login), toast());
        click(tab(main), R.id.rl_top);
        assertOpens(LoginActivity.class, next(main));
    }

    @Test
    public void feedback() {
        login("demo@example.com", "demo1234");
        MainActivity main = personalTab();
        // Submission is checked in this order: empty email, malformed email, empty content; only
        // the fourth click submits, it is recorded once with both fields, and the screen finishes.
        click(main, R.id.rl_feedback);
        FeedBackActivity fb = start(FeedBackActivity.class, next(main));
        click(fb, R.id.bt_submit);
        assertEquals(str(R.string.feedback_aty_input_email), toast());
        type(fb, R.id.et_email, "demo@example");
        click(fb, R.id.bt_submit);
        assertEquals(str(R.string.register1_aty_email_wrong), toast());
        type(fb, R.id.et_email, "demo@example.com");
        click(fb, R.id.bt_submit);
        assertEquals(str(R.string.feedback_aty_input_content), toast());
        type(fb, R.id.et_content, "The robot stops on rugs.");
        click(fb, R.id.bt_submit);
        List<ACFeedbackMgr.Feedback> sent = AC.feedbackMgr().getSubmitted();
        assertEquals(1, sent.size());
        assertEquals("demo@example.com", sent.get(0).email);
        assertEquals("The robot stops on rugs.", sent.get(0).content);
        assertTrue(fb.isFinishing());
    }
}
