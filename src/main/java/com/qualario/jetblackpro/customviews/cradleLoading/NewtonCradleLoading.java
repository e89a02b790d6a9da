/*
 * The constructor builds a fixed row of five equal CradleBall children and keeps references to the
 * first and last for the animation. The animation is a chain of RotateAnimations: each one swings
 * out and back, and when it ends it starts the next swing on the opposite ball. One call to start
 * therefore keeps the end balls swinging in turn.
 */
package com.qualario.jetblackpro.customviews.cradleLoading;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.utils.hardware.ConvertUtil;

/**
 * Loading indicator: a row of balls like a Newton's cradle. After start, the first ball swings
 * out to the left and back, then the last one to the right and back, in turn.
 */
public class NewtonCradleLoading extends LinearLayout {

    private static final int BALL_COUNT = 5;
    private static final long SWING_DURATION = 300;
    private static final float SWING_DEGREES = 30;

    private final CradleBall firstBall;
    private final CradleBall lastBall;

    public NewtonCradleLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Each ball is a 12 dp square, converted to pixels for the LayoutParams and cast down to
        // whole pixels.
        int size = (int) ConvertUtil.convertDpToPixel(context, 12);
        // The balls take cradleBallColor from this view's attributes, grey when it is not set.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CradleBall);
        int color = array.getColor(0, Color.GRAY);
        array.recycle();
        for (int i = 0; i < BALL_COUNT; i++) {
            CradleBall ball = new CradleBall(context);
            ball.setLoadingColor(color);
            addView(ball, new LayoutParams(size, size));
        }
        firstBall = (CradleBall) getChildAt(0);
        lastBall = (CradleBall) getChildAt(BALL_COUNT - 1);
    }

    public void start() {
        swing(firstBall, SWING_DEGREES);
    }

    /**
     * Swings the ball about a point above it and back; positive degrees move it to the left.
     */
    private void swing(final CradleBall ball, float degrees) {
        RotateAnimation animation = new RotateAnimation(0, degrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, -1f);
        animation.setDuration(SWING_DURATION);
        // One repeat in REVERSE mode plays the swing out and then back, so each swing takes twice
        // SWING_DURATION, 600 ms, before onAnimationEnd fires.
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (ball == firstBall) {
                    swing(lastBall, -SWING_DEGREES);
                } else {
                    swing(firstBall, SWING_DEGREES);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        ball.startAnimation(animation);
    }
}
