/*
 * Exercises the group-buy and community tabs of MainActivity on the stub backend, reset before
 * each test. mainTab builds a fresh MainActivity and picks a tab fragment by its pager tag. The
 * group-buy test checks row times, opening a post, and the paging footer retried after a failed
 * request. The community test waits for the group lists to be cached. It then removes a group from
 * the stub, so the topic page can only show what came from those caches.
 */
package com.mirevo.application.community;

import static com.mirevo.application.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mirevo.application.MainActivity;
import com.mirevo.application.NHApplication;
import com.mirevo.application.PostDetailActivity;
import com.mirevo.application.R;
import com.mirevo.application.TopicPageActivity;
import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.common.Const;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListView;
import com.mirevo.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The 团批 and 微商圈 tabs of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTabsTest {

	@Before
	public void setUp() {
		StubServer.reset();
	}

	/** The tab MainActivity shows at pager position (1 团批, 2 微商圈). */
	private static Fragment mainTab(int position) {
		// Each call builds a new MainActivity, so the two tests never share one.
		FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	@Test
	public void groupBuyListShowsTheActivitiesAndARowOpensItsPost() {
		Fragment tab = mainTab(1);
		final ListView list = listIn(tab.getView());
		// the seed's four activities with an end time, newest first
		waitUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 4);
		// an end a week ahead shows the days left, a past one its date
		assertEquals("剩7天", timeOf(list, 2));
		// An end two days past shows its date in "MM-dd" form.
		assertEquals(DateFormat.format("MM-dd", System.currentTimeMillis() - 2 * 86400000L).toString(), timeOf(list, 3));
		Intent intent = CommunityTestSupport.clickRow(tab.getActivity(), list, 0);

		assertEquals(PostDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Const.PostType.ACTIVITY, intent.getSerializableExtra("EXTRA_POST_TYPE"));
		Activity post = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
		final TextView content = (TextView) post.findViewById(R.id.tv_content);
		waitUntil(() -> content.getText().length() > 0);
		assertEquals(intent.getStringExtra("EXTRA_POST_TITLE"),
				((TextView) post.findViewById(R.id.tv_post_title)).getText().toString());

		// with three more a page is full; a next page that fails offline is asked for again
		for (int id = 3901; id <= 3903; id++) {
			// Copies of activity 3001 with an old CreateTime sort after the seed's four, giving
			// seven in all.
			JsonObject more = StubServer.api().find("activities", "ID", 3001).deepCopy();
			more.addProperty("ID", id);
			more.addProperty("CreateTime", "2000-01-01 00:00:00");
			StubServer.api().list("activities").add(more);
		}
		((PullToRefreshListView) list).pull2RefreshManually();
		// The refreshed first page stops at 6 of the 7, leaving one row for the footer's next
		// page.
		waitUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 6);
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		TextView footerText = (TextView) footer.findViewById(R.id.load_more);
		// Port 1 for the HTTP proxy makes the request fail; the footer must leave its loading text
		// instead of staying stuck.
		System.setProperty("http.proxyPort", "1");
		footer.performClick();
		waitUntil(() -> !"正在加载…".equals(footerText.getText().toString()));
		StubServer.start();
		// After StubServer.start the same footer asks for the page again and the seventh row
		// arrives.
		footer.performClick();
		waitUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 7);
	}

	/** The list TogetherFragment builds in code (it has no id). */
	private static ListView listIn(View view) {
		// A depth-first search that returns the first ListView in the tree, or null when there is
		// none.
		if (view instanceof ListView)
			return (ListView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = listIn(((ViewGroup) view).getChildAt(i));
			if (list != null)
				return list;
		}
		return null;
	}

	private static String timeOf(ListView list, int index) {
		// The row index is shifted past the header views before the row view is built.
		View row = list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
		return ((TextView) row.findViewById(R.id.txt_together_time)).getText().toString();
	}

	@Test
	public void myGroupsPrefetchTheGroupPagesThatTheTopicPageShowsFromCache() throws Exception {
		CommunityTestSupport.login();
		Fragment tab = mainTab(2);
		final ListView list = (ListView) tab.getView().findViewById(R.id.lv_community);
		waitUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 3);
		// Both cache files are written in the background, hence the longer 15000 ms wait.
		waitUntil(() -> CacheDirUtil.getCache(NHApplication.getInstance(), "topicpage_list_11").exists()
				&& CacheDirUtil.getCache(NHApplication.getInstance(), "tribeList_cache").exists(), 15000);

		// the server no longer knows group 11: what the page shows can only come from the caches
		JsonArray groups = StubServer.api().list("groups");
		// Removing group 11 from the stub's data leaves the page to show its name and topics from
		// topicpage_list_11 and tribeList_cache.
		groups.remove(StubServer.api().find("groups", "GroupID", 11));
		Intent intent = CommunityTestSupport.clickRow(tab.getActivity(), list, 0);
		assertEquals(TopicPageActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(11, intent.getIntExtra("gid", 0));

		Activity page = Robolectric.buildActivity(TopicPageActivity.class, intent).setup().get();
		final ListView topics = (ListView) page.findViewById(R.id.topiclist);
		final TextView name = (TextView) page.findViewById(R.id.topic_page_item_name);
		waitUntil(() -> name.getText().length() > 0
				&& topics.getAdapter().getCount() - topics.getHeaderViewsCount() - topics.getFooterViewsCount() > 0);
		assertEquals("女装代理交流", name.getText().toString());
		assertEquals("女装代理交流", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
		assertTrue(topics.getAdapter().getItem(topics.getHeaderViewsCount()) != null);
	}
}
