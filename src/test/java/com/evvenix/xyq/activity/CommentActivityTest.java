/*
 * Drives CommentActivity against the API server replacement. open starts it for an item and waits
 * until the list holds more than its footer, and list and first read the adapter. The tests cover
 * posting, which needs a signed-in user, and the refusal of blank text. They also cover the
 * footer, which loads further pages until there are none.
 */
package com.evvenix.xyq.activity;

import static com.evvenix.server.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvenix.model.CommentModel;
import com.evvenix.server.TestServer;
import com.evvenix.xyq.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {
    @Rule
    public final TestServer server = new TestServer();

    private CommentActivity open(String itemId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("ITEMID", itemId);
        CommentActivity activity = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        // The footer counts as one row, so a count above 1 means comments have loaded.
        waitFor(() -> list(activity).getAdapter().getCount() > 1);
        return activity;
    }

    private static ListView list(CommentActivity activity) {
        return (ListView) activity.findViewById(R.id.comment_listview);
    }

    private static String first(CommentActivity activity) {
        return ((CommentModel.CommentMasterModel) list(activity).getAdapter().getItem(0)).getContent();
    }

    @Test
    public void listsCommentsAndAPostedCommentAppears() throws Exception {
        CommentActivity activity = open("1001");
        assertEquals(4, list(activity).getAdapter().getCount()); // three comments and the footer
        assertEquals("什么时候出新门派？", first(activity));

        ((EditText) activity.findViewById(R.id.comment)).setText("好评");
        activity.findViewById(R.id.send_comment).performClick();
        // Without a signed-in user, the send opens LoginActivity and posts nothing.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        LoginActivityTest.login("123456");
        activity.findViewById(R.id.send_comment).performClick();
        // After signing in, the same click posts: the count goes from 4 to 5, and the new comment
        // comes first.
        waitFor(() -> list(activity).getAdapter().getCount() == 5);
        assertEquals("好评", first(activity));
        assertEquals("", ((EditText) activity.findViewById(R.id.comment)).getText().toString());
    }

    @Test
    public void anEmptyCommentIsRefusedAndTheLastPageEndsTheList() throws Exception {
        LoginActivityTest.login("123456");
        CommentActivity activity = open("1002");
        ((EditText) activity.findViewById(R.id.comment)).setText("  ");
        activity.findViewById(R.id.send_comment).performClick();
        // Whitespace alone counts as empty, so nothing is sent.
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());

        // The last child shown is the footer that loads the next page.
        TextView more = (TextView) list(activity).getChildAt(list(activity).getChildCount() - 1);
        more.performClick();
        waitFor(() -> "没有更多评论".equals(more.getText().toString()));
        assertFalse(more.isEnabled());
        // Item 1002 has one comment plus the footer, and the last page added none.
        assertEquals(2, list(activity).getAdapter().getCount());
    }
}
