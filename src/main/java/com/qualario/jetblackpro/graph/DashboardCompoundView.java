/*
 * Shows a history series as a line graph, with its first and last dates and its value range. init
 * inflates the layout, builds a styled GraphChart and adds its view to the graph container.
 * setData copies the items into mData and calls drawGraph. onLayout recomputes maxX, the number of
 * points that fit at 30 pixels each, and redraws when the layout has changed. drawGraph keeps only
 * the newest maxX items, sets the labels and Y range from them, and replots them at x = 0, 1, 2
 * and so on.
 */
package com.qualario.jetblackpro.graph;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.FitnessHistoryModel;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.chart.PointStyle;

public class DashboardCompoundView extends LinearLayout
{
	/**
	 * Grid line count passed to MathHelper.maxDesired to round the top of the Y axis.
	 */
	private static final int NUMBER_GRID_Y = 5;

	private static final int POINT_SIZE = 10;

	/**
	 * Pixels per plotted point. The chart width divided by this gives maxX.
	 */
	private static final int X_SPACING = 30;

	private Chart mChart;

	private TextView mNameTxt;

	private TextView mStartDateTxt;

	private TextView mEndDateTxt;

	private TextView mMinValueTxt;

	private TextView mMaxValueTxt;

	/**
	 * Items of the last setData call.
	 */
	private List<Graphable> mData = new ArrayList<>();

	/**
	 * Stays 0 until the first onLayout. Until then drawGraph selects no items, so a setData before
	 * layout plots nothing.
	 */
	private int maxX;

	public DashboardCompoundView(Context context)
	{
		super(context);
		init(context);
	}

	public DashboardCompoundView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		setBackgroundResource(R.drawable.layout_normal);

		LayoutInflater inflater =
			(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.view_compound_fitness_dashboad, this);

		mNameTxt = (TextView) findViewById(R.id.name_txt);

		mStartDateTxt = (TextView) findViewById(R.id.start_date_txt);

		mEndDateTxt = (TextView) findViewById(R.id.end_date_txt);

		mMinValueTxt = (TextView) findViewById(R.id.min_value_txt);

		mMaxValueTxt = (TextView) findViewById(R.id.max_value_txt);

		(mChart = new GraphChart(context, 0, 0)
		{
			@Override protected void buildXYRenderer()
			{
				super.buildXYRenderer();
				int axisColor = context.getResources().getColor(R.color.title_color_selector);
				mXYRenderer.setColor(axisColor);
				mXYRenderer.setPointStyle(PointStyle.CIRCLE);
				mXYRenderer.setFillPoints(true);
				mXYRenderer.setLineWidth(8f);
			}

			@Override protected void buildChartRenderer()
			{
				super.buildChartRenderer();
				mRenderer.setBackgroundColor(
					context.getResources().getColor(android.R.color.black));
				mRenderer.setPointSize(POINT_SIZE);
			}
		}).build();

		FrameLayout graphContainerLayout =
			(FrameLayout)findViewById(R.id.graph_container_layout);
		graphContainerLayout
			.addView(mChart.getChartView(),
				new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public void setTitle(String title)
	{
		mNameTxt.setText(title);
	}

	/**
	 * Replaces the items and redraws the graph; a changed layout redraws it again.
	 */
	public void setData(List<? extends Graphable> data)
	{
		mData.clear();
		// The items are copied, so later changes to the caller's list do not show until setData is
		// called again.
		for (Graphable graphable : data)
			mData.add(graphable);
		drawGraph();
	}

	private void drawGraph()
	{
		List<Graphable> displayedItems = new ArrayList<>();

		int dataSize = mData.size();

		if (maxX >= dataSize)
		{
			displayedItems.addAll(mData);
		}
		else
		{
			// Keeps the newest maxX items. For example, 50 items with maxX 20 give indices 30–49.
			int startIndex = dataSize - maxX;

			for (int index = startIndex; index < dataSize; index++)
				displayedItems.add(mData.get(index));
		}

		int size = displayedItems.size();

		if (size >= 1)
		{
			Graphable startGraphable = displayedItems.get(0);
			Graphable endGraphable = displayedItems.get(size - 1);
			mStartDateTxt.setText(startGraphable.getDateStrForGraph());
			mEndDateTxt.setText(endGraphable.getDateStrForGraph());
			mStartDateTxt.setVisibility(View.VISIBLE);
			mEndDateTxt.setVisibility(View.VISIBLE);
		}
		else
		{
			mStartDateTxt.setVisibility(View.INVISIBLE);
			mEndDateTxt.setVisibility(View.INVISIBLE);
		}

		// Both bounds start at 0, so the range always includes zero. For example, values from 40
		// to 80 give minY 0.
		float minY = 0, maxY = 0;

		for (Graphable graphable: displayedItems)
		{
			float value = graphable.getValue();

			// Range uses converted values for FitnessHistoryModel, as the plotted points do.
			if (graphable instanceof FitnessHistoryModel)
				value = ((FitnessHistoryModel)graphable).getValueConverted();

			minY = Math.min(minY, value);

			maxY = Math.max(maxY, value);
		}

		// Adds 10 units of headroom before rounding for the grid. Values up to 80 give 90 before
		// maxDesired.
		maxY += 10;

		maxY = (float) MathHelper.maxDesired(minY, maxY, NUMBER_GRID_Y);

		int index = 0;

		if (size >= 1)
		{
			mMinValueTxt.setText(String.format("%.0f", minY));
			mMaxValueTxt.setText(String.format("%.0f", maxY));
			mMinValueTxt.setVisibility(View.VISIBLE);
			mMaxValueTxt.setVisibility(View.VISIBLE);
		}
		else
		{
			mMinValueTxt.setVisibility(View.INVISIBLE);
			mMaxValueTxt.setVisibility(View.INVISIBLE);

			// no data: default axis range
			maxY = 10;
		}

		mChart.setMaxX(maxX);

		mChart.setMinY(minY);

		mChart.setMaxY(maxY);

		// The series is cleared first, so each draw replaces the points of the last one.
		((GraphChart) mChart).mXYSerie.clear();

		for (Graphable graphable: displayedItems)
		{
			float value = graphable.getValue();

			if (graphable instanceof FitnessHistoryModel)
				value = ((FitnessHistoryModel)graphable).getValueConverted();

			// X positions are item indices, not dates, so the items are evenly spaced whatever
			// their dates are.
			mChart.addPoint(index++, value);
		}
	}

	@Override protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		View chartView = mChart.getChartView();

		// maxX is refreshed on every layout pass, but a redraw happens only when the bounds
		// changed. A 600-pixel-wide chart gives 20 points.
		maxX = chartView.getWidth() / X_SPACING;

		if (changed)
		{
			drawGraph();
		}
	}

	public TextView getStartDateTextView() {
		return mStartDateTxt;
	}

	public TextView getEndDateTextView() {
		return mEndDateTxt;
	}
}
