/*
 * Builds and parses the workout status exchange. The request is just the WORKOUT_STATUS opcode
 * byte. The response adds a 16-bit latest workout id and an 8-bit state code after that opcode.
 * encodeRsp writes the opcode, but decodeRsp expects BWorkoutPacket.create to have consumed it
 * already, so a decoder fed by encodeRsp output must skip the first byte first.
 */
package com.ralrevio.connector.packets.bolt.workout;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWorkout;
import com.ralrevio.connector.packets.Packet;

public abstract class BWorkoutStatusPacket extends BWorkoutPacket {

    private static final Logger L = new Logger("BWorkoutStatusPacket");

    public BWorkoutStatusPacket() {
        super(Packet.Type.BWorkoutStatusPacket);
    }

    public static byte[] encodeReq() {
        Encoder encoder = new Encoder();

        encoder.uint8(BWorkoutPacket.OpCode.WORKOUT_STATUS.getCode());

        return encoder.toByteArray();
    }

    /**
     * Immutable parsed response; its state is never null when it comes from decodeRsp.
     */
    public static class Rsp extends BWorkoutStatusPacket {
        private final int latestWorkoutId;

        private final BoltWorkout.BWorkoutState state;

        public Rsp(int latestWorkoutId, BoltWorkout.BWorkoutState state) {
            super();
            this.latestWorkoutId = latestWorkoutId;
            this.state = state;
        }

        public int getLatestWorkoutId() {
            return latestWorkoutId;
        }

        public BoltWorkout.BWorkoutState getWorkoutState() {
            return state;
        }

        @Override
        public String toString() {
            return "BWorkoutStatusPacket.Rsp [latestWorkoutId=" + latestWorkoutId + ", state=" + state + "]";
        }

    }

    /**
     * Produces four bytes: the opcode, the id as uint16 and the state code as uint8, in the same
     * order that decodeRsp reads them back.
     */
    public static byte[] encodeRsp(int latestWorkoutId, BoltWorkout.BWorkoutState state) {
        Encoder encoder = new Encoder();

        encoder.uint8(BWorkoutPacket.OpCode.WORKOUT_STATUS.getCode());
        encoder.uint16(latestWorkoutId);
        encoder.uint8(state.getCode());

        return encoder.toByteArray();
    }

    /**
     * Returns null both for a state code that BWorkoutState does not recognize and for any
     * exception thrown while reading, so a caller cannot tell the two failures apart.
     */
    public static Rsp decodeRsp(Decoder decoder) {
        try {
            int latestWorkoutId = decoder.uint16();

            int stateCode = decoder.uint8();
            BoltWorkout.BWorkoutState state = BoltWorkout.BWorkoutState.fromCode(stateCode);
            if (state != null) {
                return new Rsp(latestWorkoutId, state);
            } else {
                L.e("decodeRsp unrecognized stateCode", stateCode);
                return null;
            }
        } catch (Exception e) {
            L.e("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
