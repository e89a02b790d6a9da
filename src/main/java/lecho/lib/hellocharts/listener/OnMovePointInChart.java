package lecho.lib.hellocharts.listener;

import android.graphics.PointF;

import lecho.lib.hellocharts.model.PointValue;

/**
 * Listener for dragging chart points. onMovePoint fires repeatedly during the move, and
 * onSelectPoint fires once when the touch ends.
 */
public interface OnMovePointInChart {

    /**
     * Called while the user moves a chart point.
     *
     * @param pt    Position of the moved point.
     * @param index Index of the moved point.
     */
    public void onMovePoint(PointF pt, int index);

    /**
     * Called when user stop touch the chart a point.
     *
     * @param lineIndex  The index of the line which contains selected point.
     * @param pointIndex Index of the selected point.
     * @param value      Point value
     */
    public  void onSelectPoint(int lineIndex, int pointIndex, PointValue value);
}
