/*
 * Shows a list of tribes, first from a JSON cache file and then from the network, and opens
 * GroupListActivity for the tapped row. onCreate sets up the title bar and list, then starts
 * LoadTribeListTask. Its background step publishes the cached list through onProgressUpdate before
 * calling TopicAPI with the same cache file. When that call returns a list, a separate thread
 * fetches and caches the group list of each tribe that has no cache file yet. onPostExecute clears
 * the task field, closes the loading dialog on the first load, and either shows the list or toasts
 * a message.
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
import com.mirevo.application.common.ViewHub;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.TribeListModel;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.helper.GsonHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * 所有圈子页面
 */
public class TribeListActivity extends Activity implements View.OnClickListener {
    private LoadingDialog mloadingDialog;
    /**
     * Refers to the activity itself, so the inner task, the adapter and the anonymous listeners
     * can pass it as a Context.
     */
    private TribeListActivity vThis = this;
    /**
     * Becomes true when the first task finishes, so the loading dialog is started and stopped only
     * around the first load.
     */
    private boolean viewIsLoaded = false;
    /**
     * Stays non-null while a load runs; loadTribeList checks it so that no second task starts, and
     * onPostExecute clears it.
     */
    private LoadTribeListTask mLoadTribeListTask;
    /**
     * Set from the cached list on the UI thread and from the network result in doInBackground; the
     * thread started by loadDataAhead iterates it.
     */
    private List<TribeListModel> mTribeListModels;
    private ListView mListView;
    public static final String TAG = "TribeListActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_group);
        mloadingDialog = new LoadingDialog(vThis);
        initView();
        loadTribeList();
    }

    /**
     * Starts at most one task at a time, because the reference stays set until onPostExecute nulls
     * it.
     */
    private void loadTribeList() {
        if (mLoadTribeListTask == null) {
            mLoadTribeListTask = new LoadTribeListTask();
            mLoadTribeListTask.execute((Void) null);
        }
    }

    /**
     * Builds a new adapter on every call. This happens once for cached data and again after the
     * network result. Rows and clicks read the list passed here, which the load task's background
     * thread does not replace.
     */
    private void setDataShow(final List<TribeListModel> tribeListModels) {
        MyAdapter adapter = new MyAdapter(vThis);
        adapter.setData(tribeListModels);
        adapter.notifyDataSetChanged();
        mListView.setAdapter(adapter);
        //设置圈子条目点击事件，进入圈子群组页面
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TribeListModel tribeListModel = tribeListModels.get(position);
                Intent intent = new Intent(vThis, GroupListActivity.class);
                intent.putExtra("tribeID", tribeListModel.getID());
                intent.putExtra("tribeName", tribeListModel.getName());
                startActivity(intent);
            }
        });
    }

    private void initView() {
        //设置标题
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("全部圈子");
        //设置左按钮
        Button leftButton = (Button) findViewById(R.id.titlebar_btnLeft);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.id_listview_tribe);
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's left button is handled here, and it closes the activity.
        switch (v.getId()) {
            case R.id.titlebar_btnLeft:
                finish();
                break;
        }
    }

    /**
     * 自定义异步加载启动圈子列表信息
     */
    private class LoadTribeListTask extends AsyncTask<Void, Object, Object> {

        @Override
        protected void onProgressUpdate(Object... values) {
            // The cached list is shown; rows and clicks read the list passed to setDataShow.
            mTribeListModels = (List<TribeListModel>) values[0];
            setDataShow(mTribeListModels);
        }

        @Override
        protected Object doInBackground(Void... params) {
            //判断缓存是否存在
            File cache = CacheDirUtil.getCache(getApplicationContext(), "tribeList_cache");
            if (cache.exists()) {
                String cacheJson = CacheDirUtil.readString(cache);
                List<TribeListModel> models = GsonHelper.jsonToObject(cacheJson,
                        new TypeToken<List<TribeListModel>>() {
                        });
                // An empty cached list publishes nothing, so the list stays blank until the
                // network result arrives.
                if (models.size() > 0) {
                    // publishProgress hands the list to onProgressUpdate on the UI thread while
                    // this method goes on to the network call.
                    publishProgress(models);
                }
            }
            Object returnObject = null;
            try {
                // A null result and any exception both become message strings, so onPostExecute
                // tells success from failure only by whether the result is a List.
                mTribeListModels = TopicAPI.getTribeListInfo(vThis, cache);
                if (mTribeListModels == null) {
                    returnObject = "没有找到群组列表";
                } else {
                    //如果获取到圈子列表数据，就预加载圈子群组列表数据
                    loadDataAhead();
                    returnObject = mTribeListModels;
                }
            } catch (Exception e) {
                Log.e(TAG, "加载群组列表发生异常");
                e.printStackTrace();
                // Falls back to fixed text when the exception has no message, so the toast never
                // reads "null".
                returnObject = e.getMessage() == null ? "操作异常" : e.getMessage();
            }
            return returnObject;
        }

        /**
         * Runs on its own thread so doInBackground returns without waiting for the per-tribe
         * requests. For each tribe without a "groupList_<ID>" file, it posts to
         * "xiaozu/group/list/<ID>" with empty parameters and the stored cookie. It saves a
         * non-null response as that file and then sleeps 100 ms. For example, with three tribes of
         * which one is cached, two requests run and 200 ms is slept. A failed request is only
         * printed, and the missing file means a later load tries again.
         */
        private void loadDataAhead() {
            new Thread() {
                @Override
                public void run() {
                    for (TribeListModel mTribeListModel : mTribeListModels) {
                        File cache = CacheDirUtil.getCache(getApplicationContext(), "groupList_" + mTribeListModel.getID());
                        if (!cache.exists()) {
                            String rtn = null;
                            String cookie = SpManager.getCookie(NHApplication.getInstance());
                            try {
                                rtn = APIHelper.post(NHApplication.getInstance(), "xiaozu/group/list/" + mTribeListModel.getID(), new HashMap<String, Object>(), cookie);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (rtn != null) {
                                CacheDirUtil.saveString(cache, rtn);
                            }
                            try {
                                sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }.start();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // viewIsLoaded is false until the first load completes, so only that run shows the
            // dialog.
            if (!viewIsLoaded) {
                mloadingDialog.start(getString(R.string.main_topicinfo));
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Cleared first so that a later loadTribeList call can start a new task.
            mLoadTribeListTask = null;
            if (!viewIsLoaded) {
                mloadingDialog.stop();
                viewIsLoaded = true;
            }
            // The loaded list is shown; a message leaves the cached rows and is shown as a toast.
            if (result instanceof List) {
                setDataShow((List<TribeListModel>) result);
            } else {
                ViewHub.showLongToast(vThis, String.valueOf(result));
            }
        }
    }

    /**
     * 适配器
     */
    private class MyAdapter extends MyBaseAdapter<TribeListModel> {
        public MyAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row of the list this adapter was given.
            final TribeListModel tribeListModel = getItem(position);
            ViewHolder holder;
            // A row is inflated only when there is no recycled view; its children are looked up
            // once and kept in a ViewHolder stored as the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(vThis, R.layout.item_all_tribe, null);
                holder.Logo = (ImageView) convertView.findViewById(R.id.iv_group_logo);
                holder.Name = (TextView) convertView.findViewById(R.id.tv_groupname);
                holder.GroupCount = (TextView) convertView.findViewById(R.id.tv_groupCount);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Every field is set on each call, which overwrites whatever a recycled row showed
            // before.
            Picasso.with(vThis).load(tribeListModel.getLogo()).into(holder.Logo);
            holder.Name.setText(tribeListModel.getName());
            holder.GroupCount.setText("圈子数：" + tribeListModel.getGroupCount());
            return convertView;
        }

    }

    /**
     * Holds one row's child views so that recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView Logo;
        TextView Name;
        TextView GroupCount;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // StatService's pause and resume calls are paired with the activity lifecycle.
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
