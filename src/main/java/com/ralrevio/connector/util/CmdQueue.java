package com.ralrevio.connector.util;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Ensures confirmation Commands are sent and retried if necessary. Commands can be added to a high or low<br>
 * priority queue. Commands on the same queue will be sent in the order they are added. Commands placed on the<br>
 * high priority queue will be sent before those on the low priority queue.<br>
 * <p>
 * If a Command cannot be sent or times out waiting for a response it will be tried again (until its maxAttempts is<br>
 * reached) using the same Client.
 */
public final class CmdQueue {

    /**
     * Holds all shared queue state. Every read or write of these fields must synchronize on this
     * object, because the worker thread and callers touch them concurrently.
     */
    private static class MustLock {
        // Held until Cmd confirmed ok/failed
        Cmd cmd;

        // Queue for P1 Cmds - priority queue
        final List<Cmd> queueP1 = new ArrayList<Cmd>();

        // Queue for P2 Cmds - background queue
        final List<Cmd> queueP2 = new ArrayList<Cmd>();

        // Clients whose Cmd failed, so that getNextCmd will prefer Cmds from other clients.
        // Cleared when only Cmds from blacklisted clients remain.
        final Set<Object> blacklistedClients = new HashSet<Object>();

        boolean stopRequested = false;
    }

    /**
     * A request to send through the queue. It stays at the head of its queue until it succeeds,
     * fails for good, or runs out of attempts.
     */
    public static abstract class Cmd {
        public abstract CmdSendResult sendReq();

        private final Object clientId; // Client the Cmd is sent to
        private final Object cmdId; // Command ID

        private final int rspTimeoutMs; // Track response timeout
        private final int maxAttempts;
        private final Object uniqueId;

        private int attempts; // Number of times cmd has been sent

        private Boolean rspOk; // Boolean for response success
        private Object rspObject; // Response info (optional)

        public Object getCmdId() {
            return cmdId;
        }

        /**
         * A maxAttempts of 0 or 1 gives a single send, because the check after each send is
         * attempts >= maxAttempts.
         */
        protected Cmd(Object clientId, Object cmdId, Object uniqueId, int rspTimeoutMs, int maxAttempts) {
            this.clientId = clientId;
            this.cmdId = cmdId;
            this.rspTimeoutMs = rspTimeoutMs;
            this.maxAttempts = maxAttempts;
            this.uniqueId = uniqueId;
        }

        /**
         * Equal iff same object ( == ).
         */
        @Override
        public final boolean equals(Object obj) {
            // Identity equality is kept on purpose. List.remove(cmd) in the worker loop must
            // remove exactly this instance and not another Cmd with the same ids.
            return super.equals(obj);
        }

        /**
         * Identity hash code.<br>
         * USE matches to compare Cmd contents.
         */
        @Override
        public final int hashCode() {
            return super.hashCode();
        }

        /**
         * True iff same object, or clientId & cmdId & uniqueId all match.
         */
        public boolean matches(Cmd other) {
            if (other == null) {
                return false;
            }

            if (this.equals(other)) {
                return true;
            }

            // clientId and cmdId are assumed to be non-null. A null value here throws
            // NullPointerException.
            if (!clientId.equals(other.clientId)) {
                return false;
            }

            if (!cmdId.equals(other.cmdId)) {
                return false;
            }

            // Two null uniqueIds count as a match. The add method only calls this when the new
            // Cmd's uniqueId is non-null.
            if (uniqueId != null ? !uniqueId.equals(other.uniqueId) : other.uniqueId != null) {
                return false;
            }

            return true;
        }

        public synchronized int incAttempts() {
            return ++attempts;
        }

        private synchronized Boolean isRspOk() {
            return rspOk;
        }

        /**
         * Called under mustLock but not under this Cmd's own lock. It clears the response state so
         * that the next attempt waits for a new response.
         */
        private void resetRspInfo() {
            rspOk = null;
            rspObject = null;
        }

