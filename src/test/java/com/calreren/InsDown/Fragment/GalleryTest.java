/*
 * Robolectric tests of the downloads gallery in Main2Activity, and of the PhotoView and Setting
 * screens. Each test begins with TestApp.freshInstall and lays out files under Const.BASEPATH with
 * file and age, so their modification times set the expected order. It then starts the activity
 * with start and reads the grid back through cells, which relies on each cell's thumb tag holding
 * the file or folder name. After files change on disk, the tests call pause().resume() or send the
 * DOWNLOADDONE broadcast, the two triggers they expect to reload the grid.
 */
package com.calreren.InsDown.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.calreren.InsDown.Const;
import com.calreren.InsDown.Main2Activity;
import com.calreren.InsDown.PhotoView;
import com.calreren.InsDown.R;
import com.calreren.InsDown.Setting;
import com.calreren.InsDown.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The gallery, its folders, the viewer, delete mode, the per-account setting and the rate prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Taken once per test so every age is measured from one instant: age 300 gives now - 300000
     * ms, and time spent running the test can't reorder files.
     */
    final long now = System.currentTimeMillis();
    ActivityController<Main2Activity> controller;
    Main2Activity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.freshInstall();
    }

    /** A file under BASEPATH, ageSeconds old. */
    File file(String path, int ageSeconds) throws Exception {
        // The path may name subfolders, which are created first. Each file holds its own path as
        // bytes, so none is empty.
        File f = new File(Const.BASEPATH, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(path.getBytes());
        }
        // Set after writing, because the write itself stamps the file with the current time.
        age(f, ageSeconds);
        return f;
    }

    File age(File f, int ageSeconds) {
        // The 1000L keeps the multiplication in long; in int, ages past 2147483 seconds would
        // overflow.
        f.setLastModified(now - ageSeconds * 1000L);
        return f;
    }

    void start() throws Exception {
        controller = Robolectric.buildActivity(Main2Activity.class).setup();
        activity = controller.get();
        TestApp.waitUntil(() -> true);
    }

    RecyclerView grid() {
        return activity.findViewById(R.id.recycler_view);
    }

    /** What the grid's cells show: the file or folder name of each, in order. */
    List<String> cells() throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid().getAdapter().getItemCount(); i++) {
            // Reads the name from the thumb's tag, so the adapter must tag every cell, file or
            // folder, with a String.
            out.add((String) TestApp.item(grid(), i).findViewById(R.id.thumb).getTag());
        }
        return out;
    }

    @Test
    public void galleryShowsFinishedFilesAndFoldersNewestFirst() throws Exception {
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());

        file("old.jpg", 300);
        file("clip.mp4", 200);
        // The _tmp file, the text file and the folder that holds only a _tmp file are expected to
        // stay out of the grid.
        file("part.jpg_tmp", 10);
        file("folder_info.txt", 10);
        file("alice/a1.jpg", 100);
        file("alice/a2.jpg", 100);
        // Aged after its files, because writing a file into a folder resets the folder's time. At
        // 50 seconds it is the newest entry, giving alice, then clip.mp4 (200), then old.jpg
        // (300).
        age(new File(Const.BASEPATH, "alice"), 50);
        file("unfinished/x.jpg_tmp", 10);
        controller.pause().resume();

        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(List.of("alice", "clip.mp4", "old.jpg"), cells());
        // A folder cell is labelled with its name and its file count.
        assertEquals(List.of("alice (2)"), TestApp.texts(TestApp.item(grid(), 0).findViewById(R.id.folderinfo)));
        assertEquals(View.VISIBLE, TestApp.item(grid(), 1).findViewById(R.id.videoicon).getVisibility());
        assertEquals(View.GONE, TestApp.item(grid(), 2).findViewById(R.id.videoicon).getVisibility());

        // 32 files whose times alternate between two seconds in the order the folder lists them
        File bob = new File(Const.BASEPATH, "bob");
        for (int i = 0; i < 32; i++) file("bob/b" + i + ".jpg", 0);
        File[] listed = bob.listFiles();
        // Listed files get 100 and 99 seconds in turn, so listing order is not time order. The bob
        // folder itself keeps its creation time and becomes cell 0.
        for (int i = 0; i < listed.length; i++) age(listed[i], 100 - i % 2);
        controller.pause().resume();
        TestApp.item(grid(), 0).performClick();
        List<String> names = cells();
        assertEquals(32, names.size());
        for (int i = 1; i < names.size(); i++) {
            // Each neighbouring pair must not get newer; equal times pass, since 16 files share
            // each second.
            assertTrue(new File(bob, names.get(i - 1)).lastModified() >= new File(bob, names.get(i)).lastModified());
        }
    }

    @Test
    public void folderOpensInSubFolderModeAndShowsTheAccountProfile() throws Exception {
        file("alice/a1.jpg", 100);
        file("top.jpg", 200);
        start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        // alice's folder time comes from its creation, newer than top.jpg at 200 seconds, so the
        // folder is cell 0.
        TestApp.item(grid(), 0).performClick();
        assertEquals(List.of("a1.jpg"), cells());
        // Inside a folder the toolbar shows the up arrow, the drawer is locked shut and the
        // show-user action appears.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        assertTrue(toolbar.getMenu().findItem(R.id.action_showuser).isVisible());

        // the account's app first; its web profile when the app is missing
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.instagram.com/alice"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, handler("com.browser"));
        shadowOf(activity).clickMenuItem(R.id.action_showuser);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
        Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/alice")).setPackage("com.instagram.android");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(app, handler("com.instagram.android"));
        shadowOf(activity).clickMenuItem(R.id.action_showuser);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.instagram.android", started.getPackage());
        assertEquals(app.getData(), started.getData());

        // Back leaves the folder and undoes all three toolbar and drawer changes.
        activity.onBackPressed();
        assertEquals(List.of("alice", "top.jpg"), cells());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        assertFalse(toolbar.getMenu().findItem(R.id.action_showuser).isVisible());

        TestApp.item(grid(), 0).performClick();
        // The toolbar's up arrow is its ImageButton child; tapping it must also return to the top
        // level.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertEquals(List.of("alice", "top.jpg"), cells());
    }

    /**
     * A minimal ResolveInfo naming a package and an activity, enough for the shadow package
     * manager to resolve an intent to that package.
     */
    static ResolveInfo handler(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    @Test
    public void viewerOpensOnTheTappedFileSwipesSharesAndPlays() throws Exception {
        file("alice/old/o.jpg", 500);
        // Each folder is aged after its contents are written. old at 10 s sorts ahead of clip.mp4
        // at 100 s, and alice at 10 s is the newest top-level entry.
        age(new File(Const.BASEPATH, "alice/old"), 10);
        file("alice/clip.mp4", 100);
        file("alice/b.jpg", 200);
        file("alice/c.jpg", 300);
        age(new File(Const.BASEPATH, "alice"), 10);
        start();
        TestApp.item(grid(), 0).performClick();
        assertEquals(List.of("old", "clip.mp4", "b.jpg", "c.jpg"), cells());

        // Tapping c.jpg, the fourth cell, must start PhotoView; the test then builds that activity
        // from the captured intent.
        TestApp.item(grid(), 3).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoView.class.getName(), open.getComponent().getClassName());
        PhotoView viewer = Robolectric.buildActivity(PhotoView.class, open).setup().get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        // PhotoView drops the old folder, so its pages are clip.mp4, b.jpg and c.jpg, and c.jpg is
        // page 2.
        assertEquals("c.jpg", page(pager, 2).findViewById(R.id.image).getTag());

        page(pager, 2).findViewById(R.id.share).performClick();
        // The share tap starts a chooser; the send intent it wraps is under EXTRA_INTENT.
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpg", send.getType());
        assertEquals(Uri.fromFile(new File(Const.BASEPATH, "alice/c.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        assertEquals("b.jpg", page(pager, 1).findViewById(R.id.image).getTag());
        View clip = page(pager, 0);
        assertEquals("clip.mp4", clip.findViewById(R.id.image).getTag());
        clip.findViewById(R.id.videoicon).performClick();
        Intent play = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(Uri.fromFile(new File(Const.BASEPATH, "alice/clip.mp4")), play.getData());
    }

    /** The page the pager shows after swiping to a position. */
    static View page(ViewPager pager, int position) throws Exception {
        // Jumps without animation, so the page is in place at once.
        pager.setCurrentItem(position, false);
        TestApp.waitUntil(() -> true);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Children are not kept in page order, so the shown page is the child whose left edge
            // equals the pager's scroll position.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        throw new AssertionError("no page at " + position);
    }

    @Test
    public void deleteModeRemovesOnlyWhatIsChosenAndConfirmed() throws Exception {
        File folder = file("alice/a1.jpg", 100).getParentFile();
        // The folder is aged after its file; ages 10, 20 and 30 give the cells alice, one.jpg and
        // two.jpg.
        age(folder, 10);
        File one = file("one.jpg", 20);
        File two = file("two.jpg", 30);
        start();

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        assertEquals(View.VISIBLE, TestApp.item(grid(), 0).findViewById(R.id.checkbox).getVisibility());
        TestApp.item(grid(), 0).performClick();
        TestApp.item(grid(), 1).performClick();
        TestApp.item(grid(), 2).performClick();
        // The third cell is tapped twice, which clears it, so two entries are chosen and the
        // dialog must name 2.
        TestApp.item(grid(), 2).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_confirm);
        assertTrue(TestApp.dialogTexts().contains(activity.getString(R.string.delete_message, 2)));
        // Cancelling ends delete mode and removes nothing.
        TestApp.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.GONE, TestApp.item(grid(), 0).findViewById(R.id.checkbox).getVisibility());
        assertEquals(3, cells().size());

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        TestApp.item(grid(), 0).performClick();
        activity.onBackPressed();
        assertEquals(View.GONE, TestApp.item(grid(), 0).findViewById(R.id.checkbox).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        // Confirming with nothing chosen also ends the mode and leaves all three cells.
        shadowOf(activity).clickMenuItem(R.id.action_confirm);
        assertEquals(View.GONE, TestApp.item(grid(), 0).findViewById(R.id.checkbox).getVisibility());
        assertEquals(3, cells().size());

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        TestApp.item(grid(), 0).performClick();
        TestApp.item(grid(), 1).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_confirm);
        // Accepting deletes the folder with its contents and one.jpg, and leaves two.jpg.
        TestApp.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("two.jpg"), cells());
        assertFalse(folder.exists());
        assertFalse(one.exists());
        assertTrue(two.exists());

        // a download that lands, or a return to the app, reloads the grid: the choice is dropped
        File fresh = file("fresh.jpg", 5);
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        TestApp.item(grid(), 0).performClick();
        // The broadcast reloads the grid, so the earlier choice is gone and confirming only ends
        // the mode.
        activity.sendBroadcast(new Intent("com.calreren.InsDown.DOWNLOADDONE"));
        TestApp.waitUntil(() -> true);
        shadowOf(activity).clickMenuItem(R.id.action_confirm);
        assertEquals(View.GONE, TestApp.item(grid(), 0).findViewById(R.id.checkbox).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        TestApp.item(grid(), 1).performClick();
        // A newer file followed by a pause and resume reloads the grid in the same way; fresh.jpg
        // and two.jpg must survive both.
        file("newer.jpg", 0);
        controller.pause().resume();
        shadowOf(activity).clickMenuItem(R.id.action_confirm);
        assertEquals(View.GONE, TestApp.item(grid(), 0).findViewById(R.id.checkbox).getVisibility());
        assertTrue(fresh.exists() && two.exists());
    }

    @Test
    public void theGalleryAndHistoryKeepAConfiguredFolder() throws Exception {
        String folder = RuntimeEnvironment.getApplication().getFilesDir() + "/gallery";
        // BASEPATH is a static field; the test points it at its own folder and expects opening the
        // history to leave it unchanged.
        Const.BASEPATH = folder;
        file("mine.jpg", 10);
        start();
        assertEquals(List.of("mine.jpg"), cells());
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_history));
        TestApp.waitUntil(() -> true);
        assertEquals(folder, Const.BASEPATH);

        // With the field cleared, starting the activity must restore the DCIM/INSTADOWN default.
        Const.BASEPATH = null;
        start();
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/INSTADOWN", Const.BASEPATH);
    }

    @Test
    public void settingSwitchDecidesWhetherDownloadsGoToTheAccountFolder() throws Exception {
        TestApp.Server server = new TestApp.Server(0);
        try {
            // The server holds an image and a post page for alice whose media link points at that
            // image.
            server.put("/a/p.jpg", "p").put("/p/s/", TestApp.postPage("alice", server.url("scontent.cdninstagram.com", "/a/p.jpg"), null));
            TestApp.startApp();
            TestApp.startedService();
            Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
            View userFolder = setting.findViewById(R.id.userfolder);

            // The first tap must store "false", which sends the next download straight into
            // BASEPATH.
            userFolder.performClick();
            assertEquals("false", Const.getSetting(setting).get(Setting.KEY_USERFOLDER));
            TestApp.copy(server.url("www.instagram.com", "/p/s/"));
            TestApp.waitUntil(() -> new File(Const.BASEPATH).listFiles(File::isFile).length == 1);

            userFolder.performClick();
            assertEquals("true", Const.getSetting(setting).get(Setting.KEY_USERFOLDER));
            // The query makes the second link differ from the first; with the switch back on, that
            // download must create the alice folder.
            TestApp.copy(server.url("www.instagram.com", "/p/s/?again"));
            TestApp.waitUntil(() -> new File(Const.BASEPATH, "alice").exists());
        } finally {
            // Stopped in finally so a failed wait doesn't leave the server running.
            server.stop();
        }
    }

    @Test
    public void ratePromptShowsOnceWhenTheGalleryReachesTheThreshold() throws Exception {
        // Ten files are already in the gallery; the test expects the rate prompt on the first
        // download broadcast after that.
        for (int i = 0; i < 10; i++) file("f" + i + ".jpg", i);
        start();
        Intent done = new Intent("com.calreren.InsDown.DOWNLOADDONE");

        activity.sendBroadcast(done);
        TestApp.waitUntil(() -> true);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(TestApp.texts(rate.getWindow().getDecorView()).contains(activity.getString(R.string.rate_message)));
        // The prompt also stores 100 under rate in the UserInfo preferences.
        assertEquals(100, activity.getSharedPreferences("UserInfo", 0).getInt("rate", 0));

        activity.sendBroadcast(done);
        TestApp.waitUntil(() -> true);
        // A second broadcast must not open a new dialog: the latest one is still the first prompt.
        assertEquals(rate, ShadowDialog.getLatestDialog());
    }
}
