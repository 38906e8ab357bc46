/*
 * Starts one-shot view animations (scale, fade, slide and a rect-to-rect zoom) plus two
 * hand-stepped effects that change colours or image matrices frame by frame. Most helpers build an
 * Animation in RELATIVE_TO_SELF units, set the duration and an optional listener, and start it on
 * the view. The "AndHide" variants set the view GONE when the animation ends. The colour fades
 * chain themselves through postDelayed every 17 ms. animateMatrix runs its own thread and posts
 * each frame through the Activity, using the view's lock so only one matrix animation runs at a
 * time.
 */
package im.xinda.youdu.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import im.xinda.youdu.ui.widget.AdjustSelfImageView;

public class ViewAnimations {

    public static void scaleIn(View view) {
        scaleIn(view, 200);
    }

    /**
     * Grows the view from zero to full size about its centre over the given milliseconds.
     */
    public static void scaleIn(View view, long duration) {
        scaleTo(view, 0, 1, duration);
    }

    /**
     * Zooms a view between viewRect and the area its drawable fills when fitted inside imageRect.
     * The pivot is given as a fraction of imageRect's size, so the view is taken to occupy
     * imageRect. The forward direction grows from viewRect to full size; inverse shrinks back to
     * it.
     */
    public static void animateRectTransition(final View view,
                                             final Rect viewRect,
                                             final Rect imageRect,
                                             int drawableWidth,
                                             int drawableHeight,
                                             final long duration,
                                             final boolean inverse,
                                             final AnimationListener animationListener) {
        final int mWidth = viewRect.right - viewRect.left;
        final int mHeight = viewRect.bottom - viewRect.top;
        final int mTargetWidth = imageRect.right - imageRect.left;
        final int mTargetHeight = imageRect.bottom - imageRect.top;
        // An unknown drawable size is treated as a square of the target width, which gives an
        // aspect ratio of 1.
        if (drawableWidth == 0 || drawableHeight == 0) {
            drawableHeight = mTargetWidth;
            drawableWidth = mTargetWidth;
        }
        final float width_Height = drawableWidth * 1.0f / drawableHeight;
        final PointF mCenter = new PointF();
        int imageStartWidth, imageStartHeight;
        // Compares aspect ratios by cross-multiplying. Example: a 100x200 drawable in a 300x300
        // target gives 30000 < 60000, so height fills at 300, width is 150, and the fitted image
        // starts 75 px from the left.
        if (drawableWidth * mTargetHeight < drawableHeight * mTargetWidth) {
            // height fill
            imageStartHeight = mTargetHeight;
            imageStartWidth = (int) (width_Height * imageStartHeight);
            mCenter.set((mTargetWidth - imageStartWidth) / 2.0f, 0);
        } else {
            // width fill
            imageStartWidth = mTargetWidth;
            imageStartHeight = (int) (imageStartWidth / width_Height);
            mCenter.set(0, (mTargetHeight - imageStartHeight) / 2.0f);
        }

        final float h2P, w2P, startMarginPercentX, startMarginPercentY;
        // h2P and w2P are view size over fitted size, the scale at which the fitted image matches
        // viewRect. Example: a 50 px wide viewRect over a 150 px fitted width gives 1/3.
        h2P = mHeight * 1.0f / imageStartHeight;
        w2P = mWidth * 1.0f / imageStartWidth;
        // The pivot p solves p + s*(c - p) = viewRect.left, where c is the fitted image's left
        // edge and s is w2P, so scaling about p puts that edge on viewRect. p is then divided by
        // the target width to give a RELATIVE_TO_SELF fraction. The same holds for Y with top and
        // h2P.
        startMarginPercentX = (viewRect.left - mCenter.x * w2P) / (1.0f - w2P) / mTargetWidth;
        startMarginPercentY = (viewRect.top - mCenter.y * h2P) / (1.0f - h2P) / mTargetHeight;

        Animation anim;
        if (!inverse) {
            anim = new ScaleAnimation(
                    w2P,
                    1,
                    h2P,
                    1,
                    ScaleAnimation.RELATIVE_TO_SELF,
                    startMarginPercentX,
                    ScaleAnimation.RELATIVE_TO_SELF,
                    startMarginPercentY);
        } else {
            anim = new ScaleAnimation(
                    1,
                    w2P,
                    1,
                    h2P,
                    ScaleAnimation.RELATIVE_TO_SELF,
                    startMarginPercentX,
                    ScaleAnimation.RELATIVE_TO_SELF,
                    startMarginPercentY);
        }
        anim.setDuration(duration);
        anim.setAnimationListener(animationListener);
        view.startAnimation(anim);
    }

