/*
 * Builds ReplyMsgActivity with only the reply_name extra and checks that the title is that name
 * followed by 回复了你 and that the reply list starts with no rows.
 */
package com.mirevo.application.community;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevo.application.NHApplication;
import com.mirevo.application.R;
import com.mirevo.jpush.ReplyMsgActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReplyMsgActivityTest {

	@Test
	public void opensWithTheRepliersNameInItsTitleAndAnEmptyList() {
		Intent intent = new Intent(NHApplication.getInstance(), ReplyMsgActivity.class);
		intent.putExtra("reply_name", "小米");
		Activity screen = Robolectric.buildActivity(ReplyMsgActivity.class, intent).setup().get();

		assertEquals("小米回复了你", ((TextView) screen.findViewById(R.id.top_title)).getText().toString());
		// The Intent carries no reply data, so an adapter must be set and be empty; a null adapter
		// would end the test with an exception here.
		assertEquals(0, ((ListView) screen.findViewById(R.id.lst_reply_msg)).getAdapter().getCount());
	}
}
