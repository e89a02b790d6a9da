/*
 * Base view for one live chart tile. Its constructors inflate the layout that the subclass names
 * into this view, then look up the value and unit text views in it. Callers feed samples through
 * updateTime and updateData, which append to the times and values lists. For concat types 4 and 5,
 * updateData also colours the value text on a ten-step level scale. setChartType sets a fixed Y
 * maximum for each data kind on chart, which a subclass must assign before that call.
 */
package com.qualario.jetblackpro.graph;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.customviews.IRCMeasurementView;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartCompoundView extends RelativeLayout
{
	public enum TYPE_CHART_DATA
	{
		POWER,
		SPEED,
		CADENCE,
		HR
	}

	protected TYPE_CHART_DATA chartType;
	protected TextView valueTxt;
	protected TextView unitTxt;
	protected List<Float> values = new ArrayList<>();
	protected List<Float> times = new ArrayList<>();
	protected Chart chart;

	public ChartCompoundView(Context context)
	{
		super(context);
		init(context);
	}

	public ChartCompoundView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	/**
	 * Called from init while the base constructor runs, before subclass fields are initialised, so
	 * implementations must not depend on their own fields.
	 */
	public abstract int getLayoutResId();

	public abstract void setMaxTime(float maxTime);

	public void updateTime(float time)
	{
		times.add(time);
	}

	/**
	 * Scales the value by /100*10 to a 0–10 level. For example, 47 becomes 4.7, which selects
	 * color5.
	 */
	public void updateData(float value, int concatType)
	{
		values.add(value);

		// only these concat types colour the value text by level
		switch (concatType)
		{
			case 4:

				setColorTextViewByLevel(value / 100 * 10, valueTxt);

				break;

			case 5:

				setColorTextViewByLevel(value / 100 * 10, valueTxt);

				break;
		}
	}

	/**
	 * Bands are half-open: below 1 gives color1, each [n, n+1) gives color n+1, and 9 or more
	 * gives color10. A null level throws when it is unboxed.
	 */
	public static void setColorTextViewByLevel(Float level, TextView textView)
	{
		if (level < 1)
			textView.setTextColor(IRCMeasurementView.color1);
		else if (level >= 1 && level < 2)
			textView.setTextColor(IRCMeasurementView.color2);
		else if (level >= 2 && level < 3)
			textView.setTextColor(IRCMeasurementView.color3);
		else if (level >= 3 && level < 4)
			textView.setTextColor(IRCMeasurementView.color4);
		else if (level >= 4 && level < 5)
			textView.setTextColor(IRCMeasurementView.color5);
		else if (level >= 5 && level < 6)
			textView.setTextColor(IRCMeasurementView.color6);
		else if (level >= 6 && level < 7)
			textView.setTextColor(IRCMeasurementView.color7);
		else if (level >= 7 && level < 8)
			textView.setTextColor(IRCMeasurementView.color8);
		else if (level >= 8 && level < 9)
			textView.setTextColor(IRCMeasurementView.color9);
		else if (level >= 9)
			textView.setTextColor(IRCMeasurementView.color10);
	}

	protected void init(Context context)
	{
		LayoutInflater inflater =
			(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Using this view as the root attaches the inflated views to it, so the findViewById calls
		// below can find them.
		inflater.inflate(getLayoutResId(), this);

		valueTxt = (TextView) findViewById(R.id.graph_value_text);
		unitTxt = (TextView) findViewById(R.id.graph_unit_text);
	}

	public void setTitle(String title)
	{
		TextView titleTxt = (TextView) findViewById(R.id.graph_title_text);
		titleTxt.setText(title);
	}

	public void setUnit(String unit)
	{
		unitTxt.setText(unit);
	}

	/**
	 * Every branch calls chart, so a subclass must assign chart first. Cadence and power use a
	 * maximum of 100, HR 200 and speed 50.
	 */
	public void setChartType(TYPE_CHART_DATA type)
	{
		chartType = type;

		if (chartType == TYPE_CHART_DATA.CADENCE)
			chart.setMaxY(100);
		else if (chartType == TYPE_CHART_DATA.POWER)
			chart.setMaxY(100);
		else if (chartType == TYPE_CHART_DATA.HR)
			chart.setMaxY(200);
		else if (chartType == TYPE_CHART_DATA.SPEED)
			chart.setMaxY(50);
	}

	public Chart getChart()
	{
		return chart;
	}
}
