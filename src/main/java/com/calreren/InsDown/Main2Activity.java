/*
 * Runs the app's main screen. A navigation drawer swaps a download fragment and a history fragment
 * in one frame. A floating button starts a background service and launches another app. Rewarded
 * videos are traded for extra download credits. onCreate sets up the views, moves a saved download
 * count from a settings file into the DB, starts the service if it is not running, and then either
 * loads an interstitial and a rewarded ad or, when launched with the "dontheart" extra, goes
 * straight to the reward dialog. Toolbar and drawer state are shared with PhotoTypeFragment:
 * showSubFolderToolbar locks the drawer for sub-folder browsing, and the back key and up button
 * undo that before calling goParent.
 */
package com.calreren.InsDown;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.gson.Gson;
import com.calreren.InsDown.DB.DB;
import com.calreren.InsDown.Fragment.HistoryTypeFragment;
import com.calreren.InsDown.Fragment.PhotoTypeFragment;
import com.calreren.InsDown.Model.AppLink;
import com.calreren.InsDown.Service.MessengerServiceDic;
import com.calreren.InsDown.util.Log;
import com.calreren.InsDown.util.NModelLoadAndSave;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implementing the drawer listener and RewardedVideoAdListener here means drawer item clicks and
 * every rewarded-video event arrive as methods of this activity.
 */
