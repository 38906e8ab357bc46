/*
 * Serves a fixed list of fragments to a ViewPager. findFragment first asks the FragmentManager for
 * the fragment already attached at that page, and only falls back to the list entry when none is
 * found.
 */
package im.xinda.youdu.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class TabFragmentAdapter extends FragmentPagerAdapter{
	private List<Fragment> fragments=new ArrayList<>();
	private FragmentManager fragmentManager;
	public TabFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragmentManager = fm;
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	/**
	 * This must reproduce the tag FragmentPagerAdapter gives its fragments. The page position is
	 * passed as the id because getItemId is not overridden here.
	 */
	private static String makeFragmentTag(int viewId, long id) {
		return "android:switcher:" + viewId + ":" + id;
	}

	/**
	 * container must be the ViewPager this adapter serves, since its view id forms part of the
	 * tag.
	 */
	public Fragment findFragment(ViewPager container, int position) {
		Fragment fragment = fragmentManager.findFragmentByTag(
				makeFragmentTag(container.getId(), position));
		if (fragment == null) {
			fragment = getItem(position);
		}
		return fragment;
	}
}
