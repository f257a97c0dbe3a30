/*
 * Runs a started, unbound Android service that turns Instagram links from the clipboard or from
 * start intents into file downloads, and reports them through notifications. Clipboard changes and
 * the "clipboardURLDownloadIntent" extra both go through urlParsing. It either queues a direct
 * .jpg/.mp4 link through startDownload or posts a page URL to MainWorkerHandler on a background
 * HandlerThread. The worker answers on uiUpdateHandler, which stores the result and calls
 * startDownload. FileDownLoad then reports to the listener, which updates the DB, broadcasts
 * completion, asks for a media scan and refreshes the progress notification. onStartCommand must
 * run first, because it creates the lists, the downloader, the worker thread and the clipboard
 * listener that every other path uses.
 */
package com.calreren.InsDown.Service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.google.android.gms.analytics.HitBuilders;
import com.calreren.InsDown.Const;
import com.calreren.InsDown.DB.DB;
import com.calreren.InsDown.Main2Activity;
import com.calreren.InsDown.Model.DownloadInfo;
import com.calreren.InsDown.Model.InstaData;
import com.calreren.InsDown.Model.MyAppInfo;
import com.calreren.InsDown.R;
import com.calreren.InsDown.async.FileDownLoad;
import com.calreren.InsDown.async.FileDownloadInfo;
import com.calreren.InsDown.util.Log;
import com.calreren.InsDown.util.MainWorkerHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Implements the clipboard listener so that onPrimaryClipChanged fires on each copy once
 * onStartCommand has registered this service with the ClipboardManager.
 */
public class MessengerServiceDic extends Service implements ClipboardManager.OnPrimaryClipChangedListener {
    public static final String REQUEST_DOWNLOAD = "action.INSTA_DOWNLOAD";
    public static final String EXTRA_NAME = "REQURL";
    public static final String PATH = "/INSTADOWN";


    /**
     * Each notification kind has its own id, so notify replaces only its own earlier notification:
     * progress or done, limit reached, and the foreground notification.
     */
    final int FM_NOTIFICATION_ID = 10;
    final int NOTIFICATION_ID_DOWNLOAD = 11;
    final int FORGROUND_ID = Integer.MAX_VALUE;
    NotificationManager mNM;
    /**
     * Download URLs handed to FileDownLoad and not yet reported done. Its size is the number shown
     * in the progress notification, and a size of 0 switches that notification to the done text.
     */
    ArrayList<String> downloadRequest;
    FileDownLoad mFileDownload;

    /**
     * Keyed by download URL. In onStartCommand a key that is already present skips the start.
     */
    HashMap<String, InstaData> mDownloadHash;
    ArrayList<Long> downloadIds;

    private BroadcastReceiver downloadBoradcastReceiver;

    ClipboardManager mClipboard;
    AQuery aq;
    /**
     * Static, so it is shared by every instance. It holds the last text passed to urlParsing and,
     * with cliptime, drops repeats of the same text within 1000 ms.
     */
    static String clipText = "";
    long cliptime = 0l;

    protected MainWorkerHandler mMainWorkerHandler;
    /**
     * Its looper backs mMainWorkerHandler, so page fetching runs off the main thread. A Thread can
     * be started only once, which is why onStartCommand checks isAlive first.
     */
    private HandlerThread mHandlerThread = new HandlerThread("MessengerServiceDic");
    /**
     * All three builders use the same channel id and name. Creating a channel again with an
     * existing id does not add a second one.
     */
    String channelId = "INSTADOWN_CHID";
    String channelName = "INSTADOWN_CH";

    @Override
    public void onPrimaryClipChanged() {
        updateClipData(true);
    }

