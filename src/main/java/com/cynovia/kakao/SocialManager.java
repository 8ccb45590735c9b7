/*
 * Contract for the social backend that Natives calls through getSocialInstance: login state,
 * account actions, messages, timeline posts, payment reports, web pages and activity results.
 */
package com.cynovia.kakao;

import android.app.Activity;
import android.content.Intent;

public interface SocialManager {
	boolean hasTockens();
	boolean isCompletedInitLogin();
	/**
	 * Takes the host activity and may throw any Exception.
	 */
	void init(Activity activity) throws Exception;
	void login();
	void resume();
	void localUser();
	void friends();
	void logout();
	void unregister();
	void pause();
	void message(String id, String message, String shortCut, String altText);
	void messageCurPopup(String id, String message, String shortCut, String altText);
	void notice();
	void help();
	void terms(int iCashRule);
	/**
	 * Amount comes first, then currency, the reverse of Natives.sendPaymentInfo.
	 */
	void sendPaymentInfo(float purchaseAmount,String currency);
	void openUrl(String url);
	void registerTimeline(long templateId, String comment, String title, String text, String thumnail);
	void onActivityResult(int requestCode, int resultCode, Intent data);
	String getUserId();
	boolean isAlpha();
	String getGameServerUrl();
}
