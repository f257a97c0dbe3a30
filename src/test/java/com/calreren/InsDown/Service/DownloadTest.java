/*
 * Runs the background service's download path end to end against a local HTTP server that plays
 * both the post page and the media host. Each test copies a link to the clipboard, or hands one to
 * the service, and then waits for DOWNLOADDONE broadcasts and notifications. It then checks the
 * files saved under the account's folder, the history rows and the remaining download count in DB.
 * The last two tests call FileDownLoad directly, with a listener that records each result in a
 * shared map.
 */
package com.calreren.InsDown.Service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.calreren.InsDown.Const;
import com.calreren.InsDown.DB.DB;
import com.calreren.InsDown.Main2Activity;
import com.calreren.InsDown.Model.InstaData;
import com.calreren.InsDown.R;
import com.calreren.InsDown.TestApp;
import com.calreren.InsDown.async.FileDownLoad;
import com.calreren.InsDown.async.FileDownloadInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A copied post link: page fetched, media saved per account, history row, counter, notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The action of the broadcast the service sends once per finished media item, whether it
     * succeeded or not.
     */
    static final String DONE = "com.calreren.InsDown.DOWNLOADDONE";
    Application app;
    TestApp.Server server;
    MessengerServiceDic service;

    @Before
    public void setUp() throws Exception {
        TestApp.freshInstall();
        app = RuntimeEnvironment.getApplication();
        // Port 0 gives each test a free port, and the server is stopped in tearDown.
        server = new TestApp.Server(0);
        // The activity must start first, because startedService runs the service that the activity
        // asked to start.
        TestApp.startApp();
        service = TestApp.startedService().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static List<File> files(File dir) {
        // Only plain files are listed, so account subfolders are ignored, and a missing folder
        // yields an empty list instead of null.
        File[] files = dir.listFiles(File::isFile);
        return files == null ? new ArrayList<>() : Arrays.asList(files);
    }

    @Test
    public void singlePhotoPostIsSavedInTheAccountFolder() throws Exception {
        String photo = server.url("scontent.cdninstagram.com", "/a/photo1.jpg");
        server.put("/a/photo1.jpg", "photo-bytes-1").put("/p/one/", TestApp.postPage("alice", photo, null));
        TestApp.copy(server.url("www.instagram.com", "/p/one/"));
        TestApp.waitUntil(() -> TestApp.broadcasts(DONE).size() == 1 && notification(10) != null
                && shadowOf(notification(10)).getContentText().toString().startsWith(app.getString(R.string.download_done)));

        List<File> saved = files(new File(Const.BASEPATH, "alice"));
        assertEquals(1, saved.size());
        // The saved name is the account name, an underscore, 17 digits and the media's extension.
        assertTrue(saved.get(0).getName().matches("alice_\\d{17}\\.jpg"));
        assertArrayEquals("photo-bytes-1".getBytes(), Files.readAllBytes(saved.get(0).toPath()));
        InstaData row = DB.getInstance(app).getDownloadList().get(0);
        assertEquals(photo, row.downloadURL);
        // A successful download stores notdownload 1, while the limit test below expects 0.
        assertEquals(1, row.notdownload);
        // A fresh install starts at 30 downloads, and one post uses one: 30 − 1 = 29.
        assertEquals(29, DB.getInstance(app).getDownloadCount(false));
        assertEquals(photo, TestApp.broadcasts(DONE).get(0).getStringExtra("downloadurl"));
    }

    @Test
    public void multiItemPostSavesEachChildAndCountsOnce() throws Exception {
        String photo = server.url("scontent.cdninstagram.com", "/a/child1.jpg");
        String video = server.url("scontent.cdninstagram.com", "/a/child2.mp4");
        // The first child is a photo saved from display_url, and the second is a video, so its
        // video_url is fetched and saved as mp4.
        String children = "{\"node\":{\"is_video\":false,\"id\":\"1\",\"display_url\":\"" + photo + "\"}},"
                + "{\"node\":{\"is_video\":true,\"id\":\"2\",\"display_url\":\"" + photo + "\",\"video_url\":\"" + video + "\"}}";
        server.put("/a/child1.jpg", "photo-bytes").put("/a/child2.mp4", "video-bytes")
                .put("/p/multi/", TestApp.postPage("bob", photo, children));
        TestApp.copy(server.url("www.instagram.com", "/p/multi/"));
        TestApp.waitUntil(() -> TestApp.broadcasts(DONE).size() == 2);

        List<String> names = new ArrayList<>();
        // Replacing each digit run after an underscore with a bare underscore makes the names
        // comparable, for example bob_12345.jpg becomes bob_.jpg.
        for (File f : files(new File(Const.BASEPATH, "bob"))) names.add(f.getName().replaceAll("_\\d+", "_"));
        names.sort(null);
        assertEquals(Arrays.asList("bob_.jpg", "bob_.mp4"), names);
        // Two children in one post still cost one download: 30 − 1 = 29.
        assertEquals(29, DB.getInstance(app).getDownloadCount(false));
    }

    @Test
    public void directMediaLinkAndLinkInSharedTextAreDownloaded() throws Exception {
        // The page is registered without the trailing slash that the shared link carries, and
        // carol's file below shows that the page was still found.
        server.put("/v/direct.jpg", "direct-bytes").put("/a/shared.jpg", "shared-bytes")
                .put("/p/abc", TestApp.postPage("carol", server.url("scontent.cdninstagram.com", "/a/shared.jpg"), null));
        TestApp.copy(server.url("scontent.cdninstagram.com", "/v/direct.jpg"));
        TestApp.waitUntil(() -> TestApp.broadcasts(DONE).size() == 1);
        // The link sits inside surrounding words and must be picked out of the text given in this
        // extra.
        Intent share = new Intent(app, MessengerServiceDic.class)
                .putExtra("clipboardURLDownloadIntent", "look at this " + server.url("www.instagram.com", "/p/abc/") + " nice");
        service.onStartCommand(share, 0, 2);
        TestApp.waitUntil(() -> TestApp.broadcasts(DONE).size() == 2);

        // A direct media link has no account, so its file lands in the base folder itself, and it
        // is the only plain file there.
        assertArrayEquals("direct-bytes".getBytes(), Files.readAllBytes(files(new File(Const.BASEPATH)).get(0).toPath()));
        assertArrayEquals("shared-bytes".getBytes(), Files.readAllBytes(files(new File(Const.BASEPATH, "carol")).get(0).toPath()));
        // Two separate links cost two downloads: 30 − 2 = 28.
        assertEquals(28, DB.getInstance(app).getDownloadCount(false));
    }

    @Test
    public void withNoDownloadsLeftNothingIsWrittenAndTheLimitIsNotified() throws Exception {
        // 30 − 29 leaves one download, which erin's post uses, so dave's post finds none left.
        DB.getInstance(app).addDownloadCount(-29);
        String last = server.url("scontent.cdninstagram.com", "/a/last.jpg");
        server.put("/a/last.jpg", "bytes").put("/p/last/", TestApp.postPage("erin", last, null));
        TestApp.copy(server.url("www.instagram.com", "/p/last/"));
        // Waiting for notification 10 as well ensures the first download has completed before the
        // second link is copied.
        TestApp.waitUntil(() -> TestApp.broadcasts(DONE).size() == 1 && notification(10) != null);
        String photo = server.url("scontent.cdninstagram.com", "/a/limit.jpg");
        server.put("/a/limit.jpg", "bytes").put("/p/limit/", TestApp.postPage("dave", photo, null));
        TestApp.copy(server.url("www.instagram.com", "/p/limit/"));
        TestApp.waitUntil(() -> TestApp.broadcasts(DONE).size() == 2);

        assertEquals(0, files(new File(Const.BASEPATH, "dave")).size());
        // The newest history row is dave's, recorded with notdownload 0 because nothing was saved.
        assertEquals(0, DB.getInstance(app).getDownloadList().get(0).notdownload);
        // A DONE broadcast is still sent for the refused media, carrying its URL.
        assertEquals(photo, TestApp.broadcasts(DONE).get(1).getStringExtra("downloadurl"));
        // Notification 11's tap intent must open the main screen with dontheart set to true.
        Intent open = shadowOf(notification(11).contentIntent).getSavedIntent();
        assertEquals(Main2Activity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("dontheart", false));
    }

    @Test
    public void textThatIsNoPostLinkStartsNoFetch() throws Exception {
        server.put("/p/other/", TestApp.postPage("eve", server.url("scontent.cdninstagram.com", "/a/x.jpg"), null));
        TestApp.copy("just some words");
        // The text contains "http" but no URL, and the next link has a post path on a host other
        // than the post host, so none of the three may trigger a fetch.
        TestApp.copy("10/10 would see again: http");
        TestApp.copy(server.url("other.example", "/p/other/"));
        // The sleep gives any background fetch time to reach the server before the request log is
        // checked.
        Thread.sleep(300);
        TestApp.waitUntil(() -> true);

        assertTrue(server.requests.isEmpty());
        assertTrue(DB.getInstance(app).getDownloadList().isEmpty());
        assertEquals(0, files(new File(Const.BASEPATH)).size());
    }

    @Test
    public void mediaThatArrivesShortIsNotDoneAndNotCounted() throws Exception {
        String photo = server.url("scontent.cdninstagram.com", "/a/cut.jpg");
        server.put("/a/cut.jpg", "cut").put("/p/cut/", TestApp.postPage("fay", photo, null));
        // The server announces 1000 bytes but sends only three, so the connection ends before the
        // file is complete.
        server.lengths.put("/a/cut.jpg", 1000L);
        TestApp.copy(server.url("www.instagram.com", "/p/cut/"));
        TestApp.waitUntil(() -> TestApp.broadcasts(DONE).size() == 1);

        // An incomplete file keeps its _tmp suffix, its status stays 0 and the count stays at 30.
        for (File f : files(new File(Const.BASEPATH, "fay"))) assertTrue(f.getName().endsWith("_tmp"));
        assertEquals(0, DB.getInstance(app).getDownloadStatus(photo));
        assertEquals(30, DB.getInstance(app).getDownloadCount(false));
    }

    /** What the downloader reported, by position. */
    final Map<String, Boolean> done = new ConcurrentHashMap<>();
    /**
     * Records only the success flag under the position key; progress updates are ignored.
     */
    final FileDownLoad.ListenerFileDownlaod listener = new FileDownLoad.ListenerFileDownlaod() {
        public void OnProgress(String position, int progress) {
        }

        public void OnDownlaodDone(String position, boolean success, String path, int count) {
            done.put(position, success);
        }
    };

    @Test
    public void aTempFileIsStartedOverWhenTheServerSendsTheWholeFile() throws Exception {
        server.put("/a/whole.jpg", "whole");
        File whole = new File(app.getFilesDir(), "whole.jpg");
        // A partial temp file already exists, and since the server ignores ranges and resends the
        // whole body, the result must be exactly "whole", not "partwhole".
        Files.write(new File(whole.getPath() + "_tmp").toPath(), "part".getBytes());
        String url = server.url("scontent.cdninstagram.com", "/a/whole.jpg");
        new FileDownLoad(app, null).addUrl(new FileDownloadInfo(whole.getPath(), url, url, listener, 0));
        TestApp.waitUntil(() -> done.size() == 1);
        // The check reads done.get(url), so the result is reported under the URL that was passed
        // in.
        assertTrue(done.get(url));
        assertArrayEquals("whole".getBytes(), Files.readAllBytes(whole.toPath()));
    }

    @Test
    public void downloadQueuedAfterTheQueueRanDryStillRuns() throws Exception {
        server.put("/a/1.jpg", "one").put("/a/2.jpg", "two");
        FileDownLoad download = new FileDownLoad(app, null);
        for (String name : new String[]{"1.jpg", "2.jpg"}) {
            String url = server.url("scontent.cdninstagram.com", "/a/" + name);
            // Each URL is added only after the previous download has finished.
            download.addUrl(new FileDownloadInfo(new File(app.getFilesDir(), name).getPath(), url, url, listener, 0));
            // the task finds the queue empty; the main thread has not yet seen it end
            for (int i = 0; i < 1000 && done.size() < 1; i++) Thread.sleep(10);
            // This extra wait lets the worker see the empty queue and finish before the next URL
            // is added.
            Thread.sleep(300);
        }
        TestApp.waitUntil(() -> done.size() == 2);
        assertArrayEquals("two".getBytes(), Files.readAllBytes(new File(app.getFilesDir(), "2.jpg").toPath()));
    }
}
