/*
 * Template for a lock-guarded state machine: public calls and poller ticks become Event values,
 * which are routed to the current State object, and that object may switch to a new state.
 * Dispatch and transitions hold the ML lock, and setState starts or stops the poller depending on
 * whether the new state polls. The machine starts in State_1 without going through setState, so
 * the poller is not started until a polling state is entered.
 */
package com.ralrevio.common.util;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Poller;

public class StateMachineTemplate {

	private static final Logger L = new Logger("StateMachineTemplate");

	private final MustLock ML = new MustLock();

	private enum Event {
		event1, event2, poll
	}

	private class MustLock {
		State state;

		MustLock() {
			state = new State_1();
		}
	}

	public boolean doSomething1(String s, long l) {
		L.i("doSomething1", s, l);

		// Arguments travel as varargs in this order, and State_2 reads data[0] as String and
		// data[1] as Long, so the order must be kept.
		return handleEvent(Event.event1, s, l);
	}

	public boolean doSomething2() {
		L.i("doSomething2");

		return handleEvent(Event.event2);
	}

	private final Poller mPoller = new Poller(1000, "StateMachineTemplate") {

		@Override
		protected void onPoll() {
			// Passes the poller's count as the only data item, which State_2 casts to Long.
			handleEvent(Event.poll, mPoller.getPollCountSec());
		}
	};

	// **********************************************************************
	// State implementations
	// **********************************************************************

	private abstract class State {

		abstract boolean polls();

		abstract boolean handleEvent(Event event, Object... data);

		@Override
		public abstract String toString();

		boolean unexpected(Event event) {
			L.i("handleEvent unexpected", event);
			return false;
		}

		boolean ignore(Event event) {
			L.i("handleEvent ignore", event);
			return true;
		}

	}

	private class State_1 extends State {

		boolean polls() {
			return false;
		}

		boolean handleEvent(Event event, Object... data) {
			switch (event) {
			case event1:
				return setState(new State_2());
			case event2:
				return ignore(event);
			case poll:
				return unexpected(event);
			default:
				Logger.assert_("Unhandled event " + event + "in state" + this);
				return false;
			}
		}

		public String toString() {
			return "State1";
		}
	}

	private class State_2 extends State {

		boolean polls() {
			return true;
		}

		boolean handleEvent(Event event, Object... data) {
			switch (event) {
			case event1:
				String s = (String) data[0];
				long l = (Long) data[1];
				L.e("handleEvent", event, s, l);
				return setState(new State_1());
			case event2:
				return unexpected(event);
			case poll:
				// Example: counts 5, 10 and so on up to 30 log that the machine is still in this
				// state, and the first count above 30 returns to State_1. The poll is reported as
				// handled either way.
				long pollCount = (Long) data[0];
				if (pollCount > 30)
					setState(new State_1());
				else if (pollCount % 5 == 0)
					L.i("handleEvent", event, "still", this);
				return true;
			default:
				Logger.assert_("Unhandled event " + event + "in state" + this);
				return false;
			}
		}

		public String toString() {
			return "State2";
		}
	}

	private boolean setState(State state) {
		// Called from state handlers that already hold ML. Java locks are reentrant, so this
		// nested acquire does not block.
		synchronized (ML) {
			L.i("setState", ML.state, "to", state);
			ML.state = state;

			L.setPrefix(state.toString());

			if (state.polls())
				mPoller.restart();
			else
				mPoller.stop();

			return true;
		}
	}

	private boolean handleEvent(Event event, Object... data) {
		synchronized (ML) {
			return ML.state.handleEvent(event, data);
		}
	}

}
