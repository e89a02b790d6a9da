/*
 * Gives each elevation point a percent grade over a four-step span two points either side, shifted
 * inward at both ends; at least five points are needed.
 */
package com.qualario.jetblackpro.activities.fragments.map.GradeCaculation;

import java.util.ArrayList;
import java.util.List;

public class GradeCalculation implements IGradeCalculation {

	@Override
	public List<Float> calculate(List<Float> distanceList, List<Float> eleList) {
		final int len = eleList.size() - 1;
		List<Float> result = new ArrayList<>();
	    for (int i = 0; i <= len; i++) {
	    	// keep a window of two points on each side inside the list bounds
	    	int i2 = i < 2 ? 2 : i;
	    	// With ten points, i=8 gives i2=7, spanning points 5 to 9.
	    	i2 = len - i < 2 ? len - 2 : i2;
	    	float dist = distanceList.get(i2 + 2) - distanceList.get(i2 - 2);
	    	float g = 100.0f * (eleList.get(i2 + 2) - eleList.get(i2 - 2)) / dist;
	    	result.add(g);
	    }
		return result;
	}
}
