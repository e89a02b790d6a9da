/*
 * Generic grade capability in which each reading expresses grade as an Angle, read with
 * getGradeData or delivered to Listener.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Angle;

public interface GenericGrade extends Capability {

	public interface Data extends Capability.Data {

		public Angle getGrade();

	}

	public interface Listener {

		public void onGradeData(Data data);

	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	public Data getGradeData();

}
