package com.ralrevio.connector.packets.gymconn;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEType.FETypeModelCode;
import com.ralrevio.connector.packets.Packet;

/**
 * <p>Reports the type of fitness equipment behind the Connector.</p>
 */
public class GCTypePacket extends Packet {
	
	private final FETypeModelCode typeCode;
	
	public GCTypePacket(FETypeModelCode typeCode) {
		super(Packet.Type.GCTypePacket);
		
		this.typeCode = typeCode;
	}
	
	public FETypeModelCode getFEType() {
		return typeCode;
	}

	@Override
	public String toString() {
		return "GCTypePacket [typeCode=" + typeCode.toString() + "]";
	}
	
	/** 
	 * @return A decoded GCTypePacket or null if the type code is unknown 
	 */
	public static GCTypePacket create(Decoder decoder) {
		// One byte selects the equipment model.
		FETypeModelCode typeCode = FETypeModelCode.fromCode(decoder.uint8());
		
		// Unknown model codes produce no packet, so the constructor never receives a null type.
		if (typeCode == null) {
			return null;
		}
		
		return new GCTypePacket(typeCode);
	}
	
}
