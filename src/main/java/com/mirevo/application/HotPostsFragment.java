/*
 * Shows hot posts in a pull-to-refresh list, loading them in pages of 20 through
 * TopicAPI.getHotPosts. The inflated view and the loaded posts are kept in fields. When the view
 * is created again, the same view is detached from its old parent and returned without reloading.
 * loadData lets only one Task run at a time. onHotpostsLoaded merges each page into the adapter,
 * detects the last page and clears the busy flag.
 */
package com.mirevo.application;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mirevo.application.adapter.HotPostsAdapter;
import com.mirevo.application.api.TopicAPI;
import com.mirevo.application.common.ViewHub;
import com.mirevo.application.model.TopicInfoModel;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListView;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListViewScollerEx;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class HotPostsFragment extends Fragment implements View.OnClickListener,
        PullToRefreshListView.OnLoadMoreListener, PullToRefreshListView.OnRefreshListener {

    private View mContentView;
    private Context mContext;
    /**
     * 1-based page number. It is raised before a load-more and lowered again when that page fails.
     */
    private int mPageIndex = 1;
    private final int PAGE_SIZE = 20;
    private PullToRefreshListViewScollerEx mListView;
    private HotPostsAdapter mAdapter;
    /**
     * Records whether the running load is a refresh, for onHotpostsLoaded.
     */
    private boolean mIsRefresh = true;
    private boolean mIsLoadingPosts;
    /**
     * The adapter's list after the last successful load; null before any load and cleared when a
     * refresh starts.
     */
    private List<TopicInfoModel> mCachePosts;
    private int mListViewPosition;

    public static HotPostsFragment newInstance() {
        return new HotPostsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        log("热帖");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        log("热帖 destory view");

        // Saves the first visible index so firstLoadData can restore the scroll position.
        mListViewPosition = mListView.mFirstItemIndex;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("热帖 destory");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflates and loads only the first time; later calls return the same view.
        if (mContentView == null) {
            mContentView = inflater.inflate(R.layout.frgm_hot_posts, container,
                    false);
            initView();
            firstLoadData();
        }
        // A view can have only one parent, so it is removed from the previous container first.
        if (mContentView.getParent() != null) {
            ((ViewGroup) mContentView.getParent()).removeView(mContentView);
        }
        return mContentView;
    }

    private void firstLoadData() {
        if (mCachePosts == null) {
            // No posts are kept yet, so a manual refresh is asked of the list view.
            mListView.pull2RefreshManually();
        } else {
            log("use cache");
            mAdapter.setData(mCachePosts);
            mListView.setSelection(mListViewPosition);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        default:
            break;
        }
    }

    private void loadData(boolean isRefresh) {
        log("加载热帖");
        // Requests made while a load is running are dropped, including a refresh during a
        // load-more.
        if (mIsLoadingPosts)
            return;
        mIsLoadingPosts = true;
        mIsRefresh = isRefresh;
        if (mIsRefresh) {
            mPageIndex = 1;
            mCachePosts = null;
            new Task(Step.LOAD_DATA).execute();
        } else {
            // After page 1, the next load-more asks for page 2.
            mPageIndex++;
            new Task(Step.LOAD_DATA).execute();
        }
    }

    private void initView() {
        mListView = (PullToRefreshListViewScollerEx) mContentView
                .findViewById(R.id.lv_hot_posts);
        mListView.setCanLoadMore(true);
        // The refresh gesture is off; firstLoadData still triggers a refresh manually.
        mListView.setCanRefresh(false);
        mListView.setMoveToFirstItemAfterRefresh(false);
        mListView.setOnRefreshListener(this);
        mListView.setOnLoadListener(this);

        mAdapter = new HotPostsAdapter(mContext);
        mListView.setAdapter(mAdapter);
    }

    private class Task extends AsyncTask<Object, Void, Object> {

        private Step mStep;

        public Task(Step step) {
            mStep = step;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... params) {
            Object result = null;
            try {
                switch (mStep) {
                case LOAD_DATA:
                    // The result is the list from the API, or an "error:"-prefixed message when it
                    // throws.
                    result = TopicAPI.getHotPosts(mContext, mPageIndex,
                            PAGE_SIZE);
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = "error:" + e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof String
                    && ((String) result).startsWith("error:")) {
                // "error:timeout" is shown as "timeout".
                ViewHub.showLongToast(mContext,
                        ((String) result).replace("error:", ""));
            }
            switch (mStep) {
            case LOAD_DATA:
                onHotpostsLoaded(result);
                break;
            default:
                break;
            }
        }
    }

    private void onHotpostsLoaded(Object result) {
        mIsLoadingPosts = false;
        // Covers null results and error strings alike.
        if (!(result instanceof List<?>)) {
            mListView.showErrorView();
            // A failed next page is asked for again on the next load-more.
            if (!mIsRefresh)
                mPageIndex--;
        } else {
            @SuppressWarnings("unchecked")
            List<TopicInfoModel> list = (List<TopicInfoModel>) result;
            int size = list.size();
            // A page shorter than PAGE_SIZE is treated as the last one. For example, 13 posts
            // disables load-more.
            if (size < PAGE_SIZE)
                mListView.setCanLoadMore(false);
            if (mIsRefresh) {
                // The new page goes to the head. A LinkedHashSet then removes duplicates, keeping
                // first-occurrence order by TopicInfoModel equality.
                mAdapter.addDataToHead(list);
                // 去除重复的帖子
                List<TopicInfoModel> allPosts = new ArrayList<>(
                        new LinkedHashSet<TopicInfoModel>(mAdapter.getData()));
                mAdapter.setData(allPosts);
            } else if (size > 0) {
                // If the page ends with the same post the adapter already ends with, it is treated
                // as a repeat: load-more is turned off and the page is not appended.
                TopicInfoModel model = list.get(size - 1);
                TopicInfoModel lastItem = mAdapter.getLastItem();
                if (lastItem != null && lastItem.equals(model))
                    mListView.setCanLoadMore(false);
                else
                    mAdapter.addDataToTail(list);
            }
            mCachePosts = mAdapter.getData();
            mAdapter.notifyDataSetChanged();
        }
        // Both completion calls are made whatever kind of load ran.
        mListView.onLoadMoreComplete();
        mListView.onRefreshComplete();
    }

    /**
     * A tap on the title scrolls the list back to its top.
     */
    public void setTitleTap(View title) {
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListView.setSelection(0);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        log("热帖：onSaveInstanceState");
    }

    @Override
    public void onRefresh() {
        loadData(true);
    }

    @Override
    public void onLoadMore() {
        loadData(false);
    }

    private enum Step {
        LOAD_DATA
    }

    private void log(String message) {
        // Logs at error level under the tag "test".
        Log.e("test", message);
    }
}
