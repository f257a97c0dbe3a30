/*
 * Builds the list of finished downloads shown for a folder under Const.BASEPATH, newest first.
 * Each listing method first runs checkBasepath, which fills in a default base path, creates that
 * folder if it is missing and resets an empty currentPath. setChild moves currentPath one level
 * below the base and setParent moves it back; the private getList then scans currentPath. Files
 * whose names contain "_tmp" or start with "folder_info" are skipped, and each result is wrapped
 * as a TYPE_ITEM MyRecyclerItem. currentPath is the only instance state, and isSubFolder compares
 * it with the base path.
 */
package com.calreren.InsDown.Model;

import android.os.Environment;

import com.calreren.InsDown.Const;
import com.calreren.InsDown.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GetCurrentList {

    private String currentPath;

    public GetCurrentList() {
        currentPath = Const.BASEPATH;
    }

    // newest first
    private static final  Comparator<File> myComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {

            // The arguments are swapped so the larger lastModified sorts first; e.g. files stamped
            // 100 and 200 give compare(file100, file200) = Long.compare(200, 100) = 1, so file200
            // comes first.
            return Long.compare(rhs.lastModified(), lhs.lastModified());
        }
    };

    /**
     * Writes the shared static Const.BASEPATH, so once the default path is set here, every other
     * reader of it sees that value too.
     */
    private void checkBasepath(){
        // A missing or empty base path falls back to DCIM/INSTADOWN.
        if ( Const.BASEPATH == null || Const.BASEPATH.length() <= 0 ){
            Const.BASEPATH = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).getAbsolutePath()+"/INSTADOWN";
        }
        if ( !new File(Const.BASEPATH).exists() ){
            new File(Const.BASEPATH).mkdirs();
        }
        // A currentPath emptied through setCurrentPath falls back to the base path, so the File
        // built in getList always has a path.
        if ( currentPath == null || currentPath.length() <= 0 ){
            currentPath = Const.BASEPATH;
        }
    }

    private ArrayList<MyRecyclerItem> getList(){
        ArrayList<File> files = new ArrayList<>();
        ArrayList<MyRecyclerItem> ret = new ArrayList<>();

        File f = new File(currentPath);
        // listFiles returns null when currentPath is not a readable directory, and the result is
        // then an empty list.
        File filelist[] = f.listFiles();
        if ( filelist != null && filelist.length > 0 ){
            for ( int i=0; i<filelist.length; i++ ){
                if ( filelist[i].isFile() ){
                    if ( !files.contains(filelist[i]) ) {
                        // Names are filtered by text only; e.g. "a_tmp.mp4" and "folder_info.txt"
                        // are hidden, while "a.mp4" is listed.
                        if ( !filelist[i].getName().contains("_tmp") && !filelist[i].getName().startsWith("folder_info")) {
                            files.add(filelist[i]);
                        }
                     }
                }
                else if ( filelist[i].isDirectory() ){
                    // a directory is listed only if it holds at least one finished file
                    File subfile [] = filelist[i].listFiles();
                    // listFiles() returns null for an unreadable or vanished folder: not listed.
                    if ( subfile != null && subfile.length > 0 ){
                        for ( int j=0; j<subfile.length; j++ ){
                            if ( subfile[j].isFile() ){
                                if ( !subfile[j].getName().contains("_tmp") && !subfile[j].getName().startsWith("folder_info")) {
                                    // The folder itself is added, not the inner file, and the
                                    // break stops at the first qualifying file, so a folder enters
                                    // the list at most once.
                                    if (!files.contains(filelist[i])) {
                                        files.add(filelist[i]);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Folders and files are sorted together, each by its own timestamp; a folder is ordered by
        // its own lastModified, not by that of its newest file.
        Collections.sort( files, myComparator );

        for ( int i=0; i<files.size(); i++ ){
         ret.add(new MyRecyclerItem(MyRecyclerItem.TYPE_ITEM,files.get(i)));
        }
        return ret;
    }

    /**
     * isShow is not used; the base path is checked on every call before listing.
     */
    public ArrayList<MyRecyclerItem> getList(boolean isShow){

        Log.d("currentPath : "+currentPath);

        // Runs before listing, so currentPath is never empty when the File is built.
        checkBasepath();
        ArrayList<MyRecyclerItem> ret =  getList();

        return ret;
    }

    public ArrayList<MyRecyclerItem> setChild(String directory){
        checkBasepath();
        // The directory is appended to the base, not to currentPath, so only one level below the
        // base can be reached; e.g. "abc" gives BASEPATH + "/abc".
        currentPath = Const.BASEPATH + "/"+directory;
        return getList();
    }

    public ArrayList<MyRecyclerItem> setParent(){
        checkBasepath();
        currentPath = Const.BASEPATH;
        return getList();
    }

    public boolean isSubFolder(){
        // Compares the strings exactly, so it is true for any currentPath spelled differently from
        // Const.BASEPATH.
        return !currentPath.equals(Const.BASEPATH);
    }


    public String getCurrentPath() {
        return currentPath;
    }

    public void setCurrentPath(String currentPath) {
        // Rebuilds nothing and does not run checkBasepath; the next getList(boolean) call scans
        // the new path, while setChild and setParent overwrite it.
        this.currentPath = currentPath;
    }
}
