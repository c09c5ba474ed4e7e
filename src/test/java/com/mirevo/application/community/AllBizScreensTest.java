/*
 * Covers the community overview fragment and the screens around it, on the stub backend reset
 * before every test. No tab holds the overview, so it is hosted by adding it to a bare
 * FragmentActivity. Before that, GroupAPI has written the user's groups to the weishangquan cache
 * file the fragment reads. The other tests build MoreBizFragment, HotActivity and HotPostActivity
 * directly. They count data rows with rows, which subtracts header and footer views from the
 * adapter count.
 */
package com.mirevo.application.community;

import static com.mirevo.application.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mirevo.application.AllBizFrament;
import com.mirevo.application.HotActivity;
import com.mirevo.application.HotPostActivity;
import com.mirevo.application.MoreBizFragment;
import com.mirevo.application.NHApplication;
import com.mirevo.application.PostDetailActivity;
import com.mirevo.application.R;
import com.mirevo.application.api.GroupAPI;
import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.model.GroupModel;
import com.mirevo.application.model.TopicInfoModel;
import com.mirevo.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The 微商圈 overview (AllBizFrament), which no tab opens, and the screens it opens, each with its
 * data.
 */
@RunWith(RobolectricTestRunner.class)
public class AllBizScreensTest {

	@Before
	public void setUp() {
		StubServer.reset();
	}

	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void allBizShowsTheStoredGroupsAndTheMoreTile() throws Exception {
		CommunityTestSupport.login();
		// Adding memberships of user 1001 in groups 12 and 13 enlarges the seed's list of groups
		// the user belongs to.
		for (int gid : new int[] { 12, 13 }) {
			JsonObject member = new JsonObject();
			member.addProperty("UserID", 1001);
			member.addProperty("GroupID", gid);
			StubServer.api().list("members").add(member);
		}
		// This fetch writes the cache file the fragment shows from, so it has to run before the
		// fragment is added.
		GroupAPI.getMyGroupList(NHApplication.getInstance(), 1, 20,
				CacheDirUtil.getCache(NHApplication.getInstance(), "weishangquan"));

		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Fragment fragment = AllBizFrament.newInstance();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Running the pending transaction now makes the fragment's view exist before it is looked
		// up.
		host.getSupportFragmentManager().executePendingTransactions();
		GridView grid = (GridView) fragment.getView().findViewById(R.id.grd_group);

		// Five groups fill positions 0 to 4 and the more tile is appended at 5; clicking it starts
		// MoreBizFragment.
		assertEquals(6, grid.getAdapter().getCount());
		assertEquals("更多圈子", ((GroupModel) grid.getAdapter().getItem(5)).getName());
		grid.performItemClick(null, 5, 5);
		Intent more = Shadows.shadowOf(host).getNextStartedActivity();
		assertEquals(MoreBizFragment.class.getName(), more.getComponent().getClassName());
	}

	@Test
	public void moreGroupsSplitsMyGroupsFromTheOthers() throws Exception {
		CommunityTestSupport.login();
		final FragmentActivity screen = Robolectric.buildActivity(MoreBizFragment.class).setup().get();
		final ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		// The second tab's fragment and view only exist once the pager has built them, so the wait
		// covers both the adapter and that view.
		waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2
				&& tab(screen, 1) != null && tab(screen, 1).getView() != null);

		// The first tab lists the user's 3 groups and the second the 4 others.
		assertEquals(3, rows((ListView) tab(screen, 0).getView().findViewById(R.id.lv_community)));
		assertEquals(4, rows((ListView) tab(screen, 1).getView().findViewById(R.id.lv_community)));
	}

	private static Fragment tab(FragmentActivity screen, int position) {
		// Pager fragments carry the tag "android:switcher:<pager id>:<position>".
		return screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	@Test
	public void hotActivitiesListTheRecommendedOnesAndOpenThePost() {
		Activity screen = Robolectric.buildActivity(HotActivity.class).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.lst_hot_activity);
		waitUntil(() -> rows(list) == 4);

		// The first data row sits after the header views, which is why the header count is used as
		// its index.
		TopicInfoModel first = (TopicInfoModel) list.getAdapter().getItem(list.getHeaderViewsCount());
		Intent intent = CommunityTestSupport.clickRow(screen, list, 0);
		assertEquals(PostDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(first.getID(), intent.getIntExtra("EXTRA_TID", 0));
	}

	@Test
	public void hotPostsListTheDigestTopics() {
		Activity screen = Robolectric.buildActivity(HotPostActivity.class).setup().get();
		// The list view is checked for null too, since the screen may add it only after loading.
		waitUntil(() -> screen.findViewById(R.id.lv_hot_posts) != null
				&& rows((ListView) screen.findViewById(R.id.lv_hot_posts)) == 6);
		assertEquals("精华帖", ((TextView) screen.findViewById(R.id.top_title)).getText().toString());
	}
}
