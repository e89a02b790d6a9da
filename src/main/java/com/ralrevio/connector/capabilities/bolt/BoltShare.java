/*
 * Declares a capability for share-site authorisation and rider info. Each enum maps its constants
 * to small wire codes, the send methods issue requests and return a boolean, Listener callbacks
 * deliver results tagged with a site or response id, and getAuthStatus exposes a cached status.
 * Every fromCode here returns null for a code with no constant, so callers decoding a code must
 * handle null.
 */
package com.ralrevio.connector.capabilities.bolt;

import android.util.SparseArray;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.connector.capabilities.Capability;

public interface BoltShare extends Capability {

    /////////////////////////////////////////////////////////////////////
    // ENUMS
    /////////////////////////////////////////////////////////////////////

    enum BAuthStatus {
        AUTH(0),
        AUTH_ERR(3),
        AUTH_STALE(2),
        NOT_AUTH(1);


        /**
         * Cached once because values() allocates a fresh array on every call, and fromCode scans
         * it linearly.
         */
        private static final BAuthStatus[] VALUES = values();

        private final byte code;

        BAuthStatus(int code) {
            // The int is narrowed to byte. The current codes 0..3 fit, but a code above 127 would
            // wrap negative and no longer match the int passed to fromCode.
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static BAuthStatus fromCode(int code) {
            for (BAuthStatus e : VALUES) {
                // e.code is widened back to int before comparing, so fromCode(2) yields AUTH_STALE
                // and fromCode(5) yields null.
                if (e.code == code) return e;
            }

            return null;
        }
    }

    enum BAuthResult {
        DECODING_ERROR(2),
        OK(0),
        OUT_OF_SEQUENCE(1),
        PACKET_RCVD(5),
        REJECTED(4),
        ;

        private final static BAuthResult[] VALUES = values();

        /**
         * Keyed by each constant's byte code widened to int, and filled exactly once by the static
         * block below.
         */
        private static SparseArray<BAuthResult> CODE_LOOKUP = new SparseArray<>();

        static {
            for (BAuthResult e : VALUES) {
                // A repeated code makes class initialisation fail with AssertionError, so no two
                // constants can share a code and fromCode stays unambiguous.
                if (CODE_LOOKUP.indexOfKey(e.code) >= 0) {
                    throw new AssertionError("Non unique code");
                }
                CODE_LOOKUP.put(e.code, e);
            }
        }

        private final byte code;

        BAuthResult(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public boolean ok() {
            return this == OK;
        }

        public static BAuthResult fromCode(int code) {
            // SparseArray.get returns null for an absent key, so fromCode(3) is null because no
            // constant uses 3.
            return CODE_LOOKUP.get(code);
        }
    }

    enum BShareSiteType {
        BESTBIKESPLIT(16),
        KOMOOT(18),
        MAPMYFITNESS2(3),
        RIDEWITHGPS(9),
        SPORTTRACKS(17),
        STRAVA(0),
        WAHOO(8),
        TODAYSPLAN(10),
        TODAYSPLANSKY(19),
        TRAININGPEAKS2(14),
        ;

        /**
         * Public, unlike the other enums' cached arrays, so callers can iterate the site types
         * without calling values() again.
         */
        public final static BShareSiteType[] VALUES = values();

        private final byte code;

        BShareSiteType(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static BShareSiteType fromCode(int code) {
            for (BShareSiteType e : VALUES) {
                if (e.code == code) return e;
            }

            return null;
        }
    }

    /////////////////////////////////////////////////////////////////////
    // LISTENER
    /////////////////////////////////////////////////////////////////////

    interface Listener {

        void onAuthStatus(BShareSiteType siteId, BAuthStatus status);

        void onSetAuthData(BShareSiteType siteId, BAuthResult result);

        void onDeleteShareSite(BShareSiteType siteId);

        void onSetRiderInfo(int rspId, TimeInstant dateTime, float weightKg, float heightCm);

        /**
         * This overload carries a named data type with an integer value instead of the dated
         * weight and height record above.
         */
        void onSetRiderInfo(int rspId, String name, int val);

        void onClearRiderInfo(int rspId);

        void onClearAllRiderInfo();

    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /////////////////////////////////////////////////////////////////////
    // REQUESTERS
    /////////////////////////////////////////////////////////////////////

    boolean sendGetAuthStatus(BShareSiteType siteId);

    /**
     * Unlike sendGetAuthStatus, this request takes no site, so it covers every site type in one
     * call.
     */
    boolean sendGetAllAuthStatus();

    boolean sendSetAuthDataTokens(BShareSiteType siteId, String accessToken, String refreshToken);

    /**
     * Sends a name and password pair, where sendSetAuthDataTokens sends an access and refresh
     * token pair; both results arrive as a BAuthResult in onSetAuthData.
     */
    boolean sendSetAuthDataBasic(BShareSiteType siteId, String name, String password);

    boolean sendDeleteShareSite(BShareSiteType siteId);

    boolean sendSetRiderInfo(int rspId, TimeInstant dateTime, float weightKg, float heightCm);

    boolean sendSetRiderInfo(int rspId, String dataTypeName, int val);

    boolean sendClearRiderInfo(int rspId);

    boolean sendClearAllRiderInfo();

    /////////////////////////////////////////////////////////////////////
    // STATUS
    /////////////////////////////////////////////////////////////////////

    /**
     * @return cached auth status, returns null if unknown
     */
    BAuthStatus getAuthStatus(BShareSiteType siteId);

}
