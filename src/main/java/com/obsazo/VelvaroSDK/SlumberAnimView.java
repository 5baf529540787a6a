/*
 * A layout that inflates a set of image views and, after its first layout pass, starts three
 * endless animator loops: a flyer image slides up from below the background and back, a second
 * hand image does the same, and a check image fades in and out. Positions are read only after
 * layout because they come from measured sizes. Each loop is kept in a list so it is paused when
 * the view leaves its window and resumed when it returns. resetAnimation and successScan
 * separately stop and rewind, or start, the frame animation set as the target image's background.
 */
package com.obsazo.VelvaroSDK;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prime31.InAppBilling.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SlumberAnimView extends RelativeLayout {

	/**
	 * Each child image is held weakly; every method reads it with get() and skips its work when
	 * the reference comes back null.
	 */
	WeakReference<ImageView> refIvGirl;
	WeakReference<ImageView> refIvFlyer;
	WeakReference<ImageView> refIvHand;
	WeakReference<ImageView> refIvHandSlumber;
	WeakReference<ImageView> refIvCheck;
	WeakReference<ImageView> refIvBackground;
	WeakReference<ImageView> refIvAnim;
	// The looping sets: paused while the view is off its window, so they don't run on unseen.
	private final List<AnimatorSet> loops = new ArrayList<AnimatorSet>();

	public SlumberAnimView(Context context) {
		super(context);

		inflate(getContext(), R.layout.activity_main, this);
		final ImageView ivGirl = findViewById(com.eltelor.MLPegWorldENTERPRISE.R.id.iv_anim_girl);
		final ImageView ivFlyer = findViewById(com.eltelor.MLPegWorldENTERPRISE.R.id.iv_anim_flyer);
		final ImageView ivHand = findViewById(com.eltelor.MLPegWorldENTERPRISE.R.id.iv_anim_hand);
		final ImageView ivHandSlumber = findViewById(com.eltelor.MLPegWorldENTERPRISE.R.id.iv_anim_hand_slumber);
		final ImageView ivCheck = findViewById(com.eltelor.MLPegWorldENTERPRISE.R.id.iv_anim_check);
		final ImageView ivBackground = findViewById(com.eltelor.MLPegWorldENTERPRISE.R.id.iv_anim_bg);
		final ImageView ivAnim = findViewById(com.eltelor.MLPegWorldENTERPRISE.R.id.iv_target);

		refIvGirl = new WeakReference<ImageView>(ivGirl);
		refIvFlyer = new WeakReference<ImageView>(ivFlyer);
		refIvHand = new WeakReference<ImageView>(ivHand);
		refIvHandSlumber = new WeakReference<ImageView>(ivHandSlumber);
		refIvCheck = new WeakReference<ImageView>(ivCheck);
		refIvBackground = new WeakReference<ImageView>(ivBackground);
		refIvAnim = new WeakReference<ImageView>(ivAnim);


		/*
		 * We need to wait until the view is completely laid out before animations can be calculated and added
		 * */
		this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Removing the listener first limits the animations to one setup; otherwise every
				// later layout pass would start and store another copy of all three loops.
				SlumberAnimView.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				addAnimations();
			}
		});

	}


	private void addAnimations(){
		addFlyerAnimations(); 
		addHandAnimations();
		addCheckAnimations();
	}

	private void addFlyerAnimations(){

		ImageView ivFlyer = refIvFlyer.get();
		ImageView ivBackground = refIvBackground.get();
		ImageView ivGirl = refIvGirl.get();
		ImageView ivHand = refIvHand.get();


		if(ivFlyer != null && ivBackground != null){
			// yStart is the background's bottom edge and yEnd its top, e.g. a background at y 100
			// with height 600 gives 700 and 100; xPosition right-aligns the flyer, e.g. x 0, width
			// 400 and flyer width 120 give 280.
			float yStart = ivBackground.getY()+ivBackground.getHeight();
			float yEnd = ivBackground.getY();
			float xPosition = ivBackground.getX()+ivBackground.getWidth()-ivFlyer.getWidth();

			ivFlyer.setY(yStart);
			// The girl and hand images are only moved below the background here; no animator here
			// moves them.
			ivGirl.setY(yStart);
			ivHand.setY(yStart);

			ObjectAnimator flyerIn = ObjectAnimator.ofFloat(ivFlyer, "y", yStart, yEnd).setDuration(1000);
			ObjectAnimator flyerOut = ObjectAnimator.ofFloat(ivFlyer, "y", yEnd, yStart).setDuration(1000);
			// Animating x from xPosition to xPosition changes nothing on screen, so these act as
			// pauses inside the sequence: 1 s wait, 1 s up, 4 s hold, 1 s down, a 7 s cycle.
			ObjectAnimator wait = ObjectAnimator.ofFloat(ivFlyer, "x", xPosition, xPosition).setDuration(1000);
			ObjectAnimator wait2 = ObjectAnimator.ofFloat(ivFlyer, "x", xPosition, xPosition).setDuration(4000);

			AnimatorSet set = new AnimatorSet();
			set.playSequentially(wait, flyerIn, wait2, flyerOut);
			set.setInterpolator(new LinearInterpolator());
			set.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Restarting the set when it ends makes the sequence loop while the view is on
					// its window.
					animation.start();
				}
			});
			// Storing the set in loops lets the window attach and detach callbacks pause and
			// resume it.
			loops.add(set);
			set.start();
		}
	}

	private void addHandAnimations(){

		ImageView ivHand = refIvHandSlumber.get();
		ImageView ivBackground = refIvBackground.get();

		if(ivHand != null && ivBackground != null){
			float yStart = ivBackground.getY()+ivBackground.getHeight();
			float yEnd = ivBackground.getY();
			float xPosition = ivBackground.getX()+ivBackground.getWidth()-ivHand.getWidth();

			ivHand.setX(xPosition);
			ivHand.setY(yStart);

			ObjectAnimator handIn = ObjectAnimator.ofFloat(ivHand, "y", yStart, yEnd).setDuration(1000);
			ObjectAnimator handOut = ObjectAnimator.ofFloat(ivHand, "y", yEnd, yStart).setDuration(1000);
			// Same shape as the flyer loop with a 2 s wait, 1 s up, 3 s hold and 1 s down, also 7
			// s, so this image rises one second after the flyer has fully risen.
			ObjectAnimator wait = ObjectAnimator.ofFloat(ivHand, "x", xPosition, xPosition).setDuration(2000);
			ObjectAnimator wait2 = ObjectAnimator.ofFloat(ivHand, "x", xPosition, xPosition).setDuration(3000);

			AnimatorSet set = new AnimatorSet();
			set.playSequentially(wait, handIn, wait2, handOut);
			set.setInterpolator(new LinearInterpolator());
			set.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					animation.start();
				}
			});
			loops.add(set);
			set.start();
		}
	}

	private void addCheckAnimations(){

		ImageView ivCheck = refIvCheck.get();

		if(ivCheck != null){
			// Alpha starts at 0 so the check stays hidden through the first 3 s wait.
			ivCheck.setAlpha(0);

			float yPosition = ivCheck.getY();

			ObjectAnimator checkIn = ObjectAnimator.ofFloat(ivCheck, "alpha", 0, 1f).setDuration(500);
			ObjectAnimator checkOut = ObjectAnimator.ofFloat(ivCheck, "alpha", 1f, 0).setDuration(500);
			ObjectAnimator wait = ObjectAnimator.ofFloat(ivCheck, "y", yPosition, yPosition).setDuration(3000);
			ObjectAnimator wait2 = ObjectAnimator.ofFloat(ivCheck, "y", yPosition, yPosition).setDuration(2000);
			// The sequence is 3 s wait, 0.5 s fade in, 2 s hold, 0.5 s fade out and 1 s wait,
			// again 7 s, matching the other two loops.
			ObjectAnimator wait3 = ObjectAnimator.ofFloat(ivCheck, "y", yPosition, yPosition).setDuration(1000);

			AnimatorSet set = new AnimatorSet();
			set.playSequentially(wait, checkIn, wait2, checkOut, wait3);
			set.setInterpolator(new LinearInterpolator());
			set.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					animation.start();
				}

			});

			loops.add(set);
			set.start();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// On the first attach the list is still empty because loops are added only after layout.
		for (AnimatorSet loop : loops) loop.resume();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		for (AnimatorSet loop : loops) loop.pause();
	}

	public void resetAnimation(){
		if(refIvAnim != null){
			ImageView img = refIvAnim.get();
			if(img != null){
				// The cast requires the target's background to be an AnimationDrawable;
				// selectDrawable(0) after stop rewinds it to its first frame.
				AnimationDrawable frameAnimation = (AnimationDrawable) img.getBackground();
				frameAnimation.stop();
				frameAnimation.selectDrawable(0);
			}
		}
	}

	public void successScan(){
		ImageView img = refIvAnim.get();

		if(img != null){
			AnimationDrawable frameAnimation = (AnimationDrawable) img.getBackground();
			// Playback resumes from the current frame, which is the first one after
			// resetAnimation.
			frameAnimation.start();			
		}
	}
}
