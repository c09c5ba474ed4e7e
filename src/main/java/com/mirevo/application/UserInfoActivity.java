/*
 * Shows a user's card: name, shop title, signature, item and agent counts, and a row of item cover
 * images. onCreate reads the user ID extra, wires the views and runs Task with LOAD_DATA. That
 * step publishes a cached UserCardModel and then fetches a fresh one through AccountAPI, and both
 * pass through UserCardModelLoaded on the UI thread, which stores the model and fills the views.
 * Task is a single AsyncTask class whose Step picks the dialog text, the background call and the
 * result handling. The follow button starts an APPLYAGENT task, the shop name and the grid open
 * ShopItemsActivity, and the right title button shares the card.
 */
package com.mirevo.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.mirevo.application.adapter.PicGridViewAdapter;
import com.mirevo.application.api.AccountAPI;
import com.mirevo.application.api.AgentAPI;
import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.common.Const;
import com.mirevo.application.common.MirevoShare;
import com.mirevo.application.common.StringUtils;
import com.mirevo.application.common.ViewHub;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.UserCardModel;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.helper.GsonHelper;
import com.squareup.picasso.Picasso;

import java.io.File;

public class UserInfoActivity extends Activity implements View.OnClickListener {
    
    /**
     * Holds the last model passed to UserCardModelLoaded, which may be the cached one, the fetched
     * one or null. The share button and the FOLLOW and UNFOLLOW steps read it.
     */
    private UserCardModel mUserCardModel;
    /**
     * Read from EXTRA_USER_ID with -1 as the default. It names the cache file "userInfo_<id>" and
     * goes into the requests.
     */
    private int mUserId;
    private boolean mIsSelf;
    /**
     * True when the loaded model has shop info. It decides whether the item grid is filled or
     * hidden, and it sets the follow button's final state.
     */
    private boolean mHasShop;
    
    private LoadingDialog mLoadingDialog;
    
    private TextView mTvShopName;
    private TextView mTvUserName;
    private TextView mTvSignature;
    private GridView mPicGridView;
    
    private TextView mTvProduceCount;
    private TextView mTvAgentCount;
    
    private Button mBtnFollow;
    private ImageView mBtnMore;
    
    /**
     * Column count from the userinfo_pic_col_num resource; it also caps how many item covers reach
     * the grid.
     */
    private int mPicColumns;
    private Context mContext = this;
    
    /**
     * Selects what a Task does in each of its three phases.
     */
    private enum Step{
        LOAD_DATA,
        SET_DESC,
        FOLLOW,
        UNFOLLOW,
        APPLYAGENT
    }
    
    private static final String TAG = UserInfoActivity.class.getSimpleName();
    public static final String EXTRA_USER_ID = "EXTRA_USER_ID";
    
    /**
     * One Step drives onPreExecute, doInBackground and onPostExecute. Because an AsyncTask runs
     * only once, each action needs a new Task.
     */
    private class Task extends AsyncTask<Object, Object, Object>{
        private Step mStep;
        
        public Task(Step step){
            mStep = step;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each step starts the loading dialog with its own text, and onProgressUpdate or
            // onPostExecute stops it.
            switch (mStep) {
            case LOAD_DATA:
                mLoadingDialog.start("加载数据中...");
                break;
            case SET_DESC:
                mLoadingDialog.start("设置中...");
                break;
            case FOLLOW:
                mLoadingDialog.start("关注中...");
                break;
            case UNFOLLOW:
                mLoadingDialog.start("取消关注中...");
            case APPLYAGENT:
                mLoadingDialog.start("申请成为代理中...");
                break;
            }
        }
        
        @Override
        protected void onProgressUpdate(Object... values) {
            // Stops the dialog once cached data is on screen while the fetch goes on;
            // onPostExecute checks isShowing before stopping it again.
            if (mLoadingDialog.isShowing()) mLoadingDialog.stop();
            UserCardModel userCardModel = (UserCardModel) values[0];
            UserCardModelLoaded(userCardModel);
        }

