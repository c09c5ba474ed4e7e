/*
 * Lets the signed-in user change the shop logo, open their posts and favourites, check for an app
 * update, change their password and log out. A logo change runs in steps: takePhoto or fromAlbum
 * creates a target file and stores its Uri in mPhotoUri, then onActivityResult receives the
 * result. A camera result first goes through gotoCut, which crops the photo back into the same
 * file. Once the file exists, displayImage shows it and save starts SaveDataTask to upload it. The
 * update check runs in CheckUpdateTask, and both tasks share loadingDialog.
 */
package com.mirevo.application;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirevo.application.api.CloudAPI;
import com.mirevo.application.api.ShopSetAPI;
import com.mirevo.application.common.Const;
import com.mirevo.application.data.SpManager;
import com.mirevo.application.model.VersionInfoModel;
import com.mirevo.application.provider.UserInfoProvider;
import com.mirevo.library.controls.LightAlertDialog;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.controls.PopupWindowEx;
import com.mirevo.library.helper.FunctionHelper;
import com.mirevo.library.helper.ImageUrlExtends;
import com.mirevo.library.helper.SDCardHelper;
import com.mirevo.service.autoupdate.AppUpdate;
import com.mirevo.service.autoupdate.AppUpdateService;
import com.mirevo.service.autoupdate.internal.SimpleJSONParser;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

