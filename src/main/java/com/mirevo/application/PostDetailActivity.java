/*
 * Reads the post's id, type, optional logo and title from the intent and builds a list: a
 * non-selectable header holds the post, and the rows hold its replies. The first LoadTask fetches
 * the post and page 1 of its replies through TopicAPI, using the activity or the topic calls as
 * mPostType says. showPost fills the header and showReplies swaps the adapter data, both from
 * onPostExecute on the main thread. After CommentDialog reports a comment, comment() starts a
 * replies-only LoadTask that waits before it fetches.
 */
package com.mirevo.application;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.mirevo.application.adapter.MyBaseAdapter;
import com.mirevo.application.api.TopicAPI;
import com.mirevo.application.common.Const;
import com.mirevo.application.common.ViewHub;
import com.mirevo.application.model.ReplyModel;
import com.mirevo.application.model.TopicInfoModel;
import com.mirevo.dialog.CommentDialog;
import com.mirevo.library.helper.FunctionHelper;
import com.mirevo.library.helper.ImageUrlExtends;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 帖子详情: a topic or an activity (EXTRA_POST_TYPE) with its author, content, pictures and
 * replies. EXTRA_LOGO_URL, when given, is the author's logo; EXTRA_POST_TITLE shows until the post
 * has loaded. The reply button opens CommentDialog for the post, and the replies reload after a
 * submit.
 */
