/*
 * Shows the current folder from GetCurrentList in a three-column grid and lets the user open
 * subfolders, view photos, share a link or delete selected items. The field mDatasource is read by
 * the adapter, the span lookup and the click handlers, so every reload replaces it and then
 * notifies the adapter. Delete mode is a flag plus a SparseBooleanArray of selected positions, and
 * switching it on or off rebinds the rows and invalidates the options menu so onCreateOptionsMenu
 * inflates the matching menu. A receiver registered in onAttach and removed in onDetach reloads
 * the list when a download finishes and may prompt for a rating.
 */
package com.calreren.InsDown.Fragment;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calreren.InsDown.Main2Activity;
import com.calreren.InsDown.Model.GetCurrentList;
import com.calreren.InsDown.Model.MyRecyclerItem;
import com.calreren.InsDown.PhotoView;
import com.calreren.InsDown.R;
import com.calreren.InsDown.util.Log;
import com.calreren.InsDown.util.NPathUtil;
import com.calreren.InsDown.util.View.BadgeDrawable;
import com.calreren.InsDown.util.View.ItemGallay;
import com.calreren.InsDown.util.View.ItemShare;

import java.io.File;
import java.util.ArrayList;

public class PhotoTypeFragment extends Fragment implements View.OnClickListener{
    /**
     * Rows currently shown. Reloads replace the whole list, while a confirmed delete removes
     * entries in place; in both cases the adapter must be notified afterwards because it reads
     * this field directly.
     */
    ArrayList<MyRecyclerItem> mDatasource = new ArrayList<>();
    private RecyclerView mRecyclerView;
    /**
     * Holds the current folder; getList(true), setChild and setParent each return the rows for the
     * folder it then points to.
     */
    GetCurrentList modelList = new GetCurrentList();
    /**
     * When true, rows show their check state, taps toggle selection instead of opening, and the
     * delete-mode menu is inflated.
     */
    boolean isDeleteMode;
    /**
     * Keyed by adapter position, so it is cleared whenever the list is replaced; a position never
     * put reads as false.
     */
    SparseBooleanArray mSeletedList;
    View mEmptyView;
    IntentFilter filter = new IntentFilter("com.calreren.InsDown.DOWNLOADDONE");
    private BroadcastReceiver downloadBoradcastReceiver;

    public static PhotoTypeFragment newInstance() {
        PhotoTypeFragment fragment = new PhotoTypeFragment();
        return fragment;
    }

