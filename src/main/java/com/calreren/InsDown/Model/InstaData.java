/*
 * Serializable record of one downloaded post, holding its name, media URL, video thumbnail,
 * registration date and download state. It derives a thumbnail URL and a file name built from the
 * name, a timestamp and the URL's extension. It also turns reg_date into relative age text such as
 * "5 Mins". removeDBNotFiled strips a fixed set of keys from a ContentValues before a database
 * write.
 */
package com.calreren.InsDown.Model;

import android.content.ContentValues;

import java.io.Serializable;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InstaData implements Serializable {

    public int no;
    public String reg_date;
    public boolean isVideo;
    public String name;
    public String downloadURL;
    public String videothumbnail;
    public String origianl;

    public String downloadID;

    public int notdownload = -1;

    /**
     * Marked transient, so it is not serialized and reads back as 0 after deserialization.
     */
    public transient int retry = 0;

    public int downloadcount = 0;

    @Override
    public String toString() {
        return "InstaData{" +
                "no=" + no +
                ", reg_date='" + reg_date + '\'' +
                ", isVideo=" + isVideo +
                ", name='" + name + '\'' +
                ", downloadURL='" + downloadURL + '\'' +
                ", videothumbnail='" + videothumbnail + '\'' +
                ", origianl='" + origianl + '\'' +
                '}';
    }


    public boolean isParseSuccess(){
        // True only for a non-empty downloadURL; an empty string means no media URL was found.
        return downloadURL.length() > 0;
    }

    public String getThumbnailUrl(){
        // Videos use their separate thumbnail URL, while images use the image URL itself.
        return isVideo?videothumbnail:downloadURL;
    }

    private static class TIME_MAXIMUM{
        public static final int SEC = 60;
        public static final int MIN = 60;
        public static final int HOUR = 24;
        public static final int DAY = 30;
        public static final int MONTH = 12;
    }


    public static String getFileNameFromUrl(URL url) {
        String urlString = url.getFile();
        // Takes the last path segment and cuts it at '?' and '#'; e.g. "/p/abc.jpg?x=1" gives
        // "abc.jpg".
        return urlString.substring(urlString.lastIndexOf('/') + 1).split("\\?")[0].split("#")[0];
    }

    public String getFilename(){
        String filename = null;
        try {
            URL url = new URL(downloadURL);
            filename = getFileNameFromUrl(url);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            String dateStr = sdf.format(new Date(System.currentTimeMillis()));

            // Keeps the text from the last dot; e.g. name "bob" and "abc.jpg" give "bob_" plus a
            // 17-digit timestamp plus ".jpg". With no dot, substring(-1) throws and the catch
            // below takes over.
            filename = name +"_"+ dateStr + filename.substring(filename.lastIndexOf(".")
            );

        } catch (Exception e){
            e.printStackTrace();
            // Any exception, such as a malformed URL, falls back to epoch milliseconds plus ".mp4"
            // or ".jpg", chosen by isVideo.
            filename = isVideo ? System.currentTimeMillis()+".mp4" : System.currentTimeMillis()+".jpg";
        }
        return filename;
    }


    public void removeDBNotFiled(ContentValues values){
        values.remove("retry");
        values.remove("downloadID");
        values.remove("no");
        values.remove("reg_date");
        values.remove("");
        values.remove("downloadcount");
    }

    public String getDownloadReadDate() {
        String time = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // reg_date must match "yyyy-MM-dd HH:mm:ss"; a parse failure or a null date makes the
            // method return an empty string.
            Date d = sdf.parse(reg_date);
            Date now = new Date();

            time = calculateTime(d);

        }catch ( Exception e ){
        }
        return time;
    }

    public String calculateTime(Date date) {
        final int SEC = 60;
        final int MIN = 60;
        final int HOUR = 24;
        final int DAY = 30;
        final int MONTH = 12;

        long curTime = System.currentTimeMillis();
        long regTime = date.getTime();
        // This is the difference in whole seconds. Each else-if divides diffTime in place, so
        // every unit is derived from the previous one; e.g. 7500 s is not under 60, 7500/60 = 125
        // is not under 60, and 125/60 = 2 is under 24, which gives "2 Hours".
        long diffTime = (curTime - regTime) / 1000;

        String msg = "";
        if (diffTime < SEC) {

            msg = diffTime + " Secs";

        } else if ((diffTime /= SEC) < MIN) {
            System.out.println(diffTime);
            msg = diffTime + " Mins";
        } else if ((diffTime /= MIN) < HOUR) {
            msg = (diffTime) + " Hours";
        } else if ((diffTime /= HOUR) < DAY) {
            msg = (diffTime) + " Days";
        } else if ((diffTime /= DAY) < MONTH) {
            msg = (diffTime) + " Months";
        } else {
            msg = (diffTime /= MONTH) + " Years";
        }
        return msg;
    }

}
