/*
 * Searches items by keyword through ApiClient and shows the hits in an XListView with pull to
 * refresh and load more. The search button, onRefresh and onLoadMore each start a SearchTask with
 * a page number: page 1 replaces the list and a later page appends. Each task captures the keyword
 * when it is created, and page moves forward only after a non-empty reply.
 */
package com.evvenix.xyq.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.evvenix.base.AppUtils;
import com.evvenix.base.ImageLoader;
import com.evvenix.base.PromptStrings;
import com.evvenix.model.InfoItemModel;
import com.evvenix.model.InfoItemModel.InfoItemMasterModel;
import com.evvenix.net.ApiClient;
import com.evvenix.task.BackgroundTask;
import com.evvenix.util.Toaster;
import com.evvenix.widget.XListView;
import com.evvenix.xyq.R;
import com.evvenix.xyq.ui.NewsListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Searches the items by keyword, a page at a time; a result opens its detail.
 */
public class InfoSearchActivity extends Activity implements XListView.OnXListViewListener {
	private EditText keywordInput;
	private XListView listView;
	private NewsListAdapter listAdapter;
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	/**
	 * Null until the first search; onRefresh with a null keyword only stops the refresh indicator.
	 */
	private String keyword;
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_search);
		keywordInput = (EditText) findViewById(R.id.keyword);
		listView = (XListView) findViewById(R.id.list);
		listAdapter = new NewsListAdapter(this, listView, items, new ImageLoader());
		listView.setAdapter(listAdapter);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				// XListView positions include its header rows, so they are subtracted before
				// indexing items.
				bundle.putString("info_id", items.get(position - listView.getHeaderViewsCount()).get("ID").toString());
				AppUtils.openActivityWithExtras(InfoSearchActivity.this, InfoDetailActivity.class, bundle);
			}
		});
		findViewById(R.id.keyword_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = keywordInput.getText().toString().trim();
				if (text.length() == 0) {
					Toaster.show("请输入关键字");
					return;
				}
				keyword = text;
				listView.startRefresh();
				new SearchTask(1).execute();
			}
		});
		findViewById(R.id.banner_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onRefresh() {
		if (keyword != null) {
			new SearchTask(1).execute();
		} else {
			listView.stopRefresh();
		}
	}

	@Override
	public void onLoadMore() {
		new SearchTask(page + 1).execute();
	}

	private class SearchTask extends BackgroundTask<Void, Void, Void> {
		private InfoItemModel result;
		/**
		 * Copied when the task is constructed, so setting a new keyword later does not change this
		 * request.
		 */
		private String word = keyword;
		private int pageNumber;

		SearchTask(int pageNumber) {
			this.pageNumber = pageNumber;
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = ApiClient.searchItems(word, pageNumber);
			return null;
		}

		@Override
		protected void onPostExecute(Void temp) {
			listView.stopRefresh();
			listView.stopLoadMore();
			if (result == null || result.getData() == null) {
				Toaster.show(PromptStrings.MSG_LOAD_FAILED);
				return;
			}
			if (pageNumber == 1) {
				items.clear();
			}
			// An empty page 1 shows the no-data prompt. An empty later page shows the end prompt
			// and leaves page unchanged.
			if (result.getData().size() == 0) {
				Toaster.show(pageNumber == 1 ? PromptStrings.MSG_EMPTY_DATA : PromptStrings.MSG_REACHED_END);
			}
			for (InfoItemMasterModel item : result.getData()) {
				Map<String, Object> viewItem = new HashMap<String, Object>();
				viewItem.put("ID", item.getId());
				// Null fields are replaced so the adapter always gets strings; a missing title
				// shows 暂无标题.
				viewItem.put("TITLE", item.getTitle() != null ? item.getTitle() : "暂无标题");
				viewItem.put("DESC", item.getDesc() != null ? item.getDesc() : "");
				viewItem.put("PUBLISHED", item.getPublished() != null ? item.getPublished() : "");
				viewItem.put("PICURL", item.getPic_url() != null ? item.getPic_url() : "");
				viewItem.put("VIDEOURL", item.getVideo_url() != null ? item.getVideo_url() : "");
				items.add(viewItem);
			}
			if (result.getData().size() > 0) {
				page = pageNumber;
			}
			// Load more is enabled only while the list has rows; an empty first page, for example,
			// turns it off.
			listView.setPullLoadEnabled(items.size() > 0);
			listAdapter.notifyDataSetChanged();
		}
	}
}