    public static void shrinkAndFade(View view, long duration, AnimationListener animationListener) {
        // true makes the scale and the alpha share the set's interpolator, and the set's duration
        // applies to both.
        AnimationSet set = new AnimationSet(true);
        Animation animation = new ScaleAnimation(
                1f, .6f, // Start and end values for the X axis scaling
                1f, .6f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, .5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, .5f); // Pivot point of Y scaling
        set.addAnimation(animation);

        // Fades to 40% opacity, not to invisible.
        Animation alpha = new AlphaAnimation(1.0f, 0.4f);

        set.addAnimation(alpha);
        set.setDuration(duration);
        set.setAnimationListener(animationListener);
        // With fillAfter left at its default, the view returns to full size and opacity when the
        // set ends, unless the listener changes it.
        view.startAnimation(set);
    }

    public static void scaleTo(View view, float sourceScale, float targetScale, long duration) {
        Animation animation = new ScaleAnimation(
                sourceScale, targetScale,
                sourceScale, targetScale,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f
        );
        animation.setDuration(duration);
        view.startAnimation(animation);
    }

    /**
     * Applies the start colour at once, then fades in duration/17 steps about 17 ms apart. The
     * cast binds before the division, and a duration under 17 ms gives zero steps, which leaves
     * the start colour.
     */
    public static void colorFilterFade(ImageView view, int start, int end, long duration) {
        view.setColorFilter(start);
        colorFilterFadeSteps(view, start, end, (int) duration / 17);
    }

    public static void colorFilterFadeSteps(ImageView view, int start, int end, int steps) {
        if (steps != 0) {
            int a, r, g, b;
            // Each step covers 1/steps of the remaining gap, so the fade is linear and the last
            // step (steps = 1) lands exactly on end. Example: alpha 0 to 255 over 3 steps gives
            // 85, 170, then 255.
            a = Color.alpha(end) - (Color.alpha(end) - Color.alpha(start)) * (steps - 1) / steps;
            r = Color.red(end) - (Color.red(end) - Color.red(start)) * (steps - 1) / steps;
            g = Color.green(end) - (Color.green(end) - Color.green(start)) * (steps - 1) / steps;
            b = Color.blue(end) - (Color.blue(end) - Color.blue(start)) * (steps - 1) / steps;
            final int color = Color.argb(a, r, g, b);
            if (view != null) {
                // Each step posts the next one on the view's handler, and the chain stops once
                // steps reaches zero.
                view.postDelayed(() -> {
                    view.setColorFilter(color);
                    colorFilterFadeSteps(view, color, end, steps - 1);
                }, 17);
            }
        }
    }

    /**
     * Same stepped fade as colorFilterFade, applied to the background colour instead of a colour
     * filter.
     */
    public static void backgroundFade(View view, int start, int end, long duration) {
        view.setBackgroundColor(start);
        backgroundFadeSteps(view, start, end, (int) duration / 17);
    }

    public static void backgroundFadeSteps(View view, int start, int end, int steps) {
        if (steps != 0) {
            int a, r, g, b;
            a = Color.alpha(end) - (Color.alpha(end) - Color.alpha(start)) * (steps - 1) / steps;
            r = Color.red(end) - (Color.red(end) - Color.red(start)) * (steps - 1) / steps;
            g = Color.green(end) - (Color.green(end) - Color.green(start)) * (steps - 1) / steps;
            b = Color.blue(end) - (Color.blue(end) - Color.blue(start)) * (steps - 1) / steps;
            final int color = Color.argb(a, r, g, b);
            if (view != null) {
                view.postDelayed(() -> {
                    view.setBackgroundColor(color);
                    backgroundFadeSteps(view, color, end, steps - 1);
                }, 17);
            }
        }
    }

    public static void fadeIn(View view, long duration) {
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(duration);
        view.startAnimation(animation);
    }

    public static void fadeInWithListener(View view, long duration, AnimationListener animationListener) {
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(duration);
        animation.setAnimationListener(animationListener);
        view.startAnimation(animation);
    }

    public static void fadeOutWithListener(View view, long duration, AnimationListener animationListener) {
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(duration);
        animation.setAnimationListener(animationListener);
        view.startAnimation(animation);
    }

