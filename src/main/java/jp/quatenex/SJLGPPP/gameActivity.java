/*
 * Hosts a Cocos2d-x game whose native library "game" is loaded once per process, and bridges the
 * native code to Android services. The first activity created (while no other instance lives) does
 * one-time setup: it creates the storage folders under external storage, then passes the storage
 * path, any storage error text, the app version and a language code to Natives.onInit. After that
 * it sets up billing and the custom webview and adds a launcher shortcut. Public methods delegate
 * native requests to the loading overlay, billing, webview, market, browser and local alarm
 * helpers. onResume resets the badge count and cancels pending local-push alarms.
 */
package jp.quatenex.SJLGPPP;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cynovia.Billing;
import com.cynovia.Debug;
import com.cynovia.Util;
import com.cynovia.WebActivity;
import com.cynovia.bubble.localpushService;
import com.cynovia.bubble.myWebView;
import com.cynovia.bubble.pushNotification;
import com.cynovia.kakao.LineManager;
import com.cynovia.kakao.Natives;
import com.cynovia.kakao.SocialManager;
import com.cynovia.util.LoadingLayout;
import com.cynovia.util.LogAsyn;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import jp.quatenex.line.freecoins.sdk.LineTracker;

import org.cocos2dx.lib.Cocos2dxActivity;

public class gameActivity extends Cocos2dxActivity {

	static {
        		try {
    			System.loadLibrary("game"); 
    		} catch (Exception e) {
    			Debug.error("loadLibrary fail"+e.getMessage());
    		}
    }
	
	public static String STORAGE_PATH = null;
	public static String TEMP_PATH = null;
	public static String SOUND_PATH = null;
	final int SOCIAL_KAKAO = 0;
	final int SOCIAL_LINE = 1;
	
	private static SocialManager socialinstance = null;
	public static SocialManager getSocialInstance(){
		return socialinstance;
	}
	
