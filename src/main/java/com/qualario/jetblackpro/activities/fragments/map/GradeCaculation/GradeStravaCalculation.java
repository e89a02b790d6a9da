/*
 * Grades each point as percent elevation change over distance change to the next point; the last
 * point repeats the previous grade, so at least two points are needed.
 */
package com.qualario.jetblackpro.activities.fragments.map.GradeCaculation;

import com.qualario.jetblackpro.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class GradeStravaCalculation implements IGradeCalculation {

	@Override
	public List<Float> calculate(final List<Float> distances, final List<Float> eleList) {
		List<Float> result = new ArrayList<>();
		for (Float d : distances) {
			// indexOf finds the first equal distance, so duplicate distances share one index and
			// grade.
			int index = distances.indexOf(d);
			float value = 0;
			if (index < distances.size() - 1) {
				Float curDistance = distances.get(index);
				Float eachStep = curDistance - distances.get(index + 1);
				Float curEle = eleList.get(index);
				Float nextEle = eleList.get(index + 1);
				value = (curEle - nextEle) / eachStep * 100f;
			} else {
				value = result.get(result.size() - 1);
			}
			if (Math.abs(value) < 1) {
				Log.d("todo somethings");
			}
			result.add(value);
		}
		return result;
	}

}
