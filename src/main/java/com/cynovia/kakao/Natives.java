/*
 * Static entry points between native game code and the Java side, with the native callback
 * declarations at the end. Most methods hand a Runnable to gameActivity's runOnMainThread and
 * return at once, and the Runnable then calls either gameActivity or the SocialManager from
 * getSocialInstance. hasTocken, isCompletedInitLogin, isInstallCheatApp, hasPurchase,
 * createSubDir, isAlpha, getGameServerUrl, startAlram and sendPacket instead run on the caller's
 * thread, and the query methods return their answer directly. Arguments are final so the Runnables
 * can capture them.
 */
package com.cynovia.kakao;

import android.content.Intent;
import android.net.Uri;

import com.cynovia.util.HttpPacketAsyn;
import com.cynovia.util.LogAsyn;

import static jp.quatenex.SJLGPPP.gameActivity.getInstance;
import static jp.quatenex.SJLGPPP.gameActivity.getSocialInstance;

public class Natives
{
	/**
	 * Answers directly on the caller's thread, so the social instance must already be set up.
	 */
	public static boolean hasTocken()
	{
		return getSocialInstance().hasTockens();
	}
	
	public static boolean isCompletedInitLogin()
	{
		return getSocialInstance().isCompletedInitLogin();
	}
	
	public static boolean isInstallCheatApp(String apps)
	{
		return getInstance().isInstallCheatApp(apps);
	}
	
