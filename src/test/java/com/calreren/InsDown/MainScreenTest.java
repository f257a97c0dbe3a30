/*
 * Drives the main screen through Robolectric, from the drawer and its banner-fed entry to the
 * floating launcher button, the background service's notification, back handling and the dialogs
 * shown at start. Each test begins from the reset in setUp, starts the activity through TestApp,
 * and then drains the main looper after every action so that dialogs, fragment swaps and started
 * intents can be inspected. Small helpers locate dialogs by their text, select drawer entries and
 * register installed packages with the shadow package manager. Local HTTP servers stand in for the
 * banner feed and for post pages.
 */
package com.calreren.InsDown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import com.calreren.InsDown.Fragment.HistoryTypeFragment;
import com.calreren.InsDown.Fragment.PhotoTypeFragment;
import com.calreren.InsDown.Service.MessengerServiceDic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * The drawer, the app link, the launcher button, the service notification, back, and the start dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    Application app;
    Main2Activity activity;

    /**
     * TestApp.freshInstall must run before any activity starts, because the app's static database
     * handles and base path would otherwise still point at the previous test's storage.
     */
    @Before
    public void setUp() throws Exception {
        TestApp.freshInstall();
        app = RuntimeEnvironment.getApplication();
    }

    /** The shown dialog that holds this text. */
    AlertDialog shown(int text) throws Exception {
        // A condition that is already true still idles the main looper, so any dialogs that have
        // been posted are showing before the search.
        TestApp.waitUntil(() -> true);
        // Every shown dialog is searched, not only the latest one, because several start dialogs
        // can be stacked at once, and isShowing skips dialogs that have already been dismissed.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && TestApp.texts(dialog.getWindow().getDecorView()).contains(app.getString(text))) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no dialog shows " + app.getString(text));
    }

    Menu drawerMenu() {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    void choose(int drawerEntry) throws Exception {
        // The activity's listener is called directly instead of tapping the drawer, and the looper
        // is then drained so that fragment transactions and dialogs settle.
        activity.onNavigationItemSelected(drawerMenu().findItem(drawerEntry));
        TestApp.waitUntil(() -> true);
    }

    static void install(String packageName) {
        // Only a PackageInfo is registered, which is enough for the package to count as installed
        // but gives it no launchable activity.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void drawerEntriesOpenHelpShareSettingsAndSwitchLists() throws Exception {
        activity = TestApp.startApp();
        choose(R.id.nav_help);
        List<String> help = TestApp.dialogTexts();
        // The help dialog's first text is its title and its second text is the body, which must
        // show "Copy Link" with the HTML tags rendered rather than printed as raw tags.
        assertEquals(activity.getString(R.string.explain_dlg_title), help.get(0));
        assertTrue(help.get(1).contains("Copy Link") && !help.get(1).contains("<b>"));

        choose(R.id.nav_share);
        // The share entry starts a chooser, and the real ACTION_SEND intent is wrapped inside it
        // under EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.app_name) + ":\n" + activity.getString(R.string.shareurl), share.getStringExtra(Intent.EXTRA_TEXT));

        choose(R.id.nav_setting);
        assertEquals(Setting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        choose(R.id.nav_history);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainframe) instanceof HistoryTypeFragment);
        choose(R.id.nav_download);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainframe) instanceof PhotoTypeFragment);
    }

    @Test
    public void appLinkFromTheBannerServerAddsADrawerEntry() throws Exception {
        // Port 80 is needed because the icon URL in the feed carries no port, so the icon request
        // only reaches this server on the default HTTP port.
        TestApp.Server banner = new TestApp.Server(80);
        try {
            byte[] icon = "icon-bytes".getBytes();
            banner.put("/icon.png", icon);
            banner.put("/floatbanner_v2.php", "{\"image_9578\":\"http://banner.example/icon.png\",\"android_url\":"
                    + "\"market://details?id=com.other.app\",\"packagename\":\"com.other.app\",\"name\":\"Other\"}");
            activity = TestApp.startApp();
            // The banner entry is added to the drawer menu with item id 1, so its appearance is
            // the signal that the feed and icon have been handled.
            TestApp.waitUntil(() -> drawerMenu().findItem(1) != null);
            // The icon bytes must be stored at the path that Const.myAppFileIcon builds from the
            // package name.
            assertArrayEquals(icon, Files.readAllBytes(new File(Const.myAppFileIcon(activity, "com.other.app")).toPath()));
            assertEquals("Other", drawerMenu().findItem(1).getTitle());
            choose(1);
            assertEquals("market://details?id=com.other.app", shadowOf(activity).getNextStartedActivity().getDataString());

            // Once the advertised package is installed, the same feed must produce no entry and no
            // icon fetch.
            install("com.other.app");
            assertNoEntry(banner);
            // A package name that contains a parent-directory step, and a feed without
            // android_url, must also add nothing and fetch no icon.
            banner.put("/floatbanner_v2.php", "{\"image_9578\":\"http://banner.example/icon.png\",\"packagename\":\"../other\",\"name\":\"Other\"}");
            assertNoEntry(banner);
        } finally {
            banner.stop();
        }
    }

    void assertNoEntry(TestApp.Server banner) throws Exception {
        // The request log is cleared first, so the wait below only sees the feed request made by
        // this fresh start.
        banner.requests.clear();
        activity = TestApp.startApp();
        TestApp.waitUntil(() -> banner.requests.contains("/floatbanner_v2.php"));
        // The main looper's clock is advanced one second so that delayed posts run, the sleep
        // gives the background fetch time to finish, and the final idle delivers anything it
        // posted; only after all of this can a missing entry be trusted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
        TestApp.waitUntil(() -> true);
        assertNull(drawerMenu().findItem(1));
        assertFalse(banner.requests.contains("/icon.png"));
    }

    @Test
    public void floatingButtonStartsTheAppOrSaysItIsMissingAndHidesOnScroll() throws Exception {
        new File(Const.BASEPATH).mkdirs();
        // The thirty files in the base folder give the grid enough content to scroll 200 pixels.
        for (int i = 0; i < 30; i++) new File(Const.BASEPATH, "f" + i + ".jpg").createNewFile();
        activity = TestApp.startApp();
        View button = activity.findViewById(R.id.instarun);
        button.performClick();
        assertEquals(activity.getString(R.string.not_insta), ShadowToast.getTextOfLatestToast());

        install("com.instagram.android");
        // A resolve info for the package's MAIN/LAUNCHER intent lets the package manager find an
        // activity to start, which install alone does not provide.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.instagram.android");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.instagram.android";
        info.activityInfo.name = "com.instagram.android.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, info);
        button.performClick();
        assertEquals("com.instagram.android", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // Scrolling down 200 pixels must hide the button, and scrolling back up 100 pixels must
        // show it again.
        grid.scrollBy(0, 200);
        assertEquals(View.GONE, button.getVisibility());
        grid.scrollBy(0, -100);
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void serviceShowsItsNotificationAndStopsOnItsBroadcast() throws Exception {
        TestApp.startApp();
        // This runs the service that the activity asked to start, so startApp has to come first.
        ServiceController<MessengerServiceDic> controller = TestApp.startedService();
        MessengerServiceDic service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.noti_titile), shadowOf(notification).getContentTitle());
        assertEquals(app.getString(R.string.noti_ex), shadowOf(notification).getContentText());
        controller.startCommand(0, 2); // started again, as the exit dialog does
        TestApp.waitUntil(() -> true);
        assertFalse(shadowOf(service).isStoppedBySelf());

        app.sendBroadcast(new Intent("com.calreren.InsDown.ACTION_CLOSENOTI"));
        TestApp.waitUntil(() -> true);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Reflection reads the service's private worker thread so the test can check that it ends.
        Field worker = MessengerServiceDic.class.getDeclaredField("mHandlerThread");
        worker.setAccessible(true);
        controller.destroy(); // as Android does once the service stopped itself
        ((Thread) worker.get(service)).join(5000);
        assertFalse(((Thread) worker.get(service)).isAlive());
        // Port 0 lets the system pick a free port, and the server's URLs carry that port.
        TestApp.Server server = new TestApp.Server(0);
        server.put("/p/after/", TestApp.postPage("zoe", server.url("scontent.cdninstagram.com", "/a/z.jpg"), null));
        // With the service destroyed, a post link copied to the clipboard must reach no server,
        // which shows the service's clipboard handling ended with it.
        TestApp.copy(server.url("www.instagram.com", "/p/after/"));
        Thread.sleep(300);
        TestApp.waitUntil(() -> true);
        server.stop();
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeExit() throws Exception {
        activity = TestApp.startApp();
        // The first-run dialog is dismissed first, so that the latest-dialog checks below see only
        // dialogs opened by back.
        TestApp.press(DialogInterface.BUTTON_POSITIVE); // the first-run explanation
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, but closing it from back animates, which is why the
        // looper clock is advanced and computeScroll is called before the check.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the frame that ends the closing slide
        TestApp.waitUntil(() -> true);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back press must only close the drawer and must not open the exit dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        activity.onBackPressed();
        assertTrue(TestApp.dialogTexts().contains(activity.getString(R.string.exit_alert_msg)));
        TestApp.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startDialogsForTheOldAppTheDeniedPermissionAndTheFirstRun() throws Exception {
        // With the older package installed, an extra dialog offers to open that package's settings
        // page after the notification explanation is dismissed.
        install("com.calreren.instadownload");
        activity = TestApp.startApp();
        shown(R.string.noti_user_explain_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        while (shadowOf(activity).getNextStartedActivity() != null) ; // the permission request
        // The positive button must start the application-details settings screen for the older
        // package.
        shown(R.string.preappmsg).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> true);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.calreren.instadownload", details.getDataString());

        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        // Request code 1000 with a denial must show a dialog whose positive button opens this
        // app's own details screen.
        activity.onRequestPermissionsResult(1000, asked, new int[]{PackageManager.PERMISSION_DENIED});
        TestApp.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("package:" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

        // The dialog shadow is reset and the app is started a second time, and the notification
        // explanation must not show again.
        ShadowDialog.reset();
        TestApp.startApp();
        TestApp.waitUntil(() -> true);
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(TestApp.texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.noti_user_explain_title)));
        }
    }
}