    public PhotoTypeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_phototype, container, false);
        // Created here rather than at declaration, so onResume and the receiver depend on
        // onCreateView having run first.
        mSeletedList = new SparseBooleanArray();
        mDatasource = modelList.getList(true);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        GridLayoutManager glm = new GridLayoutManager(getContext(), 3);
        mRecyclerView.setLayoutManager(glm);
        RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
        // With change animations off, notifyItemRangeChanged on entering or leaving delete mode
        // rebinds rows without a cross-fade.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator)animator).setSupportsChangeAnimations(false);
        }

        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int position) {
                // A share row fills all three columns; every other row takes a single cell.
                return mDatasource.get(position).getType() == MyRecyclerItem.TYPE_SHARE ? 3 : 1;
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

                // A dy of zero or less (scrolling up or no movement) shows the floating button and
                // a positive dy hides it; this only applies when the host is Main2Activity.
                if (dy <= 0) {
                    if (getActivity() instanceof Main2Activity)
                        ((Main2Activity)getActivity()).showFAB(true);
                } else {
                    if (getActivity() instanceof Main2Activity)
                        ((Main2Activity)getActivity()).showFAB(false);
                }
            }
        });
        mEmptyView = view.findViewById(R.id.empty);

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onResume() {
        // Reloads each time the fragment resumes so the grid matches the current folder, and drops
        // the selection because positions may no longer match.
        mDatasource = modelList.getList(true);
        mSeletedList.clear();
        mRecyclerView.getAdapter().notifyDataSetChanged();
        if (mDatasource.size() <= 0)
            mEmptyView.setVisibility(View.VISIBLE);
        else mEmptyView.setVisibility(View.GONE);
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        downloadBoradcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each finished download redraws the menu so the remaining-count badge updates,
                // then reloads the list from modelList; selected positions no longer match it.
                getActivity().invalidateOptionsMenu();

                mDatasource = modelList.getList(true);
                mSeletedList.clear();
                mRecyclerView.getAdapter().notifyDataSetChanged();

                // ask for a rating once the download count passes the stored threshold
                if (mDatasource != null && mDatasource.size() >= 10) {
                    SharedPreferences pref = getActivity().getSharedPreferences("UserInfo", getActivity().MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    int ratecount = pref.getInt("rate", 0);
                    Log.d("count : " + ratecount + ", mDatasource : " + mDatasource.size());
                    // A stored value of 0 (never set) or Integer.MAX_VALUE disables the prompt.
                    // Otherwise the next threshold is raised by list size: with 100 stored and 120
                    // rows, 120 >= 100 stores 300 and shows the dialog, and the next prompt waits
                    // for 300 rows.
                    if (ratecount != Integer.MAX_VALUE && ratecount != 0 && mDatasource.size() >= ratecount) {
                        if (mDatasource.size() >= 500)
                            editor.putInt("rate", 1000);
                        else if (mDatasource.size() >= 300)
                            editor.putInt("rate", 500);
                        else if (mDatasource.size() >= 100)
                            editor.putInt("rate", 300);
                        else if (mDatasource.size() >= 10)
                            editor.putInt("rate", 100);
                        editor.commit();
                        Main2Activity.showRateDialog(getActivity());
                    }
                }
            }
        };
        // Registered on the activity, not the fragment, which is why onDetach must unregister it
        // on the same activity.
        getActivity().registerReceiver(downloadBoradcastReceiver, filter);
    }

    @Override
    public void onDetach() {
        getActivity().unregisterReceiver(downloadBoradcastReceiver);
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is rebuilt from isDeleteMode each time invalidateOptionsMenu is called after
        // the flag changes.
        if(isDeleteMode){
            inflater.inflate(R.menu.main2_deletemode, menu);
        }else {
            inflater.inflate(R.menu.main2, menu);
            MenuItem itemCart = menu.findItem(R.id.action_downloadcount);
            LayerDrawable icon = (LayerDrawable) itemCart.getIcon();
            // The cast assumes the host is Main2Activity; the badge text is its remaining download
            // count.
            BadgeDrawable.setBadgeCount(getContext(), icon, "" + ((Main2Activity)getActivity()).getRemainDownloadCount());
            // The show-user action appears only inside a subfolder, because its handler takes the
            // folder name as the user name.
            if (isSubfoler())
                menu.findItem(R.id.action_showuser).setVisible(true);
            else menu.findItem(R.id.action_showuser).setVisible(false);
            menu.findItem(R.id.action_archive).setVisible(false);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        // Rebinds every row so each shows delete-mode UI, and starts with an empty selection.
        if(id == R.id.action_delete) {
            isDeleteMode = true;
            mRecyclerView.getAdapter().notifyItemRangeChanged(0, mDatasource.size());
            mSeletedList.clear();
            getActivity().invalidateOptionsMenu();
        }else if (id == R.id.action_confirm) {
            // Counts only true entries, because a row toggled off stays in the array with false,
            // so size() alone would overcount.
            int count = 0;
            if(mSeletedList != null && mSeletedList.size() > 0){
                for(int i = 0 ; i < mSeletedList.size() ; i++) {
                    if(mSeletedList.get(mSeletedList.keyAt(i))){
                        count++;
                    }
                }
            }
            // With a selection, the dialog handles leaving delete mode and the early return skips
            // the super call; confirming with nothing selected just leaves delete mode.
            if(count>0){
                deletePopup(count);
                return handled;
            }else {
                isDeleteMode = false;
                mSeletedList.clear();
                mRecyclerView.getAdapter().notifyItemRangeChanged(0, mDatasource.size());
                getActivity().invalidateOptionsMenu();
            }
        }else if (id == R.id.action_showuser) {
            // The user name is the last segment of the current path, so a path ending in /abc
            // gives abc.
            String username = modelList.getCurrentPath().substring(modelList.getCurrentPath().lastIndexOf("/") + 1);
            Uri uri = Uri.parse("http://instagram.com/_u/" + username);
            Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
            // Restricted to the Instagram app; when no matching activity exists startActivity
            // throws ActivityNotFoundException and the catch opens the web profile without a
            // package restriction.
            likeIng.setPackage("com.instagram.android");
            try {
                likeIng.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(likeIng);
            } catch (ActivityNotFoundException e) {
                Log.e("url : http://www.instagram.com/" + username);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.instagram.com/" + username)));
            }
        }
        // Every branch except confirm-with-selection reaches this, so the returned value is
        // whatever super reports, not the initial true.
        handled =  super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Used for both row types; every row's clicks go to the fragment's onClick.
     */
    class FeedListRowHolder extends RecyclerView.ViewHolder {
        private View view;

        public FeedListRowHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(PhotoTypeFragment.this);
            view = itemView;
        }
    }

    @Override
    public void onClick(View v) {
        if (v instanceof ItemGallay) {
            // Position comes from the view's layout position in the grid, used as the index into
            // mDatasource and the selection keys.
            int position = mRecyclerView.getChildLayoutPosition(v);
            if(isDeleteMode){
                ItemGallay workView = (ItemGallay)v;
                boolean nextcheck = !workView.getCheck();
                workView.setCheck(nextcheck);
                // Records the new state so rebinding after scroll restores it.
                mSeletedList.put(position, nextcheck);
            }else {
                File workFile = (File) mDatasource.get(position).getData();

                Log.d("Click Positions : " + position + ", " + workFile.getAbsolutePath());
                // A folder tap descends through modelList, replaces the list, shows the subfolder
                // toolbar and rebuilds the menu so the show-user action can appear.
                if (workFile.isDirectory()) {
                    mDatasource = modelList.setChild(workFile.getName());
                    if (mDatasource.size() <= 0)
                        mEmptyView.setVisibility(View.VISIBLE);
                    else mEmptyView.setVisibility(View.GONE);
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                    if (getActivity() instanceof Main2Activity)
                        ((Main2Activity) getActivity()).showSubFolderToolbar();
                    getActivity().invalidateOptionsMenu();
                } else {
                    goPhotoView(position);
                }
            }
        }else if (v instanceof ItemShare) {
            Log.d("뭐여?? 여기 안옴?");
            // Offers a plain-text share of the app name and share URL through a chooser.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)+":\n"+getString(R.string.shareurl));
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, "Share link!"));
        }
    }

    /**
     * PhotoView gets the folder path and an index counted over files only, so each folder before
     * the tapped position is subtracted. For rows dir, dir, file, file, tapping position 3 gives
     * changeIndex 1.
     */
    private void goPhotoView(int position) {
        int changeIndex = position;
        for (int i = 0 ; i < mDatasource.size() && i < position ; i++) {
            if (((File) mDatasource.get(i).getData()).isDirectory())
                changeIndex--;
        }

        Log.d("input index : " + position + ", changeIndex : " + changeIndex);
        Intent photoIntent = new Intent(getActivity(), PhotoView.class);
        photoIntent.putExtra("FOLDER", modelList.getCurrentPath());
        photoIntent.putExtra("STARTPOS", changeIndex);
        startActivity(photoIntent);
    }

    private void deletePopup(final int count){
        String message = getString(R.string.delete_message);
        String messageText = String.format(message, count);
        // The dialog is not cancelable, so only one of its two buttons ends delete mode.
        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(getContext());
        alert_confirm.setTitle(R.string.delete_title);
        alert_confirm.setMessage(messageText).setCancelable(false).setPositiveButton(getString(R.string.delete_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 'YES'
                        for(int i = mDatasource.size() - 1; i >= 0 ; i--){
                            if(mSeletedList.get(i)){
                                File workFile = (File) mDatasource.get(i).getData();
                                // Folders go through NPathUtil.deleteDir; single files are deleted
                                // directly and a media scan is broadcast for their URI, with any
                                // exception from the broadcast only logged.
                                if (workFile.isDirectory())
                                    NPathUtil.deleteDir(workFile.getAbsolutePath(), getContext());
                                else {
                                    workFile.delete();
                                    try {
                                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                        Uri contentUri = Uri.fromFile(workFile);
                                        mediaScanIntent.setData(contentUri);
                                        getContext().sendBroadcast(mediaScanIntent);
                                    }catch (Exception e) {
                                        android.util.Log.e("tae", e.toString());
                                    }
                                }
                                // The row is removed whether or not the delete on disk succeeded.
                                mDatasource.remove(i);
                                mRecyclerView.getAdapter().notifyItemRemoved(i);
                            }
                        }
                        // After the loop, leaves delete mode and rebinds the remaining rows so
                        // they drop their check state.
                        isDeleteMode = false;
                        mSeletedList.clear();
                        mRecyclerView.getAdapter().notifyItemRangeChanged(0, mDatasource.size());
                        getActivity().invalidateOptionsMenu();
                    }
                }).setNegativeButton(getString(R.string.delete_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel leaves delete mode and discards the selection without touching any file.
                isDeleteMode = false;
                mSeletedList.clear();
                mRecyclerView.getAdapter().notifyItemRangeChanged(0, mDatasource.size());
                getActivity().invalidateOptionsMenu();
            }
        });
        AlertDialog alert = alert_confirm.create();
        alert.show();
    }

    /**
     * Reads mDatasource, isDeleteMode and mSeletedList from the fragment, so it always reflects
     * the latest assignment of those fields.
     */
    class MyRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context;

        public MyRecyclerAdapter(Context context){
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
            // Only item rows are bound; share rows get no per-position data.
            if (getItemViewType(position) == MyRecyclerItem.TYPE_ITEM) {
                FeedListRowHolder rowHolder = (FeedListRowHolder) holder;
                ((ItemGallay)rowHolder.view).setData((File) mDatasource.get(position).getData());
                ((ItemGallay)rowHolder.view).showDeleteMode(isDeleteMode);
                ((ItemGallay)rowHolder.view).setCheck(mSeletedList.get(position));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FeedListRowHolder holder;
            // Any view type other than TYPE_ITEM gets a share view.
            if (viewType == MyRecyclerItem.TYPE_ITEM) {
                ItemGallay gallery = new ItemGallay(context);
                holder = new FeedListRowHolder(gallery);
            } else {
                ItemShare share = new ItemShare(context);
                holder = new FeedListRowHolder(share);
            }

            return holder;
        }
    }

    /**
     * Steps up one folder through modelList and refreshes the grid, empty view and menu the same
     * way a folder tap does.
     */
    public void goParent(){
        mDatasource = modelList.setParent();
        if (mDatasource.size() <= 0)
            mEmptyView.setVisibility(View.VISIBLE);
        else mEmptyView.setVisibility(View.GONE);
        mRecyclerView.getAdapter().notifyDataSetChanged();
        getActivity().invalidateOptionsMenu();
    }

    public boolean isSubfoler(){
        // Returns false when modelList is null rather than throwing.
        return modelList == null ? false : modelList.isSubFolder();
    }

    /**
     * Returns true only when the back press was used to leave delete mode; otherwise it returns
     * false and changes nothing.
     */
    public boolean clickBackButton() {
        boolean handled = false;

        if(isDeleteMode){
            isDeleteMode = false;
            mSeletedList.clear();
            mRecyclerView.getAdapter().notifyItemRangeChanged(0, mDatasource.size());
            getActivity().invalidateOptionsMenu();
            handled = true;
        }

        return handled;
    }
}
