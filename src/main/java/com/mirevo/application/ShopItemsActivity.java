/*
 * Shows one shop's page: a header with the shop's logo, name, credit level, item and fan counts,
 * signature and banner, above a pull-to-refresh list of the shop's items loaded 20 per page.
 * Intent extras supply the owner's user id (mUserID), which keys the logo, the cache file names
 * and every API call made here. LoadDataTask fetches item pages, reading a per-page cache file
 * unless a pull-down forces the network, and hands them to ShopItemAdapter.
 * GetShopCustomInfoByUserIDTask fills the header and sends agent applications. Page position,
 * refresh mode and today's new-item count are fields shared between each task's background and
 * UI-thread halves.
 */
package com.mirevo.application;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.mirevo.application.adapter.ShopItemAdapter;
import com.mirevo.application.api.AgentAPI;
import com.mirevo.application.api.ShopSetAPI;
import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.common.Const;
import com.mirevo.application.common.StringUtils;
import com.mirevo.application.common.ViewHub;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.ShopItemListModel;
import com.mirevo.application.model.ShopItemListResultModel;
import com.mirevo.application.pulltorefresh.library.PullToRefreshBase;
import com.mirevo.application.pulltorefresh.library.PullToRefreshListView;
import com.mirevo.library.controls.LightAlertDialog;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.helper.GsonHelper;
import com.mirevo.library.helper.ImageUrlExtends;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopItemsActivity extends FragmentActivity implements View.OnClickListener, AbsListView.OnScrollListener {
    private static final String TAG = ShopItemsActivity.class.getName();
    private View emptyView;
    private TextView tvEmptyMessage;
    private ImageView bannerImg;
    private String mBanner;
    /**
     * Mode of the most recent loadData call: true replaces the adapter's list with page 1, false
     * appends the next page. LoadDataTask.onPostExecute reads it to pick between the two.
     */
    private boolean mIsRefresh = true;
    /**
     * 1-based page number. loadData moves it before the task runs, and a failed or empty pull-up
     * moves it back.
     */
    private int mPageIndex = 1;
    private int mPageSize = 20;
    private TextView mTvApplyStatu;
    private ImageView mIvAgent;
    private List<ShopItemListModel> itemList = null;
    private ShopItemAdapter adapter;
    private ListView mListView;
    /**
     * Captured once when the activity is created, so "today" in the new-item count stays that
     * calendar day even if the screen is left open past midnight.
     */
    private Date nowdate = new Date();
    SimpleDateFormat datef = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    /**
     * Parses each item's CreateDate in LoadDataTask.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    private ImageView shopLogoImg;
    private TextView shopNameTV, itemAgentTV, signtrueTV;
    private View weixunThisShop;
    private PullToRefreshListView mPullRefreshScrollview;
    private LinearLayout levelLinearLayout;
    private ShopItemsActivity mContext = this;
    private File cacheFile = null;
    private String mShopID;
    private String mUserID;
    private String shopName;
    private LoadingDialog mloadingDialog;
    /**
     * Agent application state from the header data: onClick treats 0 as not applied, 1 as pending
     * and any other value as already an agent.
     */
    private int mCurrentUserApplyStatusID;
    private String mDomain;
    /**
     * Count of items on the page just loaded whose creation time is after today's midnight. Each
     * LoadDataTask resets and recomputes it in the background.
     */
    private int mUpdateCount;
    private LoadDataTask loadDataTask;
    private String mShopName;
    private TextView tvTitle;
    private String mUserName;
    private Thread loaddatathread;
    private boolean mPulledToRefresh = false;
    /**
     * mIsLoading guards onScroll so that its fetch thread is started once. mIsLastRow records that
     * the list's last row has been on screen.
     */
    private boolean mIsLoading = false;
    private boolean mIsLastRow = false;
    private List<ShopItemListModel> mCachelist;
    private boolean mIsLoadingPosts;

    /**
     * All setup happens in initview, which looks up views by id and so needs the layout set first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_items);
        initview();

    }

    /**
     * Reads the intent extras, defaulting each missing one to an empty string, then wires the
     * title bar, the list, its header and the adapter, and starts both loads.
     */
    private void initview() {
        Intent intent = getIntent();
        mShopID = intent.hasExtra("shopid") ? intent.getStringExtra("shopid") : "";
        mUserID = intent.hasExtra("Userid") ? intent.getStringExtra("Userid") : "";
        shopName = intent.hasExtra("ShopName") ? intent.getStringExtra("ShopName") : "";
        mUserName = intent.hasExtra("Username") ? intent.getStringExtra("Username") : "";
        mDomain = intent.hasExtra("Domain") ? intent.getStringExtra("Domain") : "";
        mloadingDialog = new LoadingDialog(mContext);
        initTitleBar();
        mPullRefreshScrollview = (PullToRefreshListView) mContext.findViewById(R.id.homedetail_pull_refresh_listview_items);
        // The first page is requested before the adapter exists. This works because the task's
        // onPostExecute is posted to this same main thread and cannot run until onCreate has
        // returned, by which time initItemAdapter has set adapter.
        loadData(true);
        mPullRefreshScrollview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                mPulledToRefresh = true;
                loadData(true);

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(false);

            }
        });
        mListView = mPullRefreshScrollview.getRefreshableView();
        emptyView = findViewById(R.id.home_layoutdetail_empty);
        tvEmptyMessage = (TextView) findViewById(R.id.layout_empty_tvMessage);
        // Inflated without a parent and added as a list header, so it scrolls together with the
        // items above them.
        View headview = LayoutInflater.from(mContext).inflate(R.layout.layout_shop_item_head, null);
        mTvApplyStatu = (TextView) headview.findViewById(R.id.tv_apply_statu);
        mIvAgent = (ImageView) headview.findViewById(R.id.iv_agent);
        itemAgentTV = (TextView) headview.findViewById(R.id.shop_item_head_item_agent_counts);
        signtrueTV = (TextView) headview.findViewById(R.id.shop_item_head_signture);
        weixunThisShop = headview.findViewById(R.id.shop_item_head_weixun);
        weixunThisShop.setOnClickListener(mContext);
        shopNameTV = (TextView) headview.findViewById(R.id.shop_item_head_shop_name);
        levelLinearLayout = (LinearLayout) headview.findViewById(R.id.shop_item_head_level);
        shopLogoImg = (ImageView) headview.findViewById(R.id.shop_item_head_shop_logo);
        bannerImg = (ImageView) headview.findViewById(R.id.shop_item_head_banner);
        // Hides the empty-state view and resets its text to the default message.
        showEmptyView(false, "");
        View agentThisShopView = headview.findViewById(R.id.shop_item_head_agent_this_shop);
        View weixunView = headview.findViewById(R.id.shop_item_head_weixun);
        agentThisShopView.setOnClickListener(this);
        weixunView.setOnClickListener(this);
        // The logo URL depends only on the owner's user id, so it can load before the shop info
        // arrives. The placeholder shows while it loads.
        Picasso.with(mContext).load(Const.getShopLogo(mUserID))
                .placeholder(R.drawable.empty_photo).into(shopLogoImg);
        // mShopName is still unset here. The LOAD_DATA result later sets both this view and the
        // title.
        shopNameTV.setText(mShopName);
        mListView.addHeaderView(headview);
        mListView.setOnScrollListener(this);
        initItemAdapter();
        // Fetches the header info once. LOAD_DATA keeps the loading dialog up until the result is
        // handled.
        new GetShopCustomInfoByUserIDTask(Step.LOAD_DATA).execute();
    }

    /**
     * Each call creates a new LoadDataTask, because an AsyncTask instance can run only once. A
     * refresh resets to page 1. Otherwise the index is advanced first, say from 2 to 3, and
     * LoadDataTask steps it back to 2 if page 3 fails or comes back empty.
     */
    private void loadData(boolean isRefresh) {
        loadDataTask = new LoadDataTask();
        mIsRefresh = isRefresh;
        if (isRefresh) {
            mPageIndex = 1;
            loadDataTask.execute((Void) null);
        } else {
            mPageIndex++;
            loadDataTask.execute((Void) null);
        }
    }

    /**
     * An empty or null msg falls back to the default network-error text. The text is set even when
     * the view is being hidden.
     */
    private void showEmptyView(boolean show, String msg) {
        emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (TextUtils.isEmpty(msg)) {
            tvEmptyMessage.setText("网络不给力啊，点击界面刷新。");
        } else {
            tvEmptyMessage.setText(msg);
        }
    }

    /**
     * Parses shop-info JSON into the header views, the same way the LOAD_DATA branch of
     * GetShopCustomInfoByUserIDTask.onPostExecute does. An empty value only shows a toast. A
     * missing key or a wrong type raises JSONException, which is printed, and the fields read
     * before it stay applied.
     */
    private void getDataFromJSON(String value, File cacheFile) {
        if (value.length() == 0) {
            Toast.makeText(mContext, "未获取到店铺资料，请稍后再试", Toast.LENGTH_LONG).show();
        } else {
            try {
                JSONObject jo = new JSONObject(value);
                @SuppressWarnings("unused")
                int UserID = jo.getInt("UserID");
                mBanner = jo.getString("Banner");
                mShopID = String.valueOf(jo.getInt("ShopID"));
                mShopName = jo.getString("ShopTitle");
                tvTitle.setText(mShopName);
                shopNameTV.setText(mShopName);
                mDomain = jo.getString("Domain");
                int itemCount = jo.getInt("OnlineItemCount");
                int agentCount = jo.getInt("FansCount");
                String signature = jo.getString("Signature");
                mCurrentUserApplyStatusID = jo.getInt("CurrentUserApplyStatuID");
                String shopcredit = jo.getString("ShopCredit");
                // ShopCredit holds a nested JSON object as a string. Only its ID is used, to draw
                // the seller's credit level into levelLinearLayout.
                JSONObject joc = new JSONObject(shopcredit);
                int ID = joc.getInt("ID");
                ViewHub.drawSellerCreditLevel(mContext, levelLinearLayout, ID);
                itemAgentTV.setText("商品" + itemCount + "/粉丝" + agentCount);
                // A blank or whitespace-only signature shows nothing. Any other signature is
                // wrapped in double quotes.
                signtrueTV.setText(StringUtils.isEmptyWithTrim(signature) ? "" : String.format("\"%s\"", signature));
                if (mBanner.length() > 0) {
                    Resources res = mContext.getResources();
                    String url = ImageUrlExtends.getImageUrl(mBanner, res.getInteger(R.integer.grid_pic_width_small));
                    Picasso.with(mContext).load(url)
                            .placeholder(R.drawable.empty_photo).into(bannerImg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Loads page mPageIndex in the background and merges it into the adapter on the UI thread.
     * doInBackground returns either the page's item list or an error message string, and
     * onPostExecute branches on which of the two it got.
     */
    public class LoadDataTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object result) {
            // A non-list result is the error text from doInBackground and is shown as a long
            // toast.
            if (result instanceof List) {
                List<ShopItemListModel> data = (List<ShopItemListModel>) result;
                int dataSize = data.size();
                // An empty page only shows a toast, and the adapter keeps its current items.
                if (dataSize == 0) {
                    ViewHub.showShortToast(mContext, "最后一条数据");
                } else {
                    // A refresh replaces the whole list and hands over mUpdateCount, which was
                    // counted from this same page.
                    if (mIsRefresh) {
                        adapter.setData(data);
                        adapter.setMcount(mUpdateCount);
                    } else {

                        // The page is appended only when its last item differs, by equals, from
                        // the adapter's current last item. This way the same page delivered twice
                        // is not appended twice. A null last item always appends.
                        ShopItemListModel newLastPost = data.get(dataSize - 1);
                        ShopItemListModel oldLastPost = adapter.getLastItem();
                        if (newLastPost == null || !newLastPost.equals(oldLastPost)) {
                            adapter.addDataToTail(data);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            } else {
                ViewHub.showLongToast(mContext, String.valueOf(result));
            }
            // A failed or empty next page is asked for again on the next pull-up.
            if (!mIsRefresh && (!(result instanceof List) || ((List) result).isEmpty())) {
                mPageIndex--;
            }
            // Ends the pull-to-refresh spinner whatever the result was.
            mPullRefreshScrollview.onRefreshComplete();
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                // Reset on each run because this one field counts the page being loaded.
                // onPostExecute reads it after this method returns.
                mUpdateCount = 0;
                // Builds today's midnight. The deprecated getters return years since 1900 and a
                // 0-based month, which is the form this constructor takes, so the values pass
                // straight through. An item created at 09:30 today is after it and counts; one
                // created at 23:59 yesterday does not.
                java.sql.Date now = new java.sql.Date(nowdate.getYear(), nowdate.getMonth(), nowdate.getDate());
                ShopItemListResultModel shopItemListResultModel = null;
                // The cache is bypassed only for page 1 after a pull-down, which sets
                // mPulledToRefresh; nothing shown resets it, so every later page-1 load also goes
                // to the network. Other pages are read from the "shop_" + mUserID + mPageIndex cache
                // file first.
                cacheFile = CacheDirUtil.getCache(getApplicationContext(), "shop_" + mUserID + mPageIndex);
                if (!(mPageIndex == 1 && mPulledToRefresh)) {
                    shopItemListResultModel = GsonHelper.jsonToObject(CacheDirUtil.readString(cacheFile),
                            new TypeToken<ShopItemListResultModel>() {
                            });
                }
                // A null here, whether skipped or not read from the cache, sends the page request
                // to AgentAPI.
                if (shopItemListResultModel == null) {
                    // The network result is saved to this page's own cache file.
                    mCachelist = AgentAPI.getshopitems(mContext, mPageIndex, mPageSize, mUserID, cacheFile);
                } else {
                    mCachelist = shopItemListResultModel.getDatas();
                }

                // A CreateDate that does not match sdf's pattern throws. The catch below then
                // turns the whole page into an error message, not just that item.
                for (ShopItemListModel item : mCachelist) {
                    java.util.Date d = sdf.parse(item.getCreateDate());
                    if (d.after(now)) {
                        mUpdateCount++;
                    }
                }
                return mCachelist;
            } catch (Exception ex) {
                Log.e(TAG, "获取款式列表发生异常");
                ex.printStackTrace();
                if (ex.getMessage() != null) {
                    return ex.getMessage();
                } else {
                    return "未知异常";
                }
            }
        }
    }

    /**
     * Creates the adapter with its item-tap handler and attaches it to the list. itemList is
     * created here if still null.
     */
    private void initItemAdapter() {
        if (itemList == null) {
            itemList = new ArrayList<>();
        }
        adapter = new ShopItemAdapter(mContext);
        // Each first page passes its own count of today's items again when it arrives.
        adapter.setMcount(mUpdateCount);
        adapter.setItemClicklistener(new ShopItemAdapter.ItemClickListener() {
            @Override
            public void onItemClick(ShopItemListModel item) {
                // Opens the detail screen with the tapped item's owner name, price as text, title,
                // user id and image list. shopName here is the intent extra, not the title loaded
                // from the server.
                Intent intent = new Intent(mContext, ItemDetailsActivity.class);
                intent.putExtra("EXTRA_NAME", item.getUserName());
                intent.putExtra("shopName", shopName);
                // The tapped item's id: ItemDetailsActivity loads the item by it.
                intent.putExtra("EXTRA_ID", item.getID());
                intent.putExtra("EXTRA_PRICE", String.valueOf(item.getRetailPrice()));
                intent.putExtra("EXTRA_TITLE", item.getName());
                intent.putExtra("Userid", item.getUserID());
                Bundle bundle = new Bundle();
                bundle.putStringArray("EXTRA_MORE", item.getImages());
                intent.putExtras(bundle);
                startActivityForResult(intent, 1);
            }
        });
        mListView.setAdapter(adapter);

    }

    /**
     * Looks up the title and the back button. The back button routes to onClick, which finishes
     * the activity.
     */
    @SuppressLint({"NewApi", "ResourceAsColor"})
    private void initTitleBar() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(mShopName);
        Button btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setOnClickListener(this);
    }

    /**
     * Dispatches the clickable views by id. The agent area opens a dialog chosen by
     * mCurrentUserApplyStatusID, the chat area opens PreviewActivity, and the title bar's left
     * button closes the screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shop_item_head_agent_this_shop:
                AlertDialog.Builder builder = LightAlertDialog.Builder.create(this);
                // The positive button of each of the three dialogs starts an APPLYAGENT task. The
                // dialogs differ only in title and positive-button label.
                if (mCurrentUserApplyStatusID == 0) {
                    builder.setTitle("请先申请代理").setMessage("成为代理后获取私密价格,\n享受更多优惠！一键拿货\n分享微信朋友圈").setNegativeButton("放弃", null).setPositiveButton("申请代理", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new GetShopCustomInfoByUserIDTask(Step.APPLYAGENT).execute();
                        }
                    });
                } else if (mCurrentUserApplyStatusID == 1) {
                    builder.setTitle("申请中，等待供货商审核").setMessage("成为代理后获取私密价格,\n享受更多优惠！一键拿货\n分享微信朋友圈").setNegativeButton("放弃", null).setPositiveButton("安装微铺", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new GetShopCustomInfoByUserIDTask(Step.APPLYAGENT).execute();
                        }
                    });
                } else {
                    builder.setTitle("您已代理店铺").setMessage("成为代理后获取私密价格,\n享受更多优惠！一键拿货\n分享微信朋友圈").setNegativeButton("放弃", null).setPositiveButton("安装微铺", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new GetShopCustomInfoByUserIDTask(Step.APPLYAGENT).execute();
                        }
                    });
                }
                builder.show();
                break;
            case R.id.shop_item_head_weixun:
                // The shop's domain fills the host's first label, uid takes the shop owner's id
                // and sid takes the signed-in user's id from SpManager.
                String urlbase = "http://%s.m.shop.vendor.example/chat/talk?uid=%s&sid=%s";
                int myuserid = SpManager.getUserId(mContext);
                String url = String.format(urlbase, mDomain, mUserID + "", myuserid + "");
                Intent itemIntent = new Intent(mContext, PreviewActivity.class);
                itemIntent.putExtra("url", url);
                itemIntent.putExtra("title", mShopName);
                startActivity(itemIntent);
                break;
            case R.id.titlebar_btnLeft:
                this.finish();
                break;
        }

    }

    /**
     * Selects both the background work and the result handling of GetShopCustomInfoByUserIDTask.
     */
    private enum Step {
        LOAD_DATA, LOAD_USERINFO, APPLYAGENT
    }

    /**
     * One task class for two jobs, picked by mStep. LOAD_DATA fetches the shop info and fills the
     * header. APPLYAGENT sends the current user's agent application and then routes the user
     * onward.
     */
    private class GetShopCustomInfoByUserIDTask extends AsyncTask<Object, Void, Object> {
        private Step mStep;

        public GetShopCustomInfoByUserIDTask(Step step) {
            super();
            mStep = step;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog opens only for LOAD_DATA and APPLYAGENT. onPostExecute dismisses
            // it only if it is still showing.
            switch (mStep) {
                case LOAD_DATA:
                    mloadingDialog.start("数据加载中...");
                    break;
                case APPLYAGENT:
                    mloadingDialog.start("申请成为代理中...");
                    break;
                default:
                    break;
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                switch (mStep) {
                    case LOAD_DATA:
                        File shopInfoCache = CacheDirUtil.getCache(getApplicationContext(), "shop_info"
                                + mUserID);
                        return ShopSetAPI.getShopCustomInfoByUserID(mContext, mUserID);
                    case APPLYAGENT:
                        // The call's return value is not kept, so a successful application reaches
                        // onPostExecute as null.
                        AgentAPI.applyAgent(mContext, mUserID, "");
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "error:" + e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (mloadingDialog.isShowing()) {
                mloadingDialog.dismiss();
            }
            // Errors come back as "error:" plus the message and are shown instead of the result.
            if (result instanceof String && ((String) result).startsWith("error:")) {
                // Strips the marker before showing the text: "error:timeout" is shown as
                // "timeout".
                ViewHub.showLongToast(mContext, ((String) result).replace("error:", ""));
            } else {
                String value = null;
                switch (mStep) {
                    case LOAD_DATA:
                        // A null result becomes the text "null". That is not a JSON object, so it
                        // ends in the JSONException branch's toast rather than the empty-value
                        // one.
                        value = String.valueOf(result);
                        if (value.length() == 0) {
                            Toast.makeText(mContext, "未获取到店铺资料，请稍后再试", Toast.LENGTH_LONG).show();
                        } else {
                            try {
                                JSONObject jo = new JSONObject(value);
                                @SuppressWarnings("unused")
                                int UserID = jo.getInt("UserID");
                                mBanner = jo.getString("Banner");
                                // Fields are assigned as they are read, so a key missing midway
                                // leaves earlier values, such as the banner and shop id, already
                                // updated before the catch shows its toast.
                                mShopID = String.valueOf(jo.getInt("ShopID"));
                                mShopName = jo.getString("ShopTitle");
                                tvTitle.setText(mShopName);
                                shopNameTV.setText(mShopName);
                                mDomain = jo.getString("Domain");
                                int itemCount = jo.getInt("OnlineItemCount");
                                int agentCount = jo.getInt("FansCount");
                                String signature = jo.getString("Signature");
                                // This value decides which dialog the agent button shows next time
                                // it is tapped.
                                mCurrentUserApplyStatusID = jo.getInt("CurrentUserApplyStatuID");
                                String shopcredit = jo.getString("ShopCredit");
                                JSONObject joc = new JSONObject(shopcredit);
                                int ID = joc.getInt("ID");
                                ViewHub.drawSellerCreditLevel(mContext, levelLinearLayout, ID);
                                itemAgentTV.setText("商品" + itemCount + "/粉丝" + agentCount);
                                signtrueTV.setText(StringUtils.isEmptyWithTrim(signature) ? "" : String.format("\"%s\"", signature));
                                if (mBanner.length() > 0) {
                                    Resources res = mContext.getResources();
                                    String url = ImageUrlExtends.getImageUrl(mBanner, res.getInteger(R.integer.grid_pic_width_small));
                                    Picasso.with(mContext).load(url)
                                            .placeholder(R.drawable.empty_photo).into(bannerImg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(mContext, "未获取到店铺资料，请稍后再试", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case APPLYAGENT:
                        // If the app with package com.mirevo.wp is installed and the stored
                        // install-remember flag is set (read with false as the default), the flow
                        // ends with a toast. Otherwise ApplySuccessActivity opens.
                        if (ViewHub.isAppInstalledByPackageName(mContext, "com.mirevo.wp")
                                && SpManager.getAppinstallRemenber(mContext, false)) {
                            ViewHub.showLongToast(mContext, "申请完成...");
                        } else {
                            Intent intent = new Intent(mContext, ApplySuccessActivity.class);
                            startActivity(intent);
                        }
                        break;
                }
            }
        }
    }

    /**
     * ListView calls this on every scroll step. The mIsLoading guard lets only the first call
     * start a thread, and nothing shown clears it. That thread requests page mPageIndex + 1 with
     * no cache file and keeps no result.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!mIsLoading) {
            mIsLoading = true;
            // Prefetch the next page in the background
            loaddatathread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        AgentAPI.getshopitems(mContext, mPageIndex + 1, mPageSize, mUserID, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            loaddatathread.start();
        }
        // Marks the bottom as reached when the last adapter row is on screen, with the header
        // counted in these numbers. For example, first visible 15 and 6 visible rows of 21 total
        // gives 15 + 6 = 21. Nothing shown sets the flag back to false.
        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
            mIsLastRow = true;
        }

    }

    /**
     * Once the bottom has been seen, each scroll-state change interrupts the fetch thread.
     * loaddatathread is non-null here because mIsLastRow is only set in onScroll after that thread
     * was created. Interrupting only flags the thread; it stops early only if the call it runs
     * responds to interruption.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mIsLastRow) {
            loaddatathread.interrupt();
        }
    }

}
