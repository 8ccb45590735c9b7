/*
 * Connects the game's native layer to the HSPCore social SDK and the LineNotice board library,
 * implementing SocialManager. Each game request (login, resume, friends, own profile, message,
 * timeline post, account reset) starts an SDK call with a callback. That callback turns the
 * HSPResult into a COMPLETE or ERROR type, the result code and an optional JSON or detail string,
 * then posts the matching Natives method onto the GL thread through gameActivity. init must run
 * first: it stores the activity, creates the HSPCore instance and registers the lifecycle
 * listeners. The login flags, member number, cached server URL, alpha flag and friend paging list
 * and offset are shared state written by these callbacks.
 */
package com.cynovia.kakao;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPMessage;
import com.ixrorio.hsp.HSPMyProfile;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPServiceProperties;
import com.ixrorio.hsp.HSPState;
import com.ixrorio.hsp.line.HSPLine;
import com.ixrorio.hsp.line.HSPLineProfile;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.cynovia.Debug;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.quatenex.SJLGPPP.gameActivity;
import jp.quatenex.common.android.notice.LineNotice;
import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.LineNoticeListener;
import jp.quatenex.common.android.notice.board.model.BoardInfo;
import jp.quatenex.common.android.notice.model.LineNoticeDomain;
import jp.quatenex.common.android.notice.model.LineNoticePhase;
import jp.quatenex.common.android.notice.notification.model.NotificationData;
import jp.quatenex.common.android.notice.res.NoticeLanguage;
import jp.quatenex.common.android.notice.util.LanguageUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class LineManager  implements SocialManager{

	/**
	 * Game number and id passed to HSPCore.createInstance in init.
	 */
	private int mGameNo		= 10261;
	private String mGameId	= "SJLGPPP";
	
	private Activity 		mActivity	= null;
	/**
	 * Set true by a successful login or resume and cleared by logout, unregister and the
	 * after-logout and after-reset listeners; hasTockens reports it.
	 */
	private boolean 		misLogin 			= false;
	/**
	 * Set only when a login succeeds and the game server URL is available, so a login whose
	 * updateInfo throws leaves it false.
	 */
	private boolean 		misCompletedFirstLogin 			= false;
	private Map<String, BoardInfo> boardInfoMap;
	
	/**
	 * Paging state shared by friends() and friendCallBack: profiles build up across pages, and
	 * both fields are reset after the final page or an error, so the next friends() call starts
	 * from offset 0.
	 */
	private List<HSPLineProfile> mlineFriends = new ArrayList<HSPLineProfile>();
	private int mFriendsOffset = 0;
	/**
	 * Page size for queryLineFriends; see friendCallBack for how the offset advances.
	 */
	private final int REQUEST_FRIEND_MAX = 200;
	/**
	 * Passed as the first argument of every Natives callback; ERROR marks any HSPResult that is
	 * not a success.
	 */
	public final int COMPLETE = 0;
	public final int ERROR = 1;

	private HSPCore.HSPAfterLoginListener 			mAfterLoginListener;
	private HSPCore.HSPAfterLogoutListener 			mAfterLogoutListener;
	private HSPCore.HSPAfterResetAccountListener 	mAfterResetAccountListener;
	private HSPCore.HSPBeforeLoginListener 			mBeforeLoginListener;
	private HSPCore.HSPBeforeLogoutListener 		mBeforeLogoutListener;
	private HSPCore.HSPBeforeResetAccountListener 	mBeforeResetAccountListener;
	
	/**
	 * Member number of the last login, resume or profile load; resume compares against it to
	 * report an account change.
	 */
	public long mMemberNo;
	public String mGameServerUrl;
	public boolean mAlpha;
	
	public LineManager() {
		mMemberNo = 0L;
		mGameServerUrl = null;
		mAlpha = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	@Override
	public void registerTimeline(final long templateId, final String object, final String title, final String text, final String thumnailUrl) {
		
		// First attempt. On the login-required code it logs in without a user prompt and, if that
		// works, posts once more with a fresh callback, so a second failure is reported and not
		// retried again.
		HSPLine.HSPRegisterLineTimelineActivityCB firstCB = new HSPLine.HSPRegisterLineTimelineActivityCB() 
		{
			@Override
			public void onLineTimelineActivityRegistered(HSPResult result) 
			{
				// 4105: login required
				if ( 4105 == result.getCode() )
				{
					HSPCore.HSPLoginCB loginCb = new HSPCore.HSPLoginCB()
					{
						@Override
						public void onLogin( HSPResult result, boolean isPlayable ) 
						{
							if( !result.isSuccess() ) 
							{
								onTimeline(result);
							} 
							else 
							{
								// retry(second)
					        	HSPLine.HSPRegisterLineTimelineActivityCB secondCB = new HSPLine.HSPRegisterLineTimelineActivityCB() 
					        	{
									@Override
									public void onLineTimelineActivityRegistered(HSPResult result) 
									{
										onTimeline(result);
					        		}
								};
					        	registerTimeline(secondCB, templateId, object, title, text, thumnailUrl);
							}
						}
					};
					HSPCore.getInstance().login(mActivity, false /*userLoginRequest*/, loginCb);
				} 
				else 
				{
					onTimeline(result);
				}
			}
		};
		registerTimeline(firstCB, templateId, object, title, text, thumnailUrl);
	}
	
	/**
	 * Reports a timeline result on the GL thread, passing the result code in both code slots of
	 * Natives.onTimeline.
	 */
	void onTimeline(final HSPResult result) 
	{
		final int res = result.isSuccess() ? COMPLETE : ERROR;
		final int code = result.getCode();
		gameActivity.getInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Natives.onTimeline(res , code, code, "");
			}
		});
	}
	
	/**
	 * Only the dynamic object, title, text and thumbnail URL come from the caller; the object ids
	 * list is empty, the sub text and all four target and market URLs are empty strings, and the
	 * thumbnail size is 0 by 0.
	 */
	void registerTimeline(HSPLine.HSPRegisterLineTimelineActivityCB cb, long templateId, String object, String title, String text, String thumnailUrl) 
	{
		List<Long> objIds = new ArrayList<Long>();
		Map<String, String> dynamicObjs = new HashMap<String, String>();
		dynamicObjs.put("object", object);

		String subText = "";

		String aTargetUrl = "";
		String iTargetUrl = "";
		String aMarketUrl = "";
		String iMarketUrl = "";
    
	    int thumbnailWidth = 0;
	    int thumbnailHeight = 0;
		
		HSPLine.registerLineTimelineActivity(templateId, objIds, dynamicObjs, title, text, subText, aTargetUrl, iTargetUrl, aMarketUrl, iMarketUrl, thumnailUrl, thumbnailWidth, thumbnailHeight, cb);
	}
	
	/**
	 * Creates the SDK and registers listeners only when HSPCore has no instance yet, so repeated
	 * calls just replace mActivity; registerListener needs the instance, hence the order.
	 */
	@Override
	public void init(Activity activity) throws Exception {
		mActivity = activity;
		String version = Natives.getVersion();
		if (HSPCore.getInstance() == null) {
			if (HSPCore.createInstance(activity, mGameNo, mGameId, version) == false) {
				throw new Exception("HSPCore instance error");
			}
			
			registerListener();
			HSPMessage.setPushNotification(true);
		}
	}
	
	/**
	 * Copies fixed list, new-mark and view settings into the BoardInfo stored under the category,
	 * then hands it and a 60 cache interval to LineNoticeConfig.
	 */
	private void setBoardConfig(String category) {
		BoardInfo boardInfo = boardInfoMap.get(category);
		boardInfo.listSize = 20;
		boardInfo.newMarkTerm = 3;
		boardInfo.includeBody = false;
		boardInfo.pcView = false;
		
		LineNoticeConfig.setBoardNewCountCacheInterval(60L);
		LineNoticeConfig.setBoardInfo(boardInfo);		
	}
	
	/**
	 * Installed by login through LineNotice.setNoticeListener; both banner and app-link events are
	 * ignored.
	 */
	public LineNoticeListener noticeListener = new LineNoticeListener() {
		@Override
		public void onShowBanner(NotificationData data) {}
		@Override
		public void onReceiveAppLink(String linkInfo) {}
	};
	
	/**
	 * The board is opened by its category name alone; LineNotice must have been set up by a login
	 * first.
	 */
	@Override
	public void notice() {
		BoardInfo boardInfo = new BoardInfo();
		boardInfo.category = "notice";
		boardInfo.headerTitle = NoticeLanguage.getString("board_title_notice");
		
		LineNotice.showBoard("notice");
	}

	@Override
	public void help() {
		BoardInfo boardInfo = new BoardInfo();
		boardInfo.category = "help";
		boardInfo.headerTitle = NoticeLanguage.getString("board_title_help");
		LineNotice.showBoard("help");
	}

	/**
	 * iCashRule 1 opens one content item of the terms board; every other value opens the other.
	 */
	@Override
	public void terms(int iCashRule) {
		BoardInfo boardInfo = new BoardInfo();
		boardInfo.category = "terms";
		boardInfo.headerTitle = NoticeLanguage.getString("board_title_terms_service");
		if (iCashRule == 1) {
			LineNotice.showBoardContent("terms", "LGPPP_sikin");
		} else {
			LineNotice.showBoardContent("terms", "LGAPP_ebiz_rules");
		}
	}
	
	@Override
	public String getUserId() {
		return "";
	}
	      
	@Override
	public boolean hasTockens() 
	{
		return misLogin;
	}
	      
	@Override
	public boolean isCompletedInitLogin() 
	{
		return misCompletedFirstLogin;
	}

	/**
	 * Loads the player's own profile, then looks up the mid for that single member number and
	 * sends a JSON object with id, message_blocked, nickname, profile_image_url and, when found,
	 * mid.
	 */
	@Override
	public void localUser() {

		HSPMyProfile.loadMyProfile(new HSPMyProfile.HSPLoadMyProfileCB(){
		  	@Override
		  	public void onMyProfileLoad(final HSPMyProfile myProfile, HSPResult result){
		  		final int code = result.getCode();
		  		// The code sent to the game is the profile-load code; a failed mid lookup still
		  		// reports COMPLETE and only leaves out the mid key.
		  		if (result.isSuccess()) { //프로필 로드 성공
		  			List<Long> memberNos = new ArrayList<Long>();
		  			memberNos.add(myProfile.getMemberNo());

		  			HSPLine.queryMids(memberNos, new HSPLine.HSPQueryMidsCB() {

		  				@Override
		  				public void onMidsReceive(Map<Long, String> mids, HSPResult midsResult) 
		  				{
		  					JSONObject localUserInfo = new JSONObject();
		  					
							try {
								// Stores the member number before it is used as the lookup key
								// into mids.
								mMemberNo = myProfile.getMemberNo();
								localUserInfo.put("id", Long.toString(myProfile.getMemberNo()));
								localUserInfo.put("message_blocked", false);
								localUserInfo.put("nickname", myProfile.getNickname());
								localUserInfo.put("profile_image_url", myProfile.getProfileImageURL(true));

								if(mids != null && midsResult.isSuccess()) {
									if(mids.containsKey(mMemberNo)) {
										String mid = mids.get(mMemberNo);
										localUserInfo.put("mid", mid);
									}
								}
							} catch (Exception e) {
								Debug.error(e.getMessage());
							}
					
							final String res = localUserInfo.toString();

							gameActivity.getInstance().runOnGLThread(new Runnable() {
								@Override
								public void run() {
									Natives.onLocalUser(COMPLETE, 0, code, res);
								}
							});
		  				}
		  			}
		        );
			
		  		} else { //오류 발생
		  			gameActivity.getInstance().runOnGLThread(new Runnable() {
		  				@Override
		  				public void run() {
		  					Natives.onLocalUser(ERROR, 0, code, "");
		  				}
		  			});
		  			
		  		}
		  	}
		});
	}

	/**
	 * Starts the paged friend query at the current offset; friendCallBack requests further pages
	 * itself.
	 */
	@Override
	public void friends() 
	{
		HSPLine.queryLineFriends(mFriendsOffset, REQUEST_FRIEND_MAX, friendCallBack);
	}
	
	/**
	 * Pages are appended to mlineFriends; a page is requested while totalFriendCount is above
	 * offset plus 200. With 450 friends, offsets 0, 200 and 400 are fetched (450 > 200, 450 > 400,
	 * then 450 > 600 fails) and the merged list is sent once.
	 */
	private HSPLine.HSPQueryLineFriendsCB friendCallBack = new HSPLine.HSPQueryLineFriendsCB()
	{
		@Override
		public void onFriendsReceive(final List<HSPLineProfile> lineFriends, final int totalFriendCount, final HSPResult result) 
		{
			final int type = result.isSuccess() ? COMPLETE : ERROR;
			final int code = result.getCode();
			if(type != ERROR) 
			{
				//1. list 을 계속 만든다.
				for(HSPLineProfile lineProfile : lineFriends) 
				{
					mlineFriends.add(lineProfile);
				}
				
				//다음 요청할 Friends List가 남았다면 다시 호출, 아니면 정지
				if (totalFriendCount > (mFriendsOffset + REQUEST_FRIEND_MAX))
				{
					mFriendsOffset = mFriendsOffset + REQUEST_FRIEND_MAX;
					
					// Passes this same callback so the next page comes back through the same
					// paging logic.
					HSPLine.queryLineFriends(mFriendsOffset, REQUEST_FRIEND_MAX, this);
				}
				else
				{
					//2. app & 3rd 로 나눈다.
					JSONArray appFriendArray = new JSONArray();
					JSONArray friendArray = new JSONArray();
					for(HSPLineProfile lineProfile : mlineFriends) 
					{
						JSONObject fri = new JSONObject();
						try 
						{
							long memberNo = lineProfile.getMemberNo();
							
							fri.put("friend_nickname", lineProfile.getMid());
							fri.put("nickname", lineProfile.getDisplayName());
							fri.put("supported_device", true);
							fri.put("profile_image_url", lineProfile.getPhotoUrl(true));
							
							// A member number of -1 sorts the friend into friends_info with its
							// mid as id; any other value goes to app_friends_info with the number
							// as id.
							if (memberNo == -1) 
							{
								fri.put("id", lineProfile.getMid());
								friendArray.put(fri); //3rd Line Id
							} 
							else 
							{
								fri.put("id", Long.toString(memberNo));
								appFriendArray.put(fri); //App Game Id
							}
						} 
						catch (Exception e) 
						{
							Debug.error(e.getMessage());
						}
					}
					
					//3. JSON 으로 friend 정보를 만든다.
					JSONObject friendInfo = new JSONObject();
					
					try 
					{
						friendInfo.put("app_friends_info",  appFriendArray);
						friendInfo.put("friends_info",  friendArray);
					}
					catch(Exception e) 
					{
						Debug.error(e.getMessage());
					}
					
					final String res = friendInfo.toString();				
					
					//4. 데이터를 넘겨준다.
					mlineFriends.clear();
					mFriendsOffset = 0; //리스트를 가져올떄마다, offset을 초기화시킴
					gameActivity.getInstance().runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Natives.onFriends(type, 0, code, res);
						}
					});
				}
			}
			else
			{
				// A failed page drops any pages already gathered and sends no JSON.
				mlineFriends.clear();
				mFriendsOffset = 0; //리스트를 가져올때마다, offset을 초기화시킴
				gameActivity.getInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Natives.onFriends(type, 0, code, "");
					}
				});
			}
		}
	};

	/**
	 * Runs the user-prompted login on the main thread. Its callback configures LineNotice whatever
	 * the result, then on success marks the login, fetches the server URL once and sets
	 * misCompletedFirstLogin.
	 */
	@Override
	public void login() 
	{
		gameActivity.getInstance().runOnMainThread(new Runnable() 
		{
		      @Override
		      public void run() 
		      {
		    	  HSPCore.getInstance().login(mActivity, true /*userLoginRequest*/, new HSPCore.HSPLoginCB() 
		    	  {
		    		  @Override
		    		  	public void onLogin(HSPResult result, boolean isPlayable) 
		    		  	{
		    		  		final int type = result.isSuccess() ? COMPLETE : ERROR;
		    		  		final int code = result.getCode();
		    		  		final String res = result.getDetail();
		    		  		final int playable = isPlayable ? 1 : 0; 			 

		    		  		// Read from HSPCore even when the login failed, and used as the
		    		  		// LineNotice user id below.
		    		  		mMemberNo = HSPCore.getInstance().getMemberNo();
		    		  		LineNotice.init(mActivity);
		    		  		LineNotice.setNoticeListener(noticeListener);
		    		  		
		    		  		LineNoticeConfig.setAppId("LGPPP");
		    		  		
		    		  		if(isAlpha()) {
		    		  			LineNoticeConfig.setPhase(LineNoticePhase.REAL);
		    		  		} else {
		    		  			LineNoticeConfig.setPhase(LineNoticePhase.REAL);
		    		  		}
		    		  		
		    		  		LineNoticeConfig.setDomain(LineNoticeDomain.LINE3RD);
		    		  		LineNoticeConfig.setUserId(Long.toString(mMemberNo));
		    		  		Locale systemLocale = mActivity.getResources().getConfiguration().locale;
		    		  		// Only a Japanese system language selects Japanese and Japan; every
		    		  		// other language falls back to English and US.
		    		  		if(systemLocale.getLanguage().equals("ja")){
		    		  			LineNoticeConfig.setLanguage(LanguageUtil.getLanguageCode(Locale.JAPANESE));
		    		  			LineNoticeConfig.setCountry(LanguageUtil.getCountryCode(Locale.JAPAN));
		    		  		} else {
		    		  			LineNoticeConfig.setLanguage(LanguageUtil.getLanguageCode(Locale.ENGLISH));
		    		  			LineNoticeConfig.setCountry(LanguageUtil.getCountryCode(Locale.US));
		    		  		}
		    		  		LineNoticeConfig.setDefaultLanguage(LanguageUtil.getLanguageCode(Locale.JAPANESE));
		    		  		LineNoticeConfig.setMarketCode("googleplay");
		    		  		LineNoticeConfig.setIsNewly(false);
		    		  		LineNoticeConfig.setDebug(true);
		    		  		LineNoticeConfig.setExtras(new HashMap<String, Object>());
		    		  		
		    		  		LineNoticeConfig.setNotificationOrientation(Configuration.ORIENTATION_PORTRAIT);
		    		  		
		    		  		if (type == COMPLETE)
		    		  		{
		    		  			misLogin = true;
		    		  			// The URL is fetched only while still null, so a later login
		    		  			// reuses it; a failed fetch leaves it null to be retried next
		    		  			// time.
		    		  			if (mGameServerUrl == null)
		    		  			{
			    		  			try 
			    		  			{
										updateInfo();
									} 
			    		  			catch (Exception e) 
									{				
										mGameServerUrl = null;
										
										// Reports ERROR with the login's own code and detail and
										// returns, so the normal onLogin post below is skipped and
										// misCompletedFirstLogin stays false.
										gameActivity.getInstance().runOnGLThread(new Runnable() {
								  			@Override
								  			public void run() {
								  				Natives.onLogin(ERROR, playable, code, res);
								  			}
								  		});
										
										return;
									} 
		    		  			}
		    		  			misCompletedFirstLogin = true;
		    		  		}
		    		  		
		    		  		gameActivity.getInstance().runOnGLThread(new Runnable() {
	  			  	  			@Override
	  			  	  			public void run() {
	  			  	  				Natives.onLogin(type, playable, code, res);
	  			  	  			}
	  			  	  		});
		    		  	}
		    	  	}
		         	
		      	);
		      }
		      
		});	
	}
	
	/**
	 * Only clears the local flag; no HSPCore call is made.
	 */
	@Override
	public void logout() {
		misLogin = false;
		return;
	}

	/**
	 * Resets the account through HSPCore and clears misLogin whether or not the reset succeeded.
	 */
	@Override
	public void unregister() {
		HSPCore.getInstance().resetAccount(new HSPCore.HSPResetAccountCB() {
			@Override
			public void onAccountReset(HSPResult result) {
		  		final int type = result.isSuccess() ? COMPLETE : ERROR;
		  		final int code = result.getCode();
		  		final String res = result.getDetail();
		  		misLogin = false;
		  		gameActivity.getInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Natives.onUnregister(type, 0, code, res);
					}
				});
	    	}
	    });
	}

	/**
	 * Sends an app-link message to the single receiver mid given as id, with the caller's
	 * callback.
	 */
	public void message(final String id, final String message, final String shortcut, final String altText, final HSPLine.HSPSendAppLinkMessageCB callBack) {
		final List<String> receiverMids = new ArrayList<String>();
		receiverMids.add(id);
		
		HSPLine.sendAppLinkMessageWithMid(receiverMids, message, null, "", altText, shortcut, null, null, callBack);
	}
	
	/**
	 * flag chooses which Natives method gets the result: true for onMessage, false for
	 * onMessageCurPopup.
	 */
	void onMessage(final HSPResult result, final boolean flag) {
		Debug.warning("onMessage : " + result.getCode());
		final int type = result.isSuccess() ? COMPLETE : ERROR;
  		final int code = result.getCode();
  		final String res = result.getDetail();
		
		gameActivity.getInstance().runOnGLThread(new Runnable() {
			@Override
			public void run() {
				if (flag) {
					Natives.onMessage(type, 0, code, res);
				} else {
					Natives.onMessageCurPopup(type, 0, code, res);
				}
			}
		});
	}
	
	/**
	 * Same retry pattern as registerTimeline: on the login-required code it logs in without a
	 * prompt and sends once more, and the second result is always reported.
	 */
	public void message(final boolean flag, final String id, final String message, final String shortcut, final String altText) {
		// first try
		HSPLine.HSPSendAppLinkMessageCB firstCb = new HSPLine.HSPSendAppLinkMessageCB() {
			@Override
			public void onMessageSend(HSPResult result) {
				if(result.getCode() == 4105) { //로그인 필요
					HSPCore.HSPLoginCB loginCb = new HSPCore.HSPLoginCB() {
						@Override
						public void onLogin(HSPResult result, boolean isPlayable) {
							if(!result.isSuccess()) {
								onMessage(result, flag);
							} else {
								HSPLine.HSPSendAppLinkMessageCB secondCb = new HSPLine.HSPSendAppLinkMessageCB() {
									@Override
									public void onMessageSend(HSPResult result) {
										onMessage(result, flag);
									}
								};
								
								// login 성공하면, 2차 전송
								message(id, message, shortcut, altText, secondCb);
							}
						}
					};
					HSPCore.getInstance().login(mActivity, false, loginCb);
				} else {
					onMessage(result, flag);
				}
			}
		};
		message(id, message, shortcut, altText, firstCb);
		
	}
	@Override
	public void message(final String id, final String message, final String shortCut, final String altText) {
		message(true, id, message, shortCut, altText);
	}
	
	@Override
	public void messageCurPopup(final String id, final String message, final String shortCut, final String altText) {
		message(false, id, message, shortCut, altText);
	}
	
	@Override
	public void sendPaymentInfo(float price, String currency) {
	}
	
	/**
	 * Opens the URL in the SDK's webview screen through the weburl parameter.
	 */
	@Override
	public void openUrl(String url)
	{
		HSPUiUri uriWebview = HSPUiFactory.getUiUri("webview");
		uriWebview.setParameter("weburl", url);
		HSPUiLauncher.getInstance().launch(uriWebview);
	}
	
	/**
	 * Logs in again with a user prompt unless the core is still in its init state, and reports to
	 * Natives.onResume with status 1 in the code slot when the member number changed.
	 */
	@Override
	public void resume()
	{
		if (HSPCore.getInstance().getState() == HSPState.HSP_STATE_INIT) {
			return;
		}
		
		Debug.warning("onResume call");
		HSPCore.getInstance().login(this.mActivity, true, new HSPCore.HSPLoginCB() {
			@Override
			public void onLogin(HSPResult result, boolean isPlayable) {
				try {
					
					if (!result.isSuccess())
					{
						Debug.error("error Code: " + result.getCode());					
						
						final int code = result.getCode();						
						
						gameActivity.getInstance().runOnGLThread(new Runnable() {
							@Override
				  			public void run() {
								Natives.onResume(ERROR, 0, code, "");
							}
						});
						
						return;
					}
					
					int status = 0;
					long memberNo = HSPCore.getInstance().getMemberNo();
					// Example: stored 0 and a fresh member number such as 5 give status 1 and
					// store 5; equal numbers give 0.
					if (mMemberNo != memberNo){
						status = 1;
						mMemberNo = memberNo;
					}
					
					misLogin = true;
					if (mGameServerUrl == null)
					{
		  			try 
		  			{
							updateInfo();
						} 
		  			catch (Exception e) 
						{				
							mGameServerUrl = null;
							
							gameActivity.getInstance().runOnGLThread(new Runnable() {
					  			@Override
					  			public void run() {
					  				// Unlike login, the URL failure here is reported with code 0.
					  				Natives.onResume(ERROR, 0, 0, "");
					  			}
							});
							return;
						} 
					}
					final int s = status;
					gameActivity.getInstance().runOnGLThread(new Runnable() {
						@Override
			  			public void run() {
							Natives.onResume(COMPLETE, 0, s, "");
						}
					});
				} catch(Exception e) {
					Debug.error("onResume Exception : " + e.getMessage());
				}
			}
		});
	}
	
	@Override
	public void pause() 
	{
		// Suspends only while the core is online; in any other state pause does nothing.
		if(HSPCore.getInstance().getState() == HSPState.HSP_STATE_ONLINE) 
		{
			HSPCore.getInstance().suspend(new HSPCore.HSPSuspendCB()
	        {
				@Override
				public void onSuspend(HSPResult result) 
				{
					if(!result.isSuccess()) {
						Debug.error("suspend fail :" + result.getDetail());
					}
				}
	        });
	    }
	}
	
	/**
	 * Reads the alpha flag from the asset config, then the game server address; a null address
	 * throws, and callers turn that into an ERROR report.
	 */
	public void updateInfo() throws Exception {
		mAlpha = requestAlpha();
		mGameServerUrl = requestGameServerUrl();
		if (mGameServerUrl == null) 
		{
			throw new Exception("not gameserverurl");
		}
	}
	
	/**
	 * Asks the service properties for the address of the game server entry.
	 */
	public String requestGameServerUrl() 
	{
		HSPServiceProperties serviceProperties = HSPCore.getInstance().getServiceProperties();
		String gameServerUrl = serviceProperties.getServerAddress(HSPServiceProperties.HSPServerName.HSP_SERVERNAME_GAMESVR);
	   
		Debug.print("gameServerUrl :" +  gameServerUrl);
		return gameServerUrl;
	}
	
	/**
	 * Scans the asset XML for the first configuration element whose key is HSP_LAUNCHING_ZONE and
	 * returns true only when its value is ALPHA-LINEGAME, turning on debug mode too; without such
	 * an element it returns false.
	 */
	public boolean requestAlpha() throws Exception 
	{
		boolean alpha = false;

		InputStream is = gameActivity.getInstance().getResources().getAssets().open("HSPConfiguration.xml",AssetManager.ACCESS_BUFFER);
		XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = parserFactory.newPullParser();
		parser.setInput(new InputStreamReader(is, "UTF-8"));

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) 
		{
			// Checks the event type from the parser on each pass; eventType holds the same value,
			// as it is always assigned from parser.next().
			if( parser.getEventType() == XmlPullParser.START_TAG ) 
			{
				if( parser.getName().equals("configuration") ) 
				{
					if( parser.getAttributeValue(null, "key").equals("HSP_LAUNCHING_ZONE") ) 
					{
						if( parser.getAttributeValue(null, "value").equals("ALPHA-LINEGAME") ) 
						{
							Debug.setDebugMode(true);
							alpha = true;
						}
						else
						{
							alpha = false;
						}
						is.close();
						return alpha;
					}
				}
			}
			eventType = parser.next();
		}
		is.close();
		return alpha;
	}

	@Override
	public String getGameServerUrl() {
		return mGameServerUrl;
	}

	@Override
	public boolean isAlpha() {
		return mAlpha;
	}
	
	/**
	 * Adds six lifecycle listeners to HSPCore, storing each so unregisterListener can remove the
	 * same instances.
	 */
	public void registerListener()
	{
		mBeforeLoginListener = new HSPCore.HSPBeforeLoginListener() 
		{
			@Override
			public void onBeforeLogin() 
			{
				// BeforeLogin - 로그인 시도
				Debug.print("onBeforeLogin");
			}
		};
		HSPCore.getInstance().addBeforeLoginListener(mBeforeLoginListener);
	    
		mAfterLoginListener = new HSPCore.HSPAfterLoginListener() 
		{
			@Override
			public void onAfterLogin() 
			{
	        	// AfterLogin - 로그인 시도 후
				Debug.print("onAfterLogin");
			}
		};
		HSPCore.getInstance().addAfterLoginListener(mAfterLoginListener);
	    
	    mBeforeLogoutListener = new HSPCore.HSPBeforeLogoutListener() {
			@Override
			public void onBeforeLogout() {
				// BeforeLogout - 로그인 로그아웃 시도
				Debug.print("onBeforeLogout");
			}
	    };
	    HSPCore.getInstance().addBeforeLogoutListener(mBeforeLogoutListener);
	    
	    mAfterLogoutListener = new HSPCore.HSPAfterLogoutListener() {
			@Override
			public void onAfterLogout() {
				// AfterLogout - 로그인 로그아웃 시도 후
				Debug.print("onAfterLogout");
				// After a logout while logged in, resume() is started to log in again, then the
				// flag is cleared.
				if( misLogin == true)
				{
					resume();
					
					misLogin = false;
				}
				
			}
	    };
	    HSPCore.getInstance().addAfterLogoutListener(mAfterLogoutListener);
	    
	    mBeforeResetAccountListener = new HSPCore.HSPBeforeResetAccountListener() {
			@Override
			public void onBeforeResetAccount() {
				// BeforeResetAccount - 계정초기화 시도 전
				Debug.print("onBeforeResetAccount");
			}
	    };
	    HSPCore.getInstance().addBeforeResetAccountListener(mBeforeResetAccountListener);
	    
	    mAfterResetAccountListener = new HSPCore.HSPAfterResetAccountListener() {
			@Override
			public void onAfterResetAccount() {
				// AfterResetAccount - 계정초기화 시도 후
				Debug.print("onAfterResetAccount");
				// After an account reset while logged in, resume() is started to log in again,
				// then the flag is cleared.
				if( misLogin == true)    	
				{
					resume();
					
					misLogin = false;
				}
			}
		};
		HSPCore.getInstance().addAfterResetAccountListener(mAfterResetAccountListener);
			
	}
	
	/**
	 * Removes the listener instances stored by registerListener from HSPCore.
	 */
	public void unregisterListener()
	{
		HSPCore.getInstance().removeBeforeLoginListener(mBeforeLoginListener);
	    HSPCore.getInstance().removeAfterLoginListener(mAfterLoginListener);
	    HSPCore.getInstance().removeBeforeLogoutListener(mBeforeLogoutListener);
	    HSPCore.getInstance().removeAfterLogoutListener(mAfterLogoutListener);
	    HSPCore.getInstance().removeBeforeResetAccountListener(mBeforeResetAccountListener);
	    HSPCore.getInstance().removeAfterResetAccountListener(mAfterResetAccountListener);
	}
}
