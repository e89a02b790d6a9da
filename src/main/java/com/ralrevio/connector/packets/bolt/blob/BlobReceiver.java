package com.ralrevio.connector.packets.bolt.blob;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;

/**
 * Logs and checks out-of-sequence error.<br>
 * Returns concatenated byte[] of packet payloads.<br>
 * Assumes no lost packets.
 */
public abstract class BlobReceiver {

	protected abstract Logger L(); 

	private final Array<IBlobPacket> blobPackets = new Array<IBlobPacket>();

	private int expSeq;

	private int lastSeq;
	
	public BlobReceiver() {
		expSeq = 0;
		lastSeq = -1;
	}

	/**
	 * Only the upper bound is checked; a negative start value is accepted.
	 */
	public BlobReceiver(int firstSeq) {
		if (firstSeq > 0xff)
			throw new IllegalArgumentException("Invalid expSeq " + firstSeq);

		expSeq  = firstSeq;
		lastSeq = -1;
	}

	/**
	 * Called when a new packet arrives - it may or may not be the last in the series. 
	 */
	public void addPacket(IBlobPacket packet) {
		final Logger logger = L();
		
		final int seq = packet.getSequence();

		// A repeat of the last accepted or rejected sequence is reported as a duplicate and
		// otherwise ignored.
		if (seq == lastSeq) {
			logger.w("addPacket duplicate sequence rcvd", seq);
			onDuplicate(packet);
			return;
		}

		if (expSeq == seq) {
			lastSeq = seq;
			blobPackets.add(packet);
			// Sequence numbers wrap at one byte, e.g. 255 is followed by 0.
			expSeq = (expSeq + 1) & 0xff;

			final boolean last = packet.isLast();
			onAdd(packet, last);
			if (last) {
				final IBlob blob = BlobUtils.decodeBlobFromPackets(blobPackets);
				// Cleared whether or not decoding succeeded, so the next blob starts empty.
				blobPackets.clear();
				if (blob != null) {
					logger.v("addPacket last blob");
					onBlob(blob);
				} else {
					logger.e("addPacket last blob failed");
					onBlobDecodeFailed();
				}
			} else {
				logger.v("addPacket more to come");
			}

			return;
		}

		// After a gap the expected sequence is not advanced and buffered packets are kept, so only
		// the expected number resumes assembly.
		lastSeq = seq;
		logger.e("addPacket out-of-sequence expSeq=" + expSeq, "actSeq=" + seq);
		onOutOfSequence(packet, expSeq);
	}

	/**
	 * Gets the last received sequence no.
	 * @return -1 if no packets received.
	 */
	public int getLastSeq() {
		return lastSeq;
	}

	public void reset() {
		blobPackets.clear();
		expSeq = 0;
		lastSeq = -1;
	}

	protected abstract void onBlob(IBlob blob);

	protected abstract void onBlobDecodeFailed();

	protected abstract void onOutOfSequence(IBlobPacket packet, int expectedSequence);

	protected void onAdd(IBlobPacket packet, boolean last) {

	}

	protected void onDuplicate(IBlobPacket packet) {

	}
}
