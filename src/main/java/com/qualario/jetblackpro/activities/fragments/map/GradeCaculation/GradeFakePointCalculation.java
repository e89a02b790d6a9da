/*
 * Smooths elevations before grading: at every third index the two preceding elevations are
 * replaced by points 30% and 70% of the way from the previous kept value. Each grade then runs
 * from a point to the next, and the last repeats the one before.
 */
package com.qualario.jetblackpro.activities.fragments.map.GradeCaculation;

import com.qualario.jetblackpro.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class GradeFakePointCalculation implements IGradeCalculation {

	@Override
	public List<Float> calculate(final List<Float> distances, final List<Float> eleList) {
		List<Float> result = new ArrayList<>();
		final int factor = 3;//show the slope in group by 'factor' points
		List<Float> distance = new ArrayList<>();
		List<Float> tempEleList = new ArrayList<>();
		distance.add(distances.get(0));
		tempEleList.add(eleList.get(0));
		for (int i = 1; i < distances.size(); i++) {
			distance.add(distances.get(i));
			if (i % factor == 0) {
				//add fake point
				Float e1 = tempEleList.get(tempEleList.size() - 1);
				Float e2 = eleList.get(i);
				tempEleList.add(e1 + (e2-e1)*0.3f);
				tempEleList.add(e1 + (e2-e1)*0.7f);
				tempEleList.add(e2);
			}
		}
		// Trailing points after the last multiple of three are copied unchanged; with five points,
		// indices 0 and 3 are kept, 1 and 2 interpolated, and index 4 is added here.
		int delta = distance.size() - tempEleList.size();
		if (delta > 0) {
			for (;delta > 0; delta--) {
				tempEleList.add(eleList.get(eleList.size() - delta));
			}
		}

		for (Float d : distance) {
			// indexOf returns the first match, so a repeated distance reuses the earlier point's
			// grade.
			int index = distance.indexOf(d);
			float value = 0;
			if (index < distance.size() - 1) {
				Float curDistance = distance.get(index);
				Float eachStep = curDistance - distance.get(index + 1);
				Float curEle = tempEleList.get(index);
				Float nextEle = tempEleList.get(index + 1);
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
