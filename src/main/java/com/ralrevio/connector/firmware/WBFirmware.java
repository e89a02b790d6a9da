/*
 * Parses a text firmware image into address-tagged code blocks plus header checksums and sizes,
 * then serves it out as 20-byte FCP packets. While loading, a line starting with '@' opens a block
 * at a hex address, ';' lines carry checksums, sizes or an encryption marker, and other lines hold
 * hex bytes that are appended to the current block. A full block rolls over into a new block 1024
 * addresses on. Loading leaves currentCodeBlock on the last block and blockIndex at the block
 * count, so resetCodePointer must run before encodeDataPacket walks the blocks from the first one.
 */
package com.ralrevio.connector.firmware;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.firmware.FCP_Packet;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class WBFirmware {
	
	
	private static final Logger L = new Logger("WBFirmware");
	private static final String TAG = "WBFirmware";
	
	/**
	 * Address step between a full block and the block added to take its overflow.
	 */
	static final int			WF_WAHOO_BLUE_MAX_CODE_BLOCK_SIZE = 1024;
	public static final int 	WF_WFCP_MAX_PACKET_SIZE = 20;
	/**
	 * Used only as the list's initial capacity; more blocks can still be added.
	 */
	private static final int 	WF_WAHOO_BLUE_MAX_CODE_BLOCKS = 32;
	
	
	public static class WBFirmwareVersionDescriptor {

		public boolean currentVersion = false;
		public String firmwareName;
		public String firmwareVendor;
		public String firmwareVersion;	
		public long	firmwareFileCRC32;
		public String firmwareVersionComment;
		
		
		public WBFirmwareVersionDescriptor() {
				
		}
		
	}
	
	private ArrayList<WBCodeBlock> codeBlocks = new ArrayList<WBCodeBlock>(WF_WAHOO_BLUE_MAX_CODE_BLOCKS);

	private WBCodeBlock currentCodeBlock = null;
	private int blockIndex = 0;

	/**
	 * Per-block sequence number placed in each data packet; it restarts at 0 with every block
	 * start.
	 */
	private char ucSequence;
	private boolean bEndTransferSent;
	
	/**
	 * Set by "a_enc:" or "b_enc:" header lines; it has no effect on packet encoding.
	 */
	private boolean		isEncrypted;
	
	/**
	 * Little-endian values from "a:", "b:" and "i:" header lines, sent in the end-of-transfer
	 * packet when bootloadCommandVersion is 2 or more.
	 */
	private int usChecksumA = 0;
	private int usChecksumB = 0;
	private int usChecksumIVT = 0;
	private int usSizeA = 0;
	private int usSizeB = 0;
	
	/**
	 * Values from "a_full:" and "b_full:" lines, sent instead when bootloadCommandVersion is below
	 * 2, which includes the default of 0.
	 */
	private int	usChecksumA_Full;
	private int	usChecksumB_Full;
	private int	usSizeA_Full;
	private int	usSizeB_Full;
	
	private int bootloadCommandVersion = 0;
	
	
	/**
	 * Whitespace-only lines are skipped. Loading stops at the first line that parseLine rejects,
	 * keeping any blocks already built, and an empty list returns false.
	 */
	boolean loadFromLineArray(List<String> lines) {
		boolean hasLines = (lines.size() > 0);

		if( !hasLines ) {
			return hasLines;
		}

		for( String line : lines ) {
			if( line.trim().length() != 0 ) {
				if( !parseLine(line) ) {
					return false;
				};
			}
		}

		return true;
	}
	
	public int blockPercent() {
		// During sending, this gives the share of blocks reached, for example 3 of 8 blocks gives
		// 300 / 8 = 37.
		return ((blockIndex * 100) / codeBlocks.size());
	}
	
	public int codeSize() {
		int result = 0;
		
		for( WBCodeBlock block : codeBlocks ) {
			result += block.length();
		}

		return result;
	}
	
	public boolean hasDataToSend() {
		// Stays true until the end-of-transfer packet has been encoded.
		return (codeBlocks.size() > 0) && (bEndTransferSent != true);
	}
	
	public long ulBaseAddress() {
		// Start address of the first block, or 0 when no block was loaded.
		return (codeBlocks.size() > 0) ? codeBlocks.get(0).getStartAddress() : 0;
	}
	
	private WBCodeBlock addBlock(long address) {
		WBCodeBlock newCodeBlock = new WBCodeBlock(address);
		codeBlocks.add(newCodeBlock);
		blockIndex++;
		currentCodeBlock = newCodeBlock;
		return newCodeBlock;
	}
	
	private void addCodeByte(byte codeByte) {
		if( currentCodeBlock.hasRemainingCapacity()){
			currentCodeBlock.addByte(codeByte);
		}
		else {
			// The next block continues at the following address, for example a full block at
			// 0x1000 is followed by one at 0x1400.
			addBlock(currentCodeBlock.getStartAddress() + WF_WAHOO_BLUE_MAX_CODE_BLOCK_SIZE);
			currentCodeBlock.addByte(codeByte);
		}

	}
	
	private long parseAddress(final String line) {
		
		// Drops the leading '@' and reads the rest as hex, so "@1C00" gives 7168. A non-hex
		// address throws NumberFormatException.
		String addressString = line.substring(1, line.length());
		return Long.parseLong(addressString, 16);
	}
	
	private boolean parseChecksum(String line) {
		// Expected layout is "; <section> lo hi [lo hi]", where tokens 2 and 3 are the checksum
		// and tokens 4 and 5 are the optional size.
		String[] tokens = line.split(" ");

		if (tokens.length > 3) {
			if ((tokens[2].length() == 2) && (tokens[3].length() == 2)) {
				char byte0 = (char) Integer.parseInt(tokens[2], 16);
				char byte1 = (char) Integer.parseInt(tokens[3], 16);
				// Little-endian pair, so the tokens "34 12" give 0x1234.
				int usChecksum = (byte0 | (byte1 << 8)) & 0xFFFF;
				
				String section = tokens[1];
				if (section.equals("a:")) {
					usChecksumA = usChecksum;
				
					if (tokens.length > 5 && (tokens[4].length() == 2) && (tokens[5].length() == 2)) {
						byte0 = (char) Integer.parseInt(tokens[4], 16);
						byte1 = (char) Integer.parseInt(tokens[5], 16);
						usSizeA = (byte0 | (byte1 << 8)) & 0xFFFF;
					}
					
					return true;
				}
				else if (section.equals("b:")) {
					usChecksumB = usChecksum;
					
					if (tokens.length > 5 && (tokens[4].length() == 2) && (tokens[5].length() == 2)) {
						byte0 = (char) Integer.parseInt(tokens[4], 16);
						byte1 = (char) Integer.parseInt(tokens[5], 16);
						usSizeB = (byte0 | (byte1 << 8)) & 0xFFFF;
					}
					
					return true;
				}
				else if (section.equals("i:") || section.equals("v:")) {
					usChecksumIVT = usChecksum;
					return true;
				}
				
				// Encrypted versions
				else if (section.equals("a_enc:")) {
					isEncrypted = true;
					return true;
				}
				else if (section.equals("b_enc:")) {
					isEncrypted = true;
					return true;
				}
				
				// Inject versions
				else if (section.equals("a_full:")) {
					usChecksumA_Full = usChecksum;
					
					char byt0 = (char) Integer.parseInt(tokens[4], 16);
					char byt1 = (char) Integer.parseInt(tokens[5], 16);
					usSizeA_Full = (byt0 | (byt1 << 8)) & 0xFFFF;

					return true;
				}
				else if (section.equals("b_full:")) {
					usChecksumB_Full = usChecksum;
					
					char byt0 = (char) Integer.parseInt(tokens[4], 16);
					char byt1 = (char) Integer.parseInt(tokens[5], 16);
					usSizeB_Full = (byt0 | (byt1 << 8)) & 0xFFFF;
					
					return true;
				}
			}
		}
		
		// Returned for short lines or unknown sections; parseLine ignores this result.
		return false;
	}
	
	private boolean parseCode(String line) {
		String[] tokens = line.split(" ");
		boolean result = (tokens.length > 0);
		
		if (result == true) {
			for (String token : tokens ) {
				// Tokens that are not exactly two characters long are skipped, so doubled spaces
				// do no harm.
				if (token.length() == 2) {
					byte codeByte = (byte) Integer.parseInt(token, 16);
					addCodeByte(codeByte);
				}
			}
		}
		
		return result;
	}
	
	private boolean parseLine(String line) {
		boolean result = (line.length() > 0);
		
		if (result != true) {
			return result;
		}
		
		char lineType = line.charAt(0);
		switch (lineType) {
		case ';':
			// Header lines never fail the load
			if (line.startsWith("; v:")) {
				parseVersion(line);
			} else {
				parseChecksum(line);
			}
			break;
		case '@':
			long address = parseAddress(line);
			currentCodeBlock = addBlock(address);
			// Fails the load if the new block reports a start address other than the one parsed.
			result = (currentCodeBlock.getStartAddress() == address);
			break;
		case 'q':
			break;
		default:
			result = parseCode(line);
		}
		
		return result;
	}
	
	private boolean parseVersion(String line) {
		String[] tokens = line.split(" ");
		return (tokens.length > 2 && tokens[2].split("\\.").length > 3);
	}
	
	/**
	 * Returns false, changing nothing, when no blocks were loaded. Otherwise it rewinds every
	 * block and the send state so the transfer restarts at block 0.
	 */
	public boolean resetCodePointer() {
		boolean result = (codeBlocks.size() > 0);
		
		if (result != true) {
			return result;
		}
		
		for (WBCodeBlock block : codeBlocks) {
			block.resetCodePointer();
		}
		
		currentCodeBlock = codeBlocks.get(0);
		blockIndex = 0;
		ucSequence = 0;
		bEndTransferSent = false;

		return result;
	}
	
	/**
	 * Each call emits the next packet in order: block start, then data packets until the block's
	 * bytes run out, then block end, and the same for the next block. After the last block comes a
	 * single end-of-transfer packet, and after that NULL with length 0. It returns the opcode and
	 * leaves the buffer's position at the packet length.
	 */
	public byte encodeDataPacket(ByteBuffer pPacketBuffer) {
		
		// Initially set the length to 0
		int 	uLength = 0;
		// Also default the opcode to null
		
		byte 	packetOpcode = FCP_Packet.FCP_OpCode.NULL.getCode();
		
		byte[] packetArray = new byte [WF_WFCP_MAX_PACKET_SIZE];
		
		if (currentCodeBlock.hasRemainingBytes()) {
			if (!currentCodeBlock.isStartSent()) {
				L.v("encodeDataPacket block start", currentCodeBlock.getStartAddress());

				uLength = currentCodeBlock.encodeStartPacket(packetArray);
				ucSequence = 0;
				packetOpcode = FCP_Packet.FCP_OpCode.DATA_BLOCK_START.getCode();
				
			} else {
				L.v("encodeDataPacket packet", (int) ucSequence);

				packetArray[0] = FCP_Packet.FCP_OpCode.DATA_PACKET.getCode();
				// ucSequence is a char but is sent as one byte, so the value on the wire wraps
				// after 255.
				packetArray[1] = (byte) ucSequence++;

				// Opcode and sequence take 2 bytes, leaving 18 for code; a 1024-byte block
				// therefore needs 57 data packets (56 × 18 = 1008, plus 16).
				uLength = 2 + currentCodeBlock.copyBytes(18, packetArray, 2);
				
				packetOpcode = FCP_Packet.FCP_OpCode.DATA_PACKET.getCode();
			}
		}
		else  {
			if (currentCodeBlock.isEndSent() != true) {
				L.v("encodeDataPacket end of block", blockIndex, currentCodeBlock.length());

				uLength = currentCodeBlock.encodeEndPacket(packetArray);
				packetOpcode = FCP_Packet.FCP_OpCode.DATA_BLOCK_END.getCode();
				
			} else {
				if (blockIndex < codeBlocks.size() - 1) {

					blockIndex++;

					currentCodeBlock = codeBlocks.get(blockIndex);
					ucSequence = 0;

					L.v("encodeDataPacket new block",blockIndex, currentCodeBlock.getStartAddress());

					uLength = currentCodeBlock.encodeStartPacket(packetArray);
					ucSequence = 0;
					packetOpcode = FCP_Packet.FCP_OpCode.DATA_BLOCK_START.getCode();
					
				} else if (bEndTransferSent != true) {

					L.v("encodeDataPacket end of transfer");
					
					uLength = encodeEndOfTransferMessage(packetArray);
					bEndTransferSent = true;

					packetOpcode = FCP_Packet.FCP_OpCode.END_TRANSFER.getCode();
					
				} else {
					L.v("encodeDataPacket nothing to load", codeBlocks.size(), blockIndex);
				}
			}
		}

		// Is it required to add the packet bytes then limit the array
		// before using it as the Payload?
		if (uLength > 0) {

			// All 20 bytes are written whatever the packet length, so the buffer needs 20 bytes
			// remaining; the position is moved back to uLength afterwards.
			for (int index = 0; index < WF_WFCP_MAX_PACKET_SIZE; index++) {
				pPacketBuffer.put(packetArray[index]);
			}

		}

		// set the buffer to the correct position based upon the uLength of
		// the actual FCP packet
		((Buffer) pPacketBuffer).position(uLength);
		
		return packetOpcode;
	}
	
	/**
	 * Lays out the opcode and then five little-endian 16-bit values, checksum A, checksum B,
	 * checksum IVT, size A and size B, for 11 bytes in all.
	 */
	private int encodeEndOfTransferMessage(byte[] pBuffer) {

		L.v("encodeEndOfTransferMessage" + bootloadCommandVersion + " csa: " + usChecksumA + ", csb: " + usChecksumB + ", civ: " + usChecksumIVT);
		pBuffer[0] = FCP_Packet.FCP_OpCode.END_TRANSFER.getCode();
		
		if (bootloadCommandVersion >= 2) {
			pBuffer[1] = (byte) (usChecksumA);
			pBuffer[2] = (byte) (usChecksumA >> 8);
			pBuffer[3] = (byte) (usChecksumB);
			pBuffer[4] = (byte) (usChecksumB >> 8);
			pBuffer[5] = (byte) (usChecksumIVT);
			pBuffer[6] = (byte) (usChecksumIVT >> 8);
			pBuffer[7] = (byte) (usSizeA);
			pBuffer[8] = (byte) (usSizeA >> 8);
			pBuffer[9] = (byte) (usSizeB);
			pBuffer[10] = (byte) (usSizeB >> 8);
		}
		else {
			pBuffer[1] = (byte) (usChecksumA_Full);
			pBuffer[2] = (byte) (usChecksumA_Full >> 8);
			pBuffer[3] = (byte) (usChecksumB_Full);
			pBuffer[4] = (byte) (usChecksumB_Full >> 8);
			pBuffer[5] = (byte) (usChecksumIVT);
			pBuffer[6] = (byte) (usChecksumIVT >> 8);
			pBuffer[7] = (byte) (usSizeA_Full);
			pBuffer[8] = (byte) (usSizeA_Full >> 8);
			pBuffer[9] = (byte) (usSizeB_Full);
			pBuffer[10] = (byte) (usSizeB_Full >> 8);
		}
		return 11;
	}
	
	public byte getEncryptedByte() {
		return (byte) (isEncrypted ? 1 : 0);
	}
	
	public boolean isEncrypted() {
		return isEncrypted;
	}
	
	/**
	 * A negative byte also counts as below 2 and selects the "_full" values.
	 */
	public void setBootloadCommandVersion(byte version) {
		L.d("setBootloadCommandVersion", version);
		bootloadCommandVersion = (int)version;
	}

	/**
	 * Returns null if the file cannot be read or any exception is thrown while parsing. The result
	 * of loadFromLineArray is ignored, so a partly parsed image can be returned.
	 */
	public static WBFirmware fromFile(File firmwareFile) {
		try {
			ArrayList<String> lines = new ArrayList<String>();
			FileHelper.Result result = FileHelper.readLines(firmwareFile, lines);
	
			if (result != FileHelper.Result.SUCCESS) {
				L.e("fromFile reading file FAILED", firmwareFile, result);
				return null;
			}
	
			WBFirmware codeFile = new WBFirmware();
			codeFile.loadFromLineArray(lines);

			return codeFile;
		} catch (Exception e) {
			L.e("fromFile", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
}
