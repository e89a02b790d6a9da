/*
 * Draws a multi-ring doughnut on top of AChartEngine's RoundChart. Each category in the dataset
 * becomes one ring of pie wedges, drawn from the outside in, and the radius shrinks after each
 * category. Wedge colours come from the renderer's series renderers, indexed by a running item
 * count across the categories. draw also resets mStep, which drawLegendShape counts down so that
 * each legend circle is one pixel smaller than the one before. Legend sizing therefore depends on
 * draw having run.
 */
package com.qualario.jetblackpro.graph;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.chart.RoundChart;
import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class CustomDoughtnutChart extends RoundChart
{

	private static final long serialVersionUID = 1L;

	private MultipleCategorySeries mDataset;
	private int mStep;

	public CustomDoughtnutChart(MultipleCategorySeries dataset, DefaultRenderer renderer)
	{
		super(null, renderer);
		mDataset = dataset;
	}

	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint)
	{
		paint.setAntiAlias(mRenderer.isAntialiasing());
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(mRenderer.getLabelsTextSize());
		// The first estimate of the legend height is a fifth of the drawing height. A fitted
		// legend below replaces it with the measured height.
		int legendSize = getLegendSize(mRenderer, height / 5, 0);
		int right = x + width;
		int sLength = mDataset.getCategoriesCount();
		String[] titles = new String[sLength];
		for (int i = 0; i < sLength; i++)
		{
			titles[i] = mDataset.getCategory(i);
		}
		if (mRenderer.isFitLegend())
		{
			legendSize = drawLegend(canvas, mRenderer, titles, x, right, y, width, height,
				legendSize,
				paint, true);
		}
		// The rings are laid out only in the area above the legend.
		int bottom = y + height - legendSize;
		drawBackground(mRenderer, canvas, x, y, width, height, paint, false,
			DefaultRenderer.NO_COLOR);

		int circles = 7;

		mStep = circles;

		// maxRadius is the shorter side of that area. For example, a 400×300 area at scale 1 gives
		// radius (int)(0.35×300) = 105.
		int maxRadius = Math.min(Math.abs(right - x), Math.abs(bottom - y));
		// each category ring shrinks by an equal share of 10% of the available size
		double ringStep = 0.1 / sLength;
		int radius =
			(int) (mRenderer.getScale() * 0.35 * maxRadius);
		// The centre is computed only while it still equals Integer.MAX_VALUE, so a centre that
		// has already been set is kept.
		if (mCenterX == Integer.MAX_VALUE)
		{
			mCenterX = (x + right) / 2;
		}
		if (mCenterY == Integer.MAX_VALUE)
		{
			mCenterY = (y + (bottom)) / 2;
		}
		// Labels are placed between 0.9 and 1.1 of the current ring radius.
		float shortRadius = radius * 0.9f;
		float longRadius = radius * 1.1f;
		List<RectF> prevLongArcRanges = new ArrayList<>();
		for (int i = 0; i < sLength; i++)
		{
			int cLength = 0;
			// cLength is the total item count of the earlier categories, which gives this ring's
			// offset into the flat renderer list. With counts 3 and 2, the second ring uses
			// renderers 3 and 4.
			for (int k = 0; k < i; k++)
			{
				cLength += mDataset.getItemCount(k);
			}
			int seriesLength = mDataset.getItemCount(i);
			String[] cSeries = new String[seriesLength];
			double sum = 0;
			for (int j = 0; j < seriesLength; j++)
			{
				sum += mDataset.getValues(i)[j];
				cSeries[j] = mDataset.getTitles(i)[j];
			}

			float currentAngle = mRenderer.getStartAngle();
			RectF prevArc = new RectF(mCenterX - radius,
				mCenterY - radius,
				mCenterX + radius,
				mCenterY + radius);

			for (int j = 0; j < seriesLength; j++)
			{
				paint.setColor(mRenderer.getSeriesRendererAt(cLength + j).getColor());
				float value = (float) mDataset.getValues(i)[j];
				// Each wedge gets its share of the ring's sum. For example, values 1 and 3 give
				// 90° and 270°.
				float angle = (float) (value / sum * 360);

				// useCenter=true fills each wedge to the centre, so the smaller rings drawn later
				// paint over the middle of this one.
				canvas.drawArc(prevArc, currentAngle, angle, true, paint);

				// On the outermost ring only, once the second-to-last wedge is drawn, a smaller
				// wedge in the last item's colour is added. It is inset by one ring step, starts
				// at this wedge's angle and is 5° wider. With 2 categories and maxRadius 300, the
				// inset is 300×0.05 = 15.
				if (j == seriesLength - 2 && i == 0)
				{
					float innerRadius = (float) radius - (float) (maxRadius * ringStep);

					paint.setColor(mRenderer.getSeriesRendererAt(
						cLength + seriesLength - 1).getColor());
					RectF arc = new RectF(mCenterX - innerRadius,
						mCenterY - innerRadius,
						mCenterX + innerRadius,
						mCenterY + innerRadius);
					canvas.drawArc(arc,
						currentAngle,
						angle + 5,
						true, paint);
				}

				drawLabel(canvas, mDataset.getTitles(i)[j], mRenderer,
					prevLongArcRanges, mCenterX, mCenterY, shortRadius, longRadius,
					currentAngle,
					angle, x, right, mRenderer.getLabelsColor(), paint, true, false);

				currentAngle += angle;
			}

			// The radius shrinks by one ring step per category, and the label radius by 2 less.
			// With maxRadius 300 and 2 categories, radius goes 105→90→75 and shortRadius
			// 94.5→81.5.
			double maxSize = maxRadius * ringStep;
			radius = (int) (radius - maxSize);
			shortRadius = (float) (shortRadius - (maxSize - 2.0));

		}
		prevLongArcRanges.clear();
		drawLegend(canvas, mRenderer, titles, x, right, y, width, height, legendSize, paint,
			false);
		drawTitle(canvas, x, y, width, paint);
	}

	@Override public void drawLegendShape(Canvas canvas, SimpleSeriesRenderer renderer, float x,
		float y, int seriesIndex, Paint paint)
	{
		// Post-decrement: the first call after draw uses mStep 7 to draw radius 6, the next draws
		// 5, and so on.
		int mSize = mStep-- - 1;

		// Right-aligns the circle in the 10-pixel legend slot by placing its centre at x + 10 −
		// radius.
		canvas.drawCircle(x + getLegendShapeWidth(seriesIndex) - mSize, y, mSize, paint);
	}

	@Override public int getLegendShapeWidth(int seriesIndex)
	{
		return 10;
	}
}