public class MeFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "MeFragment";
	/**
	 * Request codes tell onActivityResult which screen returned; REQUESTCODE_CUT is only issued by
	 * gotoCut after a camera result.
	 */
	private static final int REQUESTCODE_TAKEPHOTO = 1;// 拍照
	private static final int REQUESTCODE_FROMALBUM = 2;// 从相册中选择
	private static final int REQUESTCODE_CUT = 3;// 剪切

	private View view;
	private TextView tvShopName;
	private TextView tvUserName;
	private ImageView imgUserLogo;
	private SaveDataTask saveDataTask;
	private LoadingDialog loadingDialog;
	private PopupWindowEx pwAddPhoto;
	/**
	 * Target file of the current pick, camera or crop, shared between the method that launches the
	 * screen and onActivityResult; it is also restored in onCreate because the fragment may be
	 * recreated meanwhile.
	 */
	private Uri mPhotoUri;
	private CheckUpdateTask checkUpdateTask;
	private AppUpdate mAppUpdate;
	/**
	 * Uri string of the last displayed logo; save hands it to SaveDataTask.
	 */
	private String mLogoPath = "";

	public static MeFragment newInstance() {
		return new MeFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mPhotoUri = savedInstanceState.getParcelable("photoUri");
		}
		Log.e("test", "me frgm");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.frgm_me, container, false);
		mAppUpdate = AppUpdateService.getAppUpdate(getActivity());
		initView();
		initData();
		return view;
	}

	/**
	 * Public refresh of the name and logo views; the tvShopName null check makes it a no-op before
	 * onCreateView has run.
	 */
	public void initUserInfoView() {
		if (tvShopName != null) {
			String userName = SpManager.getUserName(getActivity());
			String logo = SpManager.getShopLogo(getActivity()).trim();
			tvShopName.setText(userName);
			// With no stored logo, the image URL is built from the user id instead.
			if (TextUtils.isEmpty(logo)) {
				String url = Const.getShopLogo(SpManager
						.getUserId(getActivity()));
				url = ImageUrlExtends.getImageUrl(url, 5);
				Picasso.with(getActivity()).load(url)
						.placeholder(R.drawable.empty_photo).into(imgUserLogo);
			} else {
				logo = ImageUrlExtends.getImageUrl(logo, 8);
				Picasso.with(getActivity()).load(logo)
						.placeholder(R.drawable.empty_photo).into(imgUserLogo);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 拍照、裁切时本页可能被回收，照片路径要留到返回时使用
		outState.putParcelable("photoUri", mPhotoUri);
	}

	/**
	 * Every item layout reuses the child ids tv_right_text, tv_left_text and iv_left_icon, so the
	 * item id picks the row and the child id picks the widget.
	 */
	private void setItemRightText(int viewId, String text) {
		View item = view.findViewById(viewId);
		TextView tv = (TextView) item.findViewById(R.id.tv_right_text);
		tv.setText(text);
	}

	private void initItem(int viewId, int imgResId, String text) {
		View v = view.findViewById(viewId);
		v.setOnClickListener(this);
		TextView tv = (TextView) v.findViewById(R.id.tv_left_text);
		ImageView ivLeftIcon = (ImageView) v.findViewById(R.id.iv_left_icon);
		tv.setText(text);
		ivLeftIcon.setImageResource(imgResId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All three branches read mPhotoUri, so the launching method must have set it; a cancelled
		// result (not RESULT_OK) does nothing.
		if (requestCode == REQUESTCODE_TAKEPHOTO) {// 拍照
			if (resultCode == BaseActivity.RESULT_OK) {// 如果拍了照片
				if (SDCardHelper.checkFileExists(mPhotoUri.getPath()) == false) {
					Toast.makeText(getActivity(),
							"未找到图片：" + mPhotoUri.getPath(), Toast.LENGTH_SHORT)
							.show();
				} else {
					// Square crop, 640 by 640 (see gotoCut).
					int aspectX = 1;
					int aspectY = 1;
					int size = 640;
					gotoCut(mPhotoUri, aspectX, aspectY, size);
				}
			}
		} else if (requestCode == REQUESTCODE_FROMALBUM) {
			if (resultCode == BaseActivity.RESULT_OK) {// 如果选择了照片
				// 图库多把所选图片放在返回的 data 里而不写 output 文件，先把它存到该文件
				if (data != null && data.getData() != null
						&& SDCardHelper.checkFileExists(mPhotoUri.getPath()) == false) {
					// Copies the returned content in 8 KB chunks into the target file;
					// try-with-resources closes both streams. On IOException the trace is printed
					// and the existence check below shows the "not found" toast.
					try (InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
							OutputStream out = new FileOutputStream(mPhotoUri.getPath())) {
						byte[] buffer = new byte[8192];
						// Stops when read returns -1 at end of stream (or 0).
						for (int n; (n = in.read(buffer)) > 0;) {
							out.write(buffer, 0, n);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (SDCardHelper.checkFileExists(mPhotoUri.getPath()) == false) {
					Toast.makeText(getActivity(),
							"未找到图片：" + mPhotoUri.getPath(), Toast.LENGTH_SHORT)
							.show();
				} else {
					String srcPath = mPhotoUri.toString();
					displayImage(srcPath);
				}
			}
		}else if (requestCode == REQUESTCODE_CUT) {// 裁切图片
			if (resultCode == BaseActivity.RESULT_OK) {// 如果裁切完成
				if (SDCardHelper.checkFileExists(mPhotoUri.getPath()) == false) {
					Toast.makeText(getActivity(),
							"未找到图片：" + mPhotoUri.getPath(), Toast.LENGTH_SHORT)
							.show();
				} else {
					String srcPath = mPhotoUri.toString();
					displayImage(srcPath);
				}
			}
		}
	}

	/**
	 * Sets up the menu rows and the bottom popup for choosing a photo source; the popup buttons
	 * use this fragment as their listener, so onClick also handles them.
	 */
	private void initView() {
		((TextView) view.findViewById(R.id.tv_title)).setText("我的");
		loadingDialog = new LoadingDialog(getActivity());

		initItem(R.id.me_item_topic, R.drawable.me_topic, "我的帖子");
		initItem(R.id.me_collection_topic, R.drawable.me_topic, "我的收藏");
		initItem(R.id.me_version, R.drawable.me_update, "版本更新");
		setItemRightText(R.id.me_version,
				"当前版本："+FunctionHelper.GetAppVersion(getActivity()));
		initItem(R.id.me_login_psw, R.drawable.me_pwd, "登录密码");
		setItemRightText(R.id.me_login_psw, "修改");
		initItem(R.id.me_exit, R.drawable.me_signout, "退出登录");

		imgUserLogo = (ImageView) view.findViewById(R.id.me_imgUserLogo);
		imgUserLogo.setOnClickListener(this);
		tvUserName = (TextView) view.findViewById(R.id.me_tvUserName);
		tvShopName = (TextView) view.findViewById(R.id.me_tvShopName);

		// 上传照片的选择框
		View addPhotoPwView = LayoutInflater.from(getActivity()).inflate(
				R.layout.layout_pw_addphoto, null);
		pwAddPhoto = new PopupWindowEx(addPhotoPwView, R.id.pw_addphoto,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		pwAddPhoto.setAnimationStyle(R.style.PopupBottomAnimation);

		View takePhotoView = addPhotoPwView
				.findViewById(R.id.pw_addphoto_btnTakePhoto);
		View fromAlbumView = addPhotoPwView
				.findViewById(R.id.pw_addphoto_btnFromAlbum);
		View cancelView = addPhotoPwView.findViewById(R.id.pw_addphoto_btnCancel);
		takePhotoView.setOnClickListener(this);
		fromAlbumView.setOnClickListener(this);
		cancelView.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Passes the fragment's lifecycle on to the update helper created in onCreateView.
		mAppUpdate.callOnResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mAppUpdate.callOnPause();
	}
	
	/**
	 * Same logic as initUserInfoView, except the default logo URL is loaded without going through
	 * ImageUrlExtends.
	 */
	private void initData() {
		String userName = SpManager.getUserName(getActivity());
		String logo = SpManager.getShopLogo(getActivity()).trim();
		tvShopName.setText(userName);

		if (TextUtils.isEmpty(logo)) {
			String url = Const.getShopLogo(SpManager.getUserId(getActivity()));
			Picasso.with(getActivity()).load(url).placeholder(R.drawable.empty_photo).into(imgUserLogo);
		} else {
			logo = ImageUrlExtends.getImageUrl(logo, 8);
			Picasso.with(getActivity()).load(logo).placeholder(R.drawable.empty_photo).into(imgUserLogo);
		}
	}

	@Override
	public void onClick(View v) {
		// Each popup button first calls togglePopupWindow, which dismisses the popup because it is
		// showing, then runs its action.
		switch (v.getId()) {
		case R.id.me_imgUserLogo:
			togglePopupWindow();
			break;
		case R.id.me_item_topic:
			Intent topic = new Intent(getActivity(),
					MyNoteActivity.class);
			startActivity(topic);
			break;
		case R.id.me_collection_topic:
			Intent collection = new Intent(getActivity(),
					MyCollectionActivity.class);
			startActivity(collection);
			break;
		case R.id.me_version:
			// A new task on every click, since an AsyncTask instance can run only once.
			checkUpdateTask = new CheckUpdateTask();
			checkUpdateTask.execute((Void) null);
			break;
		case R.id.me_login_psw:
			Intent intent = new Intent(getActivity(),
					ChangePswActivity.class);
			startActivity(intent);
			break;
		case R.id.me_exit:
			exit();
			break;
		case R.id.pw_addphoto_btnTakePhoto:
			togglePopupWindow();
			takePhoto();
			break;
		case R.id.pw_addphoto_btnFromAlbum:
			togglePopupWindow();
			fromAlbum();
			break;
		case R.id.pw_addphoto_btnCancel:
			togglePopupWindow();
			break;
		}
	}

	private void save() {
		saveDataTask = new SaveDataTask(mLogoPath);
		saveDataTask.execute((Void) null);
	}

	/**
	 * Shows the local image at once, then starts the upload; one call per confirmed image.
	 */
	private void displayImage(String srcPath) {
		mLogoPath = srcPath;
		Picasso.with(getActivity()).load(srcPath).into(imgUserLogo);
		save();
	}

	private void gotoCut(Uri uri, int aspectX, int aspectY, int size) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// The crop writes back into the same file it read, so the REQUESTCODE_CUT branch checks
		// mPhotoUri again.
		intent.putExtra("output", uri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		// Integer division comes before multiplication. With aspect 4:3 and size 640, outputX is
		// 640 and outputY is 640/4*3 = 480; with 1:1 both are 640.
		int outputX = aspectX > aspectY ? size : size / aspectY * aspectX;
		int outputY = aspectX < aspectY ? size : size / aspectX * aspectY;
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("return-data", false);
		startActivityForResult(intent, REQUESTCODE_CUT);
	}

	private void fromAlbum() {
		// The timestamp gives each pick a new file, so an older logo file is not overwritten.
		String fileName =  "logo" + System.currentTimeMillis() + ".jpg";
		int aspectX = 1;
		int aspectY = 1;
		int size = 640;
		String imgDirPath = SDCardHelper.getDCIMDirectory() + File.separator + "weipu";
		SDCardHelper.createDirectory(imgDirPath);
		File file = new File(imgDirPath, fileName);

		mPhotoUri = Uri.fromFile(file);
		
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		// Crop extras are sent with the picker request, so this path never calls gotoCut. A picker
		// that ignores "output" returns only data, which onActivityResult copies into this file.
		intent.putExtra("output", mPhotoUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		int outputX = aspectX > aspectY ? size : size / aspectY * aspectX;
		int outputY = aspectX < aspectY ? size : size / aspectX * aspectY;
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("return-data", false);
		startActivityForResult(
				Intent.createChooser(intent, "选择图片"),
				REQUESTCODE_FROMALBUM);
	}

	private void takePhoto() {
		String fileName = "logo" + System.currentTimeMillis() + ".jpg";
		String imgDirPath = SDCardHelper.getDCIMDirectory() + File.separator + "weipu";
		SDCardHelper.createDirectory(imgDirPath);
		File file = new File(imgDirPath, fileName);

		mPhotoUri = Uri.fromFile(file);

		// The camera writes the full photo to EXTRA_OUTPUT; only then does onActivityResult check
		// that file and crop it.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
		startActivityForResult(intent, REQUESTCODE_TAKEPHOTO);
	}

	private void togglePopupWindow() {
		if (pwAddPhoto.isShowing()) {
			pwAddPhoto.dismiss();
		} else {
			// Anchored to the logo view only for its window; gravity puts the popup at the bottom,
			// centred horizontally.
			pwAddPhoto.showAtLocation(imgUserLogo, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	private void toOtherActivity(Class<?> cls) {
		Intent intent = new Intent(getActivity(), cls);
		startActivity(intent);
	}

	/**
	 * Asks for confirmation first; on confirm it clears the stored user info, opens LoginActivity
	 * and finishes the host activity so Back cannot return here.
	 */
	private void exit() {
		LightAlertDialog.Builder
				.create(getActivity())
				.setTitle(R.string.dialog_title)
				.setMessage(R.string.userset_exit_confirm)
				.setNegativeButton("取消", null)
				.setPositiveButton("退出登录",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Log.i(TAG, "开始注销登录");
								UserInfoProvider.clearAllUserInfo(getActivity());
								Intent intent = new Intent(getActivity(),
										LoginActivity.class);
								startActivity(intent);
								getActivity().finish();
							}
						}).show();
	}

	/**
	 * Uploads a local logo file, then points the shop at the uploaded path. It returns "OK" or an
	 * error message, and onPostExecute turns that into a toast.
	 */
	private class SaveDataTask extends AsyncTask<Void, Void, String> {
		private String mLogo = "";

		public SaveDataTask(String logo) {
			mLogo = logo;
		}

		@Override
		protected String doInBackground(Void... params) {
			String errTips = "OK";
			try {
				String shopid = SpManager.getShopId(getActivity()) + "";
				// An empty path skips the upload, and the task still reports "OK".
				if (!TextUtils.isEmpty(mLogo)) {
					if(mLogo.startsWith("file://")){
						mLogo = mLogo.substring(7);
					}
					String fileName =  "shoplogo" + System.currentTimeMillis() + ".jpg";
					String serverPath_logo = ShopSetAPI.uploadImage(shopid, fileName, mLogo);
					if(TextUtils.isEmpty(serverPath_logo)){
						throw new Exception("更新店标失败，操作无法完成");
					}
					// The prefixed form is what updateLogo receives and what setShopLogo stores
					// locally.
					serverPath_logo = "upyun:banwo-img-server:" + serverPath_logo;
					String cookie = SpManager.getCookie(getActivity());
					boolean ret = ShopSetAPI.updateLogo(getActivity(), serverPath_logo, cookie);
					// The local logo is only stored once the server accepts the update, so a
					// failure leaves the previous value in place.
					if (ret) {
						SpManager.setShopLogo(getActivity(),serverPath_logo);
					}else{
						throw new Exception("店标更新失败，操作无法完成");
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "无法更新店标");
				e.printStackTrace();
				// Both thrown failures reach this line, and their messages become the toast text;
				// a null message becomes a generic one.
				errTips = e.getMessage() == null ? "未知异常" : e.getMessage();
			}
			return errTips;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog.start(getString(R.string.me_loading));
		}

		@Override
		protected void onPostExecute(final String success) {
			super.onPostExecute(success);
			loadingDialog.stop();
			// Clears the field whether or not the fragment is still attached; stop runs first so
			// the dialog never stays open.
			saveDataTask = null;
			// Once detached, getActivity may be null, so no toast is shown.
			if (!isAdded()) {
				return;
			}
			if (success.equals("OK")) {
				Toast.makeText(getActivity(), "店标保存成功", Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(getActivity(), success, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Fetches the newest version info in the background. The result is either a VersionInfoModel
	 * or a String error, and onPostExecute checks which one it got.
	 */
	private class CheckUpdateTask extends AsyncTask<Void, Void, Object> {

		@Override
		protected Object doInBackground(Void... params) {
			Object result = null;
			try {
				result = CloudAPI.checkAppUpdate(getActivity());
				if (result == null) {
					// A null result is turned into a message, so onPostExecute never calls
					// toString on null.
					result = "无法获取最新版程序信息";
				}
			} catch (Exception ex) {
				Log.e(TAG, "无法获取最新版程序信息");
				ex.printStackTrace();
				// An exception without a message yields an empty string, which shows an empty
				// toast.
				result = ex.getMessage() == null ? "" : ex.getMessage();
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog.start(getString(R.string.me_check_app_update_loading));
		}

		@Override
		protected void onPostExecute(final Object result) {
			super.onPostExecute(result);
			loadingDialog.stop();
			checkUpdateTask = null;
			// 检查期间离开了本页：已不能取字符串或弹框
			if (!isAdded()) {
				return;
			}
			if (result instanceof VersionInfoModel) {
				final VersionInfoModel versionInfo = (VersionInfoModel) result;
				String version_server = versionInfo.getVersion();
				String version_local = FunctionHelper.GetAppVersion(getActivity());

				String msg = MessageFormat.format(
						getString(R.string.dialog_msg_update), version_server,
						version_local);

				// Plain string inequality: any difference, including a server version lower than
				// the local one, offers the update.
				if (!version_local.equals(version_server)) {
					AlertDialog dialog = new AlertDialog.Builder(getActivity())
							.setTitle(R.string.latest_version_title)
							.setMessage(msg).setPositiveButton(R.string.ignore, null)
							.setNegativeButton(R.string.update, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The negative button is the one that starts the update; the
									// positive button (ignore) just closes the dialog.
									mAppUpdate.checkAndUpdateDirectly("http://update.example/app_version.asmx/getAndroidVersion", new SimpleJSONParser());
								}
							}).create();
					// Only a button closes this dialog, so the choice between update and ignore is
					// explicit.
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				} else{
					AlertDialog dialog = new AlertDialog.Builder(getActivity())
							.setTitle(R.string.dialog_title_update)
							.setMessage(R.string.dialog_msg_no_update)
							.setPositiveButton("确定", null).create();
					dialog.show();
				}
			} else {
				// Here result is the String error message from doInBackground.
				Toast.makeText(getActivity(), result.toString(),
						Toast.LENGTH_LONG).show();
			}
		}
	}

}
