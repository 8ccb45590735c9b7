/*
 * Shows a loading screen made of a background image, a text image and a four-frame looping
 * animation, each placed at absolute coordinates the caller gives. The constructor builds the
 * views and the animation once. start clears any earlier display, adds the three views and starts
 * the animation; stop halts the animation and removes the views. start can therefore be called
 * again with new positions.
 */
package com.cynovia.util;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import jp.quatenex.SJLGPPP.R;

public class LoadingLayout extends AbsoluteLayout {
	
	ImageView imgViewBg = null;
	ImageView imgViewTxt = null;
	ImageView imgViewCat = null;
	
	private AnimationDrawable mAnimationDrawable = null;
	
	public LoadingLayout(Context cont) {
		super(cont);

		mAnimationDrawable = new AnimationDrawable();
		// Not one-shot, so the frames loop until stop; at 200 ms per frame a full cycle takes 800
		// ms.
		mAnimationDrawable.setOneShot(false);
		
		int duration =200;  
		Drawable drawable =getResources().getDrawable(R.drawable.loading_1);   
		mAnimationDrawable.addFrame(drawable, duration);  
		drawable =getResources().getDrawable(R.drawable.loading_2);    
		mAnimationDrawable.addFrame(drawable, duration);  
		drawable =getResources().getDrawable(R.drawable.loading_3);    
		mAnimationDrawable.addFrame(drawable, duration);  
		drawable =getResources().getDrawable(R.drawable.loading_4);    
		mAnimationDrawable.addFrame(drawable, duration);   
		
		imgViewBg = new ImageView(cont);
		imgViewBg.setImageResource(R.drawable.loading_short_02);
		imgViewTxt = new ImageView(cont);
		imgViewTxt.setImageResource(R.drawable.loading_txt);

		imgViewCat = new ImageView(cont);
		// Used as a background, so the frames stretch to the view's layout size.
		imgViewCat.setBackgroundDrawable(mAnimationDrawable);
	}
	
	public void start(Context cont, int bgX, int bgY, int bgWidth, int bgHeight, int catX, int catY, int catWidth, int catHeight, int txtX, int txtY, int txtWidth, int txtHeight) {
		// Removing earlier children first is required: adding an ImageView that still has a parent
		// throws IllegalStateException.
		stop();
		
		addView(imgViewBg, new AbsoluteLayout.LayoutParams(bgWidth, bgHeight, bgX, bgY));
		addView(imgViewCat, new AbsoluteLayout.LayoutParams(catWidth, catHeight, catX, catY));
		// Later children draw on top, so the text covers the animation, which covers the
		// background.
		addView(imgViewTxt, new AbsoluteLayout.LayoutParams(txtWidth, txtHeight, txtX, txtY));
		
		send();
	}

	public void stop() {
		mAnimationDrawable.stop();
		removeAllViews();
	}
	
	@SuppressWarnings("deprecation")
	void send() {
		
		mAnimationDrawable.start();
	}
}
