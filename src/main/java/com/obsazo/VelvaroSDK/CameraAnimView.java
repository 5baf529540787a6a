/*
 * Draws the scanning overlay from an inflated layout. After the first layout pass it builds three
 * looping animator sets, one each for the girl, hand and check images, since their positions
 * depend on measured sizes. A frame animation on the target image is reset by resetAnimation and
 * started by successScan, which AndroidBridge calls when the camera starts and when a code is
 * found. The loops pause while the view is off its window and resume when it is reattached.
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

public class CameraAnimView extends RelativeLayout {

  /**
   * Each view is read through get() and skipped if it is null.
   */
  WeakReference<ImageView> refIvGirl;
  WeakReference<ImageView> refIvHand;
  WeakReference<ImageView> refIvCheck;
  WeakReference<ImageView> refIvBackground;
  WeakReference<ImageView> refIvAnim;
  /** The looping sets: paused while the view is off its window, so they don't run on unseen. */
  private final List<AnimatorSet> loops = new ArrayList<>();

  public CameraAnimView(Context context) {
    super(context);
    // The layout's children are added to this view, so the lookups below find them.
    inflate(getContext(), R.layout.activity_main, this);

    ImageView ivGirl = findViewById(com.eltelor.MLPegWorldENTERPRISE.R.id.iv_anim_girl);
    ImageView ivHand = findViewById(com.eltelor.MLPegWorldENTERPRISE.R.id.iv_anim_hand);
    ImageView ivCheck = findViewById(com.eltelor.MLPegWorldENTERPRISE.R.id.iv_anim_check);
    ImageView ivBackground = findViewById(com.eltelor.MLPegWorldENTERPRISE.R.id.iv_anim_bg);
    ImageView ivAnim = findViewById(com.eltelor.MLPegWorldENTERPRISE.R.id.iv_target);
    refIvGirl = new WeakReference<>(ivGirl);
    refIvHand = new WeakReference<>(ivHand);
    refIvCheck = new WeakReference<>(ivCheck);
    refIvBackground = new WeakReference<>(ivBackground);
    refIvAnim = new WeakReference<>(ivAnim);

    // The listener removes itself on its first call, so the animations are built once.
    getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @SuppressWarnings("deprecation")
      @Override
      public void onGlobalLayout() {
        // Positions are only known after the first layout pass
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
        addAnimations();
      }
    });
  }

  private void addAnimations() {
    addGirlAnimations();
    addHandAnimations();
    addCheckAnimations();
  }

  private void addGirlAnimations() {
    ImageView ivGirl = refIvGirl.get();
    ImageView ivBackground = refIvBackground.get();

    if (ivGirl != null && ivBackground != null) {
      // getHeight is an int, so the halves and quarters are whole numbers; background y 100,
      // height 800 and girl height 400 give yStart 900 and yEnd 100 + 400 - 100 = 400.
      float yStart = ivBackground.getY() + ivBackground.getHeight();
      float yEnd = ivBackground.getY() + ivBackground.getHeight() / 2 - ivGirl.getHeight() / 4;
      float x = ivGirl.getX();

      ivGirl.setY(yStart);

      ObjectAnimator moveIn = ObjectAnimator.ofFloat(ivGirl, "y", yStart, yEnd).setDuration(1000);
      ObjectAnimator moveOut = ObjectAnimator.ofFloat(ivGirl, "y", yEnd, yStart).setDuration(1000);
      // The x-to-x animators only add pauses, which makes one cycle 1000 + 1000 + 4000 + 1000 =
      // 7000 ms.
      ObjectAnimator wait = ObjectAnimator.ofFloat(ivGirl, "x", x, x).setDuration(1000);
      ObjectAnimator wait2 = ObjectAnimator.ofFloat(ivGirl, "x", x, x).setDuration(4000);
      AnimatorSet animatorSet = new AnimatorSet();
      animatorSet.playSequentially(wait, moveIn, wait2, moveOut);
      animatorSet.setInterpolator(new LinearInterpolator());
      animatorSet.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          // Restarting the set on end makes it loop while the view is on its window.
          animation.start();
        }
      });
      loops.add(animatorSet);
      animatorSet.start();
    }

  }

  private void addHandAnimations() {
    ImageView ivHand = refIvHand.get();
    ImageView ivBackground = refIvBackground.get();

    if (ivHand != null && ivBackground != null) {
      // The hand starts fully off the left edge; for a width of 200, x moves from -200 to -70, so
      // 65% of it shows.
      float xStart = -ivHand.getWidth();
      float xEnd = -ivHand.getWidth() * 0.35f;
      float y = ivBackground.getY() + ivHand.getHeight() * 0.25f;

      ivHand.setX(xStart);
      ivHand.setY(y);

      ObjectAnimator moveIn = ObjectAnimator.ofFloat(ivHand, "x", xStart, xEnd).setDuration(1000);
      ObjectAnimator moveOut = ObjectAnimator.ofFloat(ivHand, "x", xEnd, xStart).setDuration(1000);
      // The pauses make one cycle 2000 + 1000 + 3000 + 1000 = 7000 ms, the same as the girl loop.
      ObjectAnimator wait = ObjectAnimator.ofFloat(ivHand, "y", y, y).setDuration(2000);
      ObjectAnimator wait2 = ObjectAnimator.ofFloat(ivHand, "y", y, y).setDuration(3000);
      AnimatorSet animatorSet = new AnimatorSet();
      animatorSet.playSequentially(wait, moveIn, wait2, moveOut);
      animatorSet.setInterpolator(new LinearInterpolator());
      animatorSet.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          animation.start();
        }
      });
      loops.add(animatorSet);
      animatorSet.start();
    }
  }

  private void addCheckAnimations() {
    ImageView ivCheck = refIvCheck.get();

    if (ivCheck != null) {
      // Starts invisible; one cycle is 3000 + 500 + 2000 + 500 + 1000 = 7000 ms, the same length
      // as the other two loops.
      ivCheck.setAlpha(0.f);
      float y = ivCheck.getY();

      ObjectAnimator moveIn = ObjectAnimator.ofFloat(ivCheck, "alpha", 0.f, 1.f).setDuration(500);
      ObjectAnimator moveOut = ObjectAnimator.ofFloat(ivCheck, "alpha", 1.f, 0.f).setDuration(500);
      ObjectAnimator wait = ObjectAnimator.ofFloat(ivCheck, "y", y, y).setDuration(3000);
      ObjectAnimator wait2 = ObjectAnimator.ofFloat(ivCheck, "y", y, y).setDuration(2000);
      ObjectAnimator wait3 = ObjectAnimator.ofFloat(ivCheck, "y", y, y).setDuration(1000);
      AnimatorSet animatorSet = new AnimatorSet();
      animatorSet.playSequentially(wait, moveIn, wait2, moveOut, wait3);
      animatorSet.setInterpolator(new LinearInterpolator());
      animatorSet.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          animation.start();
        }
      });
      loops.add(animatorSet);
      animatorSet.start();
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Continues each loop from where onDetachedFromWindow paused it.
    for (AnimatorSet loop : loops) loop.resume();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    for (AnimatorSet loop : loops) loop.pause();
  }

  /**
   * The target image's background must be an AnimationDrawable, or the cast throws; it is stopped
   * and set back to frame 0.
   */
  public void resetAnimation() {
    if (refIvAnim != null) {
      ImageView img = refIvAnim.get();
      if (img != null) {
        AnimationDrawable frameAnimation = (AnimationDrawable) img.getBackground();
        frameAnimation.stop();
        frameAnimation.selectDrawable(0);
      }
    }
  }

  /**
   * Plays the frame animation from its current frame, which resetAnimation sets to frame 0 when
   * the camera starts.
   */
  public void successScan() {
    ImageView img = refIvAnim.get();
    if (img != null) {
      AnimationDrawable frameAnimation = (AnimationDrawable) img.getBackground();
      frameAnimation.start();
    }
  }
}