        @Override
        protected Object doInBackground(Object... params) {
            Object result = null;
            try {
                switch (mStep) {
                case LOAD_DATA:
                    
                    // The cached model is published first so that the card fills in at once;
                    // nothing is published if the file parses to null. The same file is then
                    // passed to getUserCardInfo.
                    File userCardCache = CacheDirUtil.getCache(getApplicationContext(), "userInfo_" + mUserId);
                    if(userCardCache.exists()){
                        String userJson = CacheDirUtil.readString(userCardCache);
                        UserCardModel cacheUserCardModel = GsonHelper.jsonToObject(userJson, UserCardModel.class);
                        if(cacheUserCardModel != null){
                            publishProgress(cacheUserCardModel);
                        }
                    }
                    
                    result = AccountAPI.getUserCardInfo(mContext, String.valueOf(mUserId),userCardCache);
                    break;
                case SET_DESC:
                    // SET_DESC expects the new description as the first argument to execute, and
                    // it returns that string as the result.
                    String desc = params[0].toString();
                    AccountAPI.setUserDesc(mContext, mUserId, desc);
                    result = desc;
                    break;
                case FOLLOW:
                    String shopId = mUserCardModel.getShop().getShopID();
                    break;
                case UNFOLLOW:
                    String shopId2 = mUserCardModel.getShop().getShopID();
                    break;
                case APPLYAGENT:
                    // Applies with this card's user ID and an empty third argument. The result
                    // stays null, so onPostExecute takes its non-error branch.
                    AgentAPI.applyAgent(mContext, String.valueOf(mUserId),"");
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The "error:" prefix marks failures; onPostExecute strips it before toasting, so
                // a message "timeout" is shown as "timeout".
                result = "error:" + e.getMessage();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if(mLoadingDialog.isShowing()) mLoadingDialog.stop();
            // An error string is toasted instead of the step's result.
            if(result instanceof String && String.valueOf(result).startsWith("error:")){
                ViewHub.showLongToast(mContext,String.valueOf(result).replace("error:",""));
            } else{
                switch (mStep) {
                case LOAD_DATA:
                    // A null fetch result also reaches UserCardModelLoaded, which logs it and sets
                    // mUserCardModel to null in place of the cached model.
                    UserCardModel userCardModel = (UserCardModel) result;
                    UserCardModelLoaded(userCardModel);
                    break;
                case FOLLOW:
                    ViewHub.showShortToast(mContext, "关注成功");
                    mUserCardModel.setIsMyFav(true);
                    setBtnFollowVisibility(View.GONE);
                    break;
                case UNFOLLOW:
                    ViewHub.showShortToast(mContext, "取消关注成功");
                    mUserCardModel.setIsMyFav(false);
                    setBtnFollowVisibility(View.VISIBLE);
                    break;
                case APPLYAGENT:
                    // When the package named here is installed and the remembered flag from
                    // SpManager is true, only a toast is shown; otherwise ApplySuccessActivity
                    // opens. In both cases this activity finishes.
                    if(ViewHub.isAppInstalledByPackageName(mContext, "com.mirevo.wp")
                            && SpManager.getAppinstallRemenber(mContext,false))
                    {
                    	ViewHub.showLongToast(mContext, "申请完成...");
                    }
                    else
                    {
                    	Intent intent = new Intent(mContext, ApplySuccessActivity.class); 
                    	startActivity(intent);
                    }
                    finish();
                    break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        
        // initData runs first because initView's thread and the task use mUserId. initView must
        // run before the task, since onPreExecute starts mLoadingDialog and the callbacks write to
        // the views it looks up.
        initData();
        initView();
        new Task(Step.LOAD_DATA).execute();
    }
    
    private void initData(){
        mUserId = getIntent().getIntExtra(EXTRA_USER_ID,-1);
        mIsSelf = (mUserId == SpManager.getUserId(this));
        mPicColumns = mContext.getResources().getInteger(R.integer.userinfo_pic_col_num);
    }
    
    private void initView(){
        initTitleBar();
        
        mLoadingDialog = new LoadingDialog(this);
        mTvShopName = (TextView) findViewById(R.id.tv_shop_name);
        mTvUserName = (TextView) findViewById(R.id.tv_user_name);
        mTvSignature = (TextView) findViewById(R.id.tv_signature);
        mPicGridView = (GridView) findViewById(R.id.gv_pics);
        
        mTvProduceCount = (TextView) findViewById(R.id.tv_produce_count);
        mTvAgentCount = (TextView) findViewById(R.id.tv_agent_count);
        
        mBtnFollow = (Button) findViewById(R.id.btn_follow);
        mBtnFollow.setOnClickListener(this);
        
        // Requests page 1 of 20 shop items for this user off the UI thread. The return value is
        // not used here, and an exception is only printed.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                try {
                    AgentAPI.getshopitems(UserInfoActivity.this, 1,20,String.valueOf(mUserId),null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    
    }
    /**
     * 分享按钮
     */
    private Button shareBtn;
    
    /**
     * 初始化标题栏
     */
    private void initTitleBar(){
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("用户名片");
        Button leftButton = (Button) findViewById(R.id.titlebar_btnLeft);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(this);
        
        //右边btn
        shareBtn = (Button)findViewById(R.id.titlebar_btnRight);
        // The cast requires the right button's parent to be a LinearLayout; width and height are
        // set to 60 pixels before the share icon is applied.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) shareBtn.getLayoutParams();
        params.width= 60;
        params.height= 60;
        shareBtn.setLayoutParams(params);
        shareBtn.setBackgroundResource(R.drawable.share);
        shareBtn.setVisibility(View.VISIBLE);
        shareBtn.setOnClickListener(this);
    }
    
    /**
     * Sends the user ID as a string plus the name and shop texts currently on screen. The shop
     * text may be the address that UserCardModelLoaded wrote there.
     */
    private void toShopList(){
        Intent detail = new Intent(mContext, ShopItemsActivity.class);
        detail.putExtra("Userid", mUserId+"");
        detail.putExtra("Username", mTvUserName.getText().toString());
        detail.putExtra("ShopName", mTvShopName.getText().toString());
        mContext.startActivity(detail);
    }
    
    /**
     * Runs once for the cached model and again for the fetched one, so the second call overwrites
     * each view the first one set.
     */
    public void UserCardModelLoaded(UserCardModel userCardModel){
    	this.mUserCardModel = userCardModel;
        if(userCardModel == null){
            Log.e(TAG, "加载用户信息为空");
        }  else {
            // Status 0 with the card not among favourites shows the follow button before shop info
            // is checked; the shop check below can hide it again.
            if(userCardModel.getCurrentUserApplyStatuID() == 0 && !userCardModel.isIsMyFav()){
                setBtnFollowVisibility(View.VISIBLE);
            }
            
            ImageView logo = (ImageView) findViewById(R.id.iv_shop_logo);
            String url = Const.getShopLogo(userCardModel.getUserID());
            if(!TextUtils.isEmpty(url)) Picasso.with(this).load(url).into(logo);
            
            mTvUserName.setText(userCardModel.getUserName());
            
            UserCardModel.ShopInfoModel shopInfo = userCardModel.getShop();
            
            UserCardModel.MyBackupModel backInfo = userCardModel.getMyBackup();
            
            
            // Without shop info, the signature, follow and share views are hidden, the shop name
            // reads as not opened, and mHasShop stays false for the steps below.
            if(shopInfo == null){
                mTvSignature.setVisibility(View.GONE);
                mTvShopName.setText("未开通");
                mHasShop = false;
                mBtnFollow.setVisibility(View.GONE);
                shareBtn.setVisibility(View.GONE);
            } else{
                mTvProduceCount.setText(String.valueOf(shopInfo.getOnlineItemCount()));
                mTvAgentCount.setText(String.valueOf(shopInfo.getAgentUserCount()));
                mHasShop = true;
                mTvShopName.setText(shopInfo.getShopTitle());
                mTvShopName.setOnClickListener(this);
                // A blank or whitespace-only signature shows as empty text; otherwise it is
                // wrapped in double quotes, so hello becomes "hello".
                mTvSignature.setText(StringUtils.isEmptyWithTrim(shopInfo.getSignature()) ? "" : String.format("\"%s\"",shopInfo.getSignature()));
                
            }
            
            // When there is no backup info and the user has a shop, the shop name view shows the
            // shop address in place of the title.
            if(backInfo == null){
                String address = shopInfo == null ? null : shopInfo.getAddress();
                if(mHasShop){
                    mTvShopName.setText(address);
                }
            }
            
            if(mHasShop){
                UserCardModel.ItemListModel[] shopItems = userCardModel.getItemList();
                
                // Only the first items are used, capped at the column count. With 7 items and 4
                // columns, 4 cover URLs go to the grid; with no items, the grid is left unfilled.
                int itemLen = shopItems == null ? 0 : shopItems.length;
                if(itemLen > mPicColumns) itemLen = mPicColumns;
                if(itemLen > 0){
                    String[] urls = new String[itemLen];
                    for (int i = 0; i < itemLen; i++) {
                        urls[i] = shopItems[i].getCover();
                    }
                    populateGridView(mPicGridView, urls);
                }
            } else{
                mPicGridView.setVisibility(View.GONE);
            }
                // Status 0 or 2 shows the follow button unless the card is already a favourite,
                // and status 1 or any other value leaves it as it is. Without a shop, the button
                // is hidden.
                if(mHasShop){
                    switch (mUserCardModel.getCurrentUserApplyStatuID()) {
                    case 0:
                    case 2:
                        if(!mUserCardModel.isIsMyFav()){
                            setBtnFollowVisibility(View.VISIBLE);
                        }
                        break;
                    case 1:
                        break;
                    }
                } else{
                    setBtnFollowVisibility(View.GONE);
                }
                    
        }
    }

    private void setBtnFollowVisibility(int visibility) {
        mBtnFollow.setVisibility(visibility);
    }

    /**
     * The width is read inside post(), after the grid has been measured. Data is set and refreshed
     * in the same runnable, after the width, and a tap on any cell opens the shop item list.
     */
    private void populateGridView(final GridView gridView, final String[] urls) {
        final PicGridViewAdapter gridAdapter = new PicGridViewAdapter(mContext);
        gridView.setAdapter(gridAdapter);
        gridAdapter.setNumColumns(mPicColumns);
        gridView.post(new Runnable() {
            public void run() {
                gridAdapter.setGridViewWidth(gridView.getMeasuredWidth());
                gridAdapter.setData(urls);
                gridAdapter.notifyDataSetChanged();
            }
        });
        
        //进入店铺的页面
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                toShopList();
            }
        });
    }

    private void toWeiPuUserCard(){
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            
            Uri content_url = Uri.parse("weipu://main/usercard?userid="+mUserId);
            intent.setData(content_url);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        // The follow button runs the APPLYAGENT step.
        switch (v.getId()) {
        case R.id.btn_follow:
        	new Task(Step.APPLYAGENT).execute();
            break;
        case R.id.tv_shop_name:
            toShopList();
            break;
        case R.id.titlebar_btnLeft:
            finish();
            break;
        case R.id.titlebar_btnRight:
            // Sharing needs a loaded model. Without shop info, the summary and target URL stay
            // unset and only the title and logo URL are filled; otherwise the URL is built from
            // the shop ID.
            if(mUserCardModel!=null)
            {
	            ShareEntity shareData = new ShareEntity();
	            shareData.setTitle(mUserCardModel.getUserName());
	            UserCardModel.ShopInfoModel model = mUserCardModel.getShop();
	            if (model != null) {
	                shareData.setSummary("微铺号：" + model.getShopTitle() + "\n" + model.getSignature());
	                shareData.setTargetUrl("http://" + model.getShopID() + ".shop.example/usercard");
	            }
	            shareData.setImgUrl(Const.getShopLogo(mUserCardModel.getUserID()));
	            MirevoShare share = new MirevoShare(mContext, shareData);
	            share.show();
            }
            break;
        }
    }

    
    
    private void onAgentClick(View v) {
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
