/*
 * Shows the groups of one tribe, whose id and name arrive as intent extras, in a list whose rows
 * open a topic page for the tapped group. onCreate builds the views and starts one background
 * load. The load first publishes any group list already cached on disk under a key built from the
 * tribe id, then requests the list over the network, passing the same cache file to the API call.
 * On success it shows the network list and starts a separate thread that saves group pages, topic
 * lists and the tribe list into cache files that do not exist yet. A loading dialog runs until
 * cached or network data first arrives, tracked by viewIsLoaded.
 */
package com.mirevo.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.google.gson.reflect.TypeToken;
import com.mirevo.application.adapter.MyBaseAdapter;
import com.mirevo.application.api.APIHelper;
import com.mirevo.application.api.TopicAPI;
import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.GroupModel;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.helper.GsonHelper;
import com.mirevo.log.Logger;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * @ClassName: GroupListActivity
 * @Description: 部落下小组列表
 */
public class GroupListActivity extends Activity implements View.OnClickListener
{
    public static final String TAG = "GroupListActivity";
    private GroupListActivity mActivity = this;
    /**
     * Defaults to 0 when the "tribeID" extra is missing. It is then used both in the cache key and
     * as the request argument.
     */
    private int tribeID = 0;
    private String tribeName;
    /**
     * Non-null while a load is running; loadGroupList checks it and onPostExecute clears it, so
     * loadGroupList starts at most one load at a time.
     */
    private LoadGroupListTask mGroupListTask;
    private ListView mListView;
    /**
     * Written by doInBackground, then read by onPostExecute and by the prefetch thread.
     */
    private List<GroupModel> mGroupDatas;
    /**
     * Stays false until the first data is shown or the load ends; it stops the dialog being
     * started or stopped twice.
     */
    private boolean viewIsLoaded = false;
    private LoadingDialog mloadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_group);
        Intent intent = getIntent();
        tribeID = intent.getIntExtra("tribeID", 0);
        tribeName = intent.getStringExtra("tribeName");
        mloadingDialog = new LoadingDialog(mActivity);
        initView();
        // Order matters: mloadingDialog must exist before onPreExecute uses it, and initView must
        // set mListView before setDataShow fills it.
        loadGroupList();
    }

    // 加载部落下小组列表
    private void loadGroupList()
    {
        if (mGroupListTask == null)
        {
            mGroupListTask = new LoadGroupListTask();
            // Passes a single null argument, which doInBackground ignores.
            mGroupListTask.execute(new Void[]
            {
                null
            });
        }
    }

    // 显示数据
    private class MyAdapter extends MyBaseAdapter<GroupModel>
    {
        public MyAdapter(Context context)
        {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows read the list handed to setData, which the load task's thread does not replace.
            GroupModel mGroupModel = getItem(position);
            ViewHolder mViewHolder;
            // Only new row views are inflated and given a holder; recycled rows reuse the holder
            // stored in their tag.
            if (convertView == null)
            {
                mViewHolder = new ViewHolder();
                convertView = View.inflate(mActivity, R.layout.item_tribe_child_group,
                        null);
                mViewHolder.Logo = (ImageView) convertView
                        .findViewById(R.id.iv_group_head);
                mViewHolder.Name = (TextView) convertView
                        .findViewById(R.id.id_groupname_tv);
                mViewHolder.Count = (TextView) convertView
                        .findViewById(R.id.id_count_tv);
                convertView.setTag(mViewHolder);
            } else
            {
                mViewHolder = (ViewHolder) convertView.getTag();
            }
            // Picasso loads the logo asynchronously into the possibly recycled ImageView.
            Picasso.with(mActivity).load(mGroupModel.getLogoUrl())
                    .into(mViewHolder.Logo);
            mViewHolder.Name.setText(mGroupModel.getName());
            // For 12 members and 34 topics the label reads "成员  12      帖子  34".
            mViewHolder.Count.setText("成员  " + mGroupModel.getMemberCount()
                    + "      帖子  " + mGroupModel.getTopicCount());
            return convertView;
        }

    }

    class ViewHolder
    {
        ImageView Logo;
        TextView Name;
        TextView Count;
    }

    /**
     * Each call builds a fresh adapter, so the network list fully replaces rows shown earlier from
     * the cache.
     */
    private void setDataShow(final List<GroupModel> mGroupModels)
    {
        MyAdapter mAdapter = new MyAdapter(mActivity);
        mAdapter.setData(mGroupModels);
        mAdapter.notifyDataSetChanged();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id)
            {
                // The clicked position indexes the list this call put on screen.
                GroupModel mGroupModel = mGroupModels.get(position);
                Intent intent = new Intent(mActivity, TopicPageActivity.class);
                intent.putExtra("gid", mGroupModel.getGroupID());
                startActivity(intent);
            }
        });

    }

    /**
     * The progress value is the cached list. The result is "OK" or a message string.
     */
    private class LoadGroupListTask extends AsyncTask<Void, Object, Object>
    {
        @Override
        protected void onProgressUpdate(Object... values)
        {
            // Runs on the UI thread with the cached list. The dialog is stopped here so cached
            // rows appear without waiting for the network. mGroupDatas stays the network list.
            List<GroupModel> cached = (List<GroupModel>) values[0];
            if (!viewIsLoaded)
            {
                mloadingDialog.stop();
                viewIsLoaded = true;
            }
            setDataShow(cached);
        }

        @Override
        protected Object doInBackground(Void... params)
        {
            Object result = null;
            // For tribe 7 the key is "groupList_7".
            File cacheFile = CacheDirUtil.getCache(getApplicationContext(),
                    "groupList_" + tribeID);
            // 先显示缓存数据
            if (cacheFile.exists())
            {
                List<GroupModel> mGroupModels = GsonHelper.jsonToObject(
                        CacheDirUtil.readString(cacheFile),
                        new TypeToken<List<GroupModel>>()
                        {
                        });
                // Delivers the cached list to onProgressUpdate on the UI thread before the network
                // request starts.
                publishProgress(mGroupModels);
            }
            try
            {
                mGroupDatas = TopicAPI.getGroupListInfo(mActivity,
                        String.valueOf(tribeID), cacheFile);
                if (mGroupDatas != null)
                {
                    // Prefetching starts only after a non-null network list.
                    loadDataAhead();
                    result = "OK";
                } else
                {
                    // Results other than "OK" are not shown, so any cached rows stay on screen.
                    result = "没有找到部落下小组列表";
                }
            } catch (Exception ex)
            {
                Log.e(TAG, "加载部落下小组列表发生异常");
                ex.printStackTrace();
                // Falls back to a fixed text when the exception has no message.
                result = ex.getMessage() == null ? "操作异常" : ex
                        .getMessage();
            }
            return result;
        }

        // 预先缓存各小组页面、帖子列表和部落列表
        private void loadDataAhead()
        {
            // Runs apart from the task and uses the application instance as context, so it keeps
            // going after onPostExecute.
            Thread mThread = new Thread()
            {
                @Override
                public void run()
                {
                    long startTime = System.currentTimeMillis();
                    for (GroupModel mGroupModel : mGroupDatas)
                    {
                        File file = CacheDirUtil.getCache(NHApplication
                                        .getInstance(),
                                "topicpage_" + mGroupModel.getGroupID());
                        // Files that already exist are skipped, so this thread never refreshes an
                        // existing cache.
                        if (!file.exists())
                        {
                            String authCookie = SpManager
                                    .getCookie(NHApplication.getInstance());
                            String res = null;
                            try
                            {
                                // A failed request leaves res null; nothing is saved and the loop
                                // moves on.
                                res = APIHelper.post(NHApplication.getInstance(),
                                        "xiaozu/group/" + mGroupModel.getGroupID(),
                                        null, authCookie);
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            if (res != null)
                            {
                                CacheDirUtil.saveString(file, res);
                            }
                            try
                            {
                                // Sleeps 100 ms after each request actually sent. For 10 groups
                                // with no cache files that means 20 requests and at least 2
                                // seconds of sleeping.
                                Thread.sleep(100);
                            } catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        file = CacheDirUtil.getCache(NHApplication
                                        .getInstance(),
                                "topicpage_list_" + mGroupModel.getGroupID());
                        if (!file.exists())
                        {
                            String authCookie = SpManager
                                    .getCookie(NHApplication.getInstance());
                            String res = null;
                            try
                            {
                                res = APIHelper.post(NHApplication.getInstance(),
                                        "xiaozu/topic/list/" + mGroupModel.getGroupID()
                                                + "/1/5", null, authCookie);
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            if (res != null)
                            {
                                CacheDirUtil.saveString(file, res);
                            }
                            try
                            {
                                Thread.sleep(100);
                            } catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The tribe list is fetched once, after all groups, and only if its file is
                    // absent.
                    File file = CacheDirUtil.getCache(NHApplication.getInstance(),
                            "tribeList_cache");
                    if (!file.exists())
                    {
                        String authCookie = SpManager
                                .getCookie(NHApplication.getInstance());
                        String res = null;
                        try
                        {
                            res = APIHelper.post(NHApplication.getInstance(),
                                    "xiaozu/tribe/list/", new HashMap<String, Object>(), authCookie);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        if (res != null)
                        {
                            CacheDirUtil.saveString(file, res);
                        }
                    }
                    long endTime = System.currentTimeMillis();
                    // Logs the elapsed milliseconds for the whole prefetch.
                    Logger.e("load data ahead time = " + (endTime - startTime));
                }
            };
            mThread.start();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Skips the dialog if data is already on screen.
            if (!viewIsLoaded)
            {
                mloadingDialog.start(getString(R.string.main_topicinfo));
            }
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            // Cleared first, so loadGroupList can start a new load.
            mGroupListTask = null;
            // Stops the dialog even on failure when no cached list was published earlier.
            if (!viewIsLoaded)
            {
                mloadingDialog.stop();
                viewIsLoaded = true;
            }
            // Only a successful network load replaces the rows.
            if (result.equals("OK"))
                setDataShow(mGroupDatas);

        }

    }

    private void initView()
    {
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(tribeName);
        Button backBtn = (Button) findViewById(R.id.titlebar_btnLeft);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);
        // setDataShow depends on this field being set.
        mListView = (ListView) findViewById(R.id.id_listview_tribe);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.titlebar_btnLeft:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Paired with StatService.onResume below for page statistics.
        StatService.onPause(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        StatService.onResume(this);
    }
}
