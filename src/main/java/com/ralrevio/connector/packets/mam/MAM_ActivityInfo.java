/*
 * Base for the activity-specific sections of a MAM packet; each subclass reads its own bytes, and
 * this class keeps only the activity type it was built for.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.connector.capabilities.ActivityType;

public abstract class MAM_ActivityInfo {
	
	private final ActivityType mActivityType;

	protected MAM_ActivityInfo(ActivityType activityType) {
		this.mActivityType = activityType;
	}
	
	public ActivityType getActivityType() {
		return mActivityType;
	}

}
