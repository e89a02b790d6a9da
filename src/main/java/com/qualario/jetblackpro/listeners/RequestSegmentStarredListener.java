package com.qualario.jetblackpro.listeners;

import com.qualario.jetblackpro.models.SegmentExploreModel;

import java.util.List;

/**
 * Request starred list of segments callback
 */
public interface RequestSegmentStarredListener {
    /**
     * Receives the starred segments for the current user.
     */
    void onRequestSuccess(List<SegmentExploreModel> models);
    /**
     * Called with no detail, so the caller cannot tell why the request failed.
     */
    void onRequestFailure();
}