        private synchronized void setRspInfo(boolean rspOk, Object rspObject) {
            this.rspOk = rspOk;
            this.rspObject = rspObject;
        }

        @Override
        public String toString() {
            return cmdId.toString();
        }

        protected void onCmdFail() {
        }

        protected void onCmdRspOk(Object rspObject) {
        }
    }

    public enum CmdSendResult {
        SENT_OK, // Sent ok
        SEND_FAIL, // Could not send - retry
        SEND_FAIL_DONE, // Could not send - give up
        SENT_OK_DONE, // Sent ok - don't expect any response
    }

    private final MustLock mustLock = new MustLock();

    /**
     * Returns the Cmd currently being sent or awaited, or null when the queue is idle.
     */
    public Cmd getCmd() {
        synchronized (mustLock) {
            return mustLock.cmd;
        }
    }

    private Cmd getNextCmd() {
        synchronized (mustLock) {
            // Nothing is queued, so the current Cmd is cleared and the worker thread sleeps.
            if (mustLock.queueP1.isEmpty() && mustLock.queueP2.isEmpty()) {
                mustLock.cmd = null;
                return null;
            }

            // P1 is scanned fully before P2, so any P1 Cmd from a client that is not blacklisted
            // wins over every P2 Cmd. Within a queue the order is insertion order.
            for (Cmd cmd : mustLock.queueP1) {
                if (mustLock.blacklistedClients.contains(cmd.clientId)) {
                    continue;
                }
                mustLock.cmd = cmd;
                return mustLock.cmd;
            }

            for (Cmd cmd : mustLock.queueP2) {
                if (mustLock.blacklistedClients.contains(cmd.clientId)) {
                    continue;
                }
                mustLock.cmd = cmd;
                return mustLock.cmd;
            }

            // Every queued Cmd belongs to a blacklisted client. Clearing the set lets those
            // clients be retried. The recursive call makes one more pass, and that pass always
            // finds a Cmd because both queues are non-empty here.
            mustLock.blacklistedClients.clear();
            mustLock.cmd = getNextCmd();
            return mustLock.cmd;
        }
    }

    /**
     * True once stop has been requested.
     */
    private boolean stopRequested() {
        synchronized (mustLock) {
            return mustLock.stopRequested;
        }
    }

    /**
     * Add a Cmd for execution at the appropriate priority - P1 Cmds will be executed before P2 Cmds<p> If the Cmd has
     * a uniqueId, the queue will be scanned and the first matching Cmd will be replaced (in place) by this cmd,
     * otherwise the cmd is added to the end of the queue.
     * 
     * @param p1
     *            - true=add-to-p1, false=add-to-p2
     * @param cmd
     *            - Cmd to execute
     */
    public void add(boolean p1, Cmd cmd) {
        synchronized (mustLock) {

            int index = -1;

            // Replacement only looks in the target queue. A matching Cmd in the other queue is
            // left there.
            List<Cmd> queue = p1 ? mustLock.queueP1 : mustLock.queueP2;

            if (cmd.uniqueId != null) { // Scan queue for another matching Cmd

                for (int i = 0; i < queue.size(); ++i) {
                    Cmd queuedCmd = queue.get(i);

                    if (queuedCmd.matches(cmd)) {
                        // The match is removed and the new Cmd is inserted at the same index, so
                        // it keeps the old Cmd's place in the order. If the old Cmd is the one in
                        // flight, the worker goes on with the old instance.
                        queue.remove(i);
                        index = i;
                        break; // Only replace the first Cmd found
                    }
                }
            }

            if (index >= 0) {
                queue.add(index, cmd);
            } else {
                queue.add(cmd);
            }
        }

        // Wakes the worker from its 1-second sleep so a new Cmd is picked up at once.
        mThread.interrupt();
    }

