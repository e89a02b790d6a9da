// Stand-in for AChartEngine's CategorySeries: a titled series for round charts.
package org.achartengine.model;

public class CategorySeries {
    private final String mTitle;

    public CategorySeries(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }
}
