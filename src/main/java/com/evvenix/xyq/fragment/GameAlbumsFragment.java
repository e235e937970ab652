/*
 * Shows game video albums as a row of category tabs above a ViewPager of three-column grids.
 * refreshAlbums first fills categories and the parallel albumLists from the local AlbumDatabase
 * and shows them. It then starts LoadAlbumsTask, which fetches update times and the catalog from
 * ApiClient, replaces both lists, saves them back to the database and rebuilds the tabs and pages.
 * Index i of categories, albumLists, menuTextViews and pageViews all refer to the same category.
 * PageChangeListener keeps the tab highlight and scroll position in step with the pager and allows
 * the sliding menu only on the first page.
 */
package com.evvenix.xyq.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvenix.base.AppUtils;
import com.evvenix.base.ImageLoader;
import com.evvenix.model.CataAndFilterModel;
import com.evvenix.model.CataAndFilterModel.CataAndFilterMasterModel;
import com.evvenix.model.CataAndFilterModel.CataAndFilterSlaveModel;
import com.evvenix.model.VideoUpdateModel;
import com.evvenix.model.VideoUpdateModel.VideoUpdateMasterModel;
import com.evvenix.net.ApiClient;
import com.evvenix.task.BackgroundTask;
import com.evvenix.util.Toaster;
import com.evvenix.xyq.R;
import com.evvenix.xyq.activity.OfflineManagerActivity;
import com.evvenix.xyq.activity.VideoAlbumActivity;
import com.evvenix.xyq.ui.AlbumDatabase;
import com.evvenix.xyq.ui.BaseGridAdapter;
import com.evvenix.xyq.ui.ViewListPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameAlbumsFragment extends BaseFragment {
	protected static final int defaultPage = 0; /* 游戏专辑默认的页面 */
	private AlbumDatabase albumDb; /* 视频专辑数据库操作工具 */

	/* 标题栏部分 */
	private ArrayList<TextView> menuTextViews = new ArrayList<TextView>();
	private HorizontalScrollView menuScroller; /* 横向滚动的标题栏 */
	private List<View> pageViews = new ArrayList<View>(); /* 页面集合 */
	private ArrayList<Integer> menuWeights = new ArrayList<Integer>(); /* 标签权重 */
	/**
	 * One flag per tab, true for tab 0 when the tabs are built; onPageScrollStateChanged sets a
	 * tab's flag once the pager comes to rest on it.
	 */
	private ArrayList<Boolean> menuSelected = new ArrayList<Boolean>(); /* 标签选择 */
	/**
	 * Last selected page index; onPageSelected compares the new index with it to decide which way
	 * to scroll the tab row.
	 */
	private int currentPage = defaultPage; /* 当前页面 */
	/**
	 * Static, so all instances and every AlbumCellAdapter share one loader.
	 */
	public static ImageLoader imageLoader = new ImageLoader();

	/* 内容部分 */
	private ViewPager pager; /* 页面容器 */
	/**
	 * Each entry has "ID" and "NAME" keys; filled from the database by loadCategoriesFromDb or
	 * replaced by LoadAlbumsTask.
	 */
	private List<Map<String, Object>> categories = new ArrayList<Map<String, Object>>(); /* 分类 */
	/**
	 * albumLists.get(i) holds the albums of categories.get(i), each a map with keys CATWORDID,
	 * NAME, PICURL, DESC, CATID and, when known, LASTTIME.
	 */
	private ArrayList<List<Map<String, Object>>> albumLists = new ArrayList<List<Map<String, Object>>>(); /* 专辑 */
	private String gameType = "2"; /* 游戏类型 */
	/**
	 * Album id to server update time, filled by saveUpdateTimes and read when LoadAlbumsTask
	 * builds the LASTTIME entries.
	 */
	private HashMap<String, String> updateTimes = new HashMap<String, String>();
	/**
	 * Static, so it outlives this instance; setUserVisibleHint reads it to restore the sliding
	 * menu state when the page is hidden.
	 */
	private static boolean onFirstPage = true; // 当前是否停留在第一页

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout must be inflated into rootView before the base call, which wires its
		// listeners and returns it.
		rootView = inflater.inflate(R.layout.gamealbums_page, null);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// super.onActivityCreated assigns activity, which initHeader, initDatabase and every listener below use,
		// so it must run first.
		super.onActivityCreated(savedInstanceState);
		initHeader();
		initDatabase();
		menuScroller = (HorizontalScrollView) rootView
				.findViewById(R.id.horizonMenu);
		pager = (ViewPager) rootView.findViewById(R.id.fresh_vPager);
		// refreshAlbums runs from the handler 300 ms later, after this method has returned, so
		// menuScroller and pager set above are ready by then.
		handler.sendEmptyMessageDelayed(0, 300);
	}

	/**
	 * Any message, whatever its what value, triggers refreshAlbums. Created with no Looper
	 * argument, it handles messages on the thread that constructed the fragment.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			refreshAlbums();
		};
	};

	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		// Only on hiding: the sliding menu is re-enabled if the pager was last on its first page
		// and disabled otherwise, using the static onFirstPage.
		if (!visible) {
			activity.getSlidingMenu().setSlidingEnabled(onFirstPage, false);
		}
	}

	/**
	 * Shows cached data at once when the database has categories, then always starts a network
	 * reload that replaces it. loadAlbumsFromDb must follow loadCategoriesFromDb, which creates
	 * the empty album list that each category's albums are added to.
	 */
	protected void refreshAlbums() {
		loadCategoriesFromDb();
		if (categories.size() != 0) {
			buildMenu();
			loadAlbumsFromDb();
			setupPages();
		}
		new LoadAlbumsTask().execute(new Void[0]);
	}

	/**
	 * 初始化数据库
	 */
	private void initDatabase() {
		Log.d("InfoDb", "set up databases");
		// Opened here and closed in onDestroyView, so the database stays open for the life of the
		// view.
		albumDb = new AlbumDatabase(activity);
		albumDb.open();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		albumDb.close();
	}

	private void initHeader() {
		TextView cattype = (TextView) rootView.findViewById(R.id.cattype);
		cattype.setText("游戏视频");

		rootView.findViewById(R.id.offline_list).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						AppUtils.openActivity(activity,
								OfflineManagerActivity.class);
					}
				});
	}

	/**
	 * Rebuilds the tab row from categories; the three tab lists are cleared first so their indices
	 * stay aligned with categories. Only tab 0 gets the highlighted background here; the others
	 * get theirs on the first page change.
	 */
	private void buildMenu() {
		menuTextViews.clear();
		menuSelected.clear();
		menuWeights.clear();

		LinearLayout menuContainer = (LinearLayout) rootView
				.findViewById(R.id.linearLayoutMenu);
		menuContainer.removeAllViews(); // 清空原有控件
		TextView menuText;
		Integer weight;
		boolean selected;
		for (int i = 0; i < categories.size(); i++) {
			menuText = new TextView(activity);
			menuText.setText(categories.get(i).get("NAME").toString());
			menuText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			menuText.setTextColor(Color.rgb(255, 255, 255));
			// Each tab is a quarter of the screen wide, so four fit across and further tabs are
			// reached by scrolling menuScroller.
			menuText.setLayoutParams(new LinearLayout.LayoutParams(
					getMenuItemWidth(), LayoutParams.MATCH_PARENT, 1.0f));
			menuText.setGravity(Gravity.CENTER);
			menuTextViews.add(menuText);
			menuContainer.addView(menuText);
			// The listener keeps the tab's index, which is also its page index.
			menuText.setOnClickListener(new MenuClickListener(i));

			selected = false;
			if (i == 0) {
				menuText.setBackgroundResource(R.drawable.buttona);
				selected = true;
			}
			weight = new Integer(1);
			menuSelected.add(selected);
			menuWeights.add(weight);
		}
	}

	/**
	 * 计算每个菜单领域的宽度，实现导航条的标签数量（4个）
	 * 
	 * @return
	 */
	public int getMenuItemWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Example: a 1080-pixel-wide screen gives 270-pixel tabs; integer division drops any
		// remainder.
		return dm.widthPixels / 4;
	}

	/**
	 * 计算Grid中每个Item的宽度, 此处的3是列数
	 * 
	 * @return
	 */
	public int getGridColumnWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Takes 30 pixels off the width before splitting it into three columns, e.g. (1080 - 30) /
		// 3 = 350.
		return (dm.widthPixels - 30) / 3;
	}

	public boolean isFirstPage() {
		return pager.getCurrentItem() == 0;
	}

	public boolean isLastPage() {
		// With a single category, page 0 is both the first and the last page.
		return pager.getCurrentItem() == (categories.size() - 1);
	}

	/**
	 * Recreates the grids only when the category count differs from the page count; the pager then
	 * gets a new adapter, returns to page 0 and gains the page listener. Either way, only page 0
	 * is bound here; onPostExecute binds the rest.
	 */
	private void setupPages() {
		if (categories.size() != pageViews.size()) { // 如果更改，重新生成分类
			pageViews.clear();
			for (int i = 0; i < categories.size(); i++) {
				GridView grid = new GridView(activity);
				grid.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				grid.setCacheColorHint(Color.TRANSPARENT);
				grid.setNumColumns(3);
				pageViews.add(grid);
			}
			bindGridAdapter(0);
			pager.setAdapter(new ViewListPagerAdapter(pageViews));
			pager.setCurrentItem(0);
			pager.setOnPageChangeListener(new PageChangeListener());

		} else { // 否则，直接修改数值即可
			bindGridAdapter(0);
		}
	}

	private void bindGridAdapter(int number) {
		// number indexes both pageViews and albumLists, so both must hold at least number + 1
		// entries.
		GridView grid = (GridView) pageViews.get(number);
		grid.setAdapter(new AlbumCellAdapter(activity, albumLists.get(number),
				grid, imageLoader));
	}

	/**
	 * 从数据库获取上次加载过的专辑信息
	 */
	public void loadAlbumsFromDb() {
		// Each stored album is added to the list of every category whose ID equals its catid, and
		// albums matching no category are dropped; e.g. a row with catid "7" goes to
		// albumLists.get(i) for the category whose ID is "7".
		Cursor albums = albumDb.queryAlbums(gameType);
		if (albums != null) {
			while (albums.moveToNext()) {
				for (int i = 0; i < categories.size(); i++) {
					String categoryId = albums.getString(albums
							.getColumnIndex("catid"));
					if (categories.get(i).get("ID").equals(categoryId)) {

						String categoryWordId = albums
								.getString(albums
										.getColumnIndex("catwordid"));
						String albumName = albums
								.getString(albums
										.getColumnIndex("name"));
						String albumImageUrl = albums
								.getString(albums
										.getColumnIndex("picurl"));
						String albumDescription = albums
								.getString(albums
										.getColumnIndex("desc"));
						String lastTime = albums
								.getString(albums
										.getColumnIndex("lasttime"));

						Map<String, Object> album = new HashMap<String, Object>();
						album.put("CATWORDID", categoryWordId);
						album.put("NAME", albumName);
						album.put("PICURL", albumImageUrl);
						album.put("DESC", albumDescription);
						album.put("LASTTIME", lastTime);
						album.put("CATID", categoryId);
						albumLists.get(i).add(album);
					}
				}
			}
			albums.close();
		} else {
			Toaster.show("数据为空");
		}
	}

	/**
	 * Records each album's update time by id; entries whose lookup throws are logged and skipped.
	 * Null or empty input leaves updateTimes as it was.
	 */
	public void saveUpdateTimes(VideoUpdateModel updateModel) {
		if (updateModel != null && updateModel.getData() != null
				&& updateModel.getData().size() > 0) {
			ArrayList<VideoUpdateMasterModel> updateList = updateModel
					.getData();
			for (int i = 0; i < updateList.size(); i++) {
				VideoUpdateMasterModel model = updateList.get(i);
				try {
					updateTimes.put(model.getId(), model.getUpdated());
				} catch (Exception e) {
					Log.e("更新时间为空", "更新时间为空");
				}
			}
		}
	}

	/**
	 * Appends one category, with a new empty album list, for each stored row; entries already in
	 * categories and albumLists are kept.
	 */
	public void loadCategoriesFromDb() {
		// The local cursor hides the field of the same name, so the field is reached through
		// this.categories below.
		Cursor categories = AlbumDatabase.queryCategories(gameType);
		if (categories != null) {
			while (categories.moveToNext()) {
				String categoryId = categories.getString(categories
						.getColumnIndex("cataid"));
				String categoryName = categories.getString(categories
						.getColumnIndex("name"));
				Map<String, Object> category = new HashMap<String, Object>();
				category.put("ID", categoryId);
				category.put("NAME", categoryName);
				this.categories.add(category);
				List<Map<String, Object>> beans = new ArrayList<Map<String, Object>>();
				albumLists.add(beans);
			}
			categories.close();
		} else {
			Toaster.show("数据为空");
		}
	}

	/**
	 * 菜单栏的标签点击事件
	 * 
	 */
	public class MenuClickListener implements View.OnClickListener {
		private int position = 0;

		/**
		 * position is both the tab index and the page index.
		 */
		public MenuClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// While the sliding menu is open, a tap only closes it; the page switches on a later
			// tap.
			if (activity.getSlidingMenu().isMenuShowing()) {
				activity.toggle();
			} else {
				pager.setCurrentItem(position);
			}
		}
	}

	/**
	 * 页面切换监听类
	 */
	public class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int index) {
			if (isFirstPage()) {
				activity.getSlidingMenu().setSlidingEnabled(true, false);
				onFirstPage = true;
			} else if (isLastPage()) {
				activity.getSlidingMenu().setSlidingEnabled(false, false);
				onFirstPage = false;
			} else {
				activity.getSlidingMenu().setSlidingEnabled(false, false);
				onFirstPage = false;
			}
			// The tab row scrolls one tab width toward the new page, exactly one width per
			// selection; an unchanged index does not scroll.
			if (index > currentPage) {
				int width = getMenuItemWidth();
				menuScroller.smoothScrollBy(width, 0);
			} else if (index < currentPage) {
				int width = getMenuItemWidth();
				menuScroller.smoothScrollBy(-width, 0);
			}
			// Must be updated after the direction check above, which compares against the previous
			// page.
			currentPage = index;
			for (int i = 0; i < menuTextViews.size(); i++) {
				if (index != i) {
					menuTextViews.get(i).setBackgroundResource(
							R.drawable.buttonb);
				} else {
					menuTextViews.get(i).setBackgroundResource(
							R.drawable.buttona);
				}
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int state) { /* 滚动状态 */
			Log.d("k", "onPageScrollStateChanged - " + state);
			// When the pager settles on a page other than 0, that tab's flag is set; tab 0 starts
			// out flagged in buildMenu.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				if (currentPage != 0
						&& !menuSelected.get(currentPage).booleanValue()) {
					menuSelected.set(currentPage, true);
				}
			}
		}

	}

	/**
	 * 内容主体的Grid的适配器
	 * 
	 */
	private class AlbumCellAdapter extends BaseGridAdapter {
		/**
		 * Parallel lists: the view for loadedPositions.get(k) is loadedViews.get(k). The passed-in
		 * view is not reused; each position keeps the view built for it.
		 */
		List<Integer> loadedPositions = new ArrayList<Integer>();
		List<View> loadedViews = new ArrayList<View>();

		/**
		 * 游戏专辑列表项
		 * 
		 * @param context
		 * @param list
		 * @param grid
		 * @param imageLoader
		 */
		public AlbumCellAdapter(Context context,
				List<Map<String, Object>> list, GridView grid,
				ImageLoader imageLoader) {
			super(context, list, grid, imageLoader);
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			if (!loadedPositions.contains(position)) {
				// Evicts the oldest entry once more than 50 are held, so the cache peaks at 51
				// views: at size 51, one is removed and the new one added.
				if (loadedPositions.size() > 50) {
					// 超过50项时，清除缓存
					loadedPositions.remove(0);
					loadedViews.remove(0);
				}

				view = inflater.inflate(R.layout.albums_cell,
						null);
				// Positions beyond the list, or a null item, get a bare inflated cell that is not
				// cached and so is rebuilt next time.
				if (list.size() > position) {
					final Map<String, Object> item = list
							.get(position);
					if (item != null) {
						view.setTag(Integer.valueOf(position));
						ImageView img = (ImageView) view
								.findViewById(R.id.albums_img);
						img.setBackgroundResource(R.drawable.cdefault);

						TextView name = (TextView) view
								.findViewById(R.id.albums_name);
						TextView updateTime = (TextView) view
								.findViewById(R.id.albums_lasttime);
						img.setBackgroundResource(R.drawable.albums_default);

						// While the sliding menu is open, a tap closes it; otherwise the album
						// opens with its CATWORDID and CATID as the catwordid and catid extras.
						img.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								if (activity.getSlidingMenu().isMenuShowing()) {
									activity.toggle();
								} else {
									Bundle bundle = new Bundle();
									bundle.putString("catwordid", item.get(
											"CATWORDID").toString());
									bundle.putString("catid",
											item.get("CATID").toString());
									AppUtils.openActivityWithExtras(activity,
											VideoAlbumActivity.class, bundle);
								}
							}
						});

						if (item.get("NAME") != null) {
							name.setText(item.get("NAME").toString());
						}

						// A missing LASTTIME makes toString throw; the exception is caught, so the
						// update label stays unset while the image load has already started and
						// the view is still cached.
						try {
							if (item.get("PICURL") != null
									&& !item.get("PICURL").equals("")) {
								String url = item.get("PICURL").toString();
								imageLoader.loadImage(img, url, loadCallback);
							}
							updateTime.setText(AppUtils.formatDayLabel(item
									.get("LASTTIME").toString()) + "更新");
						} catch (Exception e) {
							Log.d("数据错误", "有空字符串");
						}

						loadedPositions.add(position);
						loadedViews.add(view);
					}
				}
			} else {
				// A cached position returns the same View object built earlier.
				int index = loadedPositions.indexOf(position);
				view = loadedViews.get(index);
			}
			return view;
		}
	}

	/**
	 * 加载专辑的任务
	 * 
	 */
	private class LoadAlbumsTask extends
			BackgroundTask<Void, Void, Void> {
		private CataAndFilterModel catalogModel;
		private VideoUpdateModel updateModel;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Update times are fetched and stored first so the album maps built below can take
			// their LASTTIME from updateTimes.
			updateModel = ApiClient
					.fetchVideoUpdate(gameType);
			saveUpdateTimes(updateModel);
			catalogModel = ApiClient
					.fetchCataAndFilter(gameType);
			// Only a non-empty catalog whose code is not "304" replaces the lists and the
			// database; otherwise they keep what loadCategoriesFromDb and loadAlbumsFromDb put
			// there.
			if (catalogModel != null && catalogModel.getData() != null
					&& catalogModel.getData().size() > 0
					&& (!catalogModel.getCode().equals("304"))) {
				ArrayList<CataAndFilterMasterModel> categoryBeans = catalogModel
						.getData();
				categories.clear();
				albumLists.clear();
				for (int i = 0; i < categoryBeans.size(); i++) {
					List<Map<String, Object>> beans = new ArrayList<Map<String, Object>>();
					CataAndFilterMasterModel master = categoryBeans.get(i);
					Map<String, Object> category = new HashMap<String, Object>();
					if (master.getId() != null) {
						category.put("ID", master.getId());
					} else {
						// A missing id becomes the Integer 0 here, while an album's CATID falls
						// back to an empty string.
						category.put("ID", 0);
					}
					if (master.getName() != null) {
						category.put("NAME", master.getName());
					} else {
						category.put("NAME", "");
					}
					if (master.getChildren() != null) {
						for (int j = 0; j < master.getChildren().size(); j++) {
							CataAndFilterSlaveModel slave = master
									.getChildren().get(j);
							Map<String, Object> album = new HashMap<String, Object>();
							if (slave.getId() != null) {
								album.put("CATWORDID", slave.getId());
							} else {
								album.put("CATWORDID", "");
							}
							if (slave.getName() != null) {
								album.put("NAME", slave.getName());
							} else {
								album.put("NAME", "");
							}
							if (slave.getDesc() != null) {
								album.put("DESC", slave.getDesc());
							} else {
								album.put("DESC", "");
							}
							if (slave.getPic_url() != null) {
								album.put("PICURL", slave.getPic_url());
							} else {
								album.put("PICURL", "");
							}
							if (master.getId() != null) {
								album.put("CATID", master.getId());
							} else {
								album.put("CATID", "");
							}
							try {
								// Albums without a recorded update time get no LASTTIME key, and
								// AlbumCellAdapter then leaves their label unset.
								if (updateTimes.get(slave.getId()) != null)
									album.put("LASTTIME",
											updateTimes.get(slave.getId()));
							} catch (Exception e) {
							}

							beans.add(album);
						}
					}
					categories.add(category);
					albumLists.add(beans);
				}
				// These saved lists are what loadCategoriesFromDb and loadAlbumsFromDb read on the
				// next refreshAlbums.
				albumDb.saveCategories(categories, gameType);
				albumDb.saveAlbums(albumLists);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Rebuilds tabs and pages whenever any category is present, even when doInBackground
			// left the database data in place.
			if (albumLists != null && albumLists.size() > 0) {
				buildMenu();
				setupPages();
			}

			// setupPages binds only page 0, so pages from index 1 on are bound here; e.g. with
			// five categories, pages 1 to 4 get new adapters.
			for (int i = 1; i < pageViews.size(); i++) {
				bindGridAdapter(i);
			}
		}

	}
}
