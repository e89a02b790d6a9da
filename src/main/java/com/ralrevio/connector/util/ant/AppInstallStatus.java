/*
 * Pairs a display name with a package id and forwards install, version and store queries for that
 * id to AppInstallChecker. Each query therefore reads the current package state rather than a
 * cached value.
 */
package com.ralrevio.connector.util.ant;

import android.content.Context;

/**
 * For a given Store ID represents the associated:
 * <ul>
 * <li>Name
 * <li>Installation status
 * <li>Installation version
 * </ul>
 */
public class AppInstallStatus {

	private final String mName;
	private final String mStoreId;

	/**
	 * A null store id is rejected at construction because every query and store link is built from
	 * it.
	 */
	AppInstallStatus(String name, String storeId) {
		if (storeId == null)
			throw new IllegalArgumentException("Must provide Store ID");

		mName = name;
		mStoreId = storeId;
	}

	public final String getName(Context context) {
		return mName;
	}

	public final String getStoreId() {
		return mStoreId;
	}

	public boolean isInstalled(Context context) {
		return AppInstallChecker.isInstalled(context, mStoreId);
	}

	/**
	 * Yields the package's versionName, or AppInstallChecker's "<Not Installed>" placeholder when
	 * the package is not found.
	 */
	public String getVersion(Context context) {
		return AppInstallChecker.getVersion(context, mStoreId);
	}

	public void goToStore(Context context) {
		AppInstallChecker.goToStore(context, mStoreId);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((mStoreId == null) ? 0 : mStoreId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		AppInstallStatus other = (AppInstallStatus) obj;
		if (mStoreId != other.mStoreId)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return new StringBuilder(mName).append("(").append(mStoreId).append(")").toString();
	}
}
