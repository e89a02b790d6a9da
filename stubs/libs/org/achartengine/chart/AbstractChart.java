// Stand-in for AChartEngine's AbstractChart: the chart contract and simple drawing helpers (plain text and rects).
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

import java.io.Serializable;
import java.util.List;

public abstract class AbstractChart implements Serializable {

    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

    public abstract void drawLegendShape(Canvas canvas, SimpleSeriesRenderer renderer, float x, float y,
                                         int seriesIndex, Paint paint);

    public abstract int getLegendShapeWidth(int seriesIndex);

    protected int getLegendSize(DefaultRenderer renderer, int defaultHeight, float extraHeight) {
        return renderer.isShowLegend() ? defaultHeight + Math.round(extraHeight) : 0;
    }

    /**
     * Draws one legend row (shape and title per series) at the bottom; returns the row height.
     * With calculate set it only measures.
     */
    protected int drawLegend(Canvas canvas, DefaultRenderer renderer, String[] titles, int left, int right,
                             int y, int width, int height, int legendSize, Paint paint, boolean calculate) {
        if (!renderer.isShowLegend()) {
            return 0;
        }
        float rowHeight = paint.getTextSize() * 1.5f;
        if (!calculate) {
            float currentX = left;
            float currentY = y + height - legendSize + rowHeight / 2;
            for (int i = 0; i < titles.length; i++) {
                SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
                paint.setColor(seriesRenderer.getColor());
                drawLegendShape(canvas, seriesRenderer, currentX, currentY, i, paint);
                currentX += getLegendShapeWidth(i) + 5;
                paint.setColor(renderer.getLabelsColor());
                canvas.drawText(titles[i], currentX, currentY + paint.getTextSize() / 3, paint);
                // Titles keep running right past the right bound; AChartEngine wraps them onto
                // further rows.
                currentX += paint.measureText(titles[i]) + 10;
            }
        }
        return Math.round(rowHeight);
    }

    protected void drawBackground(DefaultRenderer renderer, Canvas canvas, int x, int y, int width, int height,
                                  Paint paint, boolean newColor, int color) {
        if (renderer.isApplyBackgroundColor() || newColor) {
            paint.setColor(newColor ? color : renderer.getBackgroundColor());
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
    }

    /**
     * Draws a slice label outside the slice middle, with a line from the short to the long radius
     * when asked, kept between left and right; its bounds are added to prevLabelsBounds.
     */
    protected void drawLabel(Canvas canvas, String labelText, DefaultRenderer renderer,
                             List<RectF> prevLabelsBounds, int centerX, int centerY, float shortRadius,
                             float longRadius, float currentAngle, float angle, int left, int right, int color,
                             Paint paint, boolean line, boolean display) {
        if (!renderer.isShowLabels() && !display) {
            return;
        }
        paint.setColor(color);
        double middle = Math.toRadians(currentAngle + angle / 2);
        float cos = (float) Math.cos(middle);
        float sin = (float) Math.sin(middle);
        float labelX = centerX + longRadius * cos;
        float labelY = centerY + longRadius * sin;
        if (line) {
            canvas.drawLine(centerX + shortRadius * cos, centerY + shortRadius * sin, labelX, labelY, paint);
        }
        float textWidth = paint.measureText(labelText);
        float textX = Math.max(left, Math.min(right - textWidth, cos < 0 ? labelX - textWidth : labelX));
        canvas.drawText(labelText, textX, labelY, paint);
        // Earlier bounds are not used to move this label off overlapping ones, as AChartEngine
        // does.
        prevLabelsBounds.add(new RectF(textX, labelY - paint.getTextSize(), textX + textWidth, labelY));
    }
}
