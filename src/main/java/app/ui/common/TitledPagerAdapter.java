/*
 * Pager adapter that serves fragments and tab titles from two caller-given parallel lists, matched
 * by index.
 */
package app.ui.common;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import androidx.fragment.app.Fragment;

import java.util.List;

public class TitledPagerAdapter extends FragmentPagerAdapter {
	public final List<Fragment> fragments;
	public final List<String> titles;

	public TitledPagerAdapter(FragmentManager fm, List<String> titles, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
		this.titles = titles;
	}

	@Override
	public int getCount() {
		// The count comes from fragments only, so titles needs at least as many entries or
		// getPageTitle throws.
		return fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}
}
