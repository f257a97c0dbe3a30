/*
 * Holds one download request: source URL, target filename, the caller's position key, the listener
 * told of progress and completion, and a count passed back on success; setStop marks it so the
 * downloader stops reading and reports nothing.
 */
package com.calreren.InsDown.async;

public class FileDownloadInfo {
    String url;
    String position;
    int downloadcount = 0;
    String filename;

    boolean isStop = false;

    FileDownLoad.ListenerFileDownlaod listener;

    public FileDownloadInfo(String filename, String url, String position, FileDownLoad.ListenerFileDownlaod listener, int downloadcount) {
        this.url = url;
        this.position = position;
        this.filename = filename;
        this.listener = listener;
        this.downloadcount = downloadcount;
    }


    public String getUrl() {
        return url;
    }

    public String getPosition() {
        return position;
    }

    public String getFilename() {
        return filename;
    }

    public void setStop() {
        isStop = true;
    }
}
