package com.ralrevio.common.util;

import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Pure logic to track time in state.
 */
public class StateTimeTracker<T> {

	private long lastStateChangeTimeMs;
	private T lastState;

	public StateTimeTracker(T initialState) {
		lastState = initialState;
		lastStateChangeTimeMs = TimePeriod.upTimeMs();
	}
	
	/**
	 * @return the initial/last state of the state machine.
	 */
	public synchronized T getState() {
		return lastState;
	}
	
	/**
	 * @return the time in the initial/last state.
	 */
	public synchronized long getTimeInStateMs() {
		long now = TimePeriod.upTimeMs();
		return now - lastStateChangeTimeMs;
	}
	
	/**
	 * Set the state.
	 * @return the time in the current state
	 */
	public synchronized long set(T newState) {
		final long now = TimePeriod.upTimeMs(); 
		// Setting the same state again keeps the original change time, so the returned duration
		// keeps growing. newState must not be null when compared with equals.
		if (!lastState.equals(newState)) {
			lastState = newState;
			lastStateChangeTimeMs = now;
		}
		return now - lastStateChangeTimeMs;
	}
}
