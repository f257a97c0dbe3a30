/*
 * Builds the download history list from the database rather than from the file system. Each
 * InstaData returned by DB.getDownloadList becomes a TYPE_ITEM MyRecyclerItem, in the order the
 * database returns them. The public getList first runs checkBasepath, which sets the shared
 * Const.BASEPATH default and creates the folder; currentPath is set but takes no part in listing.
 */
package com.calreren.InsDown.Model;

import android.content.Context;
import android.os.Environment;

import com.calreren.InsDown.Const;
import com.calreren.InsDown.DB.DB;
import com.calreren.InsDown.util.Log;

import java.io.File;
import java.util.ArrayList;

public class GetHistoryCurrentList {

    private String currentPath;
    Context context;

    public GetHistoryCurrentList(Context c ) {
        currentPath = Const.BASEPATH;
        context = c;
    }


    private void checkBasepath(){
        if ( Const.BASEPATH == null || Const.BASEPATH.length() <= 0 ){
            Const.BASEPATH = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).getAbsolutePath()+"/INSTADOWN";
        }
        if ( !new File(Const.BASEPATH).exists() ){
            new File(Const.BASEPATH).mkdirs();
        }
        if ( currentPath == null || currentPath.length() <= 0 ){
            currentPath = Const.BASEPATH;
        }
    }

    private ArrayList<MyRecyclerItem> getList(){
        ArrayList<MyRecyclerItem> ret = new ArrayList<>();

        // Uses the Context passed to the constructor, and the rows are read fresh from the
        // database on every call.
        ArrayList<InstaData> datas = DB.getInstance(context).getDownloadList();

        for ( int i=0; i<datas.size(); i++ ){
            // notdownload is logged for each row; InstaData starts it at -1 until it is set.
            Log.d("download Status : "+datas.get(i).notdownload);
            ret.add(new MyRecyclerItem(MyRecyclerItem.TYPE_ITEM,datas.get(i)));
        }

        return ret;
    }

    public ArrayList<MyRecyclerItem> getList(boolean isShow){

        checkBasepath();
        ArrayList<MyRecyclerItem> ret =  getList();

        return ret;
    }


}
