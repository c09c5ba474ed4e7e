/*
 * Walks the community screens against the stub server: the tribe list, one tribe's group list, one
 * group's topic page, and the Intent that opens a topic's post. At each step it builds the next
 * screen from the Intent the click started and checks the extras that carry the choice forward. It
 * then rebuilds the tribe list after setting http.proxyPort to 1, and expects a new toast and the
 * three tribes that the first load left in the cache.
 */
package com.mirevo.application.community;

import static com.mirevo.application.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirevo.application.GroupListActivity;
import com.mirevo.application.PostDetailActivity;
import com.mirevo.application.R;
import com.mirevo.application.TopicPageActivity;
import com.mirevo.application.TribeListActivity;
import com.mirevo.application.model.TopicInfoModel;
import com.mirevo.application.model.TribeListModel;
import com.mirevo.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 全部圈子 (the 微商圈 title button) to a tribe's groups to a group's topic page. */
@RunWith(RobolectricTestRunner.class)
public class TribeToTopicPageTest {

	@Test
	public void tribesLeadToGroupsAndAGroupToItsTopicsAndATopicToItsPost() {
		// Resets the server so the tribe and group lists have known contents.
		StubServer.reset();
		Activity tribes = Robolectric.buildActivity(TribeListActivity.class).setup().get();
		final ListView tribeList = (ListView) tribes.findViewById(R.id.id_listview_tribe);
		// The adapter can still be null while the tribes load, hence the null check before the
		// count.
		waitUntil(() -> tribeList.getAdapter() != null && tribeList.getAdapter().getCount() == 3);
		// Index 0 is the first tribe; clickRow adds the header rows itself.
		Intent toGroups = CommunityTestSupport.clickRow(tribes, tribeList, 0);
		assertEquals(GroupListActivity.class.getName(), toGroups.getComponent().getClassName());
		assertEquals("服装部落", toGroups.getStringExtra("tribeName"));

		// The next screen is built from the Intent that was started, so it reads exactly the
		// extras the click put there.
		Activity groups = Robolectric.buildActivity(GroupListActivity.class, toGroups).setup().get();
		assertEquals("服装部落", ((TextView) groups.findViewById(R.id.tv_title)).getText().toString());
		final ListView groupList = (ListView) groups.findViewById(R.id.id_listview_tribe);
		waitUntil(() -> groupList.getAdapter() != null && groupList.getAdapter().getCount() == 3);
		// Index 1 is the second group, whose gid is 12 in the stub data.
		Intent toPage = CommunityTestSupport.clickRow(groups, groupList, 1);
		assertEquals(TopicPageActivity.class.getName(), toPage.getComponent().getClassName());
		assertEquals(12, toPage.getIntExtra("gid", 0));

		Activity page = Robolectric.buildActivity(TopicPageActivity.class, toPage).setup().get();
		final ListView topics = (ListView) page.findViewById(R.id.topiclist);
		// The topic list has header and footer rows, so the wait counts only topic rows.
		waitUntil(() -> topics.getAdapter().getCount() - topics.getHeaderViewsCount() - topics.getFooterViewsCount() > 0);
		assertEquals("男装货源圈", ((TextView) page.findViewById(R.id.topic_page_item_name)).getText().toString());
		TopicInfoModel topic = (TopicInfoModel) topics.getAdapter().getItem(topics.getHeaderViewsCount());
		assertEquals(12, topic.getGroupID());
		// The row view itself is clicked, so the post must be started by a click listener on the
		// row, not by an item click on the list.
		topics.getChildAt(topics.getHeaderViewsCount() - topics.getFirstVisiblePosition()).performClick();
		Intent toPost = shadowOf(page).getNextStartedActivity();
		assertEquals(PostDetailActivity.class.getName(), toPost.getComponent().getClassName());
		// The post is opened by topic ID, passed as EXTRA_TID, which PostDetailActivity reads.
		assertEquals(topic.getID(), toPost.getIntExtra("EXTRA_TID", 0));

		// offline, the tribes come from the cache and the failure is said
		Toast before = ShadowToast.getLatestToast();
		System.setProperty("http.proxyPort", "1");
		Activity offline = Robolectric.buildActivity(TribeListActivity.class).setup().get();
		final ListView cached = (ListView) offline.findViewById(R.id.id_listview_tribe);
		waitUntil(() -> ShadowToast.getLatestToast() != before);
		StubServer.start();
		// The cache still holds the three tribes from the first load.
		assertEquals(3, cached.getAdapter().getCount());
		assertEquals("服装部落", ((TribeListModel) cached.getAdapter().getItem(0)).getName());
	}
}
