/*
 * Tracks Bluetooth LE writes that are waiting for an outcome, and resolves each one by calling its
 * receiver once. queueCommand stamps an entry with the time and appends it.
 * dequeueCommandWithResponse matches a notification payload against the queued bytes, while
 * dequeueCommand matches an exact echo of the written bytes together with a status. Both dequeue
 * passes share one list under the instance lock, stop at the first match, and drop expired
 * unmatched entries along the way without calling them back.
 */
package com.qualario.jetblackpro.utils.sensor.bluetoothfitnessconnection;

import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.Utils;
import com.qualario.jetblackpro.utils.text.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class QueueCommand {

    /**
     * Age in milliseconds after which an unmatched entry is discarded during a dequeue pass. For
     * example, an entry stamped at 1000 and scanned at 3100 is 2100 ms old and is removed.
     */
    private static final int TIME_OUT = 2000;

    private List<WhisperProCommand> commands = new ArrayList<>();

    public void clear() {
        if (commands != null) {
            commands.clear();
        }
    }

    synchronized void queueCommand(byte[] data, String uuidCharacteristic, BleRequestFinishReceiver receiver) {
        WhisperProCommand command = new WhisperProCommand();
        command.data = data;
        command.uuidCharacteristic = uuidCharacteristic;
        command.receiver = receiver;
        command.timeStamp = System.currentTimeMillis();
		if (commands == null) {
            commands = new ArrayList<>();
        }
        commands.add(command);
        Log.d("Added new command");
    }

    synchronized void dequeueCommandWithResponse (final byte[] response, final String uuidCharacteristic) {
        Iterator<WhisperProCommand> iterator = commands.iterator();
        while (iterator.hasNext()) {
            WhisperProCommand command = iterator.next();
            if (command == null) {
                iterator.remove();
                continue;
            }

            // A match needs both the response header check and the same characteristic UUID, so a
            // response on another characteristic leaves the entry in place.
            if (checkResponseData(command.data, response) && command.uuidCharacteristic.equals(uuidCharacteristic)) {
                // Removed before the callback runs; the pass ends after it, since a receiver may
                // queue a new command.
                iterator.remove();

                if (command.receiver != null) {
                    Log.d("Implement queue command");
                    // checkResponseData already guaranteed at least three bytes, so index 2 is in
                    // range. A value of 1 calls onSuccess with the whole response; any other value
                    // calls onError.
                    if (response[2] == 1) {
                        command.receiver.onSuccess(response);
                    } else {
                        command.receiver.onError();
                    }
                } else {
                    Log.d("Command found but cannot implement");
                }
                return;
            } else {
                Log.d("Not command " + StringUtil.bytesToHexString(command.data));
                // Expiry is checked only on entries visited before a match, so entries after the
                // matched one are not aged in this pass.
                if (System.currentTimeMillis() -  command.timeStamp >= TIME_OUT) {
                    iterator.remove();
                }
            }
        }
    }

    synchronized void dequeueCommand(final byte[] data, final String uuidCharacteristic, final int status) {
        Log.d("Command size before process is " + commands.size());
        Iterator<WhisperProCommand> iterator = commands.iterator();
        while (iterator.hasNext()) {
            WhisperProCommand command = iterator.next();
            if (command == null) {
                iterator.remove();
                continue;
            }

            if (Utils.bytesIsEqual(command.data, data) && command.uuidCharacteristic.equals(uuidCharacteristic)) {
                // Removed before the callback runs; the pass ends after it, since a receiver may
                // queue a new command.
                iterator.remove();

                if (command.receiver != null) {
                    Log.d("Implement queue command");
                    // Status 0 is treated as success and no payload is passed; any other status
                    // calls onError.
                    if (status == 0) {
                        command.receiver.onSuccess(null);
                    } else {
                        command.receiver.onError();
                    }
                } else {
                    Log.d("Command found but cannot implement");
                }

                break;

            } else {
                Log.d("Not command " + StringUtil.bytesToHexString(command.data));
                if (System.currentTimeMillis() -  command.timeStamp >= TIME_OUT) {
                    iterator.remove();
                }
            }
        }
        Log.d("Command size after process is " + commands.size());
    }

    /**
     * True only when the response has at least three bytes, begins with -128, and its second byte
     * equals the command's first byte. For example, command {0x21, 5} with response {-128, 0x21,
     * 1} matches. Null or empty input gives false.
     */
    private boolean checkResponseData(byte[] command, byte[] response) {
        boolean isCommand = false;
        if (command != null && response != null) {

            int commandSize = command.length;
            int responseSize = response.length;

            if (commandSize == 0) {
                return isCommand;
            }

            if (responseSize < 3) {
                return isCommand;
            }

            if (response[0] != -128) {
                return isCommand;
            }

            if (response[1] == command[0]) {
                isCommand = true;
            }
        }
        return isCommand;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller affect the queue.
     */
    List<WhisperProCommand> getCommands() {
        return commands;
    }
}