    /**
     * Remove any pending Cmds matching the Client.
     * 
     * @param clientId
     *            - specified Client
     * @return number of Cmds removed
     */
    public int clearClient(Object clientId) {
        int missed = 0;

        synchronized (mustLock) {
            Iterator<Cmd> iter = mustLock.queueP1.iterator();
            while (iter.hasNext()) {
                Cmd cmd = iter.next();

                // The in-flight Cmd may be removed here too, but the worker still holds a
                // reference to it and finishes its current attempt.
                if (cmd.clientId.equals(clientId)) {
                    iter.remove();
                    ++missed;
                }
            }

            iter = mustLock.queueP2.iterator();
            while (iter.hasNext()) {
                Cmd cmd = iter.next();

                if (cmd.clientId.equals(clientId)) {
                    iter.remove();
                    ++missed;
                }
            }
        }

        return missed;
    }

    /**
     * Remove all P1 Cmds from the queue.
     */
    public void clearP1() {
        synchronized (mustLock) {
            logger.i("clearP1", mustLock.queueP1.size());
            mustLock.queueP1.clear();
        }
    }

    /**
     * Remove all P2 Cmds from the queue.
     */
    public void clearP2() {
        synchronized (mustLock) {
            logger.i("clearP2", mustLock.queueP2.size());
            mustLock.queueP2.clear();
        }
    }

    /**
     * Report the response to the current Cmd.
     * 
     * @return the current Cmd if it matches clientId and cmdId, else null
     */
    public Cmd onCmdRsp(Object clientId, Object cmdId, boolean ok) {
        return onCmdRsp(clientId, cmdId, ok, null);
    }

    /**
     * Report the response to the current Cmd, with optional response info.
     * 
     * @return the current Cmd if it matches clientId and cmdId, else null
     */
    public Cmd onCmdRsp(Object clientId, Object cmdId, boolean ok, Object rspObject) {
        final Cmd result;
        synchronized (mustLock) {
            final Cmd expected = mustLock.cmd;
            // A response counts only if it matches the in-flight Cmd by clientId and cmdId. Late
            // responses to a Cmd that has already timed out are logged and dropped.
            if (expected != null && expected.clientId.equals(clientId) && expected.cmdId.equals(cmdId)) {
                logger.v("confirmCmd", cmdId, ok);
                expected.setRspInfo(ok, rspObject);
                result = expected;
            } else {
                logger.e("confirmCmd unexpected", cmdId, "expecting", expected);
                result = null;
            }
        }
        // Interrupts the worker so it sees the response without waiting out the rest of its
        // 1-second poll.
        mThread.interrupt();
        return result;
    }