	public static void login()
	{		
		// The social login runs inside the Runnable given to runOnMainThread, not inline, so this
		// returns before login starts.
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getSocialInstance().login();	
			}    
		});	
	}

	public static void resume()
	{
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getSocialInstance().resume();
			}
		});	
	}
	
	public static void localuser()
	{
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getSocialInstance().localUser();
			}
		});		
	}
	
	public static void friends()
	{		
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getSocialInstance().friends();						
			}
		});		
	}

	public static void logout()
	{		
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getSocialInstance().logout();
			}
		});		
	}

	public static void unregister()
	{		
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getSocialInstance().unregister();
			}
		}); 	
	}
	
	public static void message(final String id, final String message, final String shortCut, final String altText)
	{		
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getSocialInstance().message(id,message,shortCut,altText);
			}
		});			
	}
	
	public static void messageCurPopup(final String id, final String message, final String shortCut, final String altText)
	{		
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getSocialInstance().messageCurPopup(id,message,shortCut,altText);
			}
		});			
	}
	
	public static void registerTimeline(final long templateId, final String object, final String title, final String text, final String thumnailUrl)
	{		
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getSocialInstance().registerTimeline(templateId, object, title, text, thumnailUrl);
			}
		});			
	}
	
	/**
	 * Goes to the social manager's openUrl, unlike openUrl below, which launches an ACTION_VIEW
	 * intent.
	 */
	public static void oepnUrlFromLine(final String url)
	{		
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getSocialInstance().openUrl(url);
			}
		});			
	}

	public static void buy(final String id)
	{		
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getInstance().buy(id);
			}    
		});	    					
	}
	
	public static void consume(final String id)
	{		
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getInstance().consume(id);
			}
		});	    					
	}
	
	public static void sendPaymentInfo(final String currency, final float price)
	{		
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				// The order flips here: currency comes first in this method, but the social call
				// takes price and then currency.
				getSocialInstance().sendPaymentInfo(price, currency);
			}
		});	    					
	}
	
	public static void openMarket()
	{		
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getInstance().openMarket();
			}
		});	    					
	}
	
	public static void sendLog(final String url, final String text)
	{		
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				// url and text go to the constructor; the "test" string is the only task argument.
				LogAsyn logAsyn = new LogAsyn(url, text);
				logAsyn.execute("test");
			}
		});			
	}
	
	public static void openUrl(final String url)
	{		
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				// Any string is parsed as a URI; if no activity can handle the intent,
				// startActivity throws ActivityNotFoundException inside the Runnable.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getInstance().startActivity(intent) ;    
			}
		});		
	}
	
	public static void showWebView(final String url, final int x, final int y , final int w, final int h)
	{		
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				// Uses the plain web view path, which swallows key input; showWebViewKeyInput
				// below leaves keys to the page.
				getInstance().showWebView(url, x, y, w, h);
			}
		});		
	}
	
	public static void showWebViewKeyInput(final String url, final int x, final int y , final int w, final int h)
	{		
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getInstance().showWebViewKeyInput(url, x, y, w, h);
			}
		});
	}

	public static void removeWebView()
	{		
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getInstance().removeWebView();
			}
		});		
	}
	
	public static void invisibleView()
	{
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getInstance().invisibleView();
			}
		});
	}
	
	public static void visibleView()
	{
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getInstance().visibleView();
			}
		});
	}
	
	public static void addBanner()
	{
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getInstance().addBanner();
			}
		});
	}
	
	public static void removeBanner()
	{
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getInstance().removeBanner();
			}
		});
	}
	
	public static void showNoticeView(final String url, final int x, final int y , final int w, final int h)
	{		
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getInstance().showNoticeView(url, x, y, w, h);
			}
		});		
	}
	
	public static void hideWebView()
	{		
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				// Does exactly what invisibleView does; the view is hidden, not removed.
				getInstance().invisibleView();
			}
		});		
	}

	public static void sendPacket(final String url, final String text)
	{
		// Built and executed on the caller's thread, without runOnMainThread; text is passed as
		// the task argument.
		HttpPacketAsyn packetAsyn = new HttpPacketAsyn(url);
		packetAsyn.execute(text);
	}
	
	public static void addLoading(final int x, final int y, final int w, final int h,
			final int x2, final int y2 , final int w2, final int h2,
			final int x3, final int y3 , final int w3, final int h3)
	{		
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				// The three rectangles are passed through in order, four values each, with no
				// checks here.
				getInstance().addLoading(x, y, w, h, x2, y2, w2, h2, x3, y3, w3, h3);
			}
		});			
	}
	
	public static void removeLoading()
	{		
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getInstance().removeLoading();
			}
		});			
	}

	public static boolean hasPurchase(final String sku)
	{
		// Answered directly on the caller's thread.
		return getInstance().hasPurchase(sku);
	}
	
	public static void openExitPopup(final String zone)
	{
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getInstance().openExitPopup(zone);
			}
		});		
	}
	
	public static boolean createSubDir(final String dirname)
	{
		return getInstance().createSubDir(dirname);
	}
		
	public static boolean isAlpha()
	{
		return getSocialInstance().isAlpha();
	}
	
	public static String getGameServerUrl()
	{
		return getSocialInstance().getGameServerUrl();
	}
	
	public static void startAlram(final String delaysec, final String title, final String msg, final String strRequestCode)
	{
		// The delay is passed as a string and not parsed here; the call runs on the caller's
		// thread.
		getInstance().startAlarm(delaysec, title, msg, strRequestCode);
	}
	
	public static void openNotice()
	{
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getSocialInstance().notice();
			}
		});		
	}
	
	public static void openHelp()
	{
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getSocialInstance().help();
			}
		});		
	}
	
	public static void openTerms(final int iCashRule)
	{
		getInstance().runOnMainThread(new Runnable()
		{
			public void run()
			{
				getSocialInstance().terms(iCashRule);
			}
		});		
	}
			
	/**
	 * Native methods bound through JNI; calling one before its library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public static native void 		onInit(String storagePath, String error, String versionName, int screenWidth, String language);
	/**
	 * Most social callbacks share this result, error, code and data shape.
	 */
	public static native void 		onLogin			(int result,int error,int code,String data);
	public static native void		onRecvPacket	(int result, String body, String url);
	public static native void 		onLocalUser		(int result,int error,int code,String data);
	public static native void 		onFriends		(int result,int error,int code,String data);
	public static native void 		onLogout		(int result,int error,int code,String data);
	public static native void 		onUnregister	(int result,int error,int code,String data);
	public static native void 		onMessage		(int result,int error,int code,String data);
	public static native void 		onMessageCurPopup(int result,int error,int code,String data);
	public static native void 		onResume		(int result,int error,int code,String data);
	public static native String 	getVersion		();
	public static native void 		setStartGameType(int startType);
	public static native void 		onTimeline			(int result,int error,int code,String data);
	/**
	 * Called by the notice view's key listener when the back key reaches it.
	 */
	public static native void 		onWebviewPopup		();
	/**
	 * Purchase callbacks carry the purchase data and its signature instead of an error code.
	 */
	public static native void 		onBuy			(int result,int productType, String purchaseData, String signature);
	public static native void 		onConsume		(int result,int productType, String purchaseData, String signature);
	public static native void 		onSingeOuted	(int result,int flag);
	public static native void 		exitGame		();
}
