/*
 * Shows the saved download history as a one-column list and lets the user delete entries, download
 * them again and open a poster's profile. onCreateView builds the list from GetHistoryCurrentList,
 * and onResume reloads it, so returning to the fragment shows the stored state again. A broadcast
 * receiver registered in onAttach and removed in onDetach updates single rows when a download
 * finishes. A delete mode flag, a position-keyed selection map and the options menu work together:
 * every change of mode clears the selections, rebinds all rows and calls invalidateOptionsMenu so
 * onCreateOptionsMenu inflates the matching menu.
 */
package com.calreren.InsDown.Fragment;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calreren.InsDown.DB.DB;
import com.calreren.InsDown.Main2Activity;
import com.calreren.InsDown.Model.GetHistoryCurrentList;
import com.calreren.InsDown.Model.InstaData;
import com.calreren.InsDown.Model.MyRecyclerItem;
import com.calreren.InsDown.R;
import com.calreren.InsDown.Service.MessengerServiceDic;
import com.calreren.InsDown.util.Log;
import com.calreren.InsDown.util.View.BadgeDrawable;
import com.calreren.InsDown.util.View.ItemHistory;
import com.calreren.InsDown.util.View.ItemShare;

import java.util.ArrayList;
import java.util.UUID;

public class HistoryTypeFragment extends Fragment implements  View.OnClickListener{
    private RecyclerView mRecyclerView;
    /**
     * Backing list read by the adapter on every call; onResume replaces the whole list, and the
     * adapter follows because it reads this field rather than keeping its own copy.
     */
    ArrayList<MyRecyclerItem> mDatasource = new ArrayList<MyRecyclerItem>();
    View mEmptyView;
    /**
     * While true, row clicks toggle check boxes instead of opening the context menu, and the
     * options menu shows the delete-mode actions.
     */
    boolean isDeleteMode;
    /**
     * Checked state keyed by adapter position, so it is cleared whenever rows are reloaded or the
     * mode changes. Unchecking stores false rather than removing the key, so readers must test
     * each value, not just the size.
     */
    SparseBooleanArray mSeletedList;
    /**
     * Row position recorded by onClick just before the context menu opens; onContextItemSelected
     * reads it to know which row the chosen action targets.
     */
    int contextMenuCallViewIndex=-1;
    GetHistoryCurrentList modelList;
    private BroadcastReceiver downloadBoradcastReceiver;
    /**
     * Matches the download-finished broadcast that the receiver created in onAttach listens for.
     */
    IntentFilter filter = new IntentFilter("com.calreren.InsDown.DOWNLOADDONE");

    public static HistoryTypeFragment newInstance() {
        HistoryTypeFragment fragment = new HistoryTypeFragment();
        return fragment;
    }

