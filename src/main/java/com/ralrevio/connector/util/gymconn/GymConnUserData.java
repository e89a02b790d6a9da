/*
 * Maps gender values to and from fixed integer codes through a lookup that is built once when the
 * enum is loaded.
 */
package com.ralrevio.connector.util.gymconn;

import android.util.SparseArray;

public class GymConnUserData {

	public enum FEGender {
		NONE(0),
		MALE(1),
		FEMALE(2);
		
		public static final FEGender VALUES[] = values();		
		
		private static SparseArray<FEGender> CODE_LOOKUP = new SparseArray<FEGender>();

		private final int code;

		private FEGender(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Unknown codes return null; for example, fromCode(2) gives FEMALE and fromCode(3) gives
		 * null.
		 */
		public static FEGender fromCode(int code) {
			return CODE_LOOKUP.get(code);
		}

		public boolean isMale() {
			return this == MALE;
		}

		public boolean isFemale() {
			return this == FEMALE;
		}

		static {
			// A repeated code makes enum initialization fail with an AssertionError.
			for (FEGender e : VALUES) {
				// TODO - consider removing extra safety check
				if (CODE_LOOKUP.indexOfKey(e.code) >= 0) {
					throw new AssertionError("Non unique code " + e.code);
				}
				CODE_LOOKUP.put(e.code, e);
			}
		}
	}
}
