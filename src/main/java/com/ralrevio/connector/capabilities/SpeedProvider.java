package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;

/**
 * Represents a sensor that provides speed data
 * 
 */
public interface SpeedProvider {

	/**
	 * An immutable sample pairing a speed with the time it was taken. Neither argument is checked
	 * for null.
	 */
	static class Data {

		private final TimeInstant time;
		private final Speed speed;

		/**
		 * Values are stored as given.
		 */
		public Data(TimeInstant time, Speed speed) {

			this.time = time;
			this.speed = speed;
		}

		public Speed getSpeed() {

			return speed;
		}

		public TimeInstant getTime() {

			return time;
		}

		@Override
		public String toString() {

			return "Data [time=" + time + ", speed=" + speed + "]";
		}
	}

	/**
	 * Receives each new speed sample as it arrives.
	 */
	public interface Listener {

		/**
		 * Dispatched when new speed data is available
		 * 
		 * @param speedData
		 */
		void onSpeedData(Data speedData);
	}

	/**
	 * Add a speed data listener
	 * 
	 * @param listener
	 */
	void addListener(Listener listener);

	/**
	 * Remove a speed data listener
	 * 
	 * @param listener
	 */
	void removeListener(Listener listener);

	/**
	 * Get the most recent speed data.
	 * 
	 * @return Data
	 */
	Data getSpeedData();

}