    /**
     * Receives results from MainWorkerHandler through setUIHandler. When what is 1 and an
     * InstaData is attached, it saves it, then downloads it if it has a URL, or asks the worker
     * again while retry is below 3. A null result counts as a failed request.
     */
    Handler uiUpdateHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (msg.obj != null) {
                    InstaData data = (InstaData) msg.obj;
                    Log.d(">>>>" + data.toString());

                    // Saved before any download decision, so the history also holds entries that
                    // end up not being downloaded.
                    DB.getInstance(getApplicationContext()).setDownloadInfo(data);

                    if (data.downloadURL != null && data.downloadURL.length() > 0) {

                        boolean isDownloading = true;
                        if (isDownloading) {

                            if (mDownloadHash.containsKey(data.downloadURL)) {
                                // GET TWICE
                            }

                            startDownload(data);
                        }
                    } else if (data.retry < 3) {
                        // The retry is sent only while data.retry is 0, 1 or 2; at 3 the data is
                        // kept in the DB but not fetched again.
                        mMainWorkerHandler.sendMessage(mMainWorkerHandler.obtainMessage(MainWorkerHandler.WORKMSG_GET_HTML_RETRY, data));
                    }

                } else {
                    // Logs an analytics event labelled with the last clipboard text, because no
                    // InstaData came back to describe the failure.
                    MyAppInfo.tracker.send(
                            new HitBuilders.EventBuilder().setCategory("공유URL복사").setAction("요청실패").setLabel(clipText).build()
                    );
                }
            } else if (msg.what == 0) {
            } else if (msg.what == 2) {
            }

        }
    };

    /**
     * Reads the remaining count from the DB, passing the add flag through. Only with add set does
     * a result of 0 or less post the limit notification and come back as -1. For example, a DB
     * result of 0 with add set gives the notification and -1, while with add false it returns 0
     * and posts nothing.
     */
    private int checkRemainDownloadCount(boolean add) {
        Log.d("checkRemainDownloadCount : ");
        int remainDownloadCount = DB.getInstance(this).getDownloadCount(add);
        if (add && remainDownloadCount <= 0) {
            addDownloadNotification();
            remainDownloadCount = -1;
        }
        return remainDownloadCount;
    }

    AjaxCallback<File> cb = new AjaxCallback<File>() {
    };

    /**
     * Runs only for parsed data that the DB's getDownloadList check accepts for this URL. It then
     * either refuses because no count remains, or queues the file. Any exception is logged and
     * swallowed, so callers never see a failure.
     */
    private void startDownload(InstaData data) {
        try {
            if (data.isParseSuccess()) {

                boolean downloadCheck = DB.getInstance(this).getDownloadList(data.downloadURL);
                Log.d("data.downloadURL : " + data.downloadURL);
                Log.d("downloadCheck : "  + downloadCheck);
                if (downloadCheck) {
                    int remainCount = checkRemainDownloadCount(false);
                    // With no count left, the entry is saved with notdownload 0 and DOWNLOADDONE
                    // is still broadcast, so listeners waiting on this URL stop waiting even
                    // though no file was fetched.
                    if (remainCount <= 0) {

                        addDownloadNotification();

                        data.notdownload = 0;
                        DB.getInstance(this).updateDownloadInfo(data);

                        Intent intent = new Intent("com.calreren.InsDown.DOWNLOADDONE");
                        intent.putExtra("downloadurl", data.downloadURL);
                        sendBroadcast(intent);

                    } else {

                        // notdownload 1 marks the entry as handed to the downloader. The listener
                        // sets it back to 0 if the download fails.
                        data.notdownload = 1;
                        DB.getInstance(this).updateDownloadInfo(data);

                        File dest = Const.getDestPath(data, Const.getSettingPath(this));
                        Log.d("dest : " + dest.getAbsolutePath());
                        // Added before addUrl, so the URL is already in the list when the done
                        // callback removes it and the progress count includes it.
                        downloadRequest.add(data.downloadURL);
                        mFileDownload.addUrl(new FileDownloadInfo(dest.getAbsolutePath(), data.downloadURL, data.downloadURL, listener, data.downloadcount));
                        Log.d("requestURL : " + data.downloadURL);
                    }
                }
            }
        } catch (Exception e) {
            Log.exception(e);
        }
    }

    /**
     * Builds the text from the in-flight list. An empty list gives the done text plus the
     * remaining count. Two queued URLs give download_progress formatted with 2. Posting under
     * FM_NOTIFICATION_ID replaces the previous progress notification.
     */
    private void addNotification() {

        String message = "";
        if (downloadRequest.size() == 0) {
            message = getString(R.string.download_done) + " (" + getString(R.string.action_downloadcount) + checkRemainDownloadCount(false) + ")";
        } else {
            message = String.format(getString(R.string.download_progress), downloadRequest.size());
        }


        NotificationManager nm = (NotificationManager) getSystemService(MessengerServiceDic.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder;

        // From API 26 a notification needs a channel, so the channel is created and its id is
        // passed to the builder. Older versions use the builder without a channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            nm.createNotificationChannel(mChannel);

            mBuilder = new NotificationCompat.Builder(this, mChannel.getId())
                    .setSmallIcon(R.drawable.ic_cloud_download_white_24dp)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(message);

        } else {
            mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_cloud_download_white_24dp)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(message);
        }

        // The ticker is set only when no download is left in flight, so progress updates do not
        // show one.
        if (downloadRequest.size() == 0) {
            mBuilder.setTicker(getString(R.string.download_done));
        }

        Intent notificationIntent = new Intent(this, Main2Activity.class);
        // addDownloadNotification uses a request code of its own, so its "dontheart" intent is kept.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);

        // Add as notification
        nm.notify(FM_NOTIFICATION_ID, mBuilder.build());
    }


    /**
     * Tells the user the download count has run out. The "dontheart" and "closenoti" extras let
     * Main2Activity tell this tap apart from a tap on the progress notification.
     */
    private void addDownloadNotification() {

        String message = getString(R.string.download_noti);

        NotificationManager nm = (NotificationManager) getSystemService(MessengerServiceDic.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            nm.createNotificationChannel(mChannel);

            mBuilder = new NotificationCompat.Builder(this, mChannel.getId())
                    .setSmallIcon(R.drawable.ic_favorite_white_24dp)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(message);

        } else {
            mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_favorite_white_24dp)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(message);
        }

        Intent notificationIntent = new Intent(this, Main2Activity.class);
        notificationIntent.putExtra("dontheart", true);
        notificationIntent.putExtra("closenoti", false);

        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID_DOWNLOAD,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);

        // Add as notification
        nm.notify(NOTIFICATION_ID_DOWNLOAD, mBuilder.build());

    }


    /**
     * Callbacks from FileDownLoad for files queued by startDownload. Both refresh the progress
     * notification, so its count follows the in-flight list.
     */
    FileDownLoad.ListenerFileDownlaod listener = new FileDownLoad.ListenerFileDownlaod() {
        @Override
        public void OnDownlaodDone(String url, boolean isSuccess, String downloadFileName, int downloadcount) {
            // ArrayList.remove(Object) drops the first matching URL, so the count falls by one
            // even if the same URL was queued twice.
            downloadRequest.remove(url);

            // A failed download is kept as not downloaded, so the history offers it again.
            if (!isSuccess) {
                InstaData failed = new InstaData();
                failed.downloadURL = url;
                failed.notdownload = 0;
                DB.getInstance(getApplicationContext()).updateDownloadInfo(failed);
            }

            // Only downloads marked with a count of 1, as set in onStartCommand and urlParsing, go
            // through the counter with add set. That is the one place where a finished download
            // can post the limit notification.
            if (downloadcount == 1) {
                checkRemainDownloadCount(true);
            }

            try {
                Log.d("params 여기 맞잖아.. : " + url);
                Intent intent = new Intent("com.calreren.InsDown.DOWNLOADDONE");
                intent.putExtra("downloadurl", url);
                sendBroadcast(intent);
            } catch (Exception e) {

            }

            // Asks the media scanner to index the saved file so it shows up in gallery apps.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(downloadFileName);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            MessengerServiceDic.this.sendBroadcast(mediaScanIntent);

            addNotification();
        }

        @Override
        public void OnProgress(String position, int count) {
            addNotification();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("@life : onCreate");
    }

    /**
     * Matches the broadcast sent when the foreground notification is tapped. The receiver
     * registered with it stops the service.
     */
    IntentFilter filter = new IntentFilter("com.calreren.InsDown.ACTION_CLOSENOTI");

    /**
     * Makes the service run in the foreground. Tapping its notification sends ACTION_CLOSENOTI
     * through a one-shot PendingIntent with request code 10, and the receiver registered in
     * onStartCommand answers by calling stopSelf.
     */
    private void setNotification(int notiId) throws Exception {
        Log.i("setNotification");

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nm = (NotificationManager) getSystemService(ns);
        int icon = R.drawable.baseline_extension_white_24;

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calreren.InsDown.ACTION_CLOSENOTI");
        sendBroadcast(broadcastIntent);
        PendingIntent boradPendingIntent = PendingIntent.getBroadcast(this, 10, broadcastIntent, PendingIntent.FLAG_ONE_SHOT);

        try {
            NotificationCompat.Builder mBuilder;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_LOW;

                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
                nm.createNotificationChannel(mChannel);

                mBuilder = new NotificationCompat.Builder(this, mChannel.getId())
                        .setSmallIcon(icon)
                        .setContentTitle(getString(R.string.noti_titile))
                        .setContentIntent(boradPendingIntent)
                        .setContentText(getString(R.string.noti_ex));

            } else {
                mBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(icon)
                        .setContentTitle(getString(R.string.noti_titile))
                        .setContentIntent(boradPendingIntent)
                        .setContentText(getString(R.string.noti_ex));
            }

            // Keeping the service in the foreground makes it less likely that the system kills it
            // while clipboard watching and downloads continue.
            startForeground(FORGROUND_ID, mBuilder.build());
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Each field is created lazily, so repeated starts reuse the same lists, downloader and
     * worker. A start carries one of three things: an InstaData under "clipboardURL", which is
     * downloaded directly; a text under "clipboardURLDownloadIntent", which is parsed; or nothing,
     * which sets up the foreground notification. Every path returns START_NOT_STICKY, so the
     * system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (downloadIds == null) {
            downloadIds = new ArrayList<Long>();
        }

        if (downloadRequest == null) {
            downloadRequest = new ArrayList<String>();
        }

        if (mDownloadHash == null) {
            mDownloadHash = new HashMap<>();
        }

        if (mFileDownload == null) {
            mFileDownload = new FileDownLoad(this, null);
        }

        try {
            if (!mHandlerThread.isAlive()) {

                mHandlerThread.start();
                aq = new AQuery(this);
                mClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                mClipboard.addPrimaryClipChangedListener(this);

                // HandlerThread.getLooper waits until the started thread has a looper, so the
                // handler can be built right after start().
                mMainWorkerHandler = new MainWorkerHandler(mHandlerThread.getLooper());
                mMainWorkerHandler.setContext(getApplicationContext());
                mMainWorkerHandler.setUIHandler(uiUpdateHandler);
                Log.e("Thread is starting");
            } else {
                Log.e("Thread is Alive");
            }
        } catch (Exception e) {

        }

        try {
            if (intent != null && intent.hasExtra("clipboardURL")) {
                InstaData data = (InstaData) intent.getSerializableExtra("clipboardURL");
                Log.d("@life : onStartCommand : " + data.toString());
                boolean isDownloading = true;

                if (isDownloading) {
                    if (mDownloadHash.containsKey(data.downloadURL)) {
                    } else {
                        // Setting the count to 1 sends this download through the remaining-count
                        // check when it finishes.
                        data.downloadcount = 1;
                        startDownload(data);
                    }
                }
                return Service.START_NOT_STICKY;
            }
        } catch (Exception e) {

        }

        try {
            if (intent != null && intent.hasExtra("clipboardURLDownloadIntent")) {
                String text = intent.getStringExtra("clipboardURLDownloadIntent");
                urlParsing(text);
                return Service.START_NOT_STICKY;
            }
        } catch (Exception e) {

        }

        try {
            // Each plain start replaces the receiver: the earlier one goes before the close
            // broadcast is sent, so only the latest is registered and onDestroy unregisters it.
            if (downloadBoradcastReceiver != null) unregisterReceiver(downloadBoradcastReceiver);
            setNotification(startId);
            downloadBoradcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        if (intent.getAction().equals("com.calreren.InsDown.ACTION_CLOSENOTI")) {
                            MessengerServiceDic.this.stopSelf();
                        }
                    } catch (Exception e) {

                    }
                }
            };

            registerReceiver(downloadBoradcastReceiver, filter);
        } catch (Exception e) {
            Log.exception(e);
        }

    return Service.START_NOT_STICKY;
    }

    /**
     * Quits the worker thread, detaches the clipboard listener and unregisters the receiver, in
     * that order within one try, so an exception skips the steps after it.
     */
    @Override
    public void onDestroy() {
        Log.e("Thread is onDestroy");
        super.onDestroy();
        try {
            mHandlerThread.quit();
            mClipboard.removePrimaryClipChangedListener(this);
            unregisterReceiver(downloadBoradcastReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }


    /**
     * Reads the first clip item as trimmed text and passes it on only when it differs from
     * clipText. Copying the same link twice therefore triggers one parse.
     */
    private void updateClipData(boolean updateType) {
        ClipData clip = mClipboard.getPrimaryClip();
        if (clip != null) {
            final ClipData.Item item = clip.getItemAt(0);
            if (item != null) {
                if (item.coerceToText(this) != null) {
                    Log.d("CLIP : " + item.coerceToText(this).toString().trim());

                    if (!clipText.equals(item.coerceToText(this).toString().trim())) {
                        urlParsing(item.coerceToText(this).toString().trim());
                    }
                }
            }
        }
    }

    /**
     * Goes ahead when the text differs from the last one or more than 1000 ms have passed. The
     * same text 500 ms later is dropped, and 1500 ms later it is handled again. Direct media links
     * are downloaded here, and page links go to the worker.
     */
    private void urlParsing(String downloadurl) {
        Log.d("downloadurl : " + downloadurl);

        if (!clipText.equals(downloadurl) || System.currentTimeMillis() - cliptime > 1000) {
            clipText = downloadurl;
            cliptime = System.currentTimeMillis();

            if ((clipText.endsWith(".jpg") || clipText.endsWith(".mp4")) && (hasHost(clipText, "instagram.com") || hasHost(clipText, "cdninstagram.com")) && clipText.startsWith("http")) {
                InstaData data = new InstaData();
                data.downloadURL = downloadurl;
                data.downloadcount = 1;
                data.name = null;
                data.origianl = "";
                startDownload(data);
            } else if ((hasHost(clipText, "instagram.com") || hasHost(clipText, "ig.me")) && clipText.startsWith("http")) {
                DownloadInfo downloadInfo = new DownloadInfo();
                // The id is a random UUID string followed by the current millis modulo
                // Integer.MAX_VALUE.
                downloadInfo.downloadID = UUID.randomUUID().toString() + System.currentTimeMillis() % Integer.MAX_VALUE;
                downloadInfo.instaUrl = clipText;
                mMainWorkerHandler.sendMessage(mMainWorkerHandler.obtainMessage(MainWorkerHandler.WORKMSG_GET_HTML, downloadInfo));
            } else {
                // the URL may be embedded in shared text; cut it out up to the last '/'
                String url = getURL(clipText);
                if ((hasHost(url, "instagram.com") || hasHost(url, "ig.me")) && url.startsWith("http")) {
                    DownloadInfo downloadInfo = new DownloadInfo();
                    downloadInfo.downloadID = UUID.randomUUID().toString() + System.currentTimeMillis() % Integer.MAX_VALUE;
                    downloadInfo.instaUrl = url;
                    mMainWorkerHandler.sendMessage(mMainWorkerHandler.obtainMessage(MainWorkerHandler.WORKMSG_GET_HTML, downloadInfo));
                }
            }
        }
    }

    private boolean hasHost(String url, String domain) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals(domain) || host.endsWith("." + domain);
    }

    private String getURL(String text) {
        String retUrl = "";
        int startPos = text.indexOf("http");
        int lastPos = text.lastIndexOf("/");

        // Text whose last '/' comes before the first "http" holds no URL.
        if (startPos != -1 && lastPos > startPos) {
            retUrl = text.substring(startPos, lastPos);
        }

        return retUrl;
    }
}
