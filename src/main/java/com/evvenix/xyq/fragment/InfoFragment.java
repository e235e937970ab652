/*
 * Shows a row of news category tabs above a ViewPager whose pages are pull-to-refresh lists, each
 * topped by an auto-scrolling banner gallery with a dot indicator. Startup runs in two passes.
 * First, refreshAll fills banners, catalogs and items from AlbumDatabase so cached content appears
 * at once. Then AdTask fetches banners and chains CatalogTask, which fetches catalogs and the
 * current page's items and rebuilds tabs and pages. Per-page state lives in parallel lists indexed
 * by page position, so code that resizes one must keep the others aligned. Pulls, load-more and
 * first visits to a tab run background tasks that update one page's list and write it back to the
 * database.
 */
package com.evvenix.xyq.fragment;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.HeaderViewListAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvenix.base.AppUtils;
import com.evvenix.base.ImageLoader;
import com.evvenix.model.AdModel;
import com.evvenix.model.AdModel.AdMasterModel;
import com.evvenix.model.AdModel.ParamModel;
import com.evvenix.model.CatalogModel;
import com.evvenix.model.CatalogModel.CatalogMasterModel;
import com.evvenix.model.InfoItemModel;
import com.evvenix.model.InfoItemModel.InfoItemMasterModel;
import com.evvenix.net.ApiClient;
import com.evvenix.task.BackgroundTask;
import com.evvenix.util.Toaster;
import com.evvenix.widget.NoSideRespondGallery;
import com.evvenix.widget.XListView;
import com.evvenix.xyq.R;
import com.evvenix.xyq.activity.InfoDetailActivity;
import com.evvenix.xyq.activity.InfoSearchActivity;
import com.evvenix.xyq.ui.AlbumDatabase;
import com.evvenix.xyq.ui.BannerAdapter;
import com.evvenix.xyq.ui.GuideListAdapter;
import com.evvenix.xyq.ui.ViewListPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers itself through setXListViewListener on every page list set up in setupPage, so a pull
 * on any page calls onRefresh or onLoadMore here, and those act on whichever page is current.
 */
public class InfoFragment extends BaseFragment implements XListView.OnXListViewListener {
	/**
	 * Index of the first tab. buildTabs marks it as already loaded, and the lazy PageLoadTask
	 * skips it, because its items come from the cache and from CatalogTask.
	 */
	protected static final int DEFAULT_PAGE = 0;
	/**
	 * Shared by every BannerAdapter and GuideListAdapter this fragment creates, across all
	 * instances of the fragment.
	 */
	public static ImageLoader imageLoader = new ImageLoader();
	/**
	 * Static, so it outlives the fragment instance. onPageSelected records the menu state there,
	 * and setUserVisibleHint re-applies it whenever the fragment is hidden.
	 */
	private static boolean menuVisible = true;
	/**
	 * Created in onActivityCreated on the main thread; onRefresh uses it to delay the refresh
	 * task.
	 */
	private Handler mainHandler;
	private HorizontalScrollView menuScroll;
	/**
	 * One tab per catalog, in the same order, so tab i belongs to page i.
	 */
	private ArrayList<TextView> tabViews = new ArrayList<TextView>();
	private ViewPager infoPager;
	private GuideListAdapter listAdapter;
	/**
	 * The XListView for each catalog, passed to the pager adapter; rebuilt only when the catalog
	 * count changes.
	 */
	private List<View> pageViews = new ArrayList<View>();
	/**
	 * One gallery per page. The auto-scroll threads keep running only while their gallery is still
	 * in this list.
	 */
	private List<View> headerGalleries = new ArrayList<View>();
	/**
	 * Last server page fetched for each tab. It starts at 1, is reset to 1 by a refresh and is
	 * advanced by a successful load-more.
	 */
	private ArrayList<Integer> pageNumbers = new ArrayList<Integer>();
	/**
	 * Whether each tab has had its first network load started. Only the first tab starts as true.
	 */
	private ArrayList<Boolean> pageLoaded = new ArrayList<Boolean>();
	private int currentPage = DEFAULT_PAGE;
	/**
	 * Catalog maps with ID and NAME keys. Its size decides how many tabs and pages exist.
	 */
	private List<Map<String, Object>> catalogs = new ArrayList<Map<String, Object>>();
	/**
	 * Banner maps with PICURL, TARGET and, depending on source, ID, ITEMID, ROLEID and the goto
	 * keys. The same list object is passed to every page's BannerAdapter and read by the scroll
	 * thread and the dot indicator.
	 */
	private List<Map<String, Object>> bannerItems = new ArrayList<Map<String, Object>>();
	/**
	 * Row maps for each page, keyed ID, TITLE, DESC, PUBLISHED, PICURL and VIDEOURL. The inner
	 * list for a page is the one handed to that page's GuideListAdapter.
	 */
	private ArrayList<List<Map<String, Object>>> pageItems = new ArrayList<List<Map<String, Object>>>();
	/**
	 * Holds the info_id of a banner being opened. While set, further banner clicks are ignored;
	 * onResume replaces it with an empty bundle.
	 */
	private Bundle detailBundle = new Bundle();
	/**
	 * IDs already on each page. Used to drop duplicates within one fetch and, for load-more, items
	 * already fetched on earlier pages.
	 */
	private List<Set<String>> pageIdSets = new ArrayList<Set<String>>();
	/**
	 * IDs marked read. Passed to every list adapter and saved to the database after loads.
	 */
	private Set<String> shownIds = new HashSet<String>();
	/**
	 * Category type key sent with every catalog and item fetch and database query, and passed to
	 * the detail screen.
	 */
	private String catType = "47";
	private AlbumDatabase infoDb;

