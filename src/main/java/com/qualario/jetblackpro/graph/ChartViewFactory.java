/*
 * Builds chart tiles in one visual style, fixed when the factory is constructed. The public
 * createChartView picks a helper for each data quantity. Each helper creates a view of the stored
 * style through the private overload, then sets its title, unit and chart type. Titles and units
 * come from string resources, except the speed unit, which comes from Units.unitTypeName(3).
 */
package com.qualario.jetblackpro.graph;

import android.content.Context;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.graph.ChartCompoundView.TYPE_CHART_DATA;
import com.qualario.jetblackpro.utils.Units;

public class ChartViewFactory
{
	public enum TYPE_CHART_VIEW
	{
		GRAPH,
		DIAL,
		GRID,
		TRAINER_CALIBRATION
	}

	private Context context;
	private TYPE_CHART_VIEW typeChart;

	public ChartViewFactory(Context context, TYPE_CHART_VIEW typeChart)
	{
		this.context = context;
		this.typeChart = typeChart;
	}

	/**
	 * All four data kinds are matched, so null is returned only for a null type.
	 */
	public ChartCompoundView createChartView(
		TYPE_CHART_DATA type)
	{
		if (type == TYPE_CHART_DATA.POWER)
			return createPowerChart();
		else if (type == TYPE_CHART_DATA.SPEED)
			return createSpeedChart();
		else if (type == TYPE_CHART_DATA.CADENCE)
			return createCadenceChart();
		else if (type == TYPE_CHART_DATA.HR)
			return createHRChart();

		return null;
	}

	/**
	 * Maps each view style to its concrete subclass. The helpers below call setters on the result
	 * right away, so they need a non-null view.
	 */
	private ChartCompoundView createChartView(TYPE_CHART_VIEW type)
	{
		ChartCompoundView chartView = null;

		if (type == TYPE_CHART_VIEW.GRAPH)
			chartView = new GraphChartCompoundView(context);
		else if (type == TYPE_CHART_VIEW.DIAL)
			chartView = new DialChartCompoundView(context);
		else if (type == TYPE_CHART_VIEW.GRID)
			chartView = new GridChartCompoundView(context);
		else if (type == TYPE_CHART_VIEW.TRAINER_CALIBRATION)
			chartView = new TrainerCalibrationCompoundView(context);

		return chartView;
	}

	private ChartCompoundView createPowerChart()
	{
		// setChartType runs last because it sets the Y maximum on the chart that the new view
		// holds.
		ChartCompoundView chartView = createChartView(typeChart);
		chartView.setTitle(context.getString(R.string.graph_power_title));
		chartView.setUnit(context.getString(R.string.graph_power_unit));
		chartView.setChartType(TYPE_CHART_DATA.POWER);

		return chartView;
	}

	private ChartCompoundView createSpeedChart()
	{
		ChartCompoundView chartView = createChartView(typeChart);
		chartView.setTitle(context.getString(R.string.graph_speed_title));
		chartView.setUnit(Units.unitTypeName(3));
		chartView.setChartType(TYPE_CHART_DATA.SPEED);

		return chartView;
	}

	private ChartCompoundView createCadenceChart()
	{
		ChartCompoundView chartView = createChartView(typeChart);
		chartView.setTitle(context.getString(R.string.graph_cadence_title));
		chartView.setUnit(context.getString(R.string.graph_cadence_unit));
		chartView.setChartType(TYPE_CHART_DATA.CADENCE);

		return chartView;
	}

	private ChartCompoundView createHRChart()
	{
		ChartCompoundView chartView = createChartView(typeChart);
		chartView.setTitle(context.getString(R.string.graph_heart_rate_title));
		chartView.setUnit(context.getString(R.string.graph_heart_rate_unit));
		chartView.setChartType(TYPE_CHART_DATA.HR);

		return chartView;
	}
}
