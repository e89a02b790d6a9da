/*
 * Declares a control point for sending user body data, querying supported workouts, uploading
 * items and fetching upload issues. Each send returns an FEResult and has a matching Listener
 * result callback, and three operations can be cancelled. FEItemType and FEVendor map numeric
 * codes to constants but return null for unknown codes, unlike the UNKNOWN fallback in FEState and
 * FEType. FEUploadItem describes what is uploaded, and FEUploadItemIssue describes one reported
 * problem with its level, bounds and location.
 */
package com.ralrevio.connector.capabilities.fitequip;

import android.util.SparseArray;

import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.util.gymconn.GymConnUserData;

import java.util.Collection;
import java.util.List;

public interface FEUserDataControlPoint extends Capability {
	
	/**
	 * <p/>
	 * {@link #toString} returns enum name
	 * 
	 */
	public enum FEItemType {
		NULL(0x0000), 
		WORKOUT_PROGRAM(0x0001), 

		;
		
		public final static FEItemType[] VALUES = values();

		private final int code;
		
		private static SparseArray<FEItemType> CODE_LOOKUP = new SparseArray<FEItemType>();
		
		static {
			for (FEItemType fe : VALUES) {
				// A duplicate code would make one constant unreachable through fromCode, so class
				// initialisation fails with an AssertionError instead.
				if (CODE_LOOKUP.indexOfKey(fe.code) >= 0) {
					throw new AssertionError("Non unique code " + fe.code);
				}
				CODE_LOOKUP.put(fe.code, fe);
			}
		}

		private FEItemType(int mCode) {
			this.code = mCode;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Returns {@link FEItemType} or null if the code is unknown
		 */
		public static FEItemType fromCode(int code) {
			// SparseArray.get returns null for an absent key, so a code such as 0x0002 yields null
			// and callers must check for it.
			return CODE_LOOKUP.get(code);
		}
	}

	/**
	 * <p/>
	 * {@link #toString} returns enum name
	 * 
	 */
	public enum FEVendor {
		NULL(0x0000), 
		WAHOO_FITNESS(0x0001), 

		STAR_TRAC(0x0101), 
		STAIRMASTER(0x0102), 

		;

		public final static FEVendor[] VALUES = values();

		private final int code;

		private static SparseArray<FEVendor> CODE_LOOKUP = new SparseArray<FEVendor>();
		
		static {
			for (FEVendor fe : VALUES) {
				if (CODE_LOOKUP.indexOfKey(fe.code) >= 0) {
					throw new AssertionError("Non unique code " + fe.code);
				}
				CODE_LOOKUP.put(fe.code, fe);
			}
		}

		private FEVendor(int mCode) {
			this.code = mCode;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Returns {@link FEVendor} or null if unable to determine the vendor
		 */
		public static FEVendor fromCode(int code) {
			// Unknown codes, such as 0x0103, give null because there is no UNKNOWN fallback here;
			// code 0 maps to NULL, not to null.
			return CODE_LOOKUP.get(code);
		}
	}

	/**
	 * <p/>
	 * {@link #toString} returns enum name
	 * 
	 */
	public enum FEIssueLevel {
		WARNING, FATAL;
	}

	/**
	 * <p/>
	 * {@link #toString} returns enum name
	 * 
	 */
	public enum FEUploadIssueType {
		NO_ISSUE, 
		
		UNEXPECTED_OR_NOT_PERMITTED, 
		ITEM_NOT_PERMITTED, 
		MISSING_ITEM, 
		UNTERMINATED_ITEM_OR_ARRAY, 
		REQUIRED_ITEM_MISSING, 
		UNRECOGNIZED_PARAMETER_OR_SYNTAX, 
		UNRECOGNIZED_PARAMETER, 
		UNRECOGNIZED_SYNTAX, 
		UNRECOGNIZED_UNABLE_TO_PARSE_VALUE, 
		INVALID_VALUE, 
		INVALID_VALUE_MUST_NOT_BE_ZERO, 
		INVALID_VALUE_MUST_NOT_BE_NULL, 
		INVALID_VALUE_MUST_BE_INTEGER, 
		INVALID_VALUE_MUST_BE_POSITIVE_INTEGER, 
		INVALID_VALUE_MUST_BE_NUMBER, 
		INVALID_VALUE_MUST_BE_POSITIVE_NUMBER, 
		INVALID_VALUE_MUST_BE_ASCII_STRING,
		INVALID_VALUE_UTF8_STRING, 
		
		INVALID_VALUE_OUT_OF_RANGE, 
		INVALID_LENGTH_OR_COUNT,
		INVALID_LENGTH_OR_COUNT_FOR_ARRAY, 
		INVALID_LENGTH_OR_COUNT_FOR_STRING, 
	}
	
	/**
	 * A coarser six-way grouping of FEUploadIssueType, returned alongside it by FEUploadItemIssue.
	 */
	public enum FEUploadIssueTypeSimple {
		NO_ISSUE,
		UNEXPECTED_NOT_PERMITTED,
		MISSING_ITEM,
		UNRECOGNIZED_PARAMETER_OR_SYNTAX, 
		INVALID_VALUE, 
		INVALID_LENGTH_OR_COUNT,
	}
	
	/**
	 * <p/>
	 * {@link #toString} returns enum name
	 * 
	 */
	public enum FEResult {

		SUCCESS, 
		FAILED, 
		BUSY, 
		USER_CANCELED, 
		UNABLE_TO_SEND, 
		REJECTED, 
		TIMEOUT, 
		DEVICE_CONNECTION_LOST, 

		;

		/**
		 * Only SUCCESS passes; BUSY, TIMEOUT and every other value count as not successful.
		 */
		public boolean isSuccess() {
			return this == SUCCESS;
		}
	}

	public interface Listener {

		public void onSendUserDataResult(FEResult result);

		public void onUserDataInEffect();

		public void onGetSupportedWorkoutsResult(FEResult result, FEVendor vendor, List<Integer> workouts);

		public void onSendUploadItemResult(FEResult result, FEUploadItem item);

		public void onSendUploadItemProgress(int rowsRemaining);

		public void onGetIssuesResult(FEResult result, Collection<FEUploadItemIssue> issues);

		public void onGetIssuesProgress(int rowsRemaining);

	}

	public interface FEUploadItem {
		
		FEItemType getItemType();

		FEVendor getVendor();

		byte getItemFormatID();

		byte[] getUploadData();
		
	}

	public interface FEUploadItemIssue {

		FEUploadIssueType getUploadIssueType();

		FEUploadIssueTypeSimple getUploadIssueTypeSimple();

		FEIssueLevel getIssueLevel();

		/**
		 * The four additional-info getters return boxed Integer, so callers must allow for null.
		 */
		Integer getAdditionalInfoMinimumValue();

		Integer getAdditionalInfoMaximumValue();

		Integer getAdditionalInfoMinimumLength();

		Integer getAdditionalInfoMaximumLength();

		int getIssueLocationDataIndex();

		int getIssueLocationDataLength();

	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	public FEResult sendGetSupportedWorkouts();

	/**
	 * userHeight is a boxed Integer and userDOB a String, so both accept null at the type level.
	 */
	public FEResult sendUserData(Weight userBodyMass, Integer userHeight, GymConnUserData.FEGender userGender, String userDOB);

	public FEResult sendUploadItem(FEUploadItem fileUpload);

	public FEResult sendGetIssues();

	public void cancelSendUserData();

	public void cancelSendUploadItem();

	public void cancelGetIssues();

}
