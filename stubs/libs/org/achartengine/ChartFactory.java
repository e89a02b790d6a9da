// Stand-in for AChartEngine's ChartFactory (library not served by any registry): builds chart views.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.LineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
                                                 XYMultipleSeriesRenderer renderer) {
        // No check is made that the dataset and renderer have matching series counts; AChartEngine
        // throws IllegalArgumentException when they differ.
        return new GraphicalView(context, new LineChart(dataset, renderer));
    }
}
