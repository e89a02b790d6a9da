// Stand-in for AChartEngine's RoundChart: base of round charts (series, renderer, centre, title).
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public abstract class RoundChart extends AbstractChart {
    protected CategorySeries mDataset;
    protected DefaultRenderer mRenderer;
    /**
     * Integer.MAX_VALUE means not set yet.
     */
    protected int mCenterX = Integer.MAX_VALUE;
    protected int mCenterY = Integer.MAX_VALUE;

    public RoundChart(CategorySeries dataset, DefaultRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    /**
     * Draws the series title centred at the top when labels are shown.
     */
    public void drawTitle(Canvas canvas, int x, int y, int width, Paint paint) {
        if (mRenderer.isShowLabels() && mDataset != null) {
            paint.setColor(mRenderer.getLabelsColor());
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mDataset.getTitle(), x + width / 2f, y + paint.getTextSize(), paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }
}
