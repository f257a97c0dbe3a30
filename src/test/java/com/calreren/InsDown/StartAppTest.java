/*
 * Starts the app through the launcher intent that the package manager builds from the manifest,
 * instead of naming the activity. It then prints the toolbar title, the drawer entries, the shown
 * fragment with its texts and the top dialog's texts, and draws the window into a PNG. NATIVE
 * graphics mode makes that drawing produce real pixels. The assertions then check the title, the
 * download fragment, five drawer entries, the first-run dialog, the started service and the
 * default download count.
 */
package com.calreren.InsDown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.calreren.InsDown.DB.DB;
import com.calreren.InsDown.Fragment.PhotoTypeFragment;
import com.calreren.InsDown.Service.MessengerServiceDic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the app started from its manifest's launcher entry, as Android does. It prints what
 * the screen holds and saves target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
    @Before
    public void setUp() throws Exception {
        // Resets the app's static database handles and base path, so that the count read at the
        // end is a fresh install's.
        TestApp.freshInstall();
    }

    @Test
    public void startsFromTheLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the resolved launch intent, so changing the manifest's launcher
        // activity changes what is tested.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the activity through create, start and resume, and the following idle lets
        // posted work such as dialogs and the service start run.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        TestApp.waitUntil(() -> true);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < drawer.size(); i++) entries.add(drawer.getItem(i).getTitle().toString());
        // The cast assumes the launcher activity is Main2Activity and throws otherwise.
        Fragment shown = ((Main2Activity) activity).getSupportFragmentManager().findFragmentById(R.id.mainframe);
        // The latest dialog is the first-run notification explanation, as the assertion below
        // requires.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> dialogTexts = TestApp.texts(dialog.getWindow().getDecorView());
        System.out.println("app: " + app.getClass().getName() + ", screen: " + activity.getClass().getName()
                + "\ntitle: " + toolbar.getTitle() + "\ndrawer: " + entries
                + "\nshown: " + shown.getClass().getSimpleName() + ", " + TestApp.texts(shown.getView())
                + "\ndialog: " + dialogTexts);
        // The screenshot is saved before the assertions, so the picture exists even when a check
        // fails.
        screenshot(activity, new File("target/start-screen.png"));

        assertEquals(activity.getString(R.string.app_title), toolbar.getTitle());
        assertTrue(shown instanceof PhotoTypeFragment);
        assertEquals(5, entries.size());
        assertTrue(dialogTexts.contains(activity.getString(R.string.noti_user_explain_title)));
        assertEquals(MessengerServiceDic.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The stored count is compared as a string, because Const.DEFAULT_DOWNLOADCOUNT is a
        // String.
        assertEquals(Const.DEFAULT_DOWNLOADCOUNT, "" + DB.getInstance(app).getDownloadCount(false));
    }

    static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The window is measured and laid out at exactly 1080 × 1920, since it has no real screen
        // to size it.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
