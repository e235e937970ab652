/*
 * Shows wallpapers in a grid that grows by one server page at a time, requesting images at this
 * screen's pixel size. loadNextPage is the only way a load starts; it runs on open and whenever
 * the grid is scrolled to its end. The loading and lastPage flags keep it to one request at a time
 * and stop it once an empty page arrives. A tapped thumbnail opens a full-screen dialog that loads
 * the full picture.
 */
package com.evvenix.xyq.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvenix.base.DefaultImageLoadListener;
import com.evvenix.base.ImageLoader;
import com.evvenix.base.PromptStrings;
import com.evvenix.model.WallModel;
import com.evvenix.model.WallModel.WallMasterModel;
import com.evvenix.net.ApiClient;
import com.evvenix.task.BackgroundTask;
import com.evvenix.util.Toaster;
import com.evvenix.xyq.R;

import java.util.ArrayList;

/**
 * Game-around wallpapers: thumbnails page by page (the next page when the grid is scrolled to its
 * end); a tap shows the picture at screen size until it is tapped again.
 */
public class GameWallPaperActivity extends Activity {
    private ImageLoader imageLoader = new ImageLoader();
    private ImageLoader.ImageLoadListener imageCallback = new DefaultImageLoadListener();
    private ArrayList<WallMasterModel> walls = new ArrayList<WallMasterModel>();
    private WallAdapter adapter = new WallAdapter();
    /**
     * Width x height in pixels, e.g. 1080x1920, sent with every page request.
     */
    private String size;
    /**
     * The number of pages loaded so far. Requests ask for page + 1, so the first call asks for
     * page 1.
     */
    private int page = 0;
    /**
     * Set before a request and cleared when it returns, so scroll events during a load never start
     * a second one.
     */
    private boolean loading = false;
    private boolean lastPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_wallpaper_page);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        size = dm.widthPixels + "x" + dm.heightPixels;
        findViewById(R.id.banner_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        GridView grid = (GridView) findViewById(R.id.wall_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showWall(walls.get(position));
            }
        });
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // onScroll fires often. Once the last item is visible (first 10 + visible 6 >=
                // total 16, for example) it asks for more, and the flags drop repeat calls. The
                // total > 0 check skips the empty grid before the first page arrives.
                if (total > 0 && first + visible >= total) {
                    loadNextPage();
                }
            }
        });
        loadNextPage();
    }

    private void loadNextPage() {
        if (loading || lastPage) {
            return;
        }
        loading = true;
        new BackgroundTask<Void, Void, WallModel>() {
            @Override
            protected WallModel doInBackground(Void... params) {
                return ApiClient.fetchWall(null, size, String.valueOf(page + 1), true);
            }

            @Override
            protected void onPostExecute(WallModel result) {
                // Cleared before the checks, so after a failed load a later scroll can try again.
                loading = false;
                if (result == null || result.getData() == null) {
                    Toaster.show(PromptStrings.MSG_LOAD_FAILED);
                    return;
                }
                // An empty page means every wallpaper is shown.
                if (result.getData().isEmpty()) {
                    lastPage = true;
                    Toaster.show(PromptStrings.MSG_REACHED_END);
                    return;
                }
                // page advances only on a non-empty reply, so a failed reply leaves the next
                // request at the same page number.
                page++;
                walls.addAll(result.getData());
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    private void showWall(WallMasterModel wall) {
        // A full-screen black theme with no title bar; tapping the image dismisses the dialog.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.wall_switcher);
        ImageView image = (ImageView) dialog.findViewById(R.id.wall_image);
        imageLoader.loadImage(image, wall.getPic_url(), imageCallback);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private class WallAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return walls.size();
        }

        @Override
        public Object getItem(int position) {
            return walls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh cell each time, so a late thumbnail never lands in a reused one.
            View view = getLayoutInflater().inflate(R.layout.wall_item, parent, false);
            WallMasterModel wall = walls.get(position);
            ((TextView) view.findViewById(R.id.name)).setText(wall.getName());
            imageLoader.loadImage((ImageView) view.findViewById(R.id.wall_image), wall.getThumb_url(), imageCallback);
            return view;
        }
    }
}
