/*
 * Carries one incremental capability update as a plain value holder: the lists of service records
 * added and removed, a checksum and a status. The three-argument constructor sets the lists and
 * the checksum. The lists can be replaced later through setters, but the checksum cannot. The
 * status is set only through its setter and is 0 until then.
 */
package com.samsung.accessory.server;

import com.samsung.accessory.api.SAFrameworkServiceDescription;

import java.util.List;

/**
 * Holds the added and removed service records, checksum and status of an
 * incremental capability update.
 */
public class SACapabilityIncrUpdateDetails {

	private List<SAFrameworkServiceDescription> mRecordsAdded;
	private List<SAFrameworkServiceDescription> mRecordsRemoved;
	private int mStatus;
	private int mChecksum;

	/**
	 * Leaves both lists null and the checksum and status at 0 until the setters fill them.
	 */
	SACapabilityIncrUpdateDetails() {
	}

	SACapabilityIncrUpdateDetails(List<SAFrameworkServiceDescription> toAddRecords,
			List<SAFrameworkServiceDescription> toRemoveRecords, int checksum) {
		// The caller's lists are stored by reference, so later changes to them show through the
		// getters.
		mRecordsAdded = toAddRecords;
		mRecordsRemoved = toRemoveRecords;
		mChecksum = checksum;
	}

	public void setAddedRecords(List<SAFrameworkServiceDescription> recordsAdded) {
		mRecordsAdded = recordsAdded;
	}

	public void setRemovedRecords(List<SAFrameworkServiceDescription> recordsRemoved) {
		mRecordsRemoved = recordsRemoved;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public List<SAFrameworkServiceDescription> getRecordsAdded() {
		return mRecordsAdded;
	}

	public List<SAFrameworkServiceDescription> getRecordsRemoved() {
		return mRecordsRemoved;
	}

	public int getChecksum() {
		return mChecksum;
	}

	public int getStatus() {
		return mStatus;
	}
}