    /**
     * Set by the onCreate that finds it null and cleared when that activity is destroyed, so an
     * activity created while another lives keeps pointing at the living one.
     */
    private static gameActivity instance = null;
    public static gameActivity getInstance(){
    	return instance;
	}
    public static int pendingNotificationsCount = 0;
    private LogAsyn mLogAsyn;
    private Handler mHandler = new Handler();
    private String mError = null;
    private myWebView myWebview = new myWebView();
    private RelativeLayout mBannerLayout = null;
    private LoadingLayout mLoadingLayout = null;
    private Billing mBilling = new Billing();
    final String ROOT_DIR = "/everypong_line/";
    /**
     * When clicked, runs Natives.exitGame on the UI thread.
     */
    View.OnClickListener closeOkListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		gameActivity.this.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				Natives.exitGame();
    			}
    		});
    	}
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    		Debug.print("onCreate");
	    	super.onCreate(savedInstanceState);
	    
	    	mLoadingLayout = new LoadingLayout(this);
	    	addContentView(mLoadingLayout, new ViewGroup.LayoutParams(
	    			ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
	    	// The social manager is static, so it is created once per process and shared by later
	    	// activities; getSocialInstance returns null until this first runs.
	    	if(socialinstance==null){
				socialinstance = new LineManager();
		}
	    	// Only an activity created while no other lives runs the setup below. One created
	    	// beside a living one skips storage, native, billing and webview setup.
	    	if( instance==null) {
	    		try {
	    			// createDirectory must run before Natives.onInit, because it fills
	    			// STORAGE_PATH and mError. If it returns early on the first run, STORAGE_PATH
	    			// is still null when passed to native code.
	    			instance = this;
	    			createDirectory();
	    			socialinstance.init(this);
	    
	    			//得到パッケージバージョン
				String myVersion = "1.0";
				try {
					PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					myVersion = packageInfo.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				//初期化方法を記述
				Locale objLocale = getResources().getConfiguration().locale;
				String strCountry = objLocale.getDisplayCountry();
				String cntCode = objLocale.getCountry();
				String language = objLocale.getLanguage();
				// Only Japanese maps to "ja". Every other language, for example a French locale,
				// is sent to native code as "en".
				String lan = "en";
				if (language.equals("ja")){
					lan = "ja";
				}
				Natives.onInit(STORAGE_PATH, mError, myVersion, 1, lan);
				
				mBilling.onCreate(this);
				//自定义Webview的初期化
				myWebview.onCreate(this);	
				addShortcut();
	    		}catch(Exception e) {
	    			Debug.alter("onCreate:"+e.getMessage());
	    		}
	    		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    }
    }
    
    protected void onStart() {
		super.onStart();
    		// Runs on every onStart, so the tracker is started and an install event is sent each
    		// time the activity becomes visible, not only once.
    		LineTracker.startTracker(this);
    		LineTracker.getInstance().sendInstallEvent();
}
    
    public void addLoading(int fx,int fy,int fw,int fh,int x,int y,int w,int h,int bx,int by,int bw,int bh){
    		mLoadingLayout.start(this,fx,fy,fw,fh,x,y,w,h,bx,by,bw,bh);
    }
    
    public void removeLoading(){
    		mLoadingLayout.stop();
    }
    
    public boolean hasPurchase(String productId){
    		return mBilling.hasPurchase(productId);
    }
    
    public void addBanner(){
    }
    
    public void removeBanner(){
    }
    
    /**
     * 表示WEB
     * @param url
     */
    public void addWebView(String url, int x, int y, int w, int h) { 
    		myWebview.addWebView(url,x,y,w,h);
 	}    
    
    public void invisibleView(){
    		myWebview.invisibleView();
   }
    
   public void visibleView() {  
	   myWebview.visibleView();
   }
      
    /**
     * WEBを削除
     */
    public void removeWebView() {
    		myWebview.removeWebView();
   }
    
    public void showWebView(String url, int x, int y, int w, int h) {
    		myWebview.showWebView(url, x, y, w, h);
    }
    
    public void showNoticeView(String url, int x, int y, int w, int h){
    	myWebview.showNoticeView(url, x, y, w, h);
    }
    public void showWebViewKeyInput(String url, int x, int y, int w, int h) {
    	myWebview.showWebViewKeyInput(url, x, y, w, h);
    }
    
    /**
     * 表示ショートカット
     */
    private void addShortcut(){
    		// The "shortcut" flag is committed before the broadcast is sent. The broadcast
    		// therefore goes out only when the flag is absent, and it is not retried later even if
    		// the launcher ignored it.
    		SharedPreferences mySharedPreferences = getSharedPreferences("kittypong", MODE_PRIVATE); 
		boolean isExist = mySharedPreferences.getBoolean("shortcut", false);
		if(!isExist){
			SharedPreferences.Editor editor = mySharedPreferences.edit();//获取编辑器
			editor.putBoolean("shortcut",true);
			editor.commit();
		}
		else
		{
			return;
		}
		//表示ショートカット
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClassName(this, getClass().getName());
 
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
 
		Parcelable iconResource =
			Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
 
		//不重复创建ショートカット
		intent.putExtra("duplicate", false);
 
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		this.sendBroadcast(intent);
    }
    
    public void buy(String productId) {
    		mBilling.buy(productId);
    }
    
    public void consume(String productId) {
    		mBilling.consume(productId);
    }
    
    @Override
    protected void onDestroy() {
    		Debug.print("onDestroy");
    		mBilling.onDestroy();
    		if(instance==this) {
    			instance = null;
    		}
    		super.onDestroy();
    }
    
    @Override
    protected void onResume() {
    		Debug.print("onResume");
	    	//将通知和おしらせカウント材料リセット
	    	pushNotification.resetBadgecount(this);
	    	cancelAlarm();
	    	super.onResume();
	    	myWebview.onResume();
    }
    public void onPause() {
    	    Debug.print("onPause");
            super.onPause();
            if(socialinstance!=null) {
        		socialinstance.pause();
    	    }
    }

    /**
     * mHandler was built while the activity object was constructed, which happens on the main
     * thread. Posted runnables therefore run on the main looper, whichever thread calls this.
     */
    public void runOnMainThread(Runnable r) {
    		mHandler.post(r);
    }
    
    private boolean createDirectory() {
    		boolean ret = false;
		// The same storage checks appear in createSubDir. A MEDIA_SHARED state with free blocks is
		// let through to directory creation. A MEDIA_SHARED state with zero free blocks fails with
		// storage_error_2. Any other state that is not mounted fails with storage_error_3 followed
		// by the state text.
		String state = Environment.getExternalStorageState();
		File dir = Environment.getExternalStorageDirectory();
		if(state==null || dir==null) {
			mError = getString(R.string.storage_error_1);
			return ret;
		}
		Debug.print("ExternStorageState:"+state);
		Debug.print("ExternStoragePath:"+dir);
	    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long x = stat.getAvailableBlocks();
		Debug.print("AvailableBlocks:" + x);
		x = stat.getBlockSize();
		Debug.print("BlockSize:" + x);		
		
		if(!state.equals(Environment.MEDIA_MOUNTED)) {
			if(!state.equals(Environment.MEDIA_SHARED)) {
				mError = getString(R.string.storage_error_3)+state;
				return ret;
			}else if(stat.getAvailableBlocks()==0) {
				mError = getString(R.string.storage_error_2);
				return ret;
			}
		}

		// For example, a storage directory of /sdcard gives STORAGE_PATH /sdcard/everypong_line/,
		// TEMP_PATH /sdcard/everypong_line/temp/ and SOUND_PATH /sdcard/everypong_line/sound/.
		STORAGE_PATH = dir+ROOT_DIR;
		TEMP_PATH = STORAGE_PATH+"temp/";
		SOUND_PATH = STORAGE_PATH+"sound/";
		
		// The || chain stops at the first CreateDir that returns false, so later folders are not
		// attempted. Either way mError holds storage_error_4.
		if(!Util.CreateDir(STORAGE_PATH)|| !Util.CreateDir(TEMP_PATH)|| !Util.CreateDir(SOUND_PATH)) {
			mError = getString(R.string.storage_error_4);
		}
		else
		{
			ret = true;
		}
    		return ret;
    }
    
    /**
     * Creates one folder under the root folder without changing STORAGE_PATH. For example, subDir
     * "img/" becomes <external dir>/everypong_line/img/. The result is only the CreateDir outcome;
     * on storage errors mError is overwritten just as in createDirectory.
     */
    public boolean createSubDir(String subDir)
    {
    		boolean ret = false;
		String state = Environment.getExternalStorageState();
		File dir = Environment.getExternalStorageDirectory();
		if(state==null || dir==null) {
			mError = getString(R.string.storage_error_1);
			return ret;
		}
	    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		if(!state.equals(Environment.MEDIA_MOUNTED)) {
			if(!state.equals(Environment.MEDIA_SHARED)) {
				mError = getString(R.string.storage_error_3)+state;
				return ret;
			}else if(stat.getAvailableBlocks()==0) {
				mError = getString(R.string.storage_error_2);
				return ret;
			}
		}
		
		String subDirFull = dir + ROOT_DIR + subDir;
		if(Util.CreateDir(subDirFull))
		{
			ret = true;
		}
		
		return ret;
    }
    
    public void openMarket() {
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		// The market URI names this package. startActivity throws ActivityNotFoundException if
    		// nothing handles market links.
    		intent.setData(Uri.parse("market://details?id=jp.quatenex.SJLGPPP"));
    		startActivity(intent);
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    		Debug.warning("onActivityResult:"+requestCode+resultCode);
    		// Billing sees each result first. When it reports the result as handled, the social
    		// manager is never called for that request code.
    		if( mBilling.onActivityResult(requestCode, resultCode, intent) ){
    				return;
    		}
    		getSocialInstance().onActivityResult(requestCode,resultCode, intent);    		
    }

    public void openUrl(String _url) {    	
    		//-- WebActivityを使用する
    		WebActivity.SetUrl(_url);
    		Intent intent = new Intent(this, WebActivity.class);
    		startActivity(intent);
    }
    
    
    
    /**
     * Returns false both when the package is not found and when the lookup throws.
     */
    public boolean isInstallCheatApp(String _packname) {
    		boolean ret = false;
        		try {
        			ret = Util.isInstalledApplication(this, _packname);          		
        		} catch (Exception e) {
        			Debug.error(e.getMessage());
        		}
        	return ret;
    }
    
    public void ConnectResult(boolean bConnect, String msg, int nServerCode) {
		String resultMessage = "ResultCode : " + nServerCode + "\nMessage : " + msg;

		Log.d("AdpopcornTracer", resultMessage);
    }

    public void openExitPopup(String str){
    		
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
   		boolean b = false;
		if(keyCode == KeyEvent.KEYCODE_BACK ) {
			// Back is taken over only while the webview is both shown and focused. It steps back
			// through web history if possible; otherwise native code is told to handle the popup.
			// In both cases the key is consumed. Any other key, or Back with no active webview,
			// goes to the default handling.
			if(myWebview.isShowView() && myWebview.isFocusView()) {
				if(myWebview.canGoBak()) {
					myWebview.goBack();
					return true;
				}else {
					 Natives.onWebviewPopup();
					return true;
				}
			}
		}
		b = super.onKeyDown(keyCode, event);
		return b;
    }
        
	public static int getPendingNotificationsCount() {
		return pendingNotificationsCount;
	}

	/**
	 * A static count shared by all instances and readable by native callers through the static
	 * getter.
	 */
	public static void setPendingNotificationsCount(int _pendingNotifications) {
		pendingNotificationsCount = _pendingNotifications;
		
	}
	public void startAlarm(String delaysec,String title,String msg,String strRequestCode){
		// Both numeric arguments arrive as strings. Integer.valueOf throws NumberFormatException
		// if they are not integers. The delay is multiplied as an int, so it must stay below
		// 2147484 seconds to remain positive.
		int requestCode = Integer.valueOf(strRequestCode);
		int waitsec = Integer.valueOf(delaysec);
		Calendar calender = Calendar.getInstance(); 
        calender.setTimeInMillis(System.currentTimeMillis()); 
        // For example, delaysec "30" gives waitsec 30, and the alarm fires 30000 ms after the
        // current time.
        calender.add(Calendar.MILLISECOND, waitsec*1000);//delay nsec later.
          
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        
        Intent intent = new Intent(this, localpushService.class);
        intent.putExtra("title", title);
        intent.putExtra("msg", msg);
        intent.putExtra("messageType", "local");//Set parameter that shows the notification.
        // FLAG_UPDATE_CURRENT with the same request code replaces the title and message of an
        // earlier alarm with that code, so each request code holds at most one pending alarm.
        PendingIntent pendingintent = PendingIntent.getBroadcast(this, requestCode, intent,
        		PendingIntent.FLAG_UPDATE_CURRENT);
        
        // RTC_WAKEUP sets the alarm on wall-clock time and lets it wake the device to deliver the
        // broadcast.
        am.set(AlarmManager.RTC_WAKEUP, calender.getTimeInMillis(), pendingintent);
	}
	public void cancelAlarm(){
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// Only request codes 0 and 1 are cancelled. An alarm started with any other code stays
		// scheduled.
		for(int i=0;i<2;i++)
		{
			Intent intent = new Intent(this, localpushService.class);
			// Alarm matching ignores intent extras, so this bare intent with the same target and
			// request code matches the one built in startAlarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, i, intent,PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(pendingIntent);
		}
	}
}
