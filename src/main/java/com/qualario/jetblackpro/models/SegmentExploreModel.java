/*
 * Holds a map segment's route, distance and elevation profile, fills them from a detail request
 * through StravaUploader, and answers grade and position lookups by distance along the segment.
 * requestDetail parses the response's typed streams into parallel lists: points, distances and
 * elevations. getGradeFromDistance and getLocationFromDistance then index those lists with the
 * same distance search. The whole model can be stored in SharedPreferences as Gson JSON with
 * saveToCache and read back with restore.
 */
package com.qualario.jetblackpro.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.qualario.jetblackpro.activities.fragments.map.GradeCaculation.GradeCalculation;
import com.qualario.jetblackpro.listeners.RequestSegmentDetailListener;
import com.qualario.jetblackpro.onlineservice.upload.StravaUploader;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SegmentExploreModel implements Serializable{

    private static final long serialVersionUID = -618862669350194758L;
    private int id;
    private String name;
    private float average_grade;
    private float[] start_latlng;
    private float[] end_latlng;
    /**
     * Route points as latitude/longitude pairs; they are looked up with indexes found in
     * distances, so the two lists are expected to line up.
     */
    private List<float[]> middle_latlng = new ArrayList<>();
    private float distance;
    private String points;
    private List<Float> distances = new ArrayList<>();
    private List<Float> elevations = new ArrayList<>();
    /**
     * Filled lazily from distances and elevations the first time a grade is requested.
     */
    private List<Float> grades = new ArrayList<>();
    private double elevationMin = 0, elevationMax = 0;

    private static final String RESTORE_KEY = "segment_history_restore_key";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setAverage_grade(float average_grade) {
        this.average_grade = average_grade;
    }

    public float[] getStart_latlng() {
        return start_latlng;
    }

    public void setStart_latlng(float[] start_latlng) {
        this.start_latlng = start_latlng;
    }

    public float[] getEnd_latlng() {
        return end_latlng;
    }

    public void setEnd_latlng(float[] end_latlng) {
        this.end_latlng = end_latlng;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public List<float[]> getMiddle_latlng() {
        return middle_latlng;
    }

    public void setMiddle_latlng(List<float[]> middle_latlng) {
        this.middle_latlng = middle_latlng;
    }

    public void setDistances(List<Float> distances) {
        this.distances = distances;
    }

    public void setElevations(List<Float> elevations) {
        this.elevations = elevations;
    }

    public List<Float> getDistances() {
        return distances;
    }

    public List<Float> getElevations() {
        return elevations;
    }

    public void setElevationMin(double elevationMin) {
        this.elevationMin = elevationMin;
    }

    public void setElevationMax(double elevationMax) {
        this.elevationMax = elevationMax;
    }

    //stores this model as JSON in the default shared preferences
    public void saveToCache(Context context) {
        String jsonCache = new Gson().toJson(this);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            sharedPreferences.edit().putString(RESTORE_KEY, jsonCache).apply();
        }
    }

    /**
     * Returns null when nothing has been cached. Gson rebuilds every field, including the lists,
     * from the JSON saved by saveToCache.
     */
    public static SegmentExploreModel restore(Context context) {
        SegmentExploreModel segmentExploreModel = null;
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String json = sharedPreferences.getString(RESTORE_KEY, "");
        if (!TextUtils.isEmpty(json)) {
            segmentExploreModel = new Gson().fromJson(json, SegmentExploreModel.class);
        }

        return segmentExploreModel;
    }

    @Override
    public String toString() {
        return "SegmentExploreModel{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", average_grade=" + average_grade +
                ", start_latlng=" + Arrays.toString(start_latlng) +
                ", end_latlng=" + Arrays.toString(end_latlng) +
                ", middle_latlng=" + middle_latlng +
                ", distance=" + distance +
                ", points='" + points + '\'' +
                ", distances=" + distances +
                ", elevations=" + elevations +
                ", grades=" + grades +
                ", elevationMin=" + elevationMin +
                ", elevationMax=" + elevationMax +
                '}';
    }

    /**
     * Uses the first sample at or beyond the requested distance. With distances [0, 10, 20], a
     * request for 15 gives index 2, and a request past 20 finds no sample and returns grade 0.
     */
    public float getGradeFromDistance(float distance) {
        if (grades == null || grades.size() == 0) {
            grades = calculateGrade(distances, elevations);
        }
        final int index = findIndexOfDistanceInList(distance, distances);
        return index >= 0 ? grades.get(index) : 0;
    }

    public float[] getLocationFromDistance(float distance) {
        final int index = findIndexOfDistanceInList(distance, distances);
        // When the distance is past the last sample, it returns the final route point, which
        // requires middle_latlng to be non-empty.
        return index >= 0 ? middle_latlng.get(index) : middle_latlng.get(middle_latlng.size() - 1);
    }

    private List<Float> calculateGrade(List<Float> distances, List<Float> elevations) {
        GradeCalculation gradeCalculation = new GradeCalculation();
        return gradeCalculation.calculate(distances, elevations);
    }

    /**
     * A linear scan that returns the first index i with distances[i] ≥ distance. The list must be
     * ascending for this to be the nearest sample. A null list is treated as empty.
     */
    private int findIndexOfDistanceInList(float distance, List<Float> distances) {
        int size = distances == null ? 0 : distances.size();

        int index = -1;

        for (int i = 0; i < size; i++) {
            float d = distances.get(i);
            if (d >= distance) {
                index = i;
                break;
            }
        }

        return index;
    }

    public void requestDetail(final RequestSegmentDetailListener listener) {
        final StravaUploader stravaUploader = StravaUploader.getInstance();
        // The handler runs asynchronously, and the listener receives either this model after
        // parsing or a failure call.
        stravaUploader.getSegmentDirector(this.getId(), new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                listener.onRequestFailure();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // parseSegmentDetail catches its own errors, so this catch only sees a
                    // response body that is not a JSON array.
                    final JSONArray jsonArray = new JSONArray(responseString);
                    parseSegmentDetail(jsonArray);
                    listener.onRequestSuccess(SegmentExploreModel.this);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onRequestFailure();
                }
            }
        });
    }

    /**
     * Each array element is a stream tagged by type. Unknown types are skipped, and a stream that
     * appears twice overwrites the earlier result. It returns false on the first parse error,
     * leaving the streams parsed before that point in place.
     */
    private boolean parseSegmentDetail(JSONArray jsonArray) {
        try {
            int len = jsonArray.length();

            for (int i = 0; i < len; i++) {
                final JSONObject object = jsonArray.getJSONObject(i);
                if (object != null) {
                    final String type = object.getString("type");
                    switch (type) {
                        case "latlng":
                            parseLatLng(object.getJSONArray("data"));
                            break;
                        case "distance":
                            parseDistance(object.getJSONArray("data"));
                            break;
                        case "altitude":
                            parseElevation(object.getJSONArray("data"));
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void parseLatLng(JSONArray jsonArray) throws JSONException {
        List<float[]> middlePoints = new ArrayList<>();
        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            final JSONArray array = jsonArray.getJSONArray(i);
            // Each inner array is read as [latitude, longitude] and narrowed from double to float.
            float latLng[] = {(float) array.getDouble(0), (float) array.getDouble(1)};
            middlePoints.add(latLng);
        }
        setMiddle_latlng(middlePoints);
    }

    private void parseDistance(JSONArray jsonArray) throws JSONException {
        List<Float> distances = new ArrayList<>();
        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            distances.add((float) jsonArray.getDouble(i));
        }
        setDistances(distances);
    }

    private void parseElevation(JSONArray jsonArray) throws JSONException {
        List<Float> elevations = new ArrayList<>();
        int len = jsonArray.length();

        // Starting min at the largest float and max at its negative means the first sample sets
        // both; for [12, 30, 7] the range becomes 7 to 30.
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;

        for (int i = 0; i < len; i++) {
            final float elevation = (float) jsonArray.getDouble(i);
            elevations.add(elevation);
            if (elevation < min) {
                min = elevation;
            }
            if (elevation > max) {
                max = elevation;
            }
        }
        setElevations(elevations);
        // An empty stream keeps the previous min and max instead of storing the starting values.
        if (len > 0) {
            setElevationMin(min);
            setElevationMax(max);
        }
    }
}
