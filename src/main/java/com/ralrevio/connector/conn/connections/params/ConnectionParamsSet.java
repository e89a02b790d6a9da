/*
 * Groups the connection parameter entries that describe one physical sensor reached over several
 * networks, under a string id that alone decides equality and hashing. Every read and write of the
 * member set after construction synchronizes on one private holder object. The getters that reduce
 * the members to one answer (name, product type, sensor type, RSSI, ANT id, preferred connection)
 * walk the set in HashSet order, so "first" means first in that unspecified order. merge() grows
 * the set when a new entry shares a non-negative ANT id with a member. serialize() and
 * deserialize() round-trip the set through JSON under the keys "id" and "connectionParams".
 */
package com.ralrevio.connector.conn.connections.params;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.stacks.btle.BTLEAdvData;
import com.ralrevio.connector.conn.stacks.btle.BTLEAdvDataValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionParamsSet {

	private final static Logger logger = new Logger("ConnectionParamsSet");
	
    /**
     * Holder whose instance is the monitor guarding the set; every method that touches
     * connectionParamSet after construction synchronizes on mustLock.
     */
    private static class MustLock {
        final Set<ConnectionParams> connectionParamSet = new HashSet<ConnectionParams>();
    }
    
    private final MustLock mustLock = new MustLock();

    /**
     * Identity of the set; equals and hashCode use only this, so two sets with different members
     * but the same id compare equal.
     */
    private final String id;
    
    /**
     * Starts with exactly one member and a fresh random UUID as id, so a set built this way is not
     * equal to any set built from another call.
     */
    public ConnectionParamsSet(ConnectionParams connectionParams) {
        id = UUID.randomUUID().toString();
        mustLock.connectionParamSet.add(connectionParams);
    }
    
    public ConnectionParamsSet(String id, ConnectionParams connectionParams) {
    	this.id = id;
    	mustLock.connectionParamSet.add(connectionParams);
    }
    
    /**
     * Rebuilds a set from the object toJson writes; any element that ConnectionParams.deserialize
     * turns into null aborts the whole load with a JSONException, which deserialize() then turns
     * into a null result. An empty array gives an empty set, while getName,
     * getPreferredConnectionParams and getProductType need at least one member.
     */
    private ConnectionParamsSet(JSONObject jsonObject) throws JSONException {
    	String id = jsonObject.getString("id");
    	if (id != null) {
    		this.id = id;
    	} else {
    		throw new JSONException("Missing id");
    	}
    	
        JSONArray connectionParamArray = jsonObject.getJSONArray("connectionParams");
        for (int i = 0; i < connectionParamArray.length(); i++) {
        	JSONObject connectionParamObject = connectionParamArray.getJSONObject(i);
        	ConnectionParams connectionParams = ConnectionParams.deserialize(connectionParamObject);
			if (connectionParams != null) {
				mustLock.connectionParamSet.add(connectionParams);
				continue;
			}
            throw new JSONException("Invalid ConnectionParams");
        }
    }

    /**
     * Matches by address string against BTLE members only; entries on other networks are ignored,
     * so a set with no BTLE member gives false.
     */
    public boolean contains(BluetoothDevice bluetoothDevice) {
		final String address = bluetoothDevice.getAddress();
			
		synchronized (mustLock) {
			for (ConnectionParams connectionParams : mustLock.connectionParamSet) {
				if (connectionParams instanceof BTLEConnectionParams) {
					final String cpAddress = ((BTLEConnectionParams) connectionParams).getBluetoothDevice().getAddress();
					if (cpAddress.equals(address)) {
						return true;
					}					
				}
			}
		}
		
		return false;
    }    

    public boolean contains(ConnectionParams connectionParams) {
        synchronized (mustLock) {
            return mustLock.connectionParamSet.contains(connectionParams);
        }
    }
    
    /**
     * Linear scan comparing each member's getId() with cpId, rather than comparing the objects
     * themselves.
     */
    public boolean contains(String cpId) {
    	synchronized (mustLock) {
    		for (ConnectionParams connectionParams : mustLock.connectionParamSet) {
    			if (connectionParams.getId().equals(cpId))
    				return true;
    		}
       	}
    	
    	return false;
    }
    
    /**
     * Both copy methods take a snapshot under the lock, so callers can iterate the result without
     * holding the lock and without seeing later merges.
     */
    public Array<ConnectionParams> copyConnectionParams() {
        synchronized (mustLock) {
            return new Array<ConnectionParams>(mustLock.connectionParamSet);
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ConnectionParamsSet other = (ConnectionParamsSet) obj;
        if (!id.equals(other.id)) return false;
        return true;
    }

    /**
     * Returns the first non-negative ANT id in set order; GPS and internal entries always report
     * -1, and -1 is also the result when no member has an ANT id.
     */
    public int getAntId() {        
        synchronized (mustLock) {
            for (ConnectionParams connectionParams : mustLock.connectionParamSet) {
                final int antId = connectionParams.getAntId();
                if (antId >= 0) {
                    return antId;
                }
            }
        }
        
        return -1;
    }
    
    /**
     * Union of every member's capabilities; the HashSet drops duplicates reported by several
     * networks.
     */
    public Collection<CapabilityType> getCapabilities(Context context) {
        final Set<CapabilityType> capabilityTypes = new HashSet<CapabilityType>();

        synchronized (mustLock) {
            for (ConnectionParams connectionParams : mustLock.connectionParamSet) {
            	capabilityTypes.addAll(connectionParams.getCapabilities(context));
            }
        }
        
        return capabilityTypes;
    }

    public Set<ConnectionParams> getConnectionParams() {
        synchronized (mustLock) {
            return new HashSet<ConnectionParams>(mustLock.connectionParamSet);
        }
    }

    public String getId() {
        return id;
    }

    /**
     * Needs at least one member: it starts from the first member's name, then each BTLE member
     * overwrites it, so the result is the last BTLE name in set order, or the first member's name
     * when no member is BTLE.
     */
    public String getName() {
        String name = null;

        synchronized (mustLock) {
            name = mustLock.connectionParamSet.iterator().next().getName();

            for (ConnectionParams connectionParams : mustLock.connectionParamSet) {
                if (connectionParams.getNetworkType().isBtle()) {
                    name = connectionParams.getName();
                }
            }
        }
        
        return name;
    }

    /**
     * Chooses which members to connect through, in priority order: a BTLE KICKR or KICKR SNAP, a
     * BTLE TICKR X, or any muscle-oxygen entry returns at once as a one-element list; otherwise
     * every ANT member; otherwise the first BTLE member, swapped to its ANT form when
     * isManufacturing is set; otherwise the first member. For example, members {BTLE TICKR, ANT
     * heart rate} give a list holding only the ANT entry.
     */
    public Collection<ConnectionParams> getPreferredConnectionParams(boolean isManufacturing) {
        synchronized (mustLock) {
            ConnectionParams preferredCP = mustLock.connectionParamSet.iterator().next();
            ConnectionParams firstBTLE = null;
            List<ConnectionParams> antCps = new ArrayList<ConnectionParams>();

			for (ConnectionParams cp : mustLock.connectionParamSet) {
            	final NetworkType networkType = cp.getNetworkType();
            	final ProductType productType = cp.getProductType();
            	final boolean isAnt = networkType.isAnt();
            	final boolean isBTLE = networkType.isBtle();
            	
            	// Only the first BTLE member is kept here; later members, BTLE or not, fall
            	// through to the ANT check.
            	if (isBTLE && firstBTLE == null) {
            		firstBTLE = cp;
            	} else if (isAnt) {
            		antCps.add(cp);
            	}

            	// These early returns run inside the loop, so when several members match, the one
            	// met first in set order wins.
            	if (isBTLE && productType.isKickr()) {
            		logger.i("getPreferredConnectionParams using BTLE KICKR");
            		return toList(cp);
            	}
            	
            	if (isBTLE && productType == ProductType.WAHOO_TICKR_X) {
            		logger.i("getPreferredConnectionParams using BTLE TICKRX");
            		return toList(cp);
            	}
            	
            	if (productType == ProductType.GENERIC_MUSCLE_OXYGEN) {
            		logger.i("getPreferredConnectionParams using MOXY");
            		return toList(cp);
            	}
            }
            
            // All ANT members are returned together as the ArrayList built above rather than as a
            // singleton.
            if (!antCps.isEmpty()) {
            	if (firstBTLE != null) {
            		logger.i("getPreferredConnectionParams multiple ANT/BTLE mix, using all ANT");
            	} else {
            		logger.i("getPreferredConnectionParams multiple ANT, using all ANT");
            	}
            	return antCps;
            }
            
            if (firstBTLE != null) {
            	preferredCP = firstBTLE;
            	preferredCP = resolveAntCp(preferredCP, isManufacturing);
            	logger.w("getPreferredConnectionParams multiple with BTLE but no ANT, using first", preferredCP);
            } else {
            	logger.w("getPreferredConnectionParams multiple with no BTLE nor ANT, using first", preferredCP);
            }

            return toList(preferredCP);
        }
    }

    /**
     * Reads from the first BTLE member that has advertisement data; whatever that data returns for
     * the type, including null, is the result, and later members are not consulted.
     */
    public Object getAdvDataValue(BTLEAdvDataValue.Type type) {
		synchronized (mustLock) {
			for (ConnectionParams connectionParams : mustLock.connectionParamSet) {
				if (connectionParams instanceof BTLEConnectionParams) {
					BTLEConnectionParams btleConnectionParams = (BTLEConnectionParams) connectionParams;
					BTLEAdvData btleAdvData = btleConnectionParams.getBTLEAdvData();
					if (btleAdvData != null) {
						return btleAdvData.getAdvDataValue(type);
					}
				}
			}
		}

		return null;
	}

	/**
	 * Only in manufacturing mode is a BTLE entry replaced by its ANT counterpart; when
	 * asANTConnectionParams() returns null, or the entry is not BTLE, the input comes back
	 * unchanged.
	 */
	private static ConnectionParams resolveAntCp(ConnectionParams cp, boolean isManufacturing) {
		if (isManufacturing) {
			if (cp instanceof BTLEConnectionParams) {
				BTLEConnectionParams btleCp = (BTLEConnectionParams) cp;
				ANTConnectionParams antCp = btleCp.asANTConnectionParams();
				if (antCp != null) {
					logger.v("resolveAntCp manufacturing", antCp, "from", btleCp);
					cp = antCp;
				}
			}
		}
		return cp;
	}
    
    /**
     * Needs at least one member. Starts from the first member's type and, while the current type
     * is generic, replaces it with each member's type in turn, so once a specific type is taken it
     * sticks; a muscle-oxygen type gives way only to a non-generic one. For example,
     * GENERIC_HEARTRATE first then WAHOO_TICKR gives WAHOO_TICKR, and WAHOO_TICKR first stays
     * WAHOO_TICKR.
     */
    public ProductType getProductType() {
        ProductType productType = null;

        synchronized (mustLock) {
            productType = mustLock.connectionParamSet.iterator().next().getProductType();

            for (ConnectionParams connectionParams : mustLock.connectionParamSet) {
                if (productType.isGeneric()) {
                    ProductType tmpProductType = connectionParams.getProductType();
                    if ((productType == ProductType.GENERIC_MUSCLE_OXYGEN) && tmpProductType.isGeneric()) {
                        // Keep the current MOXY type
                    } else {
                        // Replace the generic type with this one
                        productType = tmpProductType;
                    }
                }
            }
        }
        
        return productType;
    }
    
    /**
     * True when every member is internal or GPS, and also for an empty set; one member on any
     * other network gives false.
     */
    public boolean isInternalOnly() {
        synchronized (mustLock) {
            for (ConnectionParams connectionParams : mustLock.connectionParamSet) {
                NetworkType networkType = connectionParams.getNetworkType();
                
                if (!networkType.isInternal() && networkType != NetworkType.GPS) {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * An RSSI of 0 is treated as no reading, so the result is the strongest non-zero value, or 0
     * if there is none. For example, members reporting 0, -70 and -55 give -55, and a lone 0 stays
     * 0.
     */
    public int getRssi() {
        int maxRssi = Integer.MIN_VALUE;
        
        synchronized (mustLock) {
            for (ConnectionParams connectionParams : mustLock.connectionParamSet) {
            	int rssi = connectionParams.getRssi();
            	if (rssi == 0) {
            		rssi = Integer.MIN_VALUE;
            	}
                maxRssi = Math.max(rssi, maxRssi);
            }
        }
        
        if (maxRssi == Integer.MIN_VALUE) {
        	maxRssi = 0;
        }
        
        return maxRssi;
    }
    
    /**
     * A muscle-oxygen member wins at once; otherwise the first member's type is taken and then
     * overwritten by each BTLE member, so the last BTLE member in set order decides. An empty set
     * gives null.
     */
    public SensorType getSensorType() {
        SensorType sensorType = null;
        
        synchronized (mustLock) {
            for (ConnectionParams connectionParams : mustLock.connectionParamSet) {
                if (connectionParams.getSensorType() == SensorType.MUSCLE_OXYGEN) {
                    return SensorType.MUSCLE_OXYGEN;
                }

            	if (sensorType == null || connectionParams.getNetworkType().isBtle()) {
            		sensorType = connectionParams.getSensorType();
            	}
            }
        }
        
        return sensorType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id.hashCode();
        return result;
    }

    /**
     * Returns true when the entry is already present (nothing is added) or when it shares a
     * non-negative ANT id with a member, in which case it is added; otherwise it returns false and
     * the set is unchanged. The add is followed at once by return, so iteration never resumes over
     * the modified set.
     */
    public boolean merge(ConnectionParams newConnectionParams) {
        synchronized (mustLock) {

            for (ConnectionParams connectionParams : mustLock.connectionParamSet) {
            	if (newConnectionParams.equals(connectionParams)) {
            		return true;
            	} else {
            		int newAntId = newConnectionParams.getAntId();
            		int antId = connectionParams.getAntId();

            		if (newAntId >= 0 && antId >= 0 && newAntId == antId) {
            			mustLock.connectionParamSet.add(newConnectionParams);
            			return true;
            		}
            	}
            }

        }
        
        return false;
    }

    /**
     * Returns null when building the JSON fails; the exception is only printed.
     */
    public String serialize() {
        try {
            JSONObject jsonObject = toJson();
            String serialized = jsonObject.toString();
            return serialized;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
	
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        synchronized (mustLock) {
            for (ConnectionParams connectionParams : mustLock.connectionParamSet) {
                sb.append(connectionParams).append(" ");
            }
        }
        
        return "ConnectionParamsSet [" + id + " " + sb.toString().trim() + "]";
    }
    
    /**
     * Writes the layout the JSON constructor reads back: the id plus one object per member, taken
     * from that member's own toJson.
     */
    protected JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);

        JSONArray connectionParamsArray = new JSONArray();
        synchronized (mustLock) {
            for (ConnectionParams connectionParams : mustLock.connectionParamSet) {
                JSONObject connectionParamsObject = connectionParams.toJson();
                connectionParamsArray.put(connectionParamsObject);
            }
        }
        jsonObject.put("connectionParams", connectionParamsArray);
        
        return jsonObject;
    }
    
    /**
     * Returns null for malformed text, a missing id, or any member that cannot be deserialized.
     */
    public static ConnectionParamsSet deserialize(String serialized) {
    	logger.i("deserialize", serialized);
        try {
            JSONObject jsonObject = new JSONObject(serialized);
            ConnectionParamsSet connectionParams = new ConnectionParamsSet(jsonObject);
            return connectionParams;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return null;
    }

    /**
     * Wraps a single choice in an immutable one-element list.
     */
    private static List<ConnectionParams> toList(ConnectionParams cp) {
		return Collections.singletonList(cp);
	}

}
