package com.calreren.InsDown;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calreren.InsDown.DB.DB;
import com.calreren.InsDown.Service.MessengerServiceDic;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: a fresh install per test, a local HTTP server, looper waits.
 */
public final class TestApp {
    /**
     * Robolectric gives each test a new application and storage, but the app's statics stay:
     * point them at this test's.
     */
    public static void freshInstall() throws Exception {
        // These statics would still hold the previous test's database. With them set to null, the
        // next getInstance builds one for this test's application.
        for (String name : new String[]{"mDb", "mDbHelper", "dB"}) {
            Field f = DB.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // External storage moves with each test's new storage, so the path is rebuilt here.
        Const.BASEPATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/INSTADOWN";
    }

    /** Starts the app as the launcher does. */
    public static Main2Activity startApp() {
        // setup() runs create, start and resume, and shows whatever dialogs those post.
        return Robolectric.buildActivity(Main2Activity.class).setup().get();
    }

    /** Runs the service that the app asked to start last; its controller can end it as Android does. */
    public static ServiceController<MessengerServiceDic> startedService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Flags 0 and start id 1. A later startCommand in a test uses a different id.
        return Robolectric.buildService(MessengerServiceDic.class, started).create().startCommand(0, 1);
    }

    /** A post page as the service reads it: Open Graph tags and the shared-data script. */
    public static String postPage(String user, String image, String children) {
        // Children are added as edge_sidecar_to_children only when given, and the page then counts
        // as a multi-item post.
        String media = "{\"owner\":{\"username\":\"" + user + "\"}"
                + (children == null ? "" : ",\"edge_sidecar_to_children\":{\"edges\":[" + children + "]}") + "}";
        return "<html><head><meta property=\"og:type\" content=\"instapp:photo\"/>"
                + "<meta property=\"og:image\" content=\"" + image + "\"/></head><body><script type=\"text/javascript\">"
                + "window._sharedData = {\"entry_data\":{\"PostPage\":[{\"graphql\":{\"shortcode_media\":" + media
                + "}}]}};</script></body></html>";
    }

    public static void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", text));
    }

    /** The broadcasts sent so far with this action. */
    public static List<Intent> broadcasts(String action) {
        List<Intent> out = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) out.add(intent);
        }
        return out;
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Fails after 15 s. With a condition of true, it just idles the main looper.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // idle() only runs tasks already due. The sleep lets background threads post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Runs whatever the last check's own work posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the last dialog shows. */
    public static List<String> dialogTexts() throws InterruptedException {
        waitUntil(() -> true);
        // The latest dialog may already be dismissed, and its texts are returned anyway.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Presses a button of the last dialog. */
    public static void press(int button) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        waitUntil(() -> true);
    }

    /** The view of a list's item, laid out on a tall screen. */
    public static View item(RecyclerView list, int position) throws InterruptedException {
        waitUntil(() -> true);
        // 100000 px tall lays out every item, so findViewByPosition also finds positions far down.
        // Otherwise it returns null for them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The texts of the shown TextViews below a view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Hidden views and everything below them add nothing.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** A server on 127.0.0.1 that answers each path with its body, and counts requests. */
    public static class Server {
        public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
        /**
         * Filled on server threads under its own lock. Tests read it after the requests have
         * ended.
         */
        public final List<String> requests = new ArrayList<>();
        /** Lengths to announce instead of the bodies' own: the connection then ends early. */
        public final Map<String, Long> lengths = new ConcurrentHashMap<>();
        final HttpServer server;

        public Server(int port) throws Exception {
            // Backlog 0 means the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                synchronized (requests) {
                    requests.add(path);
                }
                byte[] body = bodies.get(path);
                // -1 sends no body for 404. A length from lengths that is larger than the body
                // leaves the client short when the exchange closes.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : lengths.getOrDefault(path, (long) body.length));
                if (body != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                        out.flush();
                    }
                }
                exchange.close();
            });
            server.start();
        }

        public Server put(String path, String body) {
            return put(path, body.getBytes());
        }

        public Server put(String path, byte[] body) {
            bodies.put(path, body);
            return this;
        }

        /** The URL of a path on a host that the hosts file maps to this server. */
        public String url(String host, String path) {
            int port = server.getAddress().getPort();
            // Port 80 is left out, so a URL with the default port matches what the app builds from
            // JSON.
            return "http://" + host + (port == 80 ? "" : ":" + port) + path;
        }

        public void stop() {
            // Stops at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
