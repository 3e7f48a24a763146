/*
 * A fragment with three tabs paged by ViewPager2: a file list page and two web pages, built on
 * demand by MyFragPagerAdapter. Both the tab listener and the adapter keep mCurFragment on the
 * page being shown. The back button uses mCurFragment to step back in a web page's history when it
 * can, and otherwise hands back to the activity. The file list page receives the click listener
 * given to this fragment, and g_biglist_fragment keeps the most recent one in a static field.
 */
package kr.velrovio.iclooplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import kr.velrovio.tools.BKFileFinderAdaptor;
import kr.velrovio.tools.BKTools;
import kr.velrovio.tools.BKURLTools;

public class BKBigfileFragment extends Fragment implements View.OnClickListener {
	final static String TAG = BKBigfileFragment.class.getSimpleName();

	/**
	 * This is passed on to the file list page; it stays null when the system uses the no-argument
	 * constructor.
	 */
	BKFileFinderAdaptor.OnItemClickListener listener = null;
	ViewPager2 mViewPager = null;

	public BKBigfileFragment (BKFileFinderAdaptor.OnItemClickListener listener) {
		this.listener = listener;
	}

	// for the system, which recreates the fragment without arguments
	public BKBigfileFragment () {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must provide btnBack, view_pager and tab_layout.
		View v = inflater.inflate(R.layout.fragment_bigfilelist, container, false);

		v.findViewById(R.id.btnBack).setOnClickListener(this);

		mViewPager = v.findViewById(R.id.view_pager);
		TabLayout mTabLayout = v.findViewById(R.id.tab_layout);

		MyFragPagerAdapter mPageAdapter = new MyFragPagerAdapter(this);
		mViewPager.setAdapter(mPageAdapter);
		// mCurFragment follows the selected tab; a page made after its tab was selected is set
		// when it is created. While it is null, the back button leaves the screen.
		mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				mCurFragment = mPageAdapter.getFragment(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});

		// Labels are indexed by page position, so the three entries must match NUM_PAGES.
		String []strText = {"My", "Download", "Private"};
		new TabLayoutMediator(mTabLayout, mViewPager, new TabLayoutMediator.TabConfigurationStrategy() {
			@Override
			public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
				switch (position) {
					case 0:
						tab.setIcon(R.drawable.ic_tab_01);
						break;
					case 1:
						tab.setIcon(R.drawable.ic_tab_02);
						break;
					case 2:
						tab.setIcon(R.drawable.ic_tab_03);
						break;
				}

				tab.setText(strText[position]);
			}
		}).attach();

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

	}

	/**
	 * Pages are made on demand, as children of this fragment. mArFragment keeps the latest
	 * instance for each position.
	 */
	class MyFragPagerAdapter extends FragmentStateAdapter {
		final int NUM_PAGES = 3;
		Fragment []mArFragment = new Fragment[NUM_PAGES];

		public MyFragPagerAdapter(@NonNull Fragment fragment) {
			super(fragment);
		}

		@Override
		public Fragment createFragment(int position) {
			// Each call makes a new instance and overwrites the stored one for that position.
			switch (position) {
				case 0:
					g_biglist_fragment = new BKFileListFragment(position, listener);
					mArFragment[position] = g_biglist_fragment;
					break;
				case 1:
				{
					// The query carries the language name, the package name, a user id and a login
					// type of 0.
					String doanloadUrl = MainActivity.mDeviceInfo.ghost_download_url +
							String.format("?lang=%s&package=%s&user_id=%s&login_type=%d",
									getContext().getString(R.string.lang_name),
									BKTools.getPkgname(getContext()),
									"sampleuser",
									0);

					BKWebViewFragment webViewFragment = new BKWebViewFragment(doanloadUrl, "");
					webViewFragment.bShowTopHeader = false;
					mArFragment[position] = webViewFragment;
				}
					break;
				case 2:
				{
					// The second argument to this page is an authinfo string built by
					// makeAuthInfo.
					String lMacAddress = BKURLTools.makeAuthInfo(getContext(), null);

					BKWebViewFragment webViewFragment = new BKWebViewFragment("http://service.example/player/users/user_ghost_list.php", String.format("authinfo=%s", lMacAddress));
					webViewFragment.bShowTopHeader = false;
					mArFragment[position] = webViewFragment;
				}
					break;
				default:
					return null;
			}

			if (position == mViewPager.getCurrentItem()) mCurFragment = mArFragment[position];
			return mArFragment[position];
		}

		@Override
		public int getItemCount() {
			return NUM_PAGES;
		}

		/**
		 * Returns null for a page that has not been created yet.
		 */
		public Fragment getFragment(int num) {
			return mArFragment[num];
		}
	}

	static BKFileListFragment g_biglist_fragment = null;

	Fragment mCurFragment = null;

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack)
		{
			if (mCurFragment==null) {
				getActivity().onBackPressed();
			} else {
				boolean isWebView = mCurFragment instanceof BKWebViewFragment;
				if (isWebView) {
					((BKWebViewFragment) mCurFragment).mWebView.canGoBack();
				}

				// In a web page with back history, the button steps back inside the page;
				// otherwise the activity handles back, which may leave this screen.
				if (mCurFragment!=null && mCurFragment instanceof BKWebViewFragment && ((BKWebViewFragment) mCurFragment).mWebView.canGoBack()) {
					((BKWebViewFragment) mCurFragment).mWebView.goBack();
				}
				else
				{
					getActivity().onBackPressed();
				}
			}
		}
	}
}
