// Stand-in for AChartEngine's PointStyle: the point shapes a series renderer can be given.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
