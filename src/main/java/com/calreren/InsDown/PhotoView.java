/*
 * Opens a pager over the plain files of one folder. onCreate lists the folder named by the FOLDER
 * extra through GetCurrentList and keeps only the entries that are files. It hands that list to an
 * inline PagerAdapter, which builds one ItemPagerView per page when the pager asks and removes it
 * when the pager lets it go. The STARTPOS extra picks the first page shown, counted in this
 * filtered list.
 */
package com.calreren.InsDown;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.calreren.InsDown.Model.GetCurrentList;
import com.calreren.InsDown.Model.MyRecyclerItem;
import com.calreren.InsDown.util.View.ItemPagerView;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the files of the folder FOLDER one page each, in the gallery's order, from the STARTPOS-th
 * file on.
 */
public class PhotoView extends CommonActivity {
    /**
     * Filled once in onCreate before setAdapter, since getCount reports its size.
     */
    ArrayList<File> mFiles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoview);

        GetCurrentList modelList = new GetCurrentList();
        modelList.setCurrentPath(getIntent().getStringExtra("FOLDER"));
        for (MyRecyclerItem item : modelList.getList(true)) {
            File file = (File) item.getData();
            // Folders are left out, so positions skip them: a folder followed by three files makes
            // the third file page 2.
            if (file.isFile()) mFiles.add(file);
        }

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mFiles.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so an identity check
                // matches them and destroyItem can cast the key back to a View.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ItemPagerView page = new ItemPagerView(PhotoView.this);
                page.setData(mFiles.get(position));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(getIntent().getIntExtra("STARTPOS", 0));
    }
}