    /**
     * Main thread loop<p> Get next Cmd to execute then attempt to send it, waiting for a response where one is
     * expected. Cmds are removed from the queue once done or out of attempts.
     */
    private final Thread mThread = new Thread() {

        @Override
        public void run() {
            while (!stopRequested()) {
                final Cmd cmd = getNextCmd();

                if (cmd == null) {
                    safeSleep("nothing to do");
                    continue;
                }

                logger.v("==== Sending", cmd);
                // The start time is taken before sendReq, so the response timeout includes the
                // time spent sending.
                long uptimeMs = TimePeriod.upTimeMs();
                final CmdSendResult cmdSendResult = cmd.sendReq();

                final int attempts = cmd.incAttempts();
                // The attempt count goes up on every send result. For SEND_FAIL this is the only
                // thing that limits retries.
                boolean noMoreAttempts = (attempts >= cmd.maxAttempts);

                switch (cmdSendResult) {
                case SENT_OK: // Cmd sent - wait for a response
                    logger.v("SENT_OK attempts=" + attempts);

                    // Polls about once a second, so a response can be noticed up to 1 s late. An
                    // interrupt from onCmdRsp shortens the wait.
                    while (cmd.isRspOk() == null) {
                        if (TimePeriod.upTimeHasElapsed(uptimeMs, cmd.rspTimeoutMs)) {
                            break; // timed out
                        }
                        safeSleep("WAIT_RSP");
                    }

                    final String msg = TimePeriod.upTimeElapsedMs(uptimeMs) + "ms";

                    final Boolean rspOk = cmd.isRspOk();
                    if (rspOk != null && rspOk) {
                        logger.d("SENT_OK RSP_OK", msg);
                        // The callback runs outside mustLock. It runs before the Cmd is removed,
                        // so getCmd still returns this Cmd during the callback.
                        cmd.onCmdRspOk(cmd.rspObject);
                        synchronized (mustLock) {
                            mustLock.queueP1.remove(cmd);
                            mustLock.queueP2.remove(cmd);
                        }
                    } else {
                        if (rspOk != null) {
                            logger.w("SENT_OK RSP_FAIL", msg, noMoreAttempts ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");
                        } else {
                            logger.w("SENT_OK TIMEOUT", msg, noMoreAttempts ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");
                        }
                        synchronized (mustLock) {
                            // Blacklisting the client lets Cmds for other clients go first on the
                            // next pick. The failed Cmd stays queued in its place for a retry
                            // unless it is out of attempts.
                            mustLock.blacklistedClients.add(cmd.clientId);

                            if (noMoreAttempts) {
                                cmd.onCmdFail();
                                mustLock.queueP1.remove(cmd);
                                mustLock.queueP2.remove(cmd);
                            } else {
                                // The Cmd must be reset before it is resent. Otherwise a stale
                                // false result would end the next wait immediately.
                                cmd.resetRspInfo();
                            }
                        }
                    }
                    break;

                case SEND_FAIL: // Could not send - retry
                    logger.w("SEND_FAIL", noMoreAttempts ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");
                    synchronized (mustLock) {
                        mustLock.blacklistedClients.add(cmd.clientId);
                        if (noMoreAttempts) {
                            cmd.onCmdFail();
                            mustLock.queueP1.remove(cmd);
                            mustLock.queueP2.remove(cmd);
                        }
                    }
                    break;

                case SEND_FAIL_DONE: // Could not send - give up
                    logger.w("SEND_FAIL_DONE");
                    synchronized (mustLock) {
                        mustLock.blacklistedClients.add(cmd.clientId);
                        mustLock.queueP1.remove(cmd);
                        mustLock.queueP2.remove(cmd);
                    }
                    break;

                case SENT_OK_DONE: // Sent ok - don't expect any response
                    logger.d("SENT_OK_DONE");
                    synchronized (mustLock) {
                        mustLock.queueP1.remove(cmd);
                        mustLock.queueP2.remove(cmd);
                    }
                    break;

                }
            }
        }

        // Sleeps up to 1 s. It returns at once if an interrupt is already pending, and it clears
        // the interrupt flag either way, so each interrupt wakes the thread only once.
        private void safeSleep(String msg) {
            try {
                if (interrupted()) {
                    return;
                }
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    };

    private final Logger logger;

    /**
     * Construct a CmdQueue for the specified sensor.
     * 
     * @param sensor
     *            - Sensor Name
     */
    public CmdQueue(String sensor) {
        logger = new Logger("CmdQueue-" + sensor);
    }

    /**
     * Start background thread.
     * <p>
     * Cannot be run twice
     */
    public void start() {
        logger.i("start");
        // Thread.start throws IllegalThreadStateException on a second call, so a CmdQueue cannot
        // be restarted after stop.
        mThread.start();
    }

    /**
     * Stop background thread, if running, and clear both queues.
     */
    public void stop() {
        logger.i("stop");

        // The queues are cleared under the lock, so the worker sees empty queues and exits on its
        // next stopRequested check.
        synchronized (mustLock) {
            mustLock.stopRequested = true;
            mustLock.queueP1.clear();
            mustLock.queueP2.clear();
        }

        mThread.interrupt();
    }

}
