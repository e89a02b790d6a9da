/*
 * Records button actions reported by direct calls and passes each one straight to registered
 * listeners. Packets are ignored; events enter only through processButtonEvent, which stores the
 * latest event for each button position and notifies listeners on the caller's thread while
 * holding the lock. The ButtonInput capability is only registered when registerCapabilities is
 * called.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ButtonInput;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.packets.Packet;

import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class ButtonInputHelper extends CharacteristicHelper implements ButtonInput {

	private final static Logger logger = new Logger("ButtonInputHelper");

	private final MustLock mustLock = new MustLock();

	private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

	private static class MustLock {

		/**
		 * Keyed by position, so each position keeps only its latest event, and a new event
		 * replaces the old one.
		 */
		EnumMap<ButtonPosition, ButtonInput.Data> data = new EnumMap<ButtonInput.ButtonPosition, ButtonInput.Data>(
				ButtonInput.ButtonPosition.class);
	}

	private static class ButtonInputData extends CapabilityData implements ButtonInput.Data {

		private final ButtonPosition position;

		private final ButtonAction action;

		public ButtonInputData(TimeInstant timestamp, ButtonPosition position, ButtonAction action) {
			super(timestamp);
			this.position = position;
			this.action = action;
		}

		@Override
		public ButtonPosition getPosition() {
			return position;
		}

		@Override
		public ButtonAction getAction() {
			return action;
		}

		@Override
		public String toString() {
			return "ButtonInputData [" + position + " " + action + "]";
		}
	}

	public ButtonInputHelper(Observer observer) {
		super(observer);
	}

	@Override
	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	/**
	 * Left empty because button data never arrives here as a packet.
	 */
	@Override
	public void processPacket(Packet packet) {
	}

	public void processButtonEvent(ButtonPosition position, ButtonAction action) {

		// Both arguments are required; a null position or action throws before anything is stored
		// or sent.
		if (position == null) {
			throw new IllegalArgumentException();
		}

		if (action == null) {
			throw new IllegalArgumentException();
		}

		synchronized (mustLock) {
			// The timestamp is taken at call time, not supplied by the caller.
			Data data = new ButtonInputData(TimeInstant.now(), position, action);
			mustLock.data.put(position, data);
			notifyButtonInputData(data);
		}
	}

	@Override
	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

	@Override
	protected void clearListeners() {
		mListeners.clear();
	}

	// ====================================================================================
	// Result Listener
	// ====================================================================================

	private void notifyButtonInputData(final Data data) {

		logger.i("notifyButtonInputData", data);

		// Listeners are called synchronously while mustLock is held, so a slow listener holds up
		// other button events.
		for (ButtonInput.Listener listener : mListeners) {
			listener.onButtonInputData(data);
		}
	}

	/**
	 * processButtonEvent does not register the capability itself, so this must be called for
	 * ButtonInput to be registered.
	 */
	public void registerCapabilities() {
		registerCapability(Capability.CapabilityType.ButtonInput);
	}

}