public class Main2Activity extends CommonActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, RewardedVideoAdListener {
    /**
     * Drawer toggle bound to the toolbar; syncState is called after each lock-mode or home-button
     * change so the toolbar icon matches the drawer state.
     */
    ActionBarDrawerToggle mToggle;
    Toolbar mToolbar;
    /**
     * Both fragments are created once in onCreate and reused on every drawer switch, so each keeps
     * its instance for as long as the activity lives.
     */
    PhotoTypeFragment photoTypeFragment;
    HistoryTypeFragment historyTypeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The image loader and ad SDK are set up before super.onCreate, so anything touched during
        // the base class's creation or fragment restore finds them initialised.
        Const.initImageLoader(this);
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        super.onCreate(savedInstanceState);
        // Set User interaction interface
        setContentView(R.layout.activity_main2);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // The floating button routes through startInsta, which makes sure the service runs before
        // launching the other app.
        this.findViewById(R.id.instarun).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startInsta();
            }
        });
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mToggle = new ActionBarDrawerToggle(
                this, drawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Registering the toggle as the drawer listener and syncing it keeps the toolbar icon in
        // step with the drawer's open or closed state.
        drawer.setDrawerListener(mToggle);
        mToggle.syncState();

        // Var initial
        Setting.initSetting(Const.getSettingPath(this), this);
        // Move the saved download count into the DB and reset it in the settings file
        HashMap<String, String> setting = Const.getSetting(this);
        // With no settings map, the DB starts from Const.DEFAULT_DOWNLOADCOUNT; otherwise it takes
        // the stored string value for the download count key.
        if (setting == null) DB.getInstance(this).initDownloadCount(Const.DEFAULT_DOWNLOADCOUNT);
        else DB.getInstance(this).initDownloadCount(setting.get(Setting.KEY_DOWNLOADCOUNT));
        // Writing "0" back to the settings file means the next launch passes "0" rather than the
        // old count to initDownloadCount.
        if (setting != null) {
            setting.put(Setting.KEY_DOWNLOADCOUNT, "0");
            NModelLoadAndSave.writeBaseData(setting, Const.getSettingPath(this));
        }
        // The running check is done by service class, so an already running instance is not
        // started a second time from here.
        if (!Const.isMyServiceRunning(getApplicationContext(), MessengerServiceDic.class)) {
            startService(new Intent(getApplicationContext(), MessengerServiceDic.class));
        }

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Marks the download entry as checked to match the photo fragment placed in the frame just
        // below.
        navigationView.setCheckedItem(R.id.nav_download);
        photoTypeFragment = PhotoTypeFragment.newInstance();
        historyTypeFragment = HistoryTypeFragment.newInstance();
        // Fragments are replaced without a back stack; the back key is handled in onBackPressed by
        // asking each fragment in turn.
        getSupportFragmentManager().beginTransaction().replace(R.id.mainframe, photoTypeFragment).commit();
        // loadAppLink returns at once; the promoted-app drawer item appears later, from the
        // network callback.
        loadAppLink();
        // mAd must be set here, because onResume, onPause and onDestroy call it directly.
        mAd = MobileAds.getRewardedVideoAdInstance(this);
        mAd.setRewardedVideoAdListener(this);

        // Chooses between two start paths. A normal start loads the interstitial and a rewarded ad
        // and sets the title. With the "dontheart" extra, the loading overlay is hidden and the
        // reward dialog opens at once with no rewarded ad preloaded, so pressing show in it goes
        // through loadADReword.
        boolean donthearIntent = getIntent().getBooleanExtra("dontheart", false);
        boolean closenoti = getIntent().getBooleanExtra("closenoti", false);
        Log.d("onNewIntent donthearIntent : " + donthearIntent + ", closenoti : " + closenoti);
        if (!donthearIntent){
            loadInterstital();
            getSupportActionBar().setTitle(getString(R.string.app_title));
            loadRewardedVideoAd();
        }else{
            findViewById(R.id.loadingroot).setVisibility(View.GONE);
            actionDontHeart();
        }
        // If the fixed sibling package is installed, a dialog offers to open its system
        // app-details page; the negative button only closes the dialog.
        if (Const.appInstallCheck(this, "com.calreren.instadownload")) {
            AlertDialog.Builder alertbulder = new AlertDialog.Builder(this);
            alertbulder.setTitle(R.string.preapptitle);
            alertbulder.setMessage(R.string.preappmsg);
            alertbulder.setNegativeButton(R.string.preappcancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alertbulder.setPositiveButton(R.string.preappdel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", "com.calreren.instadownload", null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            alertbulder.show();
        }

        // The storage permission is requested only on API 23 and later; the answer arrives in
        // onRequestPermissionsResult under request code 1000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
            }
        }

        // 푸시 알림 설명
        SharedPreferences pref = getSharedPreferences("UserInfo", MODE_PRIVATE);
        // The explanation dialog appears on every start until its confirm button stores true under
        // "noti_user_explain". The same flag gates the interstitial in onAdLoaded.
        boolean showExplain = pref.getBoolean("noti_user_explain", false);
        if ( !showExplain ) {
            AlertDialog.Builder alertbulder = new AlertDialog.Builder(this);
            alertbulder.setTitle(R.string.noti_user_explain_title);
            alertbulder.setMessage(R.string.noti_user_explain);
            alertbulder.setPositiveButton(R.string.action_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    SharedPreferences pref = getSharedPreferences("UserInfo", MODE_PRIVATE);
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putBoolean("noti_user_explain", true);
                    edit.commit();
                }
            });
            alertbulder.show();
        }

        // A missing or zero "rate" value is seeded with 10 once; showRateDialog's positive button
        // later overwrites it with Integer.MAX_VALUE.
        int ratecount = pref.getInt("rate", 0);
        if ( ratecount == 0 ) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putInt("rate", 10);
            edit.commit();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 1000, the storage request made in onCreate, is handled.
        switch (requestCode) {
            case 1000:
                // grantResults can be empty when the request is interrupted, so its length is
                // checked first. A denial or an empty result leads to a dialog that either
                // finishes the activity or opens this app's details page in system settings.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    // 권한이 허락되지 않았다.
                    AlertDialog.Builder alertbulder = new AlertDialog.Builder(this);
                    alertbulder.setTitle("권한오류");
                    alertbulder.setMessage("사진 저장을 위해서 권한을 승인하셔야 합니다");
                    alertbulder.setNegativeButton("종료", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    });

                    alertbulder.setPositiveButton("설정창으로 이동", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        }
                    });
                    alertbulder.show();
                }
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // Back key order: an open drawer is closed first. Then each fragment gets a chance to
        // consume the key. The exit dialog appears only if no fragment consumes it.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        } else {
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            for (int i = 0; i < fragmentList.size(); ++i) {
                if (fragmentList.get(i) instanceof PhotoTypeFragment) {
                    Log.d("ClassName : " + fragmentList.get(i));
                    // In a sub-folder, the toolbar is returned to its top-level state (title, no
                    // up arrow, drawer unlocked) before goParent, reversing what
                    // showSubFolderToolbar set.
                    if (((PhotoTypeFragment) fragmentList.get(i)).isSubfoler()) {
                        getSupportActionBar().setTitle(getString(R.string.app_title));
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        getSupportActionBar().setHomeButtonEnabled(false);
                        DrawerLayout drawer2 = (DrawerLayout) findViewById(R.id.drawer_layout);
                        drawer2.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        mToggle.syncState();

                        ((PhotoTypeFragment) fragmentList.get(i)).goParent();
                        return;
                    } else {
                        // A true return from clickBackButton means the fragment consumed the key,
                        // so the search stops there.
                        if (((PhotoTypeFragment) fragmentList.get(i)).clickBackButton()) return;
                    }
                }
                if (fragmentList.get(i) instanceof HistoryTypeFragment) {
                    if (((HistoryTypeFragment) fragmentList.get(i)).clickBackButton()) return;
                }
            }
            // Reached only when the drawer is closed and no fragment consumed the key; confirming
            // the dialog finishes the activity.
            showAlertDlgExit(getString(R.string.exit_alert_msg));
            return;
        }
    }

    /**
     * Both entry points open the same reward dialog and differ only in the message and the cancel
     * label.
     */
    public void actionDontHeart(){
        showAlertDlgReward(getString(R.string.reward_dlg_msg), getString(R.string.delete_cancel));
    }

    public void actionPushHeart(){
        showAlertDlgReward(getString(R.string.push_heart), getString(R.string.delete_confirm));
    }

    /**
     * Handles an existing instance receiving the "dontheart" extra. Unlike onCreate, it neither
     * hides the loading overlay nor changes ad loading, and "closenoti" is only logged.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean donthearIntent = intent.getBooleanExtra("dontheart", false);
        boolean closenoti = intent.getBooleanExtra("closenoti", false);
        Log.d("onNewIntent donthearIntent : " + donthearIntent + ", closenoti : " + closenoti);
        if (donthearIntent){
            actionDontHeart();
        }
        Log.d("onNewIntent donthearIntent : " + donthearIntent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onPostResume() {
        // Rebuilds the options menu each time the activity comes back to the foreground.
        invalidateOptionsMenu();
        super.onPostResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("here ???");
        int id = item.getItemId();
        // The download-count item opens the same reward dialog as actionDontHeart, with the
        // standard message and cancel label.
        if (id == R.id.action_downloadcount) {
            showAlertDlgReward(getString(R.string.reward_dlg_msg), getString(R.string.delete_cancel));
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        Log.d(">>>>> id " + id);
        // The two content entries put the kept fragment instances into the frame, help shows an
        // HTML dialog, id 1 is the promoted-app item, and setting and share start other
        // activities. The drawer closes after any choice.
        if (id == R.id.nav_download) {
            getSupportFragmentManager().beginTransaction().disallowAddToBackStack().replace(R.id.mainframe, photoTypeFragment).commit();
        } else if (id == R.id.nav_help) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.explain_dlg_title));
            alert.setMessage(Html.fromHtml(getString(R.string.explain_message)));
            alert.setPositiveButton(getString(R.string.delete_confirm), null);
            AlertDialog dlg = alert.create();
            dlg.show();
            // The message view exists only after show(), so the 13dp text size is applied after
            // the dialog is shown.
            TextView msgView = (TextView) dlg.findViewById(android.R.id.message);
            msgView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        } else if (id == R.id.nav_history) {
            getSupportFragmentManager().beginTransaction().disallowAddToBackStack().replace(R.id.mainframe, historyTypeFragment).commit();
        } else if (id == 1) {
            if (mAppLink != null) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setData(Uri.parse(mAppLink.android_url));
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        } else if (id == R.id.nav_setting) {
            startActivity(new Intent(this, Setting.class));
        } else if (id == R.id.nav_share) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The shared text is the app name, a colon and a newline, then the share URL string.
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + ":\n" + getString(R.string.shareurl));
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, "Share link!"));
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * getLaunchIntentForPackage returns null when the package is not installed. The setFlags call
     * then throws, and the catch shows the not-installed toast; the same toast covers any failure
     * in startService or startActivity.
     */
    private void startInsta() {
        try {
            if (!Const.isMyServiceRunning(this, MessengerServiceDic.class)) {
                startService(new Intent(this, MessengerServiceDic.class));
            }
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            startActivity(intent);

        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.not_insta), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden button takes no layout space.
     */
    public void showFAB(boolean isShow) {
        if (isShow) {
            findViewById(R.id.instarun).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.instarun).setVisibility(View.GONE);
        }
    }

    /**
     * Called when the photo fragment enters a sub-folder: shows the up arrow, locks the drawer
     * closed and replaces the toolbar navigation click. The listener stays installed afterwards,
     * so at top level the same click opens the drawer instead.
     */
    public void showSubFolderToolbar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("mToolbar");
                // Guards the listener against running before the fragment field is set.
                if (photoTypeFragment == null) return;
                if (photoTypeFragment.isSubfoler()) {
                    getSupportActionBar().setTitle(getString(R.string.app_title));
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    getSupportActionBar().setHomeButtonEnabled(false);
                    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    mToggle.syncState();
                    photoTypeFragment.goParent();
                } else {
                    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                    drawer.openDrawer(GravityCompat.START);
                    mToggle.syncState();
                }
            }
        });
    }

    /**
     * Set by loadInterstital and read by that method's own onAdLoaded callback.
     */
    InterstitialAd interstitial;

    /**
     * Requires mAppLink to be set. Each call adds a new sub-menu holding one item (group 0, id 1,
     * order 1). Clearing the icon tint list lets the cached icon keep its own colors.
     * Drawable.createFromPath returns null for an unreadable file, which leaves the item without
     * an icon.
     */
    public void showAppLink() {

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu navimenu = navigationView.getMenu();
        SubMenu topChannelMenu = navimenu.addSubMenu(getString(R.string.navi_app_title));

        MenuItem item = topChannelMenu.add(0, 1, 1, mAppLink.name);

        String mPath = Const.myAppFileIcon(this, mAppLink.packagename);
        Drawable d = Drawable.createFromPath(mPath);
        navigationView.setItemIconTintList(null);
        navigationView.setItemTextColor(null);
        item.setIcon(d);
    }

    AppLink mAppLink;
    AQuery aq;

    /**
     * Fetches JSON describing a promoted app and maps it into AppLink with Gson. Nothing is shown
     * when the object is null (toString throws and the catch drops it), when packagename is not a
     * plain name, or when that package is already installed. Otherwise the icon comes from the
     * cache file, or is downloaded into it first, and then showAppLink adds the drawer item.
     */
    public void loadAppLink() {
        aq = new AQuery(this);
        aq.ajax("http://banner.example/floatbanner_v2.php", JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                try {
                    Gson gson = new Gson();
                    Log.d(">>applink : " + object.toString());
                    mAppLink = gson.fromJson(object.toString(), AppLink.class);
                    if (mAppLink == null) return;
                    // packagename is passed to Const.myAppFileIcon and the result is used as a
                    // file path, so it must first pass isPlainFileName.
                    if (!isPlainFileName(mAppLink.packagename)) return;
                    if (!Const.appInstallCheck(Main2Activity.this, mAppLink.packagename)) {
                        Log.d(">>" + mAppLink.toString());
                        String mPath = Const.myAppFileIcon(Main2Activity.this, mAppLink.packagename);
                        File iconfile = new File(mPath);
                        if (iconfile.exists()) {
                            showAppLink();
                        } else {
                            // The download callback calls showAppLink whatever the status, so a
                            // failed download still adds the item, relying on createFromPath for
                            // the icon.
                            aq.download(mAppLink.image_9578, new File(mPath), new AjaxCallback<File>() {
                                @Override
                                public void callback(String url, File object, AjaxStatus status) {
                                    showAppLink();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * True only for a non-empty name that has no slash, backslash or NUL and is not "." or "..".
     * For example, "pkg.name" passes, while "a/b", "..", "" and null fail.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && name.length() > 0
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
                && !".".equals(name) && !"..".equals(name);
    }

    public int getRemainDownloadCount() {
        return DB.getInstance(this).getDownloadCount(false);
    }

    /**
     * Creates a fresh InterstitialAd on each call and starts loading it. Every listener outcome
     * except a successful load hides the loading overlay. On load, the ad is shown only while the
     * activity is not finishing, the sibling package is absent, and the notification explanation
     * has been confirmed.
     */
    public void loadInterstital() {
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(Const.admobInterstitialID);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("5B93BF0CF955FAB4810E14A203BA7850")
         .addTestDevice("A9C66F566375594531C950BBD4F1E15F")
        .addTestDevice("4FECE7548D9FB01DBAB3BA9AF2935959")
        .addTestDevice("84277FFCD8AE1692301C7E968B41EB90")
        .addTestDevice("C841F6C75A9ABA674214DA66D70639EC")
        .addTestDevice("489FC3AFAD58DDEDCA0BF3863C2916CA")
        .addTestDevice("F4B6BA8AD2059CBE98E983A93A10E554")
        .addTestDevice("8C67272A660A502C69873635CBC56C74")
        .addTestDevice("7A28D83F4DA9E3ABB13CBA9812367B9C")
                .build();
        interstitial.loadAd(adRequest);
        interstitial.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                findViewById(R.id.loadingroot).setVisibility(View.GONE);
                Log.d("전면 : onAdFailedToLoad");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                findViewById(R.id.loadingroot).setVisibility(View.GONE);
                Log.d("전면 : onAdOpened");
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                findViewById(R.id.loadingroot).setVisibility(View.GONE);
                Log.d("전면 : onAdLeftApplication");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                findViewById(R.id.loadingroot).setVisibility(View.GONE);
                Log.d("전면 : onAdClosed");
            }

            @Override
            public void onAdLoaded() {
                Log.d("전면 : onAdLoaded");


                SharedPreferences pref = getSharedPreferences("UserInfo", MODE_PRIVATE);
                boolean showExplain = pref.getBoolean("noti_user_explain", false);
                // Example: on a first launch, "noti_user_explain" is still false while its dialog
                // is pending, so a loaded interstitial is logged and not shown.
                if ( !Main2Activity.this.isFinishing() && !Const.appInstallCheck(Main2Activity.this, "com.calreren.instadownload") && showExplain ) {
                    Log.d("@@@@ 여기에서 보여주면 되는거지?");
                    interstitial.show();
                }else{
                    Log.d("@@@@ 못보여줌.");
                }

                super.onAdLoaded();
            }
        });
    }

    /**
     * Rewarded-video instance obtained in onCreate; the activity's pause, resume and destroy are
     * forwarded to it.
     */
    private RewardedVideoAd mAd;

    /**
     * Only loads the ad; whether it is then shown is decided in onRewardedVideoAdLoaded by
     * isLoadAndShwoReward.
     */
    private void loadRewardedVideoAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("5B93BF0CF955FAB4810E14A203BA7850")
                .addTestDevice("A9C66F566375594531C950BBD4F1E15F")
                .addTestDevice("4FECE7548D9FB01DBAB3BA9AF2935959")
                .addTestDevice("84277FFCD8AE1692301C7E968B41EB90")
                .addTestDevice("C841F6C75A9ABA674214DA66D70639EC")
                .addTestDevice("489FC3AFAD58DDEDCA0BF3863C2916CA")
                .addTestDevice("F4B6BA8AD2059CBE98E983A93A10E554")
                .addTestDevice("8C67272A660A502C69873635CBC56C74")
                .addTestDevice("7A28D83F4DA9E3ABB13CBA9812367B9C")
                .build();
        mAd.loadAd(Const.admobRewardedVideoAdID, adRequest);
    }

    /**
     * Adds count to the DB download count and logs any exception instead of throwing, so the
     * reward path continues to its dialog and menu refresh.
     */
    private int addRemainDownloadCount(int count) {
        int remainDownloadCount = -1;
        try {
            DB.getInstance(this).addDownloadCount(count);
        } catch (Exception e) {
            Log.exception(e);
        }
        return remainDownloadCount;


    }

    @Override
    public void onRewarded(RewardItem reward) {
        Log.d("reward : onRewarded! currency: " + reward.getType() + "  amount: " +
                reward.getAmount() + " : 설치 누르고 비디오 종료되었을때 들어옴");
        showAlertDlg(getString(R.string.msg_add_download));
        addRemainDownloadCount(Const.REMAINCOUNT_ADD);
        invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        mAd.resume(this);
        super.onResume();
    }

    /**
     * Static, so any Context can call it. The positive button stores Integer.MAX_VALUE under
     * "rate" in the same "UserInfo" preferences, then opens this app's store page. It uses the
     * market: scheme when the Google Play Store package is found and the https store URL
     * otherwise. The negative button only closes the dialog.
     */
    public static void showRateDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setPositiveButton("평가하기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //로컬에 평가하기보여주는텀 유무 저장
                        if (context != null) {
                            SharedPreferences pref = context.getSharedPreferences("UserInfo", MODE_PRIVATE);
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putInt("rate", Integer.MAX_VALUE);
                            edit.commit();

                            String link = "market://details?id=";

                            try {
                                // play market available
                                context.getPackageManager().getPackageInfo("com.android.vending", 0);
                            } catch (PackageManager.NameNotFoundException e) {
                                // not available
                                e.printStackTrace();
                                link = "https://play.google.com/store/apps/details?id=";
                            }

                            // start Google Play
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link + context.getPackageName())));
                        }
                    }
                })
                .setNegativeButton("다음에", null)
                .setView(R.layout.rateview);
        builder.show();
    }

    /** Called when leaving the activity */
    @Override
    public void onPause() {
        mAd.pause(this);
        super.onPause();
    }

    /** Called before the activity is destroyed */
    @Override
    public void onDestroy() {
        mAd.destroy(this);
        super.onDestroy();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Log.d("reward : onRewardedVideoAdLeftApplication");
    }

    /**
     * Closing the video only logs; downloads are added only in onRewarded or by the fallback in
     * showAlertRewardFailed.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        Log.d("reward : onRewardedVideoAdClosed : 보다가 그냥 닫았을떄");

    }

    /**
     * When a load started by loadADReword fails, the user still gets 5 downloads through
     * showAlertRewardFailed. While the flag is false, as with the onCreate preload, a failure only
     * hides the overlay.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        Log.d("reward : onRewardedVideoAdFailedToLoad");
        findViewById(R.id.loadingroot).setVisibility(View.GONE);
        if ( isLoadAndShwoReward )
                showAlertRewardFailed(getString(R.string.action_rewarafile_add5));
    }

    /**
     * With the flag set, the ad plays as soon as it loads; the overlay is hidden in either case.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        Log.d("reward : onRewardedVideoAdLoaded : 로딩 되었을때");
        if ( isLoadAndShwoReward )
            mAd.show();
        findViewById(R.id.loadingroot).setVisibility(View.GONE);
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.d("reward : onRewardedVideoAdOpened");

    }

    @Override
    public void onRewardedVideoStarted() {
        Log.d("reward : onRewardedVideoStarted");
    }


    /**
     * Plain message dialog with one confirm button; it also rebuilds the options menu.
     */
    public void showAlertDlg(String msg){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setPositiveButton(getString(R.string.action_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.setMessage(msg);
        alert.show();
        invalidateOptionsMenu();
    }

    /**
     * Fallback grant: 5 downloads are added before the message is built. Any exception, including
     * one from the dialog, is swallowed, so the grant can apply even when no message appears.
     */
    public void showAlertRewardFailed(String msg){
        try{
            addRemainDownloadCount(5);
            invalidateOptionsMenu();

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setPositiveButton(getString(R.string.action_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setMessage(msg);
            alert.show();

        }catch (Exception e){

        }
    }
    /**
     * Set to true only by loadADReword; while false, rewarded load events leave the ad loaded for
     * a later show call.
     */
    boolean isLoadAndShwoReward = false;
    /**
     * Shows the loading overlay with the reward-loading text and starts a load.
     * onRewardedVideoAdLoaded or onRewardedVideoAdFailedToLoad hides the overlay again.
     */
    public void loadADReword(){
        findViewById(R.id.loadingroot).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.textView1)).setText(getString(R.string.reward_ad_loading));
        isLoadAndShwoReward = true;
        loadRewardedVideoAd();

    }

    /**
     * An empty cancel string falls back to the default label, so showAlertDlgReward(msg, "")
     * labels the negative button with R.string.delete_cancel. The dialog is not cancelable, so
     * only its buttons close it. Show plays an already loaded ad at once and otherwise starts a
     * forced load through loadADReword.
     */
    public void showAlertDlgReward(String msg, String cancel){
        String btncancel = cancel.length() == 0 ? getString(R.string.delete_cancel) : cancel ;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setPositiveButton(getString(R.string.action_show), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Log.d("click..");
                if (mAd.isLoaded()){
                    mAd.show();
                }else{
                    loadADReword();
                }

                dialog.dismiss();
            }
        });
        alert.setNegativeButton(btncancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.setMessage(msg);
        alert.show();
        invalidateOptionsMenu();
    }

    /**
     * Confirm finishes the activity; cancel only closes the dialog.
     */
    public void showAlertDlgExit(String msg){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setPositiveButton(getString(R.string.action_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        alert.setNegativeButton(getString(R.string.delete_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.setMessage(msg);
        alert.show();
    }

    /**
     * Starts the service before the dialog, so it runs while the dialog is open. Confirming stops
     * the service and finishes the activity; cancelling leaves the service running.
     */
    public void showAlertServiceClose(String msg){
        startService(new Intent(this, MessengerServiceDic.class));
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setPositiveButton(getString(R.string.action_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                stopService(new Intent(Main2Activity.this, MessengerServiceDic.class));
                finish();
            }
        });
        alert.setNegativeButton(getString(R.string.delete_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.setMessage(msg);
        alert.show();
    }
}
