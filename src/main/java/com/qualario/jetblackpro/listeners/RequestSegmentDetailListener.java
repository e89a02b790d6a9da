/*
 * Segment detail request callback: success hands over one segment model, and failure carries no
 * details.
 */
package com.qualario.jetblackpro.listeners;

import com.qualario.jetblackpro.models.SegmentExploreModel;

/**
 * Request segment detail callback
 */
public interface RequestSegmentDetailListener {
    void onRequestSuccess(SegmentExploreModel segment);
    void onRequestFailure();
}
