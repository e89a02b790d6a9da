/*
 * Button capability: registered listeners receive each event as Data naming which button
 * (position) and what happened (action). Unlike the other capabilities, it offers no getter for
 * the latest event, so input is seen only through listeners.
 */
package com.ralrevio.connector.capabilities;

public interface ButtonInput extends Capability {

    public enum ButtonPosition {
        LEFT_1,
        LEFT_2,
        RIGHT_1,
        RIGHT_2,
        CENTER
    }

    public enum ButtonAction {
        PRESS,
        DOWN,
        UP,
        LONG_PRESS,
        LONG_PRESS_CONTINUE,
        /**
         * DOWN and UP describe separate edges, while PRESS, LONG_PRESS, LONG_PRESS_CONTINUE and
         * DOUBLE_PRESS describe whole gestures.
         */
        DOUBLE_PRESS
    }

    public interface Data extends Capability.Data {
        public ButtonPosition getPosition();
        public ButtonAction getAction();
    }

    public void addListener(Listener listener);
    public void removeListener(Listener listener);

    public interface Listener {
        public void onButtonInputData(Data data);
    }
}
