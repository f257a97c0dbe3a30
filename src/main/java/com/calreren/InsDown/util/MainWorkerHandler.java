/*
 * Runs page parsing on this handler's looper: a fetch message becomes InstaData items forwarded to
 * the UI handler as what 1, and a tick is relayed as an empty what 2. setContext and setUIHandler
 * must be called before messages arrive, since handleMessage uses aq and mUiHandler directly.
 */
package com.calreren.InsDown.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.androidquery.AQuery;
import com.calreren.InsDown.Model.DownloadInfo;
import com.calreren.InsDown.Model.InstaData;

public class MainWorkerHandler extends Handler {

	Handler mUiHandler;
    Context mContext;


    AQuery aq = null;

	/**
	 * The what codes this handler accepts; the UI handler receives 1 for each item and 2 for a
	 * tick.
	 */
	public static int WORKMSG_GET_HTML = 1;
	public static int WORKMSG_TICK = 2;
    public static int WORKMSG_GET_HTML_RETRY = 3;

	public MainWorkerHandler(Looper looper) {
		super(looper);
		mUiHandler = null;
        aq = null;
	}

    public void setContext(Context c) {
        mContext = c;
        // The AQuery is built from the first context only; later calls replace mContext but keep
        // it.
        if( aq == null )
            aq = new AQuery(mContext);
    }

	public void setUIHandler(Handler h) {
		mUiHandler = h;
	}

	@Override
	public void handleMessage(Message msg) {
		if ( msg.what == WORKMSG_GET_HTML ) {

            GetInstarData parse = new GetInstarData();
            parse.parseData( ((DownloadInfo)msg.obj).instaUrl, ((DownloadInfo)msg.obj).downloadID, aq);
            // Items are forwarded only when the page meta gave a download URL, even for multi-item
            // pages whose children carry their own URLs.
            if( parse.getData().downloadURL != null && parse.getData().downloadURL.length() > 0 ) {
                if( parse.isMulti ) {
                    for( int i = 0; i < parse.datas.size(); i++ ) {

                        // Only the last child, or the single item, gets downloadcount 1; earlier
                        // children keep their existing count.
                        if( i == parse.datas.size() - 1 ) {
                            InstaData item = parse.datas.get(i);
                            item.downloadcount = 1;
                            mUiHandler.sendMessage(mUiHandler.obtainMessage(1, item));
                        } else {
                            mUiHandler.sendMessage(mUiHandler.obtainMessage(1, parse.datas.get(i)));
                        }
                    }
                } else {
                    InstaData item = parse.getData();
                    item.downloadcount = 1;
                    mUiHandler.sendMessage(mUiHandler.obtainMessage(1, item));
                }
            }
		} else if( msg.what == WORKMSG_GET_HTML_RETRY ) {
            // Re-parses from the item's original page URL and download ID; items forwarded on this
            // path are sent without setting downloadcount.
            InstaData data = (InstaData)msg.obj;
            data.retry++;

            GetInstarData parse = new GetInstarData();
            parse.getData().retry = data.retry + 1;
            new WebView(mContext).getSettings().getUserAgentString();
            parse.parseData( data.origianl, data.downloadID, aq);
            if( parse.getData().downloadURL != null && parse.getData().downloadURL.length() > 0 ) {
                if( parse.isMulti ) {
                    for( int i = 0; i < parse.datas.size(); i++ ) {
                        mUiHandler.sendMessage(mUiHandler.obtainMessage(1, parse.datas.get(i)));
                    }
                } else {
                    mUiHandler.sendMessage(mUiHandler.obtainMessage(1, parse.getData()));
                }
            }

        } else if( msg.what == WORKMSG_TICK ) {
			Log.d("TICK>>>>");
			mUiHandler.sendEmptyMessage(2);
		}
			
		super.handleMessage(msg);
	}
}
