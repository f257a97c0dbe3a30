/*
 * Robolectric tests of the history screen of Main2Activity: its context and delete menus,
 * download-all, the remaining-download badge and the reward dialog. Each test starts from
 * TestApp.freshInstall with a new TestApp.Server that serves the images. row stores a history
 * entry in DB and puts its image on the server, and showHistory builds the activity and selects
 * the history item. accounts, contextMenu and badge then read or drive the resulting views. The
 * status field notdownload takes three values here, as the first test's assertions show: -1 while
 * a download is requested, 1 once done and 0 after a failure.
 */
package com.calreren.InsDown.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.calreren.InsDown.Const;
import com.calreren.InsDown.DB.DB;
import com.calreren.InsDown.Main2Activity;
import com.calreren.InsDown.Model.InstaData;
import com.calreren.InsDown.R;
import com.calreren.InsDown.Service.MessengerServiceDic;
import com.calreren.InsDown.TestApp;
import com.google.android.gms.ads.reward.RewardItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The history, re-download, download-all, the remaining-download counter and the reward.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    Application app;
    TestApp.Server server;
    ActivityController<Main2Activity> controller;
    Main2Activity activity;

    @Before
    public void setUp() throws Exception {
        TestApp.freshInstall();
        app = RuntimeEnvironment.getApplication();
        server = new TestApp.Server(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A history row as a fetched post leaves it. */
    InstaData row(String name, int notdownload) {
        InstaData data = new InstaData();
        data.name = name;
        data.origianl = "http://www.instagram.com/p/" + name + "/";
        data.downloadURL = server.url("scontent.cdninstagram.com", "/a/" + name + ".jpg");
        data.notdownload = notdownload;
        // The image is registered on the server before the row is stored, so a re-download of the
        // row can fetch it.
        server.put("/a/" + name + ".jpg", name + "-bytes");
        DB.getInstance(app).setDownloadInfo(data);
        return data;
    }

    void showHistory() throws Exception {
        // Builds a new activity on each call, so rows stored since the last call are listed.
        controller = Robolectric.buildActivity(Main2Activity.class).setup();
        activity = controller.get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_history));
        TestApp.waitUntil(() -> true);
    }

    RecyclerView list() {
        return activity.findViewById(R.id.recycler_view);
    }

    List<String> accounts() throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            // The first text in the blogname view is taken as the row's account name.
            out.add(TestApp.texts(TestApp.item(list(), i).findViewById(R.id.blogname)).get(0));
        }
        return out;
    }

    /** Taps a row and picks an entry of its context menu. */
    void contextMenu(int position, int entry) throws Exception {
        TestApp.item(list(), position).performClick();
        // The tap is expected to open an AlertDialog whose list holds the menu. The tests use
        // entry 0 to re-download and entry 1 to open the profile.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(entry);
        TestApp.waitUntil(() -> true);
    }

    String badge() throws Exception {
        TestApp.waitUntil(() -> true);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        LayerDrawable icon = (LayerDrawable) toolbar.getMenu().findItem(R.id.action_downloadcount).getIcon();
        // BadgeDrawable has no getter, so its mCount field is read by reflection. This fails if
        // the ic_badge layer doesn't hold a BadgeDrawable or if the field is renamed.
        Field count = icon.findDrawableByLayerId(R.id.ic_badge).getClass().getDeclaredField("mCount");
        count.setAccessible(true);
        return (String) count.get(icon.findDrawableByLayerId(R.id.ic_badge));
    }

    @Test
    public void historyListsRowsNewestFirstWithTheirStatus() throws Exception {
        InstaData downloading = row("ann", -1);
        row("ben", 1);
        row("cid", 0);
        showHistory();

        // Rows were stored as ann, ben, cid, so newest first lists them in reverse.
        assertEquals(List.of("cid", "ben", "ann"), accounts());
        List<String> texts = TestApp.texts(TestApp.item(list(), 0));
        // A row's texts, in order, are the account, the post link, the age and the status. The age
        // at index 2 is checked by pattern because its value depends on timing.
        assertEquals(List.of("cid", "http://www.instagram.com/p/cid/", app.getString(R.string.download_failed)),
                List.of(texts.get(0), texts.get(1), texts.get(3)));
        assertTrue(texts.get(2).matches("\\d+ Secs"));
        // Status 1 hides the not-downloaded label; status -1 shows the requesting text.
        assertEquals(View.GONE, TestApp.item(list(), 1).findViewById(R.id.notdownload).getVisibility());
        assertTrue(TestApp.texts(TestApp.item(list(), 2)).contains(app.getString(R.string.reqeust_downloading)));
        // Waits until the server has been asked for cid's image, the row stored with status 0.
        TestApp.waitUntil(() -> server.requests.contains("/a/cid.jpg"));

        downloading.notdownload = 1;
        DB.getInstance(app).updateDownloadInfo(downloading);
        // After the stored status changes to 1, a DOWNLOADDONE broadcast carrying the row's
        // download URL must hide its label.
        activity.sendBroadcast(new Intent("com.calreren.InsDown.DOWNLOADDONE").putExtra("downloadurl", downloading.downloadURL));
        assertEquals(View.GONE, TestApp.item(list(), 2).findViewById(R.id.notdownload).getVisibility());
    }

    @Test
    public void contextMenuRedownloadsOrAsksForMoreAndOpensTheProfile() throws Exception {
        InstaData data = row("ann", 0);
        showHistory();
        MessengerServiceDic service = TestApp.startedService().get();
        // A fresh install starts with 30, Const.DEFAULT_DOWNLOADCOUNT.
        assertEquals("30", badge());

        // a long press beside the rows opens the menu with no row chosen: it does nothing
        list().performLongClick();
        // Picking entry 0 with no row chosen must leave the stored status at 0.
        shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        assertEquals(0, DB.getInstance(app).getDownloadStatus(data.downloadURL));

        contextMenu(0, 0);
        // Re-download marks the row -1 and starts the service with the row under the clipboardURL
        // extra.
        assertEquals(-1, DB.getInstance(app).getDownloadStatus(data.downloadURL));
        Intent redownload = shadowOf(app).getNextStartedService();
        assertEquals(data.downloadURL, ((InstaData) redownload.getSerializableExtra("clipboardURL")).downloadURL);
        // The started intent is passed to the service by hand. The download lands in an ann folder
        // and the count drops by one, from 30 to 29.
        service.onStartCommand(redownload, 0, 2);
        TestApp.waitUntil(() -> new File(Const.BASEPATH, "ann").exists() && DB.getInstance(app).getDownloadCount(false) == 29);
        assertEquals("29", badge());

        contextMenu(0, 1);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://instagram.com/_u/ann", profile.getDataString());

        // 29 - 29 leaves 0 downloads, so re-download must ask for more; accepting grants 5, giving
        // 0 + 5 = 5.
        DB.getInstance(app).addDownloadCount(-29);
        contextMenu(0, 0);
        assertTrue(TestApp.dialogTexts().contains(app.getString(R.string.dlg_msg_downloadall_not_enough)));
        TestApp.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestApp.dialogTexts().contains(app.getString(R.string.action_rewarafile_add5)));
        assertEquals(5, DB.getInstance(app).getDownloadCount(false));
    }

    @Test
    public void deleteModeRemovesChosenRowsFromListAndDatabase() throws Exception {
        row("ann", 1);
        row("ben", 1);
        showHistory();

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        TestApp.item(list(), 0).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_confirm);
        TestApp.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("ben", "ann"), accounts());

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        TestApp.item(list(), 0).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_confirm);
        // Accepting removes ben, the newest and so the first row, from both the list and DB.
        TestApp.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("ann"), accounts());
        assertEquals(1, DB.getInstance(app).getDownloadList().size());

        // a post downloaded while the app was away is listed on top on return: the choice is dropped
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        TestApp.item(list(), 0).performClick();
        row("cid", 1);
        controller.pause().resume();
        shadowOf(activity).clickMenuItem(R.id.action_confirm);
        assertEquals(View.GONE, TestApp.item(list(), 0).findViewById(R.id.checkbox).getVisibility());
    }

    @Test
    public void downloadAllRedownloadsWhatWasNotDownloaded() throws Exception {
        row("ann", 1);
        showHistory();
        shadowOf(activity).clickMenuItem(R.id.action_archive);
        // Only an already downloaded row exists, so download-all reports nothing to do.
        assertTrue(TestApp.dialogTexts().contains(app.getString(R.string.dlg_msg_downloadall_nodata)));

        row("ben", 0);
        row("cid", 0);
        // 30 - 29 leaves 1 download for the two failed rows, which is not enough; adding 1 makes
        // 2, which is.
        DB.getInstance(app).addDownloadCount(-29);
        showHistory();
        shadowOf(activity).clickMenuItem(R.id.action_archive);
        assertTrue(TestApp.dialogTexts().contains(app.getString(R.string.dlg_msg_downloadall_not_enough)));

        DB.getInstance(app).addDownloadCount(1);
        shadowOf(activity).clickMenuItem(R.id.action_archive);
        assertTrue(TestApp.dialogTexts().contains(app.getString(R.string.dlg_msg_downloadall)));
        // Cleared first so that only the download-all intents are collected below.
        shadowOf(app).clearStartedServices();
        TestApp.press(DialogInterface.BUTTON_POSITIVE);
        List<String> requested = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            requested.add(((InstaData) i.getSerializableExtra("clipboardURL")).name);
        }
        // Requests follow the list order, newest first, and each requested row is marked -1.
        assertEquals(List.of("cid", "ben"), requested);
        assertEquals(-1, DB.getInstance(app).getDownloadStatus(server.url("scontent.cdninstagram.com", "/a/ben.jpg")));
    }

    @Test
    public void rewardDialogTopsTheCounterUp() throws Exception {
        activity = TestApp.startApp();
        TestApp.press(DialogInterface.BUTTON_POSITIVE); // the first-run explanation
        shadowOf(activity).clickMenuItem(R.id.action_downloadcount);
        assertTrue(TestApp.dialogTexts().contains(app.getString(R.string.reward_dlg_msg)));
        // Accepting the reward dialog shows the add-five text, hides the loading view and raises
        // the badge from 30 to 35.
        TestApp.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestApp.dialogTexts().contains(app.getString(R.string.action_rewarafile_add5)));
        assertEquals(View.GONE, activity.findViewById(R.id.loadingroot).getVisibility());
        assertEquals("35", badge());

        activity.onRewarded(new RewardItem() {
            public String getType() {
                return "downloads";
            }

            public int getAmount() {
                return 1;
            }
        });
        // onRewarded adds REMAINCOUNT_ADD: 35 + 10 = 45, both in DB and on the badge.
        assertEquals(35 + Const.REMAINCOUNT_ADD, DB.getInstance(app).getDownloadCount(false));
        assertEquals("" + (35 + Const.REMAINCOUNT_ADD), badge());

        // The dontheart extra makes the activity open the reward dialog at start.
        Intent dontheart = new Intent(app, Main2Activity.class).putExtra("dontheart", true);
        ActivityController<Main2Activity> fromNotification = Robolectric.buildActivity(Main2Activity.class, dontheart).setup();
        assertTrue(TestApp.dialogTexts().contains(app.getString(R.string.reward_dlg_msg)));
        Dialog first = ShadowDialog.getLatestDialog();
        first.dismiss();
        // A new intent with the same extra, sent after the first dialog is dismissed, must open a
        // second dialog rather than reuse the first.
        fromNotification.newIntent(dontheart);
        assertTrue(TestApp.dialogTexts().contains(app.getString(R.string.reward_dlg_msg)));
        assertTrue(first != ShadowDialog.getLatestDialog());
    }
}
