/*
 * Pages a caller-built list of views through a ViewPager, adding a view to the pager when it is
 * instantiated and removing it when it is destroyed.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
    private Context context;
    private List<View> pages;

    public ViewPagerAdapter(Context context, List<View> list) {
        this.context = context;
        // Keeps the caller's list reference itself, so a null list gives zero pages.
        this.pages = list;
    }

    public View getPage(int i) {
        return pages.get(i);
    }

    @Override
    public int getCount() {
        return pages == null ? 0 : pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the view itself, so identity decides the match.
        return view == object;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(pages.get(position));
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(pages.get(position));
        return pages.get(position);
    }
}
