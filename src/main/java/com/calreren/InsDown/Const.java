package com.calreren.InsDown;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.calreren.InsDown.Model.InstaData;
import com.calreren.InsDown.Service.MessengerServiceDic;
import com.calreren.InsDown.util.NModelLoadAndSave;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.HashMap;

/**
 * Shared paths, settings access and device checks. BASEPATH is not final: GalleryTest points it at
 * another folder and also sets it to null.
 */
public class Const {
    /**
     * The folder downloads go to; the gallery lists it.
     */
    public static String BASEPATH = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM).getAbsolutePath() + MessengerServiceDic.PATH;

    /**
     * Downloads a fresh install starts with.
     */
    public static final String DEFAULT_DOWNLOADCOUNT = "30";

    /**
     * Downloads a watched rewarded ad adds.
     */
    public static final int REMAINCOUNT_ADD = 10;

    public static final String admobInterstitialID = "YOUR_ADMOB_INTERSTITIAL_ID";
    public static final String admobRewardedVideoAdID = "YOUR_ADMOB_REWARDED_VIDEO_ID";

    /**
     * Calling this again does nothing, because of the isInited check. The loader is given the
     * application context, not the caller's context, which may be an activity.
     */
    public static void initImageLoader(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }

    /**
     * This is the file that Setting.initSetting fills with defaults and that the settings switch
     * rewrites.
     */
    public static String getSettingPath(Context context) {
        return new File(context.getFilesDir(), "setting.json").getAbsolutePath();
    }

    /**
     * The settings file, or null when it can't be read.
     */
    public static HashMap<String, String> getSetting(Context context) {
        return loadSetting(getSettingPath(context));
    }

    private static HashMap<String, String> loadSetting(String settingPath) {
        return (HashMap<String, String>) NModelLoadAndSave.loadBaseData(new TypeToken<HashMap<String, String>>() {
        }.getType(), settingPath);
    }

    /**
     * Integer.MAX_VALUE is passed so the check includes every running service. Services are
     * matched by class name. On recent Android versions this call only reports the app's own
     * services.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flags 0 ask for no extra package details; only whether the package exists matters.
     * NameNotFoundException means the app is not installed.
     */
    public static boolean appInstallCheck(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Where the icon of the app link is kept.
     */
    public static String myAppFileIcon(Context context, String packagename) {
        return new File(context.getCacheDir(), packagename + ".png").getAbsolutePath();
    }

    /**
     * The file a download is written to: in BASEPATH, or in a folder named after the account when
     * the setting asks for per-account folders and the account is known. The folder is created.
     */
    public static File getDestPath(InstaData data, String settingPath) {
        // The file is read again on every download, so a flipped switch applies to the next
        // download. If the file can't be read, the download goes into BASEPATH.
        HashMap<String, String> setting = loadSetting(settingPath);
        File dir = new File(BASEPATH);
        if (setting != null && "true".equals(setting.get(Setting.KEY_USERFOLDER))
                && data.name != null && data.name.length() > 0) {
            dir = new File(BASEPATH, data.name);
        }
        // A folder that already exists is fine here; the result of mkdirs is not checked.
        dir.mkdirs();
        return new File(dir, data.getFilename());
    }
}
