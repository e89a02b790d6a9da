// Stand-in for AChartEngine's LineChart: draws each series as a plain polyline scaled to the renderer's axis range.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class LineChart extends AbstractChart {
    private static final int SHAPE_WIDTH = 30;
    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(mRenderer.isAntialiasing());
        drawBackground(mRenderer, canvas, x, y, width, height, paint, false, DefaultRenderer.NO_COLOR);
        // margins are top, left, bottom, right
        int[] margins = mRenderer.getMargins();
        int left = x + margins[1];
        int top = y + margins[0];
        int right = x + width - margins[3];
        int bottom = y + height - margins[2];
        // Bounds are read as set on the renderer; AChartEngine takes any unset bound from the
        // series data.
        double xMin = mRenderer.getXAxisMin();
        double yMin = mRenderer.getYAxisMin();
        double xScale = (right - left) / (mRenderer.getXAxisMax() - xMin);
        double yScale = (bottom - top) / (mRenderer.getYAxisMax() - yMin);
        paint.setStyle(Paint.Style.STROKE);
        if (mRenderer.isShowAxes()) {
            paint.setColor(mRenderer.getLabelsColor());
            paint.setStrokeWidth(1);
            canvas.drawLine(left, top, left, bottom, paint);
            canvas.drawLine(left, bottom, right, bottom, paint);
        }
        for (int i = 0; i < mDataset.getSeriesCount(); i++) {
            XYSeries series = mDataset.getSeriesAt(i);
            XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) mRenderer.getSeriesRendererAt(i);
            paint.setColor(seriesRenderer.getColor());
            paint.setStrokeWidth(seriesRenderer.getLineWidth());
            Path path = new Path();
            for (int j = 0; j < series.getItemCount(); j++) {
                float pointX = (float) (left + (series.getX(j) - xMin) * xScale);
                float pointY = (float) (bottom - (series.getY(j) - yMin) * yScale);
                if (j == 0) {
                    path.moveTo(pointX, pointY);
                } else {
                    path.lineTo(pointX, pointY);
                }
            }
            // Only the lines are drawn: no points, labels, grid or legend, unlike AChartEngine's
            // line chart.
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void drawLegendShape(Canvas canvas, SimpleSeriesRenderer renderer, float x, float y, int seriesIndex,
                                Paint paint) {
        canvas.drawLine(x, y, x + SHAPE_WIDTH, y, paint);
    }

    @Override
    public int getLegendShapeWidth(int seriesIndex) {
        return SHAPE_WIDTH;
    }
}
