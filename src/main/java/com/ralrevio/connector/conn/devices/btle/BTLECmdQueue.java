/*
 * Holds one process-wide CmdQueue behind static methods, so GATT commands can be queued from
 * anywhere. start must run before commands are added. Before start or after stop, every call logs
 * an error and does nothing, returning 0 or null where a value is expected. stop discards the
 * queue, so a later start creates a fresh one.
 */
package com.ralrevio.connector.conn.devices.btle;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.CmdQueue;

/**
 * Allow chain of commands to be queued to a GATT connection.
 */
public class BTLECmdQueue {
	
	private static final Logger L = new Logger("BTLECmdQueue");
	
	/**
	 * Null until start and again after stop.
	 */
	private static CmdQueue INSTANCE = null; 

	/**
	 * When isP1 is true the command goes to the P1 side, as addP1 does; false sends it to P2.
	 */
	public synchronized static void add(boolean isP1, CmdQueue.Cmd cmd) {
		if (INSTANCE == null) {
			L.e("add queue not started");
			return;
		}
		INSTANCE.add(isP1, cmd);
	}

	public synchronized static void addP1(CmdQueue.Cmd cmd) {
		add(true, cmd);
	}

	public synchronized static void addP2(CmdQueue.Cmd cmd) {
		add(false, cmd);
	}
	
	/**
	 * Not synchronized; copying INSTANCE to a local keeps a concurrent stop from nulling it
	 * between the check and the call.
	 */
	public static int clearClient(Object client) {
		CmdQueue queue = INSTANCE;
		if (queue == null) {
			L.e("clearClient queue not started");
			return 0;
		}
		return queue.clearClient(client);
	}
	
	public synchronized static void clearP1() {
		if (INSTANCE == null) {
			L.e("clearP1 queue not started");
			return;
		}
		INSTANCE.clearP1();
	}
	
	public synchronized static void clearP2() {
		if (INSTANCE == null) {
			L.e("clearP2 queue not started");
			return;
		}
		INSTANCE.clearP2();
	}
	
	/**
	 * Uses the same local-copy guard as clearClient, since this method is also unsynchronized.
	 */
	public static CmdQueue.Cmd onCmdRsp(Object client, Object object, boolean success, Object data) {
		CmdQueue queue = INSTANCE;
		if (queue == null) {
			L.e("onCmdRsp not started", client);
			return null;
		}
		return queue.onCmdRsp(client, object, success, data);
	}

	public static CmdQueue.Cmd onCmdRsp(Object client, Object object, boolean success) {
		return onCmdRsp(client, object, success, null);
	}

	public synchronized static void start() {
		if (INSTANCE == null) {
			L.i("start");
			INSTANCE = new CmdQueue("BTLECmdQueue");
			INSTANCE.start();
		} else {
			L.e("start already started");
		}
	}
	
	public synchronized static void stop() {
		if (INSTANCE != null) {
			L.i("stop");
			INSTANCE.stop();
			INSTANCE = null;
		} else {
			L.e("stop already stopped");
		}
	}
}
