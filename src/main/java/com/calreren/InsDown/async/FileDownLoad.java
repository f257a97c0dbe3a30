package com.calreren.InsDown.async;

import android.content.Context;
import android.os.AsyncTask;

import com.calreren.InsDown.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Runs queued downloads one at a time on a single background task; each item resumes into a "_tmp"
 * file beside its target and is renamed to the target once it is whole.
 */
public class FileDownLoad {
    public interface ListenerFileDownlaod {
        public void OnProgress(String position, int progress);

        public void OnDownlaodDone(String position, boolean success, String path, int downloaddcount);
    }

    Context context;

    ListenerFileDownlaod listener;
    Queue downloadQueue;

    downloadTask mDownloadTask;

    /**
     * Never set true in this class; while false only the per-item stop flag can cut a transfer
     * short.
     */
    boolean isStop = false;

    /**
     * Whether a task is still taking items from the queue; guarded by the queue.
     */
    boolean isDraining = false;

    public FileDownLoad(Context c, ListenerFileDownlaod l) {
        downloadQueue = new LinkedList();
        context = c;
        listener = l;
    }

    /**
     * Queues the item and starts a new task only when none is running, so a running task picks up
     * items added while it loops.
     */
    public void addUrl( FileDownloadInfo url ) {
        Log.d("addUrl...........");

        // A finished task cannot be executed again, so a new task is started whenever none is
        // draining the queue; a task that has found the queue empty no longer counts, even while
        // its status still reads RUNNING.
        synchronized (downloadQueue) {
            downloadQueue.offer(url);
            if (isDraining) return;
            isDraining = true;
        }
        mDownloadTask = null;
        mDownloadTask = new downloadTask();
        mDownloadTask.execute();
    }





    /**
     * Drains the queue until it is empty and then ends; items added after that check start a
     * fresh task through addUrl.
     */
    private class downloadTask extends AsyncTask<FileDownloadInfo, Void, Void> {

        @Override
        protected Void doInBackground(FileDownloadInfo... param) {

            FileDownloadInfo info;
            // The loop exits only when the queue is found empty, so every failure is handled per
            // item and the next item still runs.
            while( true ) {
                if( downloadQueue.size() > 0 ) {
                    Log.d( "downloadQueue size : " + downloadQueue.size() );
                    synchronized (downloadQueue) { info = (FileDownloadInfo) downloadQueue.poll(); }

                    if( info != null ) {

                        File originalFile;
                        File tempFile;
                        int count;
                        long total = 0;
                        URLConnection conection = null;
                        RandomAccessFile output = null;
                        InputStream input = null;

                        try {
                            originalFile = new File(info.getFilename());
                            tempFile = new File( originalFile.getPath() + "_tmp" );
                            Log.d( "tempFile : " + tempFile.getAbsolutePath() );
                            if( !tempFile.exists() ) {
                                tempFile.createNewFile();
                            }

                            // Opened in "rw" mode so existing temp bytes are kept and the transfer
                            // can resume after them.
                            output = new RandomAccessFile(tempFile.getAbsolutePath(), "rw");

                            // resume from the end of the partially downloaded temp file
                            long fileSize = output.length();
                            output.seek( fileSize );

                            conection = new URL(info.getUrl()).openConnection();
                            // Asks the server for everything from the current temp length onward;
                            // with an empty temp file this is "bytes=0-", the whole file.
                            conection.setRequestProperty( "Range", "bytes=" + String.valueOf( fileSize ) + "-" );
                            conection.connect();

                            // Content length covers only the requested range, so the temp size is
                            // added back; for example, 300 bytes already on disk plus a 700-byte
                            // range gives 1000. An unknown length (-1) makes this one less than
                            // the temp size.
                            long lengthOfFile = conection.getContentLength() + fileSize;
                            int responseCode = ((HttpURLConnection) conection).getResponseCode();
                            // An unexpected status is only logged; the body is still read and
                            // appended.
                            if( responseCode != 200 && responseCode != 206 ) {
                                Log.e("Header " + ((HttpURLConnection) conection).getResponseCode() + "request fileSize " + fileSize + ", " + info.getUrl());
                            }
                            // A server that ignores the range answers 200 with the whole file: the
                            // temp file starts over instead of having it appended.
                            if( responseCode == 200 && fileSize > 0 ) {
                                output.setLength(0);
                                lengthOfFile -= fileSize;
                                fileSize = 0;
                            }

                            input = new BufferedInputStream(conection.getInputStream(), 8192);

                            byte data[] = new byte[8192];
                            total = fileSize;

                            // First progress value reflects the resumed bytes, for example 300 of
                            // 1000 gives 30. Divides by zero when the temp file is empty and the
                            // length is unknown.
                            info.listener.OnProgress(info.getPosition(), (int) ((total * 100) / lengthOfFile));

                            // The per-item stop flag is checked every 8192-byte chunk, so a stop
                            // takes effect within one chunk.
                            while ((count = input.read(data)) != -1 && !isStop) {

                                if( info == null || info.isStop)
                                    break;

                                total += count;

                                if( info != null && info.listener != null ) {
                                }
                                // writing data to file
                                output.write(data, 0, count);

                            }
                            boolean whole = conection.getContentLength() < 0 || lengthOfFile == total;

                            output.close();
                            input.close();
                            ((HttpURLConnection)conection).disconnect();
                            if( lengthOfFile == total ) {
                                Log.e( "이제 다 받아졌음" );
                            }

                            // Only a whole file (or one of unknown length) is renamed and reported
                            // done; a short one fails and keeps its temp file to resume, and a
                            // stopped item reports nothing.
                            if( info != null && info.listener != null && !info.isStop ) {
                                if( whole ) tempFile.renameTo(originalFile);

                                info.listener.OnDownlaodDone(info.getPosition(), whole, info.getFilename(), whole ? info.downloadcount : 0);
                            }
                        } catch (Exception e) {
                            Log.exception(e);
                            // No failure callback is sent for an item that was deliberately
                            // stopped.
                            if( info != null && info.listener != null && !info.isStop) {
                                info.listener.OnDownlaodDone(info.getPosition(), false, info.getFilename(), 0);
                            }
                        } finally {

                            // Closes and disconnects again on the error path; on the success path
                            // they were already closed above.
                            try {
                                if( output != null ) output.close();
                                if( input != null ) input.close();
                            } catch (Exception e) {
                            }
                            if( conection != null )
                                ((HttpURLConnection)conection).disconnect();
                        }
                    }
                } else {
                    synchronized (downloadQueue) {
                        if (downloadQueue.size() > 0) continue;
                        isDraining = false;
                    }
                    break;
                }

            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected void onProgressUpdate(Void... values) {
        }

    }
}
