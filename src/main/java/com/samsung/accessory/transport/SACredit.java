/*
 * Holds one traffic class's credit budget on one connectivity: a starting balance and minimum
 * picked from the two codes, a count of active sessions, the credits used, and which class, if
 * any, now holds its lent share.
 */
package com.samsung.accessory.transport;

public class SACredit {
    long mAvailableCredits, mMinCredits;
    int mActiveSessionCount, mCreditsGivenTo, mUsedCredits;

    SACredit(int classtype, int connectivity) {
        mActiveSessionCount = 0;
        // -1 means no other class holds this class's credits; SACreditDetails writes the borrowing
        // class index here when it lends them.
        mCreditsGivenTo = -1;
        mUsedCredits = 0;

        switch (connectivity) {
            case 1: {
                if (classtype == 2) {
                    mAvailableCredits = 6396313;
                } else if (classtype == 1) {
                    mAvailableCredits = 3250585;
                } else if (classtype == 0) {
                    mAvailableCredits = 8388608;
                }
                // A class type outside 0–2 leaves the balance at its default 0, so its minimum is
                // also 0.
                mMinCredits = mAvailableCredits;
            }
            break;
            case 2: {
                if (classtype == 2) {
                    mAvailableCredits = 639631;
                } else if (classtype == 1) {
                    mAvailableCredits = 325058;
                } else if (classtype == 0) {
                    mAvailableCredits = 838860;
                }
                mMinCredits = mAvailableCredits;
            }
            break;
            case 4: {
                mAvailableCredits = 8192;
                mMinCredits = 8192;
            }
            break;
            case 16: {
                mAvailableCredits = 102400;
                mMinCredits = 102400;
            }
            break;
            default:
                mAvailableCredits = 0;
                mMinCredits = 0;
        }
    }
}
