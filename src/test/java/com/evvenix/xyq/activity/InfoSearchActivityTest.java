/*
 * Checks the search screen, which is opened from the main screen's search button. An empty keyword
 * is refused with a toast. A keyword padded with spaces still returns the two matching items.
 * Asking the footer for more reports the end of results without adding rows, and tapping a result
 * opens its detail screen.
 */
package com.evvenix.xyq.activity;

import static com.evvenix.server.TestServer.waitForAsTimePasses;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.evvenix.server.TestServer;
import com.evvenix.widget.XListView;
import com.evvenix.xyq.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoSearchActivityTest {
    @Rule
    public final TestServer server = new TestServer();

    /**
     * Counts data rows only: the list's count includes header and footer views, so both are
     * subtracted.
     */
    private static int results(XListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void searchFindsItemsByKeywordPagesOnAndOpensOne() throws Exception {
        SlidingActivity main = Robolectric.buildActivity(SlidingActivity.class).setup().get();
        main.findViewById(R.id.banner_search).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(InfoSearchActivity.class.getName(), intent.getComponent().getClassName());

        InfoSearchActivity search = Robolectric.buildActivity(InfoSearchActivity.class, intent).setup().get();
        XListView list = (XListView) search.findViewById(R.id.list);
        search.findViewById(R.id.keyword_search).performClick();
        assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());

        ((EditText) search.findViewById(R.id.keyword)).setText(" 副本 ");
        search.findViewById(R.id.keyword_search).performClick();
        waitForAsTimePasses(() -> results(list) == 2);
        // Adapter positions start after the headers, so the first result sits at the header count.
        int first = list.getHeaderViewsCount();
        assertEquals("新版本更新公告", ((TextView) list.getAdapter().getView(first, null, list)
                .findViewById(R.id.textView_title)).getText().toString());

        // The last adapter position is the footer, and clicking it asks for another page. With no
        // more results, the end toast appears and the count stays at 2.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        waitForAsTimePasses(() -> "已经到最后咯".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, results(list));

        // Clicking the second result, with null passed as the view, opens the detail screen for
        // item 1002.
        list.performItemClick(null, first + 1, 0);
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(InfoDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1002", opened.getStringExtra("info_id"));
    }
}
