// Stand-in for AChartEngine's XYSeriesRenderer: colour and line width of one XY series.
// Points and fills are not drawn by this stand-in, so their settings are not kept.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private float mLineWidth = 1;

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    /**
     * Ignored here, while the library keeps each fill added to the series renderer.
     */
    public void addFillOutsideLine(FillOutsideLine fill) {
    }

    public void setPointStyle(PointStyle style) {
    }

    public void setFillPoints(boolean fill) {
    }

    public static class FillOutsideLine {

        public enum Type {
            BOUNDS_ABOVE
        }

        public FillOutsideLine(Type type) {
        }

        public void setColor(int color) {
        }
    }
}