public class PostDetailActivity extends Activity implements View.OnClickListener,
		CommentDialog.CommentCallback {

	public static final String TAG = "PostDetailActivity";
	/**
	 * Replies are requested as page 1 of this size only, and the count shown is the number of rows
	 * returned, not a server total.
	 */
	private static final int REPLY_PAGE_SIZE = 50;
	/**
	 * CommentDialog calls back as soon as its save has started, so the reload waits this long
	 * for the save to reach the server.
	 */
	private static final int SAVE_WAIT_MILLIS = 500;
	private PostDetailActivity vThis = this;
	private int mTid;
	private String mLogoUrl;
	private Const.PostType mPostType;
	private ListView mListView;
	private ReplyAdapter mAdapter;
	private TextView mPostTitle;
	private ImageView mUserHead;
	private TextView mUserName;
	private TextView mPostTime;
	private TextView mContent;
	private LinearLayout mImages;
	private TextView mReplyCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_detail);
		mTid = getIntent().getIntExtra("EXTRA_TID", 0);
		mLogoUrl = getIntent().getStringExtra("EXTRA_LOGO_URL");
		// A missing EXTRA_POST_TYPE leaves mPostType null. Every check here treats null as a
		// topic, which means the 帖子详情 title and the topic requests.
		mPostType = (Const.PostType) getIntent().getSerializableExtra("EXTRA_POST_TYPE");
		initView(getIntent().getStringExtra("EXTRA_POST_TITLE"));
		new LoadTask(true).execute();
	}

	private void initView(String title) {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(mPostType == Const.PostType.ACTIVITY ? "活动详情" : "帖子详情");
		Button backBtn = (Button) findViewById(R.id.titlebar_btnLeft);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		// The header is inflated with no parent and added as a non-selectable list header, so it
		// scrolls with the replies and cannot be clicked as a row.
		View header = getLayoutInflater().inflate(R.layout.activity_post_detail_header, null);
		mPostTitle = (TextView) header.findViewById(R.id.tv_post_title);
		mPostTitle.setText(title);
		mUserHead = (ImageView) header.findViewById(R.id.iv_user_headImg);
		mUserName = (TextView) header.findViewById(R.id.tv_user_name);
		mPostTime = (TextView) header.findViewById(R.id.tv_post_time);
		mContent = (TextView) header.findViewById(R.id.tv_content);
		mImages = (LinearLayout) header.findViewById(R.id.ll_img);
		mReplyCount = (TextView) header.findViewById(R.id.tv_comment_count);
		mListView = (ListView) findViewById(R.id.lv_comments);
		mListView.addHeaderView(header, null, false);
		mAdapter = new ReplyAdapter(vThis);
		mListView.setAdapter(mAdapter);
	}

	private void showPost(TopicInfoModel post) {
		mPostTitle.setText(post.getTitle());
		mUserName.setText(post.getUserName());
		mPostTime.setText(post.getCreateTime());
		// A null body is shown as empty text.
		mContent.setText(post.getContent() == null ? "" : Html.fromHtml(post.getContent()));
		// A logo passed by the opener takes precedence over the one derived from the post's user
		// id.
		String logo = mLogoUrl != null ? mLogoUrl : Const.getShopLogo(post.getUserID());
		Picasso.with(vThis).load(logo).placeholder(R.drawable.empty_photo).into(mUserHead);
		// The pictures are cleared first, so showing the post again does not duplicate them.
		mImages.removeAllViews();
		if (post.getImages() != null) {
			// The image size type is chosen once per call from the device and applied to every
			// picture URL. Each picture fills the width, keeps its aspect ratio and sits 8dp below
			// the one before.
			int type = ImageUrlExtends.getSuitImageType(vThis);
			for (String url : post.getImages()) {
				ImageView image = new ImageView(vThis);
				image.setAdjustViewBounds(true);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.topMargin = FunctionHelper.dip2px(getResources(), 8);
				mImages.addView(image, params);
				Picasso.with(vThis).load(ImageUrlExtends.getImageUrl(url, type))
						.placeholder(R.drawable.empty_photo).into(image);
			}
		}
	}

	private void showReplies(List<ReplyModel> replies) {
		mReplyCount.setText("回复 " + replies.size());
		mAdapter.setData(replies);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btnLeft:
			finish();
			break;
		case R.id.tv_reply:
			CommentDialog dialog = new CommentDialog();
			dialog.setmCallback(this);
			// A reply to the post itself: no thread (rootID) and no reply answered (pid).
			dialog.showCommentDialog(vThis, mTid, mPostType, 0, 0);
			break;
		default:
			break;
		}
	}

	@Override
	public void comment() {
		new LoadTask(false).execute();
	}

	/**
	 * Loads the post (withPost) and its replies; a reload after a comment loads only the replies.
	 */
	private class LoadTask extends AsyncTask<Void, Void, String> {
		private boolean mWithPost;
		/**
		 * The results are kept in fields because doInBackground returns only a status string.
		 * mPost stays null on a replies-only load, so the header is not redrawn.
		 */
		private TopicInfoModel mPost;
		private List<ReplyModel> mReplies;

		public LoadTask(boolean withPost) {
			mWithPost = withPost;
		}

		@Override
		protected String doInBackground(Void... params) {
			Context context = NHApplication.getInstance();
			try {
				if (mWithPost) {
					mPost = mPostType == Const.PostType.ACTIVITY ? TopicAPI.getActivityDetail(context, mTid)
							: TopicAPI.getTopicDetail(context, mTid);
				} else {
					// On a reload this wait takes the place of the post request, giving the
					// comment's save SAVE_WAIT_MILLIS to reach the server before the replies are
					// read.
					Thread.sleep(SAVE_WAIT_MILLIS);
				}
				mReplies = mPostType == Const.PostType.ACTIVITY ? TopicAPI.getActivityReplies(context, mTid, 1,
						REPLY_PAGE_SIZE) : TopicAPI.getTopicReplies(context, mTid, 1, REPLY_PAGE_SIZE);
				return "OK";
			} catch (Exception e) {
				Log.e(TAG, "获取帖子详情发生异常");
				e.printStackTrace();
				// A null exception message becomes 未知异常, so onPostExecute always has text to
				// toast.
				return e.getMessage() == null ? "未知异常" : e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// The post is shown even when the replies request then failed, because mPost is set
			// before that request. E.g. a detail that loads followed by a timeout on the replies
			// fills the header and toasts the timeout.
			if (mPost != null) {
				showPost(mPost);
			}
			// Any string other than OK is an error message, and on failure the reply list keeps
			// its previous rows.
			if (result.equals("OK")) {
				showReplies(mReplies);
			} else {
				ViewHub.showLongToast(vThis, result);
			}
		}
	}

	/**
	 * 回复列表: the replier's logo and name, the floor, the reply and its time.
	 */
	private class ReplyAdapter extends MyBaseAdapter<ReplyModel> {

		public ReplyAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_topic_reply, parent, false);
			}
			// Floors count from 1 by adapter position: the first reply shows 1楼 and the tenth
			// shows 10楼.
			ReplyModel reply = getItem(position);
			// The placeholder shows while the logo loads, so a recycled row does not keep showing
			// the previous replier's picture.
			Picasso.with(mContext).load(Const.getShopLogo(reply.getUserID())).placeholder(R.drawable.empty_photo)
					.into((ImageView) convertView.findViewById(R.id.id_reply_logo));
			((TextView) convertView.findViewById(R.id.id_reply_username)).setText(reply.getUserName());
			((TextView) convertView.findViewById(R.id.id_reply_floor)).setText((position + 1) + "楼");
			((TextView) convertView.findViewById(R.id.id_reply_content)).setText(reply.getContent());
			((TextView) convertView.findViewById(R.id.id_tv_replytime)).setText(reply.getCreateTime());
			return convertView;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
