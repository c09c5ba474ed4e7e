/*
 * Shows the application-success screen, whose main button depends on a flag read from
 * SpManager.getAppinstall. With the flag set, the button reads "确定" and stores the remember
 * checkbox before closing. Otherwise it reads "立即安装" and opens a download page in a browser,
 * copying the address to the clipboard if no app can open it.
 */
package com.mirevo.application;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.mirevo.application.data.SpManager;

/**
 * 申请成功
 */
public class ApplySuccessActivity extends BaseActivity implements android.view.View.OnClickListener
{

	private CheckBox mCheRemenber;
	private Button mBtnSure;
	private ApplySuccessActivity mContext = this;
	private boolean mIsInstallApp;
	private boolean mIschk;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_applysuccess);
		// Read before initView because it decides the button text and checkbox visibility; false
		// is passed as the default.
		mIsInstallApp = SpManager.getAppinstall(mContext, false);
		initView();
	}

	/**
	 * 初始化界面控件
	 */
	private void initView() {
		initTitlebar();
		mCheRemenber = (CheckBox) findViewById(R.id.cb_remenber);
		mBtnSure = (Button) findViewById(R.id.btn_appinstall);
		if(mIsInstallApp == true){
			mBtnSure.setText("确定");
			mCheRemenber.setVisibility(View.VISIBLE);
		}else{
			mBtnSure.setText("立即安装");
			mCheRemenber.setVisibility(View.GONE);
		}
		
		mBtnSure.setOnClickListener(this);
	}

	private void initTitlebar() {
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText("申请成功");
		Button backBtn = (Button) findViewById(R.id.titlebar_btnLeft);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btnLeft:
			finish();
			break;

		case R.id.btn_appinstall:
			if(mIsInstallApp == true){
				// The checkbox is stored only on this path, since it is hidden on the other.
				SpManager.setAppinstallRemenber(mContext, mCheRemenber.isChecked());
				finish();
			}else{
				Intent intent= new Intent();
				intent.setAction("android.intent.action.VIEW");    
				String url = "http://download.example/service/DownloadApp";
		        Uri content_url = Uri.parse(url);   
		        intent.setData(content_url);  
		        try {
		        	startActivity(intent);
		        } catch (ActivityNotFoundException e) {
		        	e.printStackTrace();
		        	Toast.makeText(NHApplication.getInstance(), "打开浏览器失败！下载地址已复制到剪切板。", Toast.LENGTH_LONG).show();
		        	ClipboardManager clipManager = (ClipboardManager)v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		        	clipManager.setPrimaryClip(ClipData.newPlainText("url", url));
		        }
			}
			
			break;
		}
	}
}
