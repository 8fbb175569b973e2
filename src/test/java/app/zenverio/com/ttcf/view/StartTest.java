/*
 * Runs the splash against the stub server and checks where it routes: the guide on first launch,
 * home for a returning user, a banner and a re-login dialog on a login error, the gesture lock,
 * and the update offer. splash() advances the main looper's clock in 100 ms steps, calling
 * Backend.idle between steps, so server replies arrive while the intro runs. Each test first
 * arranges stored values (phone, tutorial flag, gesture) or server state, then launches and
 * inspects the started intents, dialogs and toasts. Gesture tests work on GestureVerifyActivity
 * directly, and the update test goes on to run DownloadService and reads the file it stores.
 */
package app.zenverio.com.ttcf.view;

import static app.zenverio.com.ttcf.Backend.*;
import static app.zenverio.com.ttcf.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.zenverio.com.ttcf.Backend;
import app.zenverio.com.ttcf.R;
import app.zenverio.com.ttcf.controls.gesture.GestureVerifyActivity;
import app.zenverio.com.ttcf.model.TTDataModel;
import app.zenverio.com.ttcf.model.TTRequest;
import app.zenverio.com.ttcf.model.update.DownloadService;

import stubserver.State;

/**
 * The app's start against the stub server: the splash's routing, the first-run guide, the gesture
 * lock and the update offer with its download.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void reset() {
        // Clears the shared state before every test, since TTDataModel values and TTRequest's
        // session fields would otherwise carry over.
        Backend.reset();
    }

    /**
     * Launches the splash as the launcher does and runs the clock past its intro (~2.5 s) in
     * steps, with short sleeps so that the login reply can arrive meanwhile.
     */
    static WelcomActivity splash() {
        // The same action and category the launcher uses, aimed at the splash.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), WelcomActivity.class);
        WelcomActivity splash = Robolectric.buildActivity(WelcomActivity.class, launch).setup().get();
        // A slow reply gets up to ten seconds more; a splash that shows its banner has answered.
        for (int i = 0; i < 40 || i < 200 && !answered(splash); i++) {
            Backend.idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return splash;
    }

    /**
     * Any of these ends the wait: the splash finished after routing, a dialog (re-login or update)
     * appeared, or the error banner is showing.
     */
    static boolean answered(WelcomActivity splash) {
        return splash.isFinishing() || ShadowDialog.getLatestDialog() != null
                || splash.findViewById(R.id.net_error_ll).getVisibility() == View.VISIBLE;
    }

    /**
     * Fails unless the latest dialog is showing and holds a TextView with exactly this text; the
     * view is returned so the test can click it.
     */
    static View dialogText(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog", dialog != null && dialog.isShowing());
        View view = find(dialog(), TextView.class, text);
        assertNotNull(text, view);
        return view;
    }

    /** A new task, with the old one cleared. */
    static final int FRESH_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    @Test
    public void aReturningUserGoesHome() {
        // The phone's own id, by which the server knows the device again.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The phone permission is granted first, so the app can read the device id.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        Backend.login(PHONE);
        // Marks the guide as seen, so the splash goes past it; theFirstLaunchShowsTheGuide leaves
        // it out.
        TTDataModel.afterTutorial();
        // The app starts again: only the stored phone remains.
        TTRequest.uid = "";
        TTRequest.token = "";
        WelcomActivity splash = splash();

        started(HomeActivity.class);
        assertTrue(splash.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        // The splash logged in again from the stored phone and restored the uid.
        assertEquals(user(PHONE).uid, TTRequest.uid);
    }

    @Test
    public void aLoginErrorShowsTheBannerAndTheReloginDialog() {
        // A phone the server holds no session for.
        TTDataModel.saveValue("phone", PHONE);
        TTDataModel.afterTutorial();
        WelcomActivity splash = splash();

        assertEquals(View.VISIBLE, splash.findViewById(R.id.net_error_ll).getVisibility());
        // The banner and the dialog show the same error text.
        String error = text(splash.findViewById(R.id.welcom_net_error));
        assertEquals("登录已失效，请重新登录", error);
        dialogText(error);
        dialogText("退出");
        // Nothing is started while the dialog waits for a choice.
        assertNull(started());

        dialogText("重新登录").performClick();
        // The re-login intent asks the login screen to go to HomeActivity afterwards.
        Intent relogin = started(LoginActivity.class);
        assertEquals("HomeActivity", relogin.getStringExtra("result"));
        assertTrue(splash.isFinishing());

        // Closed, the login page leaves a guest on the home tab, where investing asks for a login.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, relogin).setup().get();
        Backend.idle();
        // Row 0 holds the exit button, which leaves the user as a guest and starts HomeActivity.
        tap(LoginAndWebTest.row(login, 0, R.id.exit_button));
        // home(0, ...) opens that intent on tab 0, the way the splash opens it.
        HomeActivity home = home(0, started(HomeActivity.class));
        tap(home.findViewById(R.id.invest));
        started(LoginActivity.class);
    }

    @Test
    public void aNetworkErrorShowsOnlyTheRetryBanner() throws Exception {
        TTDataModel.afterTutorial();
        // A device without a mobile radio, with no network up.
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // No active network and no mobile network info, so the app sees itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        File log = new File(Environment.getExternalStorageDirectory(), "VolleyError.txt");
        // Deletes the old log, so the content check below sees only what this run writes.
        log.delete();
        WelcomActivity[] splash = new WelcomActivity[1];
        // A one-element array, because the lambda can only assign to effectively final locals.
        Backend.offline(() -> splash[0] = splash());
        // The failure is toasted and appended to the error log.
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("Error"));

        View banner = splash[0].findViewById(R.id.net_error_ll);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(started());
        assertFalse(splash[0].isFinishing());

        // With the server back, a tap on the banner logs in again and the splash goes on.
        tap(banner);
        // The banner hides at once on tap, before the new login reply arrives.
        assertEquals(View.GONE, banner.getVisibility());
        Backend.await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        started(HomeActivity.class);
    }

    @Test
    public void theFirstLaunchShowsTheGuide() {
        WelcomActivity splash = splash();
        // Without afterTutorial, the first launch goes to the guide.
        Intent guide = started(GuideActivity.class);
        assertTrue(splash.isFinishing());

        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        activity.findViewById(R.id.guide_start).performClick();
        // Starting saves the current app version, and that clears needTutorial.
        assertEquals(TTDataModel.getVersion(), TTDataModel.getValue("version"));
        assertFalse(TTDataModel.needTutorial());
        started(HomeActivity.class);
        assertTrue(activity.isFinishing());
    }

    static void lockedWith(String gesture) {
        Backend.login(PHONE);
        TTDataModel.afterTutorial();
        TTDataModel.saveValue("gesture", gesture);
        // As TTDataModel.init() leaves an app started with a stored gesture.
        TTDataModel.setUnlock(false);
    }

    @Test
    public void aStoredGestureLocksTheAppUntilItIsDrawn() {
        // Cells are numbered 0-8 row by row on a 3x3 pad: 0124 is the top row left to right, then
        // the centre.
        lockedWith("0124");
        splash();
        Intent verify = started(GestureVerifyActivity.class);
        GestureVerifyActivity activity = Robolectric.buildActivity(GestureVerifyActivity.class, verify).setup().get();
        Backend.idle();

        draw(activity, "0124");
        assertFalse(TTDataModel.needUnlock());
        Intent home = started(HomeActivity.class);
        // The unlocked app opens home in a new task with the old one cleared.
        assertEquals(FRESH_TASK, home.getFlags() & FRESH_TASK);
    }

    @Test
    public void threeWrongPatternsForceANewLogin() {
        lockedWith("0124");
        GestureVerifyActivity activity = Robolectric.buildActivity(GestureVerifyActivity.class).setup().get();
        Backend.idle();
        TextView tip = activity.findViewById(R.id.text_tip);

        // Three cells that are all in the stored code are still wrong, and the tip counts down the
        // tries left.
        draw(activity, "012");
        assertEquals("密码错误,还可输入两次", tip.getText().toString());
        // The same four cells in reverse order are refused, so the order of the cells counts.
        draw(activity, "4210");
        assertEquals("密码错误,还可输入一次", tip.getText().toString());
        // After two failures there is no dialog yet and the app stays locked.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(TTDataModel.needUnlock());
        draw(activity, "3");
        // The third failure shows a dialog that cannot be dismissed by cancelling.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        dialogText("您已连续三次输错密码,请重新登录!");

        dialogText("确定").performClick();
        // The login starts only after asynchronous work, so the test waits for it.
        Backend.await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent login = started(LoginActivity.class);
        assertEquals("HomeActivity", login.getStringExtra("result"));
        assertEquals(FRESH_TASK, login.getFlags() & FRESH_TASK);
        // The forced logout clears the stored gesture and phone and resets the user type to 0.
        assertEquals("", TTDataModel.getValue("gesture"));
        assertEquals("", TTDataModel.getValue("phone"));
        assertFalse(TTDataModel.logined());
        assertEquals(0, TTDataModel.userType());
    }

    @Test
    public void aForgottenGestureEndsTheSessionEvenOfflineAndLogsInAnew() throws Exception {
        lockedWith("0124");
        GestureVerifyActivity activity = Robolectric.buildActivity(GestureVerifyActivity.class).setup().get();
        Backend.idle();
        // Counts the toasts so far, so the wait below ends at the next toast.
        int toasts = ShadowToast.shownToastCount();
        Backend.offline(() -> {
            tap(activity.findViewById(R.id.text_forget_gesture));
            dialogText("确定").performClick();
            // Offline, the wait ends on the toast that reports the failed request.
            Backend.await(() -> ShadowToast.shownToastCount() > toasts);
        });
        // The guest login failed, so the screen stays; the user's session is over all the same.
        assertNull(started());
        assertFalse(TTDataModel.logined());
        assertEquals(0, TTDataModel.userType());

        // Back online, the same steps start the login screen in a fresh task.
        tap(activity.findViewById(R.id.text_forget_gesture));
        dialogText("确定").performClick();
        Backend.await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent login = started(LoginActivity.class);
        assertEquals(FRESH_TASK, login.getFlags() & FRESH_TASK);
    }

    @Test
    public void anUpdateOfferDownloadsTheFileTheServerServes() throws Exception {
        State state = state();
        // Setting the download path makes the server offer an update.
        state.verUrl = "/update/ttcf.apk";
        TTDataModel.afterTutorial();
        splash();
        dialogText("软件升级");
        // The dialog shows the server's version description.
        dialogText(state.verDes);
        dialogText("先不升级");

        dialogText("立即下载").performClick();
        Intent download = shadowOf(app()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // The service is given the server's base URL followed by the file path.
        assertEquals(Backend.server().baseUrl() + state.verUrl, download.getStringExtra("url"));
        // The splash also goes on to home while the download runs.
        started(HomeActivity.class);

        // Creates the service and delivers the intent with flags 0 and start id 1.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        // Once stored, the file goes to the system installer.
        Backend.await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent install = started();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer's URI names the stored file by its last path segment, looked up in the
        // app's files directory.
        try (ZipFile apk = new ZipFile(new File(app().getFilesDir(), install.getData().getLastPathSegment()))) {
            String manifest = new String(apk.getInputStream(apk.getEntry("AndroidManifest.xml")).readAllBytes(),
                    StandardCharsets.UTF_8);
            // The served file is a zip whose manifest entry holds just the version line, so this
            // proves the file arrived whole.
            assertEquals("versionName=" + state.verVersion + "\n", manifest);
        }
    }

    @Test
    public void aDeclinedVersionIsNotOfferedAgainAndAForcedOneKeepsTheSplash() {
        State state = state();
        state.verUrl = "/update/ttcf.apk";
        TTDataModel.afterTutorial();
        splash();
        dialogText("先不升级").performClick();
        // Declining stores the offered version, and that stops the next launch from offering it
        // again.
        assertEquals(state.verVersion, TTDataModel.getValue("lastversion"));
        started(HomeActivity.class);

        // Clears the recorded dialogs, so the check below sees only dialogs from the second
        // launch.
        ShadowDialog.reset();
        splash();
        assertNull(ShadowDialog.getLatestDialog());
        started(HomeActivity.class);

        // A forced update keeps the splash open: the dialog has no decline button, and its update
        // button starts only the download service.
        state.verForce = 1;
        WelcomActivity splash = splash();
        assertNull(find(dialog(), TextView.class, "先不升级"));
        dialogText("立即更新").performClick();
        assertEquals(DownloadService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertNull(started());
        assertFalse(splash.isFinishing());
    }
}
