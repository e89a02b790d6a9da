/*
 * Grade calculators map parallel distance and elevation lists to percent grades.
 */
package com.qualario.jetblackpro.activities.fragments.map.GradeCaculation;

import java.util.List;

public interface IGradeCalculation {
	List<Float> calculate(final List<Float> distances, final List<Float> elevations);
}
