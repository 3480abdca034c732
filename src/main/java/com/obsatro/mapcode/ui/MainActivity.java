package com.obsatro.mapcode.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.obsatro.mapcode.R;
import com.obsatro.mapcode.ui.fragments.AddressFragment;
import com.obsatro.mapcode.ui.fragments.MapFragment;

/**
 * The start of the app: the map page (0) and the search page (1), switched with two action bar
 * tabs, so that drags on the map stay with the map.
 */
public class MainActivity extends ActionBarActivity implements ActionBar.TabListener {

	private static final String[] TAGS = { "map", "search" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		if (savedInstanceState == null) {
			Fragment search = new AddressFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.pages, new MapFragment(), TAGS[0])
					.add(R.id.pages, search, TAGS[1])
					.hide(search)
					.commit();
			// Both pages exist from the start, so the map can fill in the search page.
			getSupportFragmentManager().executePendingTransactions();
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_map).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_search).setTabListener(this));
	}

	/**
	 * The page's fragment: 0 the map, 1 the search page.
	 */
	public Fragment getFragment(int page) {
		return getSupportFragmentManager().findFragmentByTag(TAGS[page]);
	}

	public void setPage(int page) {
		getSupportActionBar().setSelectedNavigationItem(page);
	}

	/**
	 * The splash screen's android:onClick, which reaches the activity.
	 */
	public void logoClick(View view) {
		((MapFragment) getFragment(0)).logoClick(view);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		ft.show(getFragment(tab.getPosition()));
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		ft.hide(getFragment(tab.getPosition()));
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
