/*
 * Shows a paged, pull-to-refresh list of shop items beneath a header grid of categories, with a
 * popup copy of that grid opened from a floating button. Loading runs through loadData, which sets
 * pageindex and mIsRefresh and then starts a Task. Task reads that page's cache file or calls
 * AgentAPI.GetItems on a worker thread. onItemsLoaded then replaces or appends the adapter data,
 * and steps pageindex back when a next page comes back empty or fails. onScroll also starts a
 * background request for the page after the current one whenever mIsLoading is false, and each
 * LOAD_DATA task clears that flag. initgrid must run before initView, because initView uses the
 * header and popup views that initgrid inflates.
 */
package com.mirevo.application;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.mirevo.application.adapter.AllItemAdapter;
import com.mirevo.application.adapter.ClassAdapter;
import com.mirevo.application.api.AgentAPI;
import com.mirevo.application.common.CacheDirUtil;
import com.mirevo.application.common.Const;
import com.mirevo.application.common.ViewHub;
import com.mirevo.application.db.ClassAndStyleDao;
import com.mirevo.application.model.ClassModel;
import com.mirevo.application.model.ShopItemListModel;
import com.mirevo.application.model.ShopItemListResultModel;
import com.mirevo.application.pulltorefresh.library.PullToRefreshBase;
import com.mirevo.application.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.mirevo.application.pulltorefresh.library.PullToRefreshListView;
import com.mirevo.library.controls.PopupWindowEx;
import com.mirevo.library.helper.GsonHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class HotspotFragment extends Fragment 
                      implements OnClickListener,
                      AllItemAdapter.Listener,OnItemClickListener,
                      OnScrollListener {
    /**
     * Request code passed to startActivityForResult when an item's details screen is opened.
     */
    private static final int REQUEST_ITEM_DETAILS = 1;
    private PullToRefreshListView mPullRefreshScrollview;
    private FragmentActivity mActivity;
    private View mContentView;
    private View viewhead;
    private View viewtitle;
    /**
     * True means the next result replaces the adapter data, false means it is appended; it also
     * decides whether an empty or failed result steps pageindex back.
     */
    private boolean mIsRefresh = true;
    private ListView mLvData;
    /**
     * True on first creation, so initView fetches from the task. It is cleared after initView and
     * saved in onSaveInstanceState, so a recreated fragment reads page 1 from its cache file
     * instead.
     */
    private boolean mIsLoadingPosts = true;
    private AllItemAdapter mAdapter;
    private PopupWindow mPop;
    private View viewpopclass;
    private GridView mGrdClass;
    private GridView mGrdClass_float;
    private ImageView mShow;
    private View mLoadingView;
    private ImageView mIvLoading;
    private Animation mIconLoadingAnimation;
    private DecimalFormat df = new DecimalFormat("#0.00");
    
    /**
     * One-based page number, reset to 1 by a refresh and incremented before each pull-up load.
     */
    private int  pageindex=1;
    private final int   PAGE_SIZE=20;
    /**
     * Gates the prefetch thread in onScroll: set true when a thread starts and set false at the
     * start of each LOAD_DATA background step, so each load task re-arms one more prefetch.
     */
    private boolean mIsLoading=false;
    /**
     * Set once the last list row is visible; onScrollStateChanged then interrupts the prefetch
     * thread.
     */
    private boolean mIsLastRow=false; 
    private Thread  loaddatathread;
    /**
     * Reassigned on each load, from the Task's worker thread as well as from initView.
     */
    private File cacheFile=null;
    /**
     * Set by a pull-down; from then on every page-1 load in doInBackground skips the cache file,
     * since no shown code clears it.
     */
    private boolean mPulledToRefresh=false;
    
    public static HotspotFragment newInstance() {
        return new HotspotFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        Log.e("test", "hotspot oncreate");
        // With no saved state the field keeps its initial true, and the getBoolean default is also
        // true.
        if(savedInstanceState!=null){
            mIsLoadingPosts = savedInstanceState.getBoolean("isloading", true);
        }
    }
      
    @Override  
    public void onResume() {  
          super.onResume();
          Log.e("test", "hotspot onResume");
    }  

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.frgm_hotspot,container, false);
        // The header and popup views must exist before initView adds the header to the list and
        // wraps the popup view.
        initgrid();
        initView();
        return mContentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void togglePopupWindow() {
        if (mPop.isShowing())
            mPop.dismiss();
        else
            mPop.showAtLocation((View) mContentView.findViewById(R.id.parent_layout), Gravity.CENTER, 0, 0);
    }

    /**
     * Only a List result counts as data; error strings and null fall through to the failure
     * branch.
     */
    private void onItemsLoaded(Object result) {
        if (result instanceof List<?>) {
            List<ShopItemListModel> data = (List<ShopItemListModel>) result;
            int dataSize = data.size();
            // An empty page shows a toast, leaves the adapter unchanged and steps the page back.
            if(dataSize==0){
                ViewHub.showShortToast(mActivity, "最后一条数据");
                if (!mIsRefresh) pageindex--;
            }else{
                if (mIsRefresh) {
                    mAdapter.setData(data);
                } else {
                    // Only the final elements are compared, so a page whose last item equals the
                    // adapter's last item is dropped, while a partly overlapping page is still
                    // appended.
                    ShopItemListModel newLastPost = data.get(dataSize - 1);
                    ShopItemListModel oldLastPost = mAdapter.getLastItem();
                    if (newLastPost == null || !newLastPost.equals(oldLastPost))
                        // 避免新数据和原数据重复
                        mAdapter.addDataToTail(data);
                }
                mAdapter.notifyDataSetChanged();
            }
        } else if (!mIsRefresh) {
            // A failed next page is asked for again on the next pull-up.
            pageindex--;
        }
        // Called on every path, errors included, so the pull indicator always collapses.
        mPullRefreshScrollview.onRefreshComplete();
    }
    
    /**
     * Example: after page 1, a pull-up raises pageindex to 2; if page 2 comes back empty,
     * onItemsLoaded steps it back to 1, so the next pull-up asks for page 2 again.
     */
    private void loadData(boolean isRefresh) {
        mIsRefresh = isRefresh;
        if (isRefresh){
            pageindex=1;
            new Task(Step.LOAD_DATA).execute();
        } else {
            pageindex++;
            new Task(Step.LOAD_DATA).execute();
        }
    }
                       
    /**
     * Written on the Task's worker thread and holds the most recently loaded page.
     */
    private List<ShopItemListModel> mCachelist;
    /** 所有异步任务的执行步骤 */
    private static enum Step {
        LOAD_DATA,
    }
    
    /**
     * onPreExecute shows the header spinner, doInBackground loads one page, and onPostExecute
     * hides the spinner, toasts any error and passes the result to onItemsLoaded.
     */
    private class Task extends AsyncTask<Object, Object, Object> {

        private Step mStep;

        public Task(Step step) {
            mStep = step;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadingView.setVisibility(View.VISIBLE);
            mIvLoading.setAnimation(mIconLoadingAnimation); // 开始动画
            mIconLoadingAnimation.start();
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                Object result = null;
                switch (mStep) {
                case LOAD_DATA:
                    // Re-arms the next-page prefetch that onScroll starts.
                    mIsLoading=false;
                    ShopItemListResultModel cachedPage=null;
                    // The cache is skipped only for page 1 after a pull-down refresh has set
                    // mPulledToRefresh. Every other load first reads that page's own cache file,
                    // e.g. page 3 reads "hotspot_cache3", and goes to the network only when nothing
                    // could be parsed from it. The network result is saved to that page's file.
                    cacheFile = CacheDirUtil.getCache(getActivity(), "hotspot_cache"+pageindex);
                    if(pageindex!=1||!mPulledToRefresh){
                    	cachedPage = GsonHelper.jsonToObject(
                                CacheDirUtil.readString(cacheFile), new TypeToken<ShopItemListResultModel>() {
                        });
                    }
                    // Null when the cache read was skipped or produced no object; only then is the
                    // network called.
                    if(cachedPage==null){
                    	mCachelist = AgentAPI.GetItems(mActivity, true,
                    			"0", "0", pageindex, PAGE_SIZE, cacheFile);
                    }else{
                    	// A cache hit returns the stored page's item list without any network
                    	// request.
                    	mCachelist=cachedPage.getDatas();
                    }
                	result = mCachelist;
                    break;
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                // Errors are returned as an "error:"-prefixed string. onPostExecute strips the
                // prefix for the toast, and onItemsLoaded ignores anything that is not a List.
                return "error:" + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
        	mLoadingView.setVisibility(View.GONE);
        	mIconLoadingAnimation.cancel();
            // Only error strings raise a toast; the same value still reaches onItemsLoaded, which
            // treats it as a failure.
            if (result instanceof String) {
                if (((String) result).startsWith("error:"))
                    ViewHub.showLongToast(mActivity,
                            ((String) result).replace("error:", ""));
            }
            switch (mStep) {
            case LOAD_DATA: {
                onItemsLoaded(result);
                break;
            }
            }
        }
    }

    /**
     * Builds the category list shared by the header grid and the popup grid, both of which use one
     * adapter and report clicks to this fragment.
     */
    private void initgrid(){
    	viewhead=LayoutInflater.from(mActivity).inflate(R.layout.layout_main_head, null);
    	mGrdClass=(GridView)viewhead.findViewById(R.id.grd_class1);
    	viewpopclass=LayoutInflater.from(mActivity).inflate(R.layout.pop_class, null);
    	mGrdClass_float=(GridView)viewpopclass.findViewById(R.id.grd_class_float);
    	ClassAndStyleDao dao=new ClassAndStyleDao(getActivity());
    	List<ClassModel> mList=dao.getAllClass();
    	ClassModel model=new ClassModel();
    	// Example: if the database returns 3 classes, they are replaced by the 7 built-in ones,
    	// and the appended entry below makes 8.
    	if(mList.size()<5){
    		mList.clear();
    		mList.addAll(initClassData());
    	}
    	// A negative class ID is what onItemClick uses to open the post screen instead of the
    	// category list.
    	model.setClassID(-1);
		model.setClassName("入驻");
		mList.add(model);
    	ClassAdapter adapter=new ClassAdapter(getActivity(), mList);
    	mGrdClass.setAdapter(adapter);
    	mGrdClass_float.setAdapter(adapter);
        //分类点击事件
    	mGrdClass.setOnItemClickListener(this);
    	mGrdClass_float.setOnItemClickListener(this);
    }

    private void initView() {
        initTitleBar();
    	mShow=(ImageView)mContentView.findViewById(R.id.img_show);
    	mShow.setOnClickListener(this);
    	mPop = new PopupWindowEx(viewpopclass,R.id.grd_class_float,LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, false);
    	mPop.setOutsideTouchable(true);
    	// ARGB colour with alpha 0x50, giving a translucent black backdrop behind the popup grid.
    	ColorDrawable dw = new ColorDrawable(0x50000000);  
    	mPop.setBackgroundDrawable(dw);
        mPop.setFocusable(true);  
        mPullRefreshScrollview = (PullToRefreshListView)mContentView.findViewById(R.id.scroll_view);
        mLvData=mPullRefreshScrollview.getRefreshableView();
        mLvData.addHeaderView(viewhead);
        mLvData.setOnScrollListener(this);
        mLvData.setCacheColorHint(getResources().getColor(R.color.transparent));
        mLoadingView=viewhead.findViewById(R.id.pl_loading);
        mIvLoading=(ImageView)mLoadingView.findViewById(R.id.loadingdialog_loadingicon);
        mLoadingView.setVisibility(View.GONE);
        mIconLoadingAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.loading);
        mIconLoadingAnimation.setInterpolator(new LinearInterpolator());
        viewpopclass.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 // Releasing a touch anywhere on the popup view dismisses it; returning true
				 // consumes every touch event.
				 if(event.getAction() == MotionEvent.ACTION_UP){  
			            mPop.dismiss();  
			        }
				 return true;
			}
		});
        
        mAdapter = new AllItemAdapter(mActivity);
        mAdapter.setListener(this);
        mLvData.setAdapter(mAdapter);
        
        // First creation fetches through the Task; a restored fragment only parses the cache file
        // and shows it if an object comes back.
        if (mIsLoadingPosts)
            loadData(true);
        else {
        	cacheFile = CacheDirUtil.getCache(getActivity(), "hotspot_cache"+pageindex);
            ShopItemListResultModel cachedPage = GsonHelper.jsonToObject(
                    CacheDirUtil.readString(cacheFile), new TypeToken<ShopItemListResultModel>() {
            });
            if(cachedPage!=null){
            	onItemsLoaded(cachedPage.getDatas());
            }
        }
        // Cleared so that onSaveInstanceState records that the first load has already been
        // started.
        mIsLoadingPosts = false;
        
        // 设置下拉刷新与上拉加载
        mPullRefreshScrollview.setOnRefreshListener(new OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            	// Must be set before loadData so the task's page-1 read skips the cache.
            	mPulledToRefresh=true;
                loadData(true);
                // AsyncTask.execute runs onPreExecute on this thread before returning, so this
                // hides the header spinner just shown for a pull-down.
                mLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(false);
            }
        });
    }
    
    private void initTitleBar() {
        viewtitle=mContentView.findViewById(R.id.title);
        TextView tvTitle = (TextView) viewtitle
                .findViewById(R.id.tv_title);
        tvTitle.setText("货源");

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isloading", mIsLoadingPosts);
    }

    @Override
    public void onClick(View v) {
    	// Only the floating button is handled; it toggles the category popup.
    	switch (v.getId()) {
        case R.id.img_show:
            togglePopupWindow();
            break;
        default:
            break;
    	} 
    }

    @Override
    public void onAllItemClick(ShopItemListModel item) {
        Intent intent = new Intent(mActivity, ItemDetailsActivity.class);
        // Price is sent as a string, and the image list goes in a separate bundle under
        // EXTRA_MORE.
        intent.putExtra("EXTRA_ID", item.getID());
        intent.putExtra("EXTRA_NAME", item.getUserName());
        intent.putExtra("EXTRA_PRICE", String.valueOf(item.getRetailPrice()));
        intent.putExtra("EXTRA_TITLE", item.getName());
        intent.putExtra("Userid", item.getUserID());
        Bundle bundle=new Bundle();
        bundle.putStringArray("EXTRA_MORE", item.getImages());
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_ITEM_DETAILS);
    }
    
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Both grids share this listener, so a click from the popup grid closes the popup before
		// navigating.
		if(mPop.isShowing()){
			mPop.dismiss();
		}
		ClassModel item = (ClassModel) parent.getItemAtPosition(position);
		// The appended entry (ID -1) opens a fixed topic post; every other class opens the item
		// list filtered by its ID with style "0".
		if(item.getClassID()<0){
			Intent intent = new Intent(getActivity(), PostDetailActivity.class);
			intent.putExtra("EXTRA_TID", 61385);
	    	intent.putExtra("EXTRA_POST_TITLE", "入驻");
	    	intent.putExtra("EXTRA_POST_TYPE",Const.PostType.TOPIC);
	    	startActivity(intent);
		}else{
	        Intent intent = new Intent(getActivity(), AllItemActivity.class);
	        intent.putExtra("catid",String.valueOf(item.getClassID()));
	        intent.putExtra("styleid", "0");
	        intent.putExtra("catname",String.valueOf(item.getClassName()));
	        startActivity(intent);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		Log.e("test", "hotspot"+firstVisibleItem);
		// The button shows once the first visible position is 2 or more and hides at positions 0
		// and 1.
		if(firstVisibleItem>1){
			if(mShow.getVisibility()!=View.VISIBLE){
				mShow.setVisibility(View.VISIBLE);
			}
		}else{
			if(mShow.getVisibility()!=View.GONE){
				mShow.setVisibility(View.GONE);
			}
		}
		
		// 预先请求下一页数据
		if(!mIsLoading){
			mIsLoading = true;
			loaddatathread=new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						AgentAPI.GetItems(mActivity, true, "0", "0", pageindex+1, PAGE_SIZE,null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}                    	
		    });
		    loaddatathread.start();
		}
		
		// Example: 5 visible rows starting at position 15 of 20 total means the bottom is on
		// screen.
		if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
            mIsLastRow=true;
        }
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// loaddatathread is set here, because mIsLastRow is only set in onScroll after that call
		// has already started a thread.
		if(mIsLastRow){
			loaddatathread.interrupt();
		}
	}
	
	/**
	 * Returns seven default categories in add order: 女装, 男装, 童装, 内衣/居家, 配饰, 箱包, 鞋类.
	 */
	private List<ClassModel> initClassData(){
		List<ClassModel> list=new ArrayList<ClassModel>();
		ClassModel model=null;
		model=new ClassModel();
		model.setClassID(1);
		model.setClassName("女装");
		list.add(model);
		model=new ClassModel();
		model.setClassID(35);
		model.setClassName("男装");
		ClassModel model1=new ClassModel();
		model1.setClassID(62);
		model1.setClassName("童装");
		ClassModel model2=new ClassModel();
		model2.setClassID(79);
		model2.setClassName("内衣/居家");
		ClassModel model3=new ClassModel();
		model3.setClassID(133);
		model3.setClassName("配饰");
		ClassModel model4=new ClassModel();
		model4.setClassID(127);
		model4.setClassName("箱包");
		ClassModel model5=new ClassModel();
		model5.setClassID(101);
		model5.setClassName("鞋类");
		list.add(model);
		list.add(model1);
		list.add(model2);
		list.add(model3);
		list.add(model4);
		list.add(model5);
		return list;
	}

}
