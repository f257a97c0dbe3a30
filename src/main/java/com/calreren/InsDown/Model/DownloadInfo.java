/*
 * Holds one download's names, URLs, ids and status; the constructor records device model and SDK
 * level, with status "0".
 */
package com.calreren.InsDown.Model;

import android.os.Build;

public class DownloadInfo {

    public String filename, userinfo;
    public String status;
    public String downloadURL, downloadID;
    public String instaUrl;

    public DownloadInfo() {
        userinfo = Build.MODEL + " Android SDK :  " + Build.VERSION.SDK_INT;
        status = "0";
    }
}
