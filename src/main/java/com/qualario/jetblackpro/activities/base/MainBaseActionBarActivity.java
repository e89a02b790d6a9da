/*
 * Gives subclass activities shared window behaviour and UI helpers. In onCreate it hides the soft
 * keyboard, keeps the screen on, and loads preferences and image-display options. Through the
 * application object it records whether an activity is resumed and whether the last navigation was
 * a back press. It swaps fragments into R.id.container and shows tagged alert and progress dialog
 * fragments, removing any earlier fragment with the same tag first. It also keeps one spinner
 * ProgressDialog per request URL and passes back presses to registered listeners before the
 * default back handling.
 */
package com.qualario.jetblackpro.activities.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.dialogs.AlertDialogFragment;
import com.qualario.jetblackpro.dialogs.ProgressDialogFragment;
import com.qualario.jetblackpro.utils.preference.PreferenceUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MainBaseActionBarActivity extends FragmentActivity implements View.OnClickListener {
	protected AppApplication mApplication;
	protected FragmentManager mFragmentManager;
	protected DisplayImageOptions mOptions;
	protected PreferenceUtil mPreferenceManager;
	protected AlertDialogFragment mAlertDialog;
	protected ProgressDialogFragment mProgressDialog;
	
	// shows loading dialog for the call http request 
	// key : request url, value : progress dialog
	protected Map<String, ProgressDialog> mHttpLoadingDialogs;
	
	/**
	 * Listeners are called in the order they were added, and addBackPressedListener keeps
	 * duplicates out.
	 */
	protected List<OnBackPressedListener> mBackPressListeners;

	public MainBaseActionBarActivity(){
		mHttpLoadingDialogs = new HashMap<String, ProgressDialog>();
		mBackPressListeners = new ArrayList<>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before any content is set, so subclasses have to call
		// super.onCreate before setContentView or the window will throw.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		mPreferenceManager = PreferenceUtil.getInstance(getApplicationContext());
		mApplication = (AppApplication) getApplication();
		mFragmentManager = getSupportFragmentManager();
		
		 // Images with an empty URI or a failed load show the app drawable. RGB_565 stores 2 bytes
		 // per pixel instead of the 4 used by ARGB_8888.
		 mOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.ic_jb_large)
		.showImageOnFail(R.drawable.ic_jb_large)
		.cacheInMemory(true).cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// The flag that onBackPressed sets is cleared whenever an activity of this type starts.
		if (mApplication.isBackPress())
			mApplication.setBackPress(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The running flag is true only between onResume and onPause; onStop clears it again.
		mApplication.setAppRunning(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		mApplication.setAppRunning(false);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		mApplication.setAppRunning(false);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Listeners are called over a copy of the list, so one may call removeBackPressedListener from
	 * its callback without a ConcurrentModificationException. The application's back-press flag is
	 * set only after the default handling has run.
	 */
	@Override
	public void onBackPressed() {
		// The registered fragments hear of the press before the back stack pops them.
		for (OnBackPressedListener listener : new ArrayList<>(mBackPressListeners))
			listener.onBackPressed();
		super.onBackPressed();
		
		mApplication.setBackPress(true);
	}
	
	/**
	 * The transaction is committed even when no fragment has the tag, and commit() schedules the
	 * removal instead of running it at once.
	 */
	public void removePreviousDialog(String dialogTag) {
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		Fragment previousDialog = mFragmentManager.findFragmentByTag(dialogTag);
	    if (previousDialog != null) {
	        ft.remove(previousDialog);
	    }
	    ft.commit();
	}
	
	/**
	 * No back stack entry is added, so pressing back leaves the activity instead of restoring the
	 * replaced fragment.
	 */
	protected void switchContent(int container, Fragment content) {
		switchContent(container, content, false);
	}

	private void switchContent(int container, Fragment content, boolean isAddToBackStack) {
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.replace(container, content);
		if (isAddToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}
	
	/**
	 * Always adds a back stack entry under the given name, which can later be popped by that name.
	 */
	private void switchContent(int container, Fragment content, String tag) {
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.replace(container, content);
		transaction.addToBackStack(tag);
		transaction.commit();
	}

	public void switchContent(Fragment content) {
		switchContent(R.id.container, content);
	}

	public void switchContent(Fragment content,boolean isAddToBackStack) {
		switchContent(R.id.container, content,isAddToBackStack);
	}
	
	public void switchContent(Fragment content,String tag) {
		switchContent(R.id.container, content,tag);
	}
	
	protected void initViews() {
		
	}
	
	protected void initModels() {
		
	}
	
	public void showAlertDialog(String title, String message) {
		showAlertDialogWithTag(title, message, "alert_dialog");
	}
	
	public void showAlertDialogWithTag(String title, String message, String tag) {
		// Remove the previous dialog if exists
		removePreviousDialog(tag);
		mAlertDialog = null;
		
		// The positive button uses the platform OK label, and the null argument supplies no second
		// button.
		mAlertDialog = AlertDialogFragment.newInstance(title, message,getString(android.R.string.ok), null,tag);
		mAlertDialog.show(mFragmentManager, tag);
	}
	
	/**
	 * There is only one progress fragment, held under "progress_dialog", so a second call replaces
	 * the first.
	 */
	public void showLoadingDialog(String title, String message) {
		removePreviousDialog("progress_dialog");
		mProgressDialog = null;
		mProgressDialog = ProgressDialogFragment.newInstance(title, message);
		mProgressDialog.show(mFragmentManager, "progress_dialog");
	}
	
	public void removeLoadingDialog() {
		removePreviousDialog("progress_dialog");
	}
	
	/**
	 * A dialog is reused for each URL, and its message is set only when it is created. A second
	 * call with the same URL therefore keeps the first message, and a showing dialog is dismissed
	 * and then shown again.
	 */
	public void showLoadingCallHttp(String url, String message){
		ProgressDialog dialog = mHttpLoadingDialogs.get(url);
		if(dialog == null){
			dialog = new ProgressDialog(this);
			// Set progress dialog style spinner
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Set the progress dialog message
			dialog.setMessage(message);
			// Disable the backbutton
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
		}
		mHttpLoadingDialogs.put(url, dialog);
		if(dialog.isShowing()){
			dialog.dismiss();
		}
		dialog.show();
	}
	
	/**
	 * Removing the entry means the next request to this URL builds a new dialog with its own
	 * message.
	 */
	public void hideLoadingCallHttp(String url){
		ProgressDialog dialog = mHttpLoadingDialogs.get(url);
		if(dialog != null){
			dialog.dismiss();
		}
		mHttpLoadingDialogs.remove(url);
	}
	
	/**
	 * Dialogs are dismissed but stay in the map, so a later showLoadingCallHttp for the same URL
	 * reuses the stored dialog and its old message.
	 */
	public void hideAllHttpLoadingDialog(){
		Set<String> urlKeys = mHttpLoadingDialogs.keySet();
		if(urlKeys != null && urlKeys.size() > 0){
			for (String key : urlKeys) {
				ProgressDialog dialog = mHttpLoadingDialogs.get(key);
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
			}
		}
	}
	
	/**
	 * Duplicates are detected with equals, so adding the same listener twice has no effect.
	 */
	public void addBackPressedListener(OnBackPressedListener listener) {
		if (!mBackPressListeners.contains(listener))
			mBackPressListeners.add(listener);
	}
	
	public void removeBackPressedListener(OnBackPressedListener listener) {
		mBackPressListeners.remove(listener);
	}

	public interface OnBackPressedListener {
		void onBackPressed();
	}

	@Override
	public void onClick(View view) {
		
	}
}