    /**
     * Sets GONE when the animation ends so the view stays hidden rather than snapping back to full
     * opacity.
     */
    public static void fadeOutAndHide(final View view, long duration) {
        fadeOutWithListener(view, duration, new AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }
        });
    }

    public static void slideInFromBottom(View view, long duration) {
        // Starts one full own height below its place and slides up into it.
        Animation slideInFromBottom = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideInFromBottom.setDuration(duration);
        view.startAnimation(slideInFromBottom);
    }

    /**
     * slideOutToBottom already sets the view GONE at the end, so this only delegates to it.
     */
    public static void slideOutToBottomAndHide(View view, long duration) {
        slideOutToBottom(view, duration);
    }

    public static void animateIn(View view, long duration) {
        fadeIn(view, duration);
    }

    public static void animateOut(View view, long duration, AnimationListener animationListener) {
        fadeOutWithListener(view, duration, animationListener);
    }

    /**
     * Slides down by its own height, then sets GONE so the view does not reappear in place.
     */
    public static void slideOutToBottom(final View view, long duration) {
        view.setFocusable(true);
        Animation slideDown = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        slideDown.setDuration(duration);
        slideDown.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(slideDown);
    }

    public static void slideInFromTop(final View view, long duration) {
        // Made visible first so the view is drawn while it slides in from one height above.
        view.setVisibility(View.VISIBLE);
        Animation slideDown = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideDown.setDuration(duration);
        view.startAnimation(slideDown);
    }

    public static void slideOutToTop(final View view, long duration, AnimationListener animationListener) {
        view.setFocusable(true);
        Animation slideUp = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
        slideUp.setDuration(duration);
        slideUp.setAnimationListener(animationListener);
        view.startAnimation(slideUp);
    }

    /**
     * Same as slideOutToTop, with a listener that sets the view GONE once it has left.
     */
    public static void slideOutToTopAndHide(final View view, long duration) {
        slideOutToTop(view, duration, new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public static void slideInFromRight(final View view, long duration) {
        // Made visible, then starts one full own width to the right and slides into place.
        view.setVisibility(View.VISIBLE);
        Animation slideRight = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideRight.setDuration(duration);
        view.startAnimation(slideRight);
    }

    public static void slideOutToRight(final View view, long duration, AnimationListener animationListener) {
        // The view stays visible during the slide; any hiding is left to the listener, as
        // slideOutToRightAndHide does.
        view.setVisibility(View.VISIBLE);
        Animation slideRight = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideRight.setDuration(duration);
        slideRight.setAnimationListener(animationListener);
        view.startAnimation(slideRight);
    }

    public static void slideOutToRightAndHide(final View view, long duration) {
        slideOutToRight(view, duration, new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });
    }

    // Moves the image matrix from sourceM to targetM in 10 steps on a background thread
    public static void animateMatrix(final Context context, final ImageView view, Matrix sourceM, Matrix targetM) {
        // The view must be an AdjustSelfImageView and the context an Activity, or the casts fail.
        // While the lock is held a second call returns at once, and the lock is released only
        // after the tenth frame.
        if (!((AdjustSelfImageView) view).isLocked()) {
            ((AdjustSelfImageView) view).setLock(true);
            float[] sourceScale = new float[9];
            sourceM.getValues(sourceScale);
            float[] targetScale = new float[9];
            targetM.getValues(targetScale);
            float[] deltaScale = new float[9];
            for (int i = 0; i < 9; i++) {
                // Each of the nine matrix entries gets a tenth of its change. Frame i uses source
                // + i*delta, so frame 10 reaches the target up to float rounding. Example: an
                // entry moving from 1.0 to 2.0 goes 1.1, 1.2 … 2.0.
                deltaScale[i] = (targetScale[i] - sourceScale[i]) * 1 / 10;
            }

            // Frames are computed off the UI thread with a 16 ms sleep between them, about 160 ms
            // in total. Each matrix is applied through runOnUiThread because views may only be
            // changed on the UI thread.
            new Thread(() -> {
                for (int i = 1; i <= 10; i++) {
                    float[] tempScale = new float[9];
                    for (int j = 0; j < 9; j++) {
                        tempScale[j] = sourceScale[j] + deltaScale[j] * i;
                    }
                    // A fresh Matrix per frame keeps a frame that is still queued from being
                    // changed by the next one.
                    final Matrix matrix = new Matrix();
                    matrix.setValues(tempScale);
                    ((Activity) context).runOnUiThread(() -> view.setImageMatrix(matrix));
                    try {
                        Thread.sleep(16);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                ((AdjustSelfImageView) view).setLock(false);
            }).start();
        }
    }
}