    public HistoryTypeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_historytype, container, false);
        mSeletedList = new SparseBooleanArray();
        modelList = new GetHistoryCurrentList(getContext());
        mDatasource = modelList.getList(true);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);

        // One span makes the grid a plain vertical list, and the span lookup below returns 1 for
        // every row, so each row fills the full width.
        GridLayoutManager glm = new GridLayoutManager(getContext(), 1);
        mRecyclerView.setLayoutManager(glm);
        RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
        // Turning off change animations lets the frequent notifyItemChanged calls redraw a row in
        // place without the default crossfade.
        if(animator instanceof SimpleItemAnimator)((SimpleItemAnimator)animator).setSupportsChangeAnimations(false);
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if(mDatasource.get(position).getType() == MyRecyclerItem.TYPE_SHARE){
                }
                return 1;
            }
        });

        MyRecyclerAdapter adapter = new MyRecyclerAdapter(getContext());
        mRecyclerView.setAdapter(adapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling up or not moving vertically (dy of zero or less) shows the host's
                // floating button; scrolling down hides it. Hosts other than Main2Activity are
                // left alone.
                if(dy<=0){
                    if(getActivity() instanceof Main2Activity)
                        ((Main2Activity)getActivity()).showFAB(true);
                }else{
                    if(getActivity() instanceof Main2Activity)
                        ((Main2Activity)getActivity()).showFAB(false);
                }
            }
        });

        setHasOptionsMenu(true);
        mEmptyView = v.findViewById(R.id.empty);

        // Registering the list lets onClick open a context menu for a tapped child through
        // showContextMenuForChild.
        registerForContextMenu(mRecyclerView);
        return v;
    }


    /**
     * Every holder sends clicks to the fragment's onClick, which then works out the row position
     * from the view.
     */
    class FeedListRowHolder extends RecyclerView.ViewHolder{
        private View view;
        public FeedListRowHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(HistoryTypeFragment.this);
            this.view = itemView;
        }
    }

    /**
     * RecyvlerView Adapter
     */
    class MyRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context;
        public MyRecyclerAdapter(Context context) {
            this.context = context;
        }
        @Override
        public int getItemCount() {
            return mDatasource.size();
        }

        @Override
        public int getItemViewType(int position) {
            return mDatasource.get(position).getType();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only history rows are bound; rows of any other type keep their ItemShare view as
            // created. The saved checked state for this position is reapplied, so recycled views
            // do not carry over another row's check mark.
            if (getItemViewType(position) == MyRecyclerItem.TYPE_ITEM) {
                FeedListRowHolder feedHolder = (FeedListRowHolder) holder;
                ((ItemHistory) feedHolder.view).setData(mDatasource.get(position).getData());
                ((ItemHistory) feedHolder.view).showDeleteMode(isDeleteMode);
                ((ItemHistory) feedHolder.view).setCheck(mSeletedList.get(position));
                ((ItemHistory) feedHolder.view).setDownloadStatus(((InstaData)mDatasource.get(position).getData()).notdownload);

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FeedListRowHolder holder;

            // Any view type other than TYPE_ITEM gets an ItemShare, which onClick then ignores
            // because it is not an ItemHistory.
            if (viewType == MyRecyclerItem.TYPE_ITEM) {
                ItemHistory itemHistory = new ItemHistory(context);
                holder = new FeedListRowHolder(itemHistory);
            } else {
                ItemShare itemShare = new ItemShare(context);
                holder = new FeedListRowHolder(itemShare);
            }
            return holder;
        }
    }

    @Override
    public void onResume() {
        // Reloading replaces the list, so selections keyed by the old positions are cleared before
        // all rows are redrawn.
        mDatasource = modelList.getList(true);
        mSeletedList.clear();
        mRecyclerView.getAdapter().notifyDataSetChanged();
        if(mDatasource.size()<=0){
            mEmptyView.setVisibility(View.VISIBLE);
        }else{
            mEmptyView.setVisibility(View.GONE);
        }
        // Rebuilding the menu refreshes the remaining-download badge on return to the fragment.
        getActivity().invalidateOptionsMenu();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // On each finished download, rebuilds the menu so the badge updates, reads the new status
        // for that URL from the database, and updates only the first row with a matching download
        // URL. Any exception while doing so is swallowed, leaving the row unchanged.
        downloadBoradcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getActivity().invalidateOptionsMenu();
                try{
                    String downloadurl =  intent.getStringExtra("downloadurl");
                    Log.d("downloadBoradcastReceiver......"+downloadurl);
                    int downloadStatus = DB.getInstance(getContext()).getDownloadStatus(downloadurl);
                    for(int i=0;i<mDatasource.size();++i){
                        InstaData data = (InstaData) mDatasource.get(i).getData();
                        if(data.downloadURL.equals(downloadurl)){
                            data.notdownload = downloadStatus;
                            mRecyclerView.getAdapter().notifyItemChanged(i);
                            break;
                        }
                    }
                }catch(Exception  e){
                }

            }
        };
        // Registered against the activity here and unregistered in onDetach, so the receiver only
        // lives while the fragment is attached.
        this.getActivity().registerReceiver(downloadBoradcastReceiver, filter);
    }

    @Override
    public void onDetach() {
        this.getActivity().unregisterReceiver(downloadBoradcastReceiver);
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Delete mode gets its own menu; otherwise the normal menu shows the host's remaining
        // download count as a badge on the download-count icon and hides the show-user action.
        if(isDeleteMode){
            inflater.inflate(R.menu.main2_deletemode, menu);
        }else{
            inflater.inflate(R.menu.main2, menu);
            MenuItem itemCart = menu.findItem(R.id.action_downloadcount);//get the menu item
            LayerDrawable icon = (LayerDrawable) itemCart.getIcon();
            BadgeDrawable.setBadgeCount(getContext(), icon, ""+((Main2Activity)getActivity()).getRemainDownloadCount());
            menu.findItem(R.id.action_showuser).setVisible(false);
        }
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        // Entering delete mode redraws every row so each shows its check box, then rebuilds the
        // menu for the confirm action.
        if (id == R.id.action_delete) {
            isDeleteMode = true;
            mRecyclerView.getAdapter().notifyItemRangeChanged(0,mDatasource.size());
            mSeletedList.clear();
            getActivity().invalidateOptionsMenu();
        } else if(id == R.id.action_confirm) {
            int count = 0;
            if(mSeletedList!=null && mSeletedList.size()>0){
                // Counts only true values; for example, checking row 2, unchecking it and checking
                // row 4 leaves two keys but a count of 1.
                for(int i=0;i<mSeletedList.size();++i){
                    if(mSeletedList.get(mSeletedList.keyAt(i)))
                        count++;
                }
            }
            if(count>0){
                deletePopup(count);
                // Returns at once, so the dialog alone decides whether delete mode ends; with
                // nothing checked, confirming simply leaves delete mode.
                return handled;
            }else{
                isDeleteMode = false;
                mSeletedList.clear();
                mRecyclerView.getAdapter().notifyItemRangeChanged(0,mDatasource.size());
                getActivity().invalidateOptionsMenu();
            }
        }else if(id == R.id.action_archive){

            int count = 0;
            // Counts rows whose notdownload is 0. With 5 such rows and 3 remaining downloads,
            // remainCount >= count is false, so the dialog offers the reward action instead of
            // downloading.
            for(int i=0;i<mDatasource.size();++i){
                InstaData data = (InstaData) mDatasource.get(i).getData();
                if(data.notdownload == 0)
                    count++;
            }
            int remainCount = ((Main2Activity)getActivity()).getRemainDownloadCount();
            Log.d("remainCount : "+remainCount+", count : "+count);
            if(count>0)
                downloadAllDlg(remainCount >= count);
            else
                ((Main2Activity)this.getActivity()).showAlertDlg(getString(R.string.dlg_msg_downloadall_nodata));

        }
        handled = super.onOptionsItemSelected(item);
        return handled;
    }

    private void downloadAllDlg(boolean isEnough){
        String message = getString(R.string.dlg_msg_downloadall);
        if(!isEnough)
            message = getString(R.string.dlg_msg_downloadall_not_enough);
        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(getContext());
        // The positive button label and action depend on isEnough: with enough downloads left it
        // restarts every row whose notdownload is 0; otherwise it asks the host to load its
        // reward.
        alert_confirm.setMessage(message).setCancelable(false).setPositiveButton(isEnough?getString(R.string.delete_confirm):getString(R.string.action_show),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(!isEnough){
                            ((Main2Activity)getActivity()).loadADReword();
                        }else {
                            ArrayList<Integer> deleteIndex = new ArrayList<>();
                            for(int i=0;i<mDatasource.size();++i){
                                InstaData data = (InstaData) mDatasource.get(i).getData();
                                if(data.notdownload == 0){
                                    reDownloadData(data);
                                    mRecyclerView.getAdapter().notifyItemChanged(i);
                                }
                            }
                        }
                    }
                }).setNegativeButton(getString(R.string.delete_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                });
        AlertDialog alert = alert_confirm.create();
        alert.show();
    }

    @Override
    public void onClick(View v) {
        if (v instanceof ItemHistory) {
            // The layout position is used as the key into both mSeletedList and mDatasource, so
            // both must describe the same row order.
            int position = mRecyclerView.getChildLayoutPosition(v);
            if (isDeleteMode) {
                ItemHistory workView = (ItemHistory) v;
                boolean checked = workView.getCheck() ? false : true;
                workView.setCheck(checked);
                mSeletedList.put(position, checked);

            } else {
                contextMenuCallViewIndex = position;
                mRecyclerView.showContextMenuForChild(v);

            }
        }
    }

    private void deletePopup(int count){
        String template = getString(R.string.delete_message);
        String message = String.format(template,count);
        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(getContext());
        alert_confirm.setTitle(R.string.delete_title);
        alert_confirm.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.delete_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Walks from the end so removing an item does not shift the lower indices
                        // still to be checked against mSeletedList. Each removal also deletes its
                        // database record by the item's no field before the adapter is told.
                        for(int i=mDatasource.size()-1;i>=0;--i){
                            if(mSeletedList.get(i)){
                                MyRecyclerItem item = mDatasource.remove(i);
                                DB.getInstance(getContext()).deleteDownloadInfo(((InstaData)item.getData()).no);
                                mRecyclerView.getAdapter().notifyItemRemoved(i);
                            }
                        }

                        isDeleteMode = false;
                        mSeletedList.clear();
                        // After removal, the remaining rows are redrawn without check boxes and
                        // the menu returns to its normal form.
                        mRecyclerView.getAdapter().notifyItemRangeChanged(0,mDatasource.size());
                        getActivity().invalidateOptionsMenu();
                    }
                }).setNegativeButton(getString(R.string.delete_cancel),
                new DialogInterface.OnClickListener() {
                    // Cancelling keeps every row but still leaves delete mode and drops all
                    // selections.
                    public void onClick(DialogInterface dialog, int which) {
                        isDeleteMode = false;
                        mSeletedList.clear();
                        mRecyclerView.getAdapter().notifyItemRangeChanged(0,mDatasource.size());
                        getActivity().invalidateOptionsMenu();
                    }
                });
        AlertDialog alert = alert_confirm.create();
        alert.show();
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.history_fragment_contextmenu, menu);

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Marks the row as in progress with notdownload -1 and a fresh random download ID, saves that
     * to the database first, then starts the download service with the whole data object attached
     * under the clipboardURL extra.
     */
    public void reDownloadData(InstaData data){
        data.notdownload = -1;
        data.downloadID = UUID.randomUUID().toString();
        DB.getInstance(getContext()).updateDownloadInfo(data);

        Intent serviceIntent = new Intent(getContext().getApplicationContext() ,  MessengerServiceDic.class);
        serviceIntent.setAction("DownloadIntent");
        serviceIntent.putExtra("clipboardURL", data);
        getContext().startService(serviceIntent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.d("click.......");
        int id = item.getItemId();

        // contextMenuCallViewIndex is set only by a click outside delete mode; it starts at -1, and
        // a menu opened any other way has no row to act on.
        if (contextMenuCallViewIndex < 0) return super.onContextItemSelected(item);
        InstaData itemData = (InstaData)mDatasource.get(contextMenuCallViewIndex).getData();
        // With no remaining downloads, the single-row download shows the not-enough dialog instead
        // of starting anything.
        if (id == R.id.action_ctx_downalod) {
            int remainCount = ((Main2Activity)getActivity()).getRemainDownloadCount();
            if(remainCount<=0){
                downloadAllDlg(false);
                return true;
            }else{
                reDownloadData(itemData);
                mRecyclerView.getAdapter().notifyItemChanged(contextMenuCallViewIndex);
            }
        }else if(id == R.id.action_ctx_goblog){
            // Opens the poster's profile in the app named by setPackage; if no activity there can
            // handle it, the catch falls back to the plain web profile URL in any handler for
            // ACTION_VIEW.
            Uri uri = Uri.parse("http://instagram.com/_u/" + itemData.name);
            Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

            likeIng.setPackage("com.instagram.android");

            try {
                likeIng.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(likeIng);
            } catch (ActivityNotFoundException e) {
                Log.e("url : "+ "http://www.instagram.com/" + itemData.name);
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.instagram.com/" + itemData.name)));
            }
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Returns true only when a back press was used to leave delete mode, clearing selections and
     * rebuilding the menu; otherwise the caller should handle back itself.
     */
    public boolean clickBackButton(){
        boolean result = false;
        if(isDeleteMode){
            isDeleteMode = false;
            mSeletedList.clear();
            mRecyclerView.getAdapter().notifyItemRangeChanged(0,mDatasource.size());
            getActivity().invalidateOptionsMenu();
            result = true;
        }
        return result;
    }
}
