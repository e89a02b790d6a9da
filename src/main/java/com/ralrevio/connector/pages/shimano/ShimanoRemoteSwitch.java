/*
 * Names the four remote switches, right and left, one and two, and maps each one to the matching
 * ButtonInput position.
 */
package com.ralrevio.connector.pages.shimano;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ButtonInput;

public enum ShimanoRemoteSwitch {
	
	RIGHT_ONE,
	LEFT_ONE,
	RIGHT_TWO,
	LEFT_TWO;

	public static final ShimanoRemoteSwitch[] VALUES =  values();

	public ButtonInput.ButtonPosition asButtonInputPosition() {
		switch (this) {
		case LEFT_ONE:
			return ButtonInput.ButtonPosition.LEFT_1;

		case LEFT_TWO:
			return ButtonInput.ButtonPosition.LEFT_2;

		case RIGHT_ONE:
			return ButtonInput.ButtonPosition.RIGHT_1;

		case RIGHT_TWO:
			return ButtonInput.ButtonPosition.RIGHT_2;

		// Unreachable for the four constants. If the assert call returns, LEFT_1 is used as the
		// fallback.
		default:
			Logger.assert_(name());
			return ButtonInput.ButtonPosition.LEFT_1;
		}
	}
}
