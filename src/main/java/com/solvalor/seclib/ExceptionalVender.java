/*
 * Holds one fixed record of two codes and five interval and gap settings: the constructor stores
 * them and the getters read them back, with no computation or checks in between.
 */
package com.solvalor.seclib;

public class ExceptionalVender {
	/**
	 * These two fields are not final, but no method here changes them after construction.
	 */
	private int mMCC;
	private int mMNC;

	private final int mIntervalInit;
	private final int mIntervalFirst;
	private final int mIntervalMax;
	private final int mGapInit;
	private final int mGapMax;

	/**
	 * Arguments are stored exactly as passed, so zero, negative or out-of-order values (say, an
	 * initial interval above the maximum) are kept unchanged.
	 */
	public ExceptionalVender(int mcc, int mnc, int interval_init, int interval_first, int interval_max, int gap_init, int gap_max) {
		this.mMCC = mcc;
		this.mMNC = mnc;
		this.mIntervalInit = interval_init;
		this.mIntervalFirst = interval_first;
		this.mIntervalMax = interval_max;
		this.mGapInit = gap_init;
		this.mGapMax = gap_max;
	}

	public int getMCC() {
		return this.mMCC;
	}

	public int getMNC() {
		return this.mMNC;
	}

	public int getIntervalInit() {
		return this.mIntervalInit;
	}

	public int getIntervalFirst() {
		return this.mIntervalFirst;
	}

	public int getIntervalMax() {
		return this.mIntervalMax;
	}

	public int getGapInit() {
		return this.mGapInit;
	}

	public int getGapMax() {
		return this.mGapMax;
	}
}
