/*
 * Builds every page of the expression panel up front as GridViews: six built-in emoji pages backed
 * by ExpressGridAdapter, then, when a pinned list is given, sticker pages backed by
 * StickerGridAdapter. The ViewPager only attaches and detaches these prebuilt grids. Page views
 * and their adapters therefore live as long as this adapter, and sticker pages are updated in
 * place through refreshPage.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.FileInfo;
import im.xinda.youdu.utils.AppCommonUtils;

import java.util.ArrayList;
import java.util.List;

public class ExpressPagerAdapter extends PagerAdapter {
    private Context context;
    private List<GridView> pages;

    public ExpressPagerAdapter(Context context) {
        this(context, null);
    }

    public ExpressPagerAdapter(Context context, List<FileInfo> pinnedList) {
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        pages = new ArrayList<>();
        // the first 6 pages hold the built-in emoji
        for (int i = 0; i < 6; i++) {
            GridView grid = (GridView) inflater.inflate(R.layout.express_gridview, null);
            grid.setAdapter(new ExpressGridAdapter(context, i));
            pages.add(grid);
        }
        if (pinnedList != null) {
            // Eight stickers per page, rounded up: 17 pinned files give 3 pages, and an empty list
            // gives none.
            int num_custom_page = AppCommonUtils.ceilDiv(pinnedList.size(), 8);
            for (int i = 0; i < num_custom_page; i++) {
                GridView grid = (GridView) inflater.inflate(R.layout.express_custom_gridview, null);
                grid.setAdapter(new StickerGridAdapter(context, i, pinnedList));
                // The host screen sends the tapped sticker.
                if (context instanceof AdapterView.OnItemClickListener) {
                    grid.setOnItemClickListener((AdapterView.OnItemClickListener) context);
                }
                pages.add(grid);
            }
        }
    }

    /**
     * Indexes below 6 are emoji pages, and indexes past the end are ignored. Only sticker pages
     * are redrawn, because only their adapter is a StickerGridAdapter and safe to cast here.
     */
    public void refreshPage(int position) {
        if (position >= 6 && position < pages.size()) {
            StickerGridAdapter adapter = (StickerGridAdapter) pages.get(position).getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the grid itself, so identity is the match test.
        return view == object;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(pages.get(position));
    }

    /**
     * Adds the same stored grid each time. destroyItem only removes it from the pager and keeps
     * it, so the grid is reused later rather than inflated again.
     */
    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(pages.get(position));
        return pages.get(position);
    }
}