	/**
	 * Created when the fragment object is constructed, so it runs on that thread's looper. Any
	 * message it receives, whatever its what, triggers a full refreshAll.
	 */
	Handler loadHandler = new Handler () {
		@Override
		public void handleMessage (Message msg) {
			super.handleMessage(msg);
			refreshAll();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		rootView = inflater.inflate(R.layout.info_page, null);		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setCatTitle();
		Log.d("InfoDb", "set up databases");
		// Opened here and closed in onDestroyView; onResume reopens it if closed. It must be open
		// before the delayed refreshAll below saves read IDs through it.
		infoDb = new AlbumDatabase(activity);
		infoDb.open();
		menuScroll = (HorizontalScrollView) rootView
				.findViewById(R.id.horizonMenu);
		infoPager = (ViewPager) rootView.findViewById(R.id.info_vPager);
		mainHandler = new Handler();
		AppUtils.highlightMenuItem("news", this.activity);
		loadHandler.sendEmptyMessageDelayed(0, 300);
		rootView.findViewById(R.id.banner_search).setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View view) {
				AppUtils.openActivity(InfoFragment.this.activity, InfoSearchActivity.class);
			}
		});
	}
	
	/**
	 * Order matters. Catalogs must be loaded before buildTabs, loadSubItems and setupPages, which
	 * all index by catalog position. Banners come first so the galleries built in setupPages get
	 * the cached banners. Both branches start AdTask, whose chain ends in CatalogTask; the only
	 * difference is whether a visible list is put into its refreshing state first.
	 */
	private void refreshAll () {
		loadCachedBanners();
		loadCatalogs();
		// With nothing cached, no tabs or pages are built here; CatalogTask builds them once the
		// server answers.
		if (catalogs.size() != 0) {
			buildTabs();			
			loadSubItems();
			infoDb.saveShownIds(shownIds);
			setupPages();	
		}
		// The refreshing state shown on the current list is cleared by stopRefreshing at the end
		// of CatalogTask.
		if(pageViews.size()>currentPage) {
			((XListView)pageViews.get(currentPage)).startRefresh();
			new AdTask().execute();
		} else {
			new AdTask().execute();
		}
	}

	// load banner from database
	private void loadCachedBanners () {
		// Each cached row becomes a banner map with PICURL and TARGET. infoid is kept as ITEMID
		// for type "item", as ROLEID for type "role", and dropped for any other type. Rows are
		// appended to whatever bannerItems already holds.
		Cursor cursor = AlbumDatabase.queryBanners();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String picurl = cursor.getString(cursor.getColumnIndex("picurl"));
				String type = cursor.getString(cursor.getColumnIndex("type"));
				String infoid = cursor.getString(cursor.getColumnIndex("infoid"));
				Map<String, Object> banner = new HashMap<String, Object>();
				banner.put("PICURL", picurl);
				banner.put("TARGET", type);
				// No ID key is set here, so in openItem only "item" banners, through their ITEMID,
				// can open a detail page.
				if (type.equals("item")) {
					banner.put("ITEMID", infoid);
				} else if (type.equals("role")) {
					banner.put("ROLEID", infoid);
				}
				bannerItems.add(banner);				
			}
			cursor.close();
		}
	}
	
	@Override
	public void onDestroyView () {
		super.onDestroyView();
		infoDb.close();
	}

	@Override
	public void setUserVisibleHint(boolean isShown) {
		super.setUserVisibleHint(isShown);
		if (!isShown) {
			activity.getMenuController().setMenuVisible(menuVisible, false);
		} 
	}

	// display the page title
	private void setCatTitle() {
		TextView title = (TextView) rootView.findViewById(R.id.cattype);
		title.setText("新闻资讯");
	}

	// 新闻资讯 menu tab setup
	private void buildTabs() {
		tabViews.clear();
		pageLoaded.clear();
		pageNumbers.clear();
		LinearLayout layout = (LinearLayout) rootView
				.findViewById(R.id.linearLayoutMenu);
		layout.removeAllViews();
		for (int i = 0; i < catalogs.size(); i++) {
			TextView tab = new TextView(activity);
			tab.setText(catalogs.get(i).get("NAME").toString());
			tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			tab.setTextColor(Color.rgb(255, 255, 255));
			tab.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
					getTabWidth(), LayoutParams.MATCH_PARENT, 1f));
			tab.setGravity(Gravity.CENTER);
			tabViews.add(tab);
			layout.addView(tab);
			tab.setOnClickListener(new TabClickListener(i));
			Boolean loaded = false;
			if (i == DEFAULT_PAGE) {
				loaded = true;
				tab.setBackgroundResource(R.drawable.buttona);
			}
			Integer page = new Integer(1);
			pageLoaded.add(loaded);
			pageNumbers.add(page);
		}
	}
	
	/**
	 * The screen width divided by 4, in pixels; for a 1080 px wide screen this gives 270.
	 * onPageSelected scrolls the tab strip by this amount, so one page step moves the strip by one
	 * tab.
	 */
	public int getTabWidth () {
		DisplayMetrics dm = new DisplayMetrics();  
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);  
		return dm.widthPixels / 4;
	}

	/**
	 * True for the pager's first page, whatever currentPage holds.
	 */
	public boolean isFirstPage () {
		return infoPager.getCurrentItem() == 0;
	}

	/**
	 * With a single catalog this is also true on page 0, but onPageSelected checks isFirstPage
	 * first.
	 */
	public boolean isLastPage () {
		return infoPager.getCurrentItem() == catalogs.size() - 1;
	}

	// set up pages
	private void setupPages() {
		if (catalogs.size() != pageViews.size()) {
			// clear old view
			pageViews.clear();
			// set up page view
			headerGalleries.clear();
			for (int i = 0; i < catalogs.size(); i++) {
				XListView view = new XListView(activity);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				view.setLayoutParams(lp);
				view.setCacheColorHint(Color.TRANSPARENT);
				pageViews.add(view);
				
				Gallery gallery = new NoSideRespondGallery(activity);
				gallery.setFadingEdgeLength(0);
				headerGalleries.add(gallery);
			}

			// setup category page
			setupPage(DEFAULT_PAGE);
			infoPager.setAdapter(new ViewListPagerAdapter(pageViews));
			infoPager.setCurrentItem(DEFAULT_PAGE);
			infoPager
					.setOnPageChangeListener(new PageChangeListener());
			// Touches that land inside the current page's banner gallery are dispatched to the
			// gallery, and its result is returned so the pager does not take the swipe. Any other
			// touch returns false and the pager handles it. If the page has no header yet, no
			// gallery is found, the exception is caught and the pager handles the touch.
			infoPager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Gallery gallery = ((NoSideRespondGallery) ((XListView) pageViews
							.get(currentPage)).findViewWithTag("tag"
							+ currentPage));
					Rect rect = new Rect();
					try {
						gallery.getLocalVisibleRect(rect);
						if (rect.contains((int) event.getX(),
								(int) event.getY())) {
							return gallery.dispatchTouchEvent(event);
						}
					} catch (Exception e) {
						Log.e("gallery can't get x y", "x y error");
					}
					return false;
				}
			});
		} else {
			setupPage(DEFAULT_PAGE);
		}
	}
	
	// set up page content according to page index 
	private void setupPage(int pageIndex) {
		XListView listView = (XListView) pageViews
				.get(pageIndex);
		if (listView.findViewWithTag("tag" + pageIndex) == null) {
			try {
				RelativeLayout layout = new RelativeLayout(activity);				
				Gallery gallery = (NoSideRespondGallery)headerGalleries.get(pageIndex);
				BannerAdapter bannerAdapter = new BannerAdapter(activity,
						bannerItems, gallery, imageLoader);
				
				gallery.setTag("tag" + pageIndex);
				gallery.setAdapter(bannerAdapter);
				gallery.setFadingEdgeLength(0);
				bindBannerListeners(gallery, pageIndex);
				// Started only when the header is first added, so each gallery gets one scroll
				// thread.
				startBannerAutoScroll(gallery);
				layout.addView(gallery);

				LinearLayout linearlayout = new LinearLayout(activity);
				linearlayout.setTag("LL" + pageIndex);
				linearlayout.setOrientation(LinearLayout.HORIZONTAL);
				RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				linearlayout.setLayoutParams(layoutParam);

				layout.addView(linearlayout);
				// The header is added before setAdapter below, so the list's adapter ends up
				// wrapped in a HeaderViewListAdapter, which LoadMoreTask unwraps.
				listView.addHeaderView(layout);

			} catch (Exception e) {
				Log.d("add error", "add view error");
			}
		}

		listView.setPullLoadEnabled(true);
		
		listAdapter = new GuideListAdapter(activity, catType,
				listView, pageItems.get(pageIndex), shownIds, imageLoader);
		listView.setAdapter(listAdapter);
		listView.setXListViewListener(this);
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// login, show item detail

				if (!activity.getMenuController().isBlocked()) {					
					try {			
						// position counts header rows, and the first item is taken to be at
						// position 2. Tapping a header gives a negative index; the exception is
						// caught and nothing opens.
						String item_id = pageItems.get(currentPage).get(position-2).get("ID").toString();
						Bundle bundle = new Bundle();
						markAsRead(item_id);
						bundle.putString("info_id", item_id);
						bundle.putString("cattype", catType);
						AppUtils.openActivityWithExtras(activity,
								InfoDetailActivity.class, bundle);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("XListView", "item id error!");
					}
					// The "new" marker on the row is hidden even when opening the detail fails.
					ImageView iv = (ImageView) view.findViewById(R.id.item_new);
					if (iv != null) {
						iv.setVisibility(View.INVISIBLE);
					}
				} else {
					activity.showLoginTip();	
				}
			}
		});
	}
	
	/**
	 * Records the read state both in the database and in the in-memory shownIds that the adapters
	 * were given.
	 */
	protected void markAsRead (String id) {
		infoDb.markInfoRead(id);
		shownIds.add(id);
	}

	// cancel refresh and load more footer
	private void stopRefreshing () {
		if (pageViews.size()>currentPage&&(XListView) pageViews.get(currentPage) != null) {
			((XListView) pageViews.get(currentPage)).stopRefresh();
			((XListView) pageViews.get(currentPage)).stopLoadMore();
			((XListView) pageViews.get(currentPage)).setRefreshTime("刚刚");					
		}
	}
	
	// on pull down to refresh the current page
	@Override
	public void onRefresh() {
		// The RefreshTask is constructed only after the 500 ms delay, so its pageIndex is the page
		// current at that moment.
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new RefreshTask().execute();
			}
		}, 500);
	}

	// on load more when footer shown on pull up
	@Override
	public void onLoadMore() {
		// Constructed immediately, so the page and its page number are captured at the moment of
		// the pull.
		new LoadMoreTask().execute();
	}
	
	// start the auto slide of banners
	private void startBannerAutoScroll(Gallery gallery) {
		final Handler bannerScroll = new Handler() {
			@Override
			public void handleMessage(Message message) {
				int index = message.arg1;
				if (message.what == 0 && index < bannerItems.size() && index >= 0) {
					gallery.setSelection(index);
				}
			}
		};

		// set up the thread to auto scroll banners; it ends once the fragment's view is destroyed or the
		// pages are rebuilt with new galleries
		new Thread(new Runnable() {
			int index = 0;
			int inc = 1;
			
			@Override
			public void run() {
				while (getView() != null && headerGalleries.contains(gallery)) {
					if ((index + 1) >= bannerItems.size()) {
						inc = -1;
					} else if (index <= 0) {
						inc = 1;
					}
					Message msg = bannerScroll.obtainMessage(0, index, 0);
					bannerScroll.sendMessage(msg);
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					switch (inc) {
					case -1:
						index--;
						break;
					case 1:
						index++;
						break;
					}
				}
			}
		}).start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		detailBundle = new Bundle();
		if (!infoDb.isOpen()) {
			infoDb.open();
		}
	}
	
	/**
	 * pageIndex picks the page whose "LL" indicator layout this gallery updates.
	 */
	private void bindBannerListeners (Gallery gallery, int pageIndex) {
		gallery.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// if banner is not open already and item is not blocked
				if (detailBundle.get("info_id") == null && !activity.getMenuController().isBlocked()) {
					openItem(position);
				}
			}
		});
		gallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// The dot row is rebuilt on every selection: one equal-weight cell per banner,
					// with the selected position using dot_selected. If the tagged layout is
					// missing, the exception is caught and no dots are drawn.
					LinearLayout layout = (LinearLayout) ((XListView) pageViews.get(pageIndex)).findViewWithTag("LL"+pageIndex);
					layout.removeAllViews();
					for (int i = 0; i < bannerItems.size(); i++) {							
						LinearLayout.LayoutParams layoutParams;
						layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT);
						layoutParams.weight = 1;
						RelativeLayout rlayout = new RelativeLayout(activity);
						// create ImageView
						ImageView imageView = new ImageView(activity);
						if (i == position) {
							// set selected image
							imageView.setBackgroundResource(R.drawable.dot_selected);
						} else {
							// set un-selected image
							imageView.setBackgroundResource(R.drawable.dot_not_selected);
						}
						RelativeLayout.LayoutParams rlayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						rlayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
						
						rlayout.addView(imageView, rlayoutParams);
						layout.addView(rlayout, layoutParams);
					}
				} catch (Exception e) {
					Log.e("image not found!", "tag error");
					e.printStackTrace();
				}
			}
			
			@Override
			public void onNothingSelected (AdapterView<?> parent) {				
			}
		});
	}
		
	/**
	 * Writes info_id into the shared detailBundle, which makes the banner click guard ignore
	 * further taps until onResume resets it.
	 */
	protected void openItem(int position) {
		// A missing or empty ITEMID falls back to the banner's own ID as the detail ID. A banner read
		// from the cache has no ID of its own, so it opens nothing until the ads are loaded.
		if (bannerItems.get(position).get("ITEMID") ==null||bannerItems.get(position).get("ITEMID").equals("")) {
			if (bannerItems.get(position).get("ID") == null) {
				return;
			}
			String item_id = bannerItems.get(position).get("ID").toString();
			detailBundle.putString("info_id", item_id);
			detailBundle.putString("cattype", catType);
			AppUtils.openActivityWithExtras(activity, InfoDetailActivity.class, detailBundle);
		} else {
			String item_id = bannerItems.get(position).get("ITEMID").toString();
			detailBundle.putString("info_id", item_id);
			detailBundle.putString("cattype", catType);
			AppUtils.openActivityWithExtras(activity, InfoDetailActivity.class, detailBundle);
		}
	}
	
	// on tab position change
	public class PageChangeListener implements OnPageChangeListener {
		
		/**
		 * The menu is shown only on the first page; any other page hides it, and the choice is
		 * kept in menuVisible. The tab strip scrolls by one tab width toward the new page even
		 * when a tab click jumps several pages. startRefresh here only shows the refreshing state;
		 * the load itself starts once the pager settles.
		 */
		@Override
		public void onPageSelected(int position) {			
			if (isFirstPage()) {
				activity.getMenuController().setMenuVisible(true, false);
				menuVisible = true;
			} else if (isLastPage()) {
				activity.getMenuController().setMenuVisible(false, false);
				menuVisible = false;
			} else {
				activity.getMenuController().setMenuVisible(false, false);				
				menuVisible = false;
			}
			
			if (position > currentPage) {
				int scrollWidth = getTabWidth();
				menuScroll.smoothScrollBy(scrollWidth, 0);
			} else if (position < currentPage) {
				int scrollWidth = getTabWidth();
				menuScroll.smoothScrollBy(-scrollWidth, 0);
			}
			currentPage = position;
			for (int i = 0; i < tabViews.size(); i++) {
				if (position != i) {
					tabViews.get(i)
							.setBackgroundResource(R.drawable.buttonb);
				} else {
					tabViews.get(i)
							.setBackgroundResource(R.drawable.buttona);
				}
			}
			if (pageViews.size()>currentPage&&currentPage != DEFAULT_PAGE
					&& !pageLoaded.get(currentPage)) {
				((XListView) pageViews.get(currentPage)).startRefresh();
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Runs PageLoadTask the first time the pager comes to rest on a tab other than the first.
		 * pageLoaded is set at once, so later idle events do not start a second load, even if this
		 * one fails. pageLoaded must already hold an entry for currentPage.
		 */
		@Override
		public void onPageScrollStateChanged(int state) {
			Log.d("k", "onPageScrollStateChanged - " + state);
			if (state == ViewPager.SCROLL_STATE_IDLE
					&& currentPage != DEFAULT_PAGE
					&& !pageLoaded.get(currentPage)) {
				new PageLoadTask().execute();
				pageLoaded.set(currentPage, true);
			}
		}
	}

	/**
	 * Holds the tab's page index. setCurrentItem moves the pager, and the pager reports the change
	 * through PageChangeListener, which handles highlighting and loading.
	 */
	public class TabClickListener implements OnClickListener {
		private int position = DEFAULT_PAGE;

		public TabClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// need to login if not logged before clicking
			if (activity.getMenuController().isBlocked()) {
				activity.showLoginTip();
			} else {
				infoPager.setCurrentItem(this.position);
			}
		}

	}

	// add items to the pageItems and the corresponding viewItems from given
	// Item list
	public void fillPageItems(
			ArrayList<InfoItemMasterModel> items,
			int page) {

		// The local pageItems is the page's own inner list, cleared in place. Items are kept in
		// server order, and a repeated ID keeps only its first occurrence: IDs a, b, a give rows
		// a, b. A null title becomes "暂无标题" and other null fields become "".
		List<Map<String, Object>> pageItems = this.pageItems.get(page);
		pageItems.clear();
		Set<String> pageIdSet = this.pageIdSets.get(page);
		pageIdSet.clear();
		// fill pageItems which contains list of "maps" with all stored info the
		// page needs
		for (int j = 0; j < items.size(); j++) {
			InfoItemMasterModel item = items.get(j);
			Map<String, Object> viewItem = new HashMap<String, Object>();
			viewItem.put("ID", item.getId());
			if (!pageIdSet.contains(item.getId())) {
				pageIdSet.add(item.getId());

				// title
				if (item.getTitle() != null) {
					viewItem.put("TITLE", item.getTitle());
				} else {
					viewItem.put("TITLE", "暂无标题");
				}
				// description
				if (item.getDesc() != null) {
					viewItem.put("DESC", item.getDesc());
				} else {
					viewItem.put("DESC", "");
				}

				// published time
				if (item.getPublished() != null) {
					viewItem.put("PUBLISHED", item.getPublished());
				} else {
					viewItem.put("PUBLISHED", "");
				}

				// picurl
				if (item.getPic_url() != null) {
					viewItem.put("PICURL", item.getPic_url());
				} else {
					viewItem.put("PICURL", "");
				}

				// video url
				if (item.getVideo_url() != null) {
					viewItem.put("VIDEOURL", item.getVideo_url());
				} else {
					viewItem.put("VIDEOURL", "");
				}

				pageItems.add(viewItem);
			}
		}
	}

	// load a certain page's items and store in pageItem,
	// Example: loadPageItems(1) will fill Page 1's item lists
	public void loadPageItems (int pageIndex) {
		// Rows for the page's catalog are appended without clearing first. A null cursor leaves
		// the page unchanged and shows "数据为空".
		Cursor cursor = AlbumDatabase.queryInfoItems(catalogs.get(pageIndex).get("ID").toString(), catType);
		List<Map<String, Object>> pageItem = pageItems.get(pageIndex);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String infoid = cursor.getString(cursor.getColumnIndex("infoid"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String picurl = cursor.getString(cursor.getColumnIndex("picurl"));
				String desc = cursor.getString(cursor.getColumnIndex("desc"));
				String publishtime = cursor.getString(cursor.getColumnIndex("publishtime"));
				String videourl = cursor.getString(cursor.getColumnIndex("videourl"));
				Map<String, Object> viewItem = new HashMap<String, Object>();
				viewItem.put("ID", infoid);
				viewItem.put("TITLE", title);
				viewItem.put("PICURL", picurl);
				viewItem.put("DESC", desc);
				viewItem.put("PUBLISHED",publishtime);
				viewItem.put("VIDEOURL", videourl);
				pageItem.add(viewItem);
			}
			cursor.close();
		} else {
			Toaster.show("数据为空");
		}
	}
	
	// load all the sub items for category first page
	public void loadSubItems () {
		// One query returns the cached items for every subcategory of catType. Each row is
		// appended to every page whose catalog ID equals its subcatid, and rows matching no
		// catalog are dropped. For example, a row with subcatid "12" and catalogs with IDs "10"
		// and "12" goes to page 1. pageItems must already hold one list per catalog, which
		// loadCatalogs provides.
		Cursor cursor = AlbumDatabase.queryAllSubItems(catType);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				for (int i = 0; i < catalogs.size(); i++) {
					String subcatid = cursor.getString(cursor.getColumnIndex("subcatid"));
					if (catalogs.get(i).get("ID").equals(subcatid)) {
						String infoid = cursor.getString(cursor.getColumnIndex("infoid"));
						String title = cursor.getString(cursor.getColumnIndex("title"));
						String picurl = cursor.getString(cursor.getColumnIndex("picurl"));
						String desc = cursor.getString(cursor.getColumnIndex("desc"));
						String publishtime = cursor.getString(cursor.getColumnIndex("publishtime"));
						String videourl = cursor.getString(cursor.getColumnIndex("videourl"));
						Map<String, Object> viewItem = new HashMap<String, Object>();
						viewItem.put("ID", infoid);
						viewItem.put("TITLE", title);
						viewItem.put("PICURL", picurl);
						viewItem.put("DESC", desc);
						viewItem.put("PUBLISHED",publishtime);
						viewItem.put("VIDEOURL", videourl);
						pageItems.get(i).add(viewItem);
					}
				}
			}
			cursor.close();
		} else {
			Toaster.show("数据为空");
		}
	}
	
	/* load all the catalog recorded and set up tabs, 
	 * catalog must be loaded first before buildTabs or setupPage*/
	public void loadCatalogs () { 
		// For each row it appends a catalog together with an empty item list and ID set, so
		// catalogs, pageItems and pageIdSets keep equal length. Nothing is cleared, so calling it
		// twice duplicates the tabs.
		Cursor cursor = AlbumDatabase.queryCatalogs(catType);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String cataid = cursor.getString(cursor.getColumnIndex("cataid"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				Map<String, Object> catalog = new HashMap<String, Object>();
				catalog.put("ID", cataid);
				catalog.put("NAME", name);
				catalogs.add(catalog);
				ArrayList<Map<String, Object>> pageItem = new ArrayList<Map<String, Object>> ();
				Set<String> pageIdSet = new HashSet<String>();
				pageItems.add(pageItem);
				pageIdSets.add(pageIdSet);
			}
			cursor.close();
		} else {
			Toaster.show("数据为空");
		}
	}
	
	/**
	 * Pull-to-refresh: replaces the page with the server's first page of items. When no network is
	 * detected in onPreExecute, it calls cancel, shows a toast and clears the refreshing state.
	 */
	private class RefreshTask extends BackgroundTask<Void, Void, Void> {
		private InfoItemModel result;
		/**
		 * pageIndex is fixed when the task is created; the fetch, the list update and the save all
		 * use it, so a swipe meanwhile does not move the items to another page.
		 */
		private int pageIndex = currentPage;
		
		@Override
		protected void onPreExecute () {
			if (!ApiClient.isNetworkAvailable()) {
				this.cancel();
				Toaster.show("未检测到网络连接");
				stopRefreshing();
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			result = ApiClient.fetchInfoItems(catType, catalogs.get(pageIndex).get("ID").toString());		
			return null;
		}

		@Override
		protected void onPostExecute(Void temp) {
			// There are three outcomes. Items returned: the page is replaced. An empty list: the
			// page is kept and "暂时没有更新" is shown. Null data: the failure toast is shown. All three
			// clear the refreshing state.
			if (result != null && result.getData() != null && result.getData().size() > 0) {	
				ArrayList<InfoItemMasterModel> items = result.getData();
				// Same mapping and duplicate rule as fillPageItems, written out inline.
				List<Map<String, Object>> pageItems = InfoFragment.this.pageItems.get(pageIndex);		
				pageItems.clear();
				Set<String> pageIdSet = InfoFragment.this.pageIdSets.get(pageIndex);	
				pageIdSet.clear();
				// fill pageItems which contains list of "maps" with all stored info the
				// page needs
				for (int j = 0; j < items.size(); j++) {
					InfoItemMasterModel item = items.get(j);
					Map<String, Object> viewItem = new HashMap<String, Object>();
					viewItem.put("ID", item.getId());
					if (!pageIdSet.contains(item.getId())) {
						pageIdSet.add(item.getId());
						
						// title
						if (item.getTitle() != null) {
							viewItem.put("TITLE", item.getTitle());
						} else {
							viewItem.put("TITLE", "暂无标题");
						}
						// description
						if (item.getDesc() != null) {
							viewItem.put("DESC", item.getDesc());
						} else {
							viewItem.put("DESC", "");
						}
						
						// published time
						if (item.getPublished() != null) {
							viewItem.put("PUBLISHED", item.getPublished());
						} else {
							viewItem.put("PUBLISHED", "");
						}
						
						// picurl
						if (item.getPic_url() != null) {
							viewItem.put("PICURL", item.getPic_url());
						} else {
							viewItem.put("PICURL", "");
						}
						
						// video url
						if (item.getVideo_url() != null) {
							viewItem.put("VIDEOURL", item.getVideo_url());
						} else {
							viewItem.put("VIDEOURL", "");
						}
						
						pageItems.add(viewItem);
					}
				}				
				// Saves the page's new rows under its catalog ID, then sets the page counter back
				// to 1 so the next load-more asks for page 2.
				infoDb.saveInfoItems(InfoFragment.this.pageItems.get(pageIndex), catalogs.get(pageIndex).get("ID").toString(), catType);
				infoDb.saveShownIds(shownIds);
				pageNumbers.set(pageIndex, 1);
				// A new adapter is installed rather than notifying the old one.
				listAdapter = new GuideListAdapter(activity, catType,
						(XListView) pageViews.get(pageIndex), InfoFragment.this.pageItems.get(pageIndex), shownIds, imageLoader);
				((XListView) pageViews.get(pageIndex)).setAdapter(listAdapter);				
				stopRefreshing();
			} else if (result != null && result.getData() != null && result.getData().size() == 0) {
				Toaster.show("暂时没有更新");
				stopRefreshing();
			} else {
				Toaster.show("数据加载失败，请重试");
				stopRefreshing();
			}
		}
	}		
	
	/**
	 * Fetches the next server page for the page current at the pull: a stored page number of 1
	 * requests page 2, and on success the number becomes 2. Only items whose IDs are not yet on
	 * the page are appended, so overlap with earlier pages is skipped.
	 */
	private class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
		private InfoItemModel result;
		private int pageIndex = currentPage;
		private int pageNumber = pageNumbers.get(pageIndex);					
		
		@Override
		protected void onPreExecute () {
			if (!ApiClient.isNetworkAvailable()) {
				this.cancel();
				Toaster.show("未检测到网络连接");
				stopRefreshing();
			}
		}
						
		@Override
		protected Void doInBackground(Void... params) {
			result = ApiClient.fetchInfoItemsPage(catType, catalogs.get(pageIndex).get("ID").toString(), pageNumber + 1);
			return null;
		}

		@Override
		protected void onPostExecute(Void temp) {
			if (result != null && result.getData() != null && result.getData().size() != 0) {
				ArrayList<InfoItemMasterModel> items = result.getData();
				List<Map<String, Object>> pageItems = InfoFragment.this.pageItems.get(pageIndex);		
				Set<String> pageIdSet = InfoFragment.this.pageIdSets.get(pageIndex);			
				for (int j = 0; j < items.size(); j++) {
					InfoItemMasterModel item = items.get(j);
					Map<String, Object> viewItem = new HashMap<String, Object>();
					
					if (!pageIdSet.contains(item.getId())) {
						pageIdSet.add(item.getId());
						viewItem.put("ID", item.getId());
						
						// title
						if (item.getTitle() != null) {
							viewItem.put("TITLE", item.getTitle());
						} else {
							viewItem.put("TITLE", "暂无标题");
						}
						// description
						if (item.getDesc() != null) {
							viewItem.put("DESC", item.getDesc());
						} else {
							viewItem.put("DESC", "");
						}
						
						// published time
						if (item.getPublished() != null) {
							viewItem.put("PUBLISHED", item.getPublished());
						} else {
							viewItem.put("PUBLISHED", "");
						}
						
						// picurl
						if (item.getPic_url() != null) {
							viewItem.put("PICURL", item.getPic_url());
						} else {
							viewItem.put("PICURL", "");
						}
						
						// video url
						if (item.getVideo_url() != null) {
							viewItem.put("VIDEOURL", item.getVideo_url());
						} else {
							viewItem.put("VIDEOURL", "");
						}
						
						pageItems.add(viewItem);
					}
				}
				infoDb.saveInfoItems(InfoFragment.this.pageItems.get(pageIndex), catalogs.get(pageIndex).get("ID").toString(), catType);
				infoDb.saveShownIds(shownIds);
				((BaseAdapter) ((HeaderViewListAdapter) ((XListView) pageViews.get(pageIndex)).getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				
				stopRefreshing();
				// The counter advances only after a non-empty page. An empty reply shows "已经到最后咯"
				// and leaves the counter as it was.
				pageNumbers.set(pageIndex, pageNumber + 1);
			} else if (result != null && result.getData() != null && result.getData().size() == 0) {
				Toaster.show("已经到最后咯");
				stopRefreshing();
			} else {
				Toaster.show("数据加载失败，请重试");
				stopRefreshing();
			}			
		}
	}
	
	/**
	 * First network load of a tab, started by onPageScrollStateChanged, with no network check.
	 * With items it fills, saves and sets up the page, adding its header if needed. Otherwise the
	 * page keeps its cached rows and stays marked loaded.
	 */
	private class PageLoadTask extends BackgroundTask<Void, Void, Void> {
		private InfoItemModel result;
		private int pageIndex = currentPage;
		
		@Override
		protected void onPreExecute () {			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			result = ApiClient.fetchInfoItems(catType, catalogs.get(pageIndex).get("ID").toString());		
			return null;
		}

		@Override
		protected void onPostExecute(Void temp) {
			if (result != null && result.getData() != null && result.getData().size() > 0) {	
				ArrayList<InfoItemMasterModel> items = result.getData();
				fillPageItems(items, pageIndex);				
				infoDb.saveInfoItems(pageItems.get(pageIndex), catalogs.get(pageIndex).get("ID").toString(), catType);
				setupPage(pageIndex);
			} 
			stopRefreshing();
		}
	}
	
	/**
	 * pageIndex is the page current when the task is created, and the items it fetches fill that
	 * page.
	 */
	private class CatalogTask extends BackgroundTask<Void, Void, Void> {
		private CatalogModel catalogResult;
		private InfoItemModel itemResult;
		private int pageIndex = currentPage;		
		
		@Override
		protected Void doInBackground(Void... params) {
			catalogResult = ApiClient.fetchCatalog(catType);

			if (catalogResult != null && catalogResult.getData() != null && catalogResult.getData().size()>0) {
				ArrayList<CatalogMasterModel> catalogs = catalogResult.getData();
				// A different catalog count clears and recreates catalogs, pageItems and
				// pageIdSets together, dropping all cached rows. For example, 3 cached catalogs
				// and 4 from the server give 4 empty pages. An equal count replaces only the
				// catalog maps and keeps each page's rows by position.
				if (InfoFragment.this.catalogs.size() != catalogs.size()) {
					// clear the previous data and reset the tabs
					InfoFragment.this.catalogs.clear();
					pageItems.clear();
					pageIdSets.clear();
					for (int i = 0; i < catalogs.size(); i++) {
						CatalogMasterModel catalog = catalogs.get(i);
						Map<String, Object> tab = new HashMap<String, Object>();
						if (catalog.getId() != null) {
							tab.put("ID", catalog.getId());
						} else {
							// A catalog without an ID gets the integer 0, which toString later
							// turns into "0" for fetches and saves.
							tab.put("ID", 0);
						}
						if (catalog.getName() != null) {
							tab.put("NAME", catalog.getName());
						} else {
							tab.put("NAME", "");
						}
						InfoFragment.this.catalogs.add(tab);
						ArrayList<Map<String, Object>> pageItem = new ArrayList<Map<String, Object>> ();
						Set<String> pageIdSet = new HashSet<String>();
						pageItems.add(pageItem);
						pageIdSets.add(pageIdSet);
					}
				} else {
					// no need to reset tabs and page items, just set up tab list
					InfoFragment.this.catalogs.clear();
					for (int i = 0; i < catalogs.size(); i++) {
						CatalogMasterModel catalog = catalogs.get(i);
						Map<String, Object> tab = new HashMap<String, Object>();
						if (catalog.getId() != null) {
							tab.put("ID", catalog.getId());
						} else {
							tab.put("ID", 0);
						}
						if (catalog.getName() != null) {
							tab.put("NAME", catalog.getName());
						} else {
							tab.put("NAME", "");
						}
						InfoFragment.this.catalogs.add(tab);						
					}						
				}
				// store catalogs into db				
				try {					
					infoDb.saveCatalogs(InfoFragment.this.catalogs, catType);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (InfoFragment.this.catalogs.size() > 0) {
					itemResult = ApiClient.fetchInfoItems(catType, InfoFragment.this.catalogs.get(pageIndex).get("ID").toString());	
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void temp) {			
			// Tabs and pages are rebuilt only when the current page's fetch returned items.
			// buildTabs also resets every tab's loaded flag and page counter.
			if (itemResult != null && itemResult.getData() != null && itemResult.getData().size() > 0) {			
				buildTabs();
				ArrayList<InfoItemMasterModel> items = itemResult.getData();
				fillPageItems(items, pageIndex);		
				infoDb.saveInfoItems(pageItems.get(pageIndex), catalogs.get(pageIndex).get("ID").toString(), catType);
				setupPages();
			}
			
			// set up remaining page's information
			for(int i=1;i<pageViews.size();i++) {
				setupPage(i);
			}			
			// Clears the refreshing state that refreshAll put on the visible list.
			stopRefreshing();
		}		
	}

	/**
	 * Refreshes the banners from the server. Its onPostExecute always starts CatalogTask, even
	 * when the ad fetch fails.
	 */
	private class AdTask extends BackgroundTask<Void, Void, Void> {
		private AdModel adResult;

		@Override
		protected Void doInBackground(Void... params) {
			adResult = ApiClient.fetchAds();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void temp) {
			// On success bannerItems is cleared and refilled in place, replacing the cached
			// banners. Ad banners carry an ID, so openItem can open them even without an ITEMID.
			if (adResult != null && adResult.getData() != null) {
				ArrayList<AdMasterModel> ads = adResult.getData();
				bannerItems.clear();
				for (int i = 0; i < ads.size(); i++) {
					AdMasterModel ad = ads.get(i);
					Map<String, Object> banner = new HashMap<String, Object>();
					banner.put("ID", ad.getId());
					if (ad.getGoto_target() != null) {
						banner.put("TARGET", ad.getGoto_target());
					} else {
						banner.put("TARGET", "");
					}

					if (ad.getPic_ad_url() != null) {
						banner.put("PICURL", ad.getPic_ad_url());
					} else {
						banner.put("PICURL", "");
					}

					ParamModel param = ads.get(i).getGoto_param();					
					// The goto keys are written only when a param object exists; each missing
					// field becomes "".
					if (param != null) {
						if (param.getItemid() != null) {
							banner.put("ITEMID", param.getItemid());
						} else {
							banner.put("ITEMID", "");
						}
						if (param.getCattype() != null) {
							banner.put("CATTYPE", param.getCattype());
						} else {
							banner.put("CATTYPE", "");
						}
						if (param.getCatwordid() != null) {
							banner.put("CATWORDID", param.getCatwordid());
						} else {
							banner.put("CATWORDID", "");
						}
						if (param.getCatid() != null) {
							banner.put("CATID", param.getCatid());
						} else {
							banner.put("CATID", "");
						}
						if (param.getRoleid() != null) {
							banner.put("ROLEID", param.getRoleid());
						} else {
							banner.put("ROLEID", "");
						}
					}
					bannerItems.add(banner);
				}

				// store banners in db
				try {
					// Errors while saving are printed and ignored, so the CatalogTask below still
					// starts.
					infoDb.saveBanners(InfoFragment.this.bannerItems);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// load catalog data after refresh advertise
			new CatalogTask().execute();
		}
	}
}
