/*
 * Draws one anti-aliased filled circle. Its fill colour comes from the first entry of the
 * CradleBall styleable in XML, or is white when that entry is absent, and setLoadingColor can
 * change it later. onSizeChanged caches the view size and onDraw reads it, so the circle follows
 * the last layout pass.
 */
package com.qualario.jetblackpro.customviews.cradleLoading;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.qualario.jetblackpro.R;

public class CradleBall extends View {

    private int loadingColor = Color.WHITE;
    private Paint paint;
    private int width;
    private int height;

    public CradleBall(Context context) {
        super(context);
        initView(null);
    }

    public CradleBall(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public CradleBall(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.CradleBall);
            // Index 0 is the first attribute of R.styleable.CradleBall. The colour is copied into
            // the field before the TypedArray is recycled, because the array must not be read
            // after recycle.
            loadingColor = array.getColor(0, Color.WHITE);
            array.recycle();
        }
        paint = new Paint();
        paint.setColor(loadingColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer division: a 41x41 view gives centre (20, 20) and radius 20. The radius is taken
        // from the width alone.
        canvas.drawCircle(width / 2, height / 2, width / 2, paint);
    }

    public void setLoadingColor(int loadingColor) {
        this.loadingColor = loadingColor;
        paint.setColor(loadingColor);
        // postInvalidate schedules a redraw and can be called from a thread other than the UI
        // thread.
        postInvalidate();
    }

    public int getLoadingColor() {
        return loadingColor;
    }
}
