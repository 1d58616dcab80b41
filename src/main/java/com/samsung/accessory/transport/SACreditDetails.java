/*
 * Keeps a shared table of SACredit budgets for each connectivity code and class 0–2, and moves
 * credits between classes. isCreditAvailable charges a send to its class: it first takes back a
 * lent share and, when its own class is idle, absorbs the balances of other idle classes.
 * decrementSessionCount ends a session and, once a class is idle, lends its balance to an active
 * class. resetCredits and bandwidth changes rebuild balances from per-class minimums.
 * initializeCredits must run for a connectivity before the other calls can find its entry.
 */
package com.samsung.accessory.transport;

import android.util.SparseArray;

import com.samsung.accessory.utils.logging.SALog;

public class SACreditDetails {

    private static final String TAG = SACreditDetails.class
            .getSimpleName();

    private static SACreditDetails sInstance = null;
    /**
     * Static, so every instance shares this one table: the outer key is the connectivity code and
     * the inner key is the class index. Each inner array is also the lock for its connectivity.
     */
    private static SparseArray<SparseArray<SACredit>> sCreditDetails = new SparseArray<SparseArray<SACredit>>();

    /**
     * Sends each bandwidth report to the singleton, so the recalculation works on the shared
     * static table; sInstance must already exist when this runs.
     */
    private IBandwidthChangedListener mListener = new IBandwidthChangedListener() {

        @Override
        public void onBandwidthchanged(int connectivity, long currentBandwidth) {
            SACreditDetails.sInstance.handleBandwidthChanged(connectivity,
                    currentBandwidth);

        }
    };

    public static synchronized SACreditDetails getInstance() {
        if (sInstance == null) {
            sInstance = new SACreditDetails();
        }
        return sInstance;
    }

    public SACreditDetails() {

    }

    /**
     * Sets up tables for connectivity codes 2, 1 and 16; a code that is already present keeps its
     * current balances and counts.
     */
    public void initializeCredits() {
        initializeCredits(2);
        initializeCredits(1);
        initializeCredits(16);
    }

    public void initializeCredits(int connectivity) {

        if (sCreditDetails.get(connectivity) == null) {

            SparseArray<SACredit> creditDetailsList = new SparseArray<SACredit>();

            for (int index = 0; index <= 2; index++) {
                SACredit credit = new SACredit(index, connectivity);
                creditDetailsList.put(index, credit);
            }

            sCreditDetails.put(connectivity, creditDetailsList);
        }
    }

    /**
     * Returns true and charges size to classType when the class may send. Example with
     * connectivity 2 and no active sessions: a call for class 1 finds 325058, adds class 0's
     * 838860 and class 2's 639631 to reach 1803549, marks both classes as given to 1, then charges
     * 1000, which leaves 1802549.
     */
    public boolean isCreditAvailable(int connectivity, int classType, int size,
            boolean isEmpty) {
        boolean isCred = false;

        SparseArray<SACredit> creditsList = sCreditDetails.get(connectivity);
        if (creditsList == null) {
            SALog.e(TAG, "isCreditAvailable: Entry not found for connectivity "
                    + connectivity);
            return false;
        }

        synchronized (creditsList) {
            SACredit credit = creditsList.get(classType);
            if (credit != null) {
                // A class whose balance was lent takes back its own minimum from the borrower, not
                // the amount it lent. In the example, a later call for class 0 lowers class 1 by
                // 838860 and gives class 0 838860 again.
                if ((credit.mAvailableCredits == 0)
                        && credit.mCreditsGivenTo >= 0) {

                    SACredit oldCredit = creditsList.get(credit.mCreditsGivenTo);
                    if (oldCredit != null) {
                        oldCredit.mAvailableCredits -= credit.mMinCredits;
                    }

                    credit.mAvailableCredits = credit.mMinCredits;
                    SALog.d(TAG, "Taking back credits: "
                            + credit.mAvailableCredits + " from Class: "
                            + credit.mCreditsGivenTo);
                    credit.mCreditsGivenTo = -1;
                }

                // Only an idle class gathers the balances of other idle classes. valueAt(i)
                // matches class i because the keys are exactly 0, 1 and 2.
                if (credit.mActiveSessionCount == 0) {
                    int size1 = creditsList.size();
                    for (int i = 0; i < size1; i++) {
                        if (i == classType) {
                            continue;
                        }
                        SACredit oldCredit = creditsList.valueAt(i);
                        if ((oldCredit.mActiveSessionCount == 0)
                                && (oldCredit.mAvailableCredits != 0)) {
                            credit.mAvailableCredits += oldCredit.mAvailableCredits;
                            oldCredit.mAvailableCredits = 0;
                            oldCredit.mCreditsGivenTo = classType;
                        }
                    }
                }

                // The check only needs a positive balance, not one of at least size, so a large
                // message can push the balance below zero. Only a call with isEmpty set counts a
                // new session, and decrementSessionCount later removes that count.
                if (credit.mAvailableCredits > 0) {
                    if (isEmpty) {
                        credit.mActiveSessionCount++;
                        SALog.i(TAG, "incrementSessionCount -  "
                                + "connectivity : " + connectivity
                                + " classType : " + classType + " sessionCount : "
                                + credit.mActiveSessionCount);
                    }
                    credit.mAvailableCredits -= size;
                    credit.mUsedCredits += size;
                    isCred = true;
                }
            } else {
                SALog.e(TAG, "No matching credit - classType : " + classType);
            }
        }
        return isCred;
    }

    public boolean decrementSessionCount(int connectivity, int classType) {
        boolean status = false;

        SparseArray<SACredit> creditsList = sCreditDetails.get(connectivity);
        if (creditsList == null) {
            SALog.e(TAG, "decrementSessionCount: Entry not found for "
                    + "connectivity " + connectivity);
            return status;
        }

        synchronized (creditsList) {
            SACredit credit = creditsList.get(classType);
            if (credit != null) {
                if (credit.mActiveSessionCount > 0) {
                    credit.mActiveSessionCount--;
                    SALog.i(TAG, "decrementSessionCount -  " + "connectivity : "
                            + connectivity + " classType : " + classType
                            + " sessionCount : " + credit.mActiveSessionCount);
                    // When the class becomes idle, its whole balance goes to the highest-index
                    // other class that still has sessions. For example, class 2 ending with 600000
                    // while class 1 is active raises class 1 by 600000, sets class 2 to zero and
                    // records 1 as the borrower. If no class is active, the balance stays where it
                    // is.
                    if (credit.mActiveSessionCount == 0) {
                        for (int i = creditsList.size() - 1; i >= 0; i--) {
                            if (i == classType) {
                                continue;
                            }
                            SACredit oldCredit = creditsList.valueAt(i);
                            if (oldCredit.mActiveSessionCount > 0) {
                                oldCredit.mAvailableCredits += credit.mAvailableCredits;
                                SALog.d(TAG, "Donated Credits: "
                                        + credit.mAvailableCredits
                                        + " to Class: " + i);
                                credit.mAvailableCredits = 0;
                                credit.mCreditsGivenTo = i;
                                break;
                            }
                        }
                    }
                    status = true;
                } else {
                    SALog.e(TAG,
                            "Session count for Traffic class " + classType
                            + " is already 0!");
                }
            } else {
                SALog.e(TAG, "No matching credit - classType : " + classType);
            }
        }
        return status;
    }

    /**
     * Puts every class of the connectivity back to its minimum and clears used credits; session
     * counts and borrower marks stay as they are.
     */
    public void resetCredits(int connectivity) {

        SparseArray<SACredit> creditsList = sCreditDetails.get(connectivity);
        if (creditsList == null) {
            SALog.e(TAG,
                    "resetCredits: Entry not found for " + "connectivity "
                    + connectivity);
            return;
        }

        synchronized (creditsList) {
            for (int index = 0; index <= creditsList.size() - 1; index++) {
                SACredit credit = creditsList.get(index);
                if (credit != null) {
                    credit.mAvailableCredits = credit.mMinCredits;
                    credit.mUsedCredits = 0;
                }
            }
        }
    }

    /**
     * Recomputes the minimums as shares of currentBandwidth, then rebuilds the balances from them.
     * With 1000000, the minimums become 800000, 310000 and 610000 for classes 0, 1 and 2. Class 1,
     * holding class 0's share and having used 50000, gets 310000 + 800000 - 50000 = 1060000.
     */
    private void handleBandwidthChanged(int connectivity, long currentBandwidth) {

        SparseArray<SACredit> creditsList = sCreditDetails.get(connectivity);
        if (creditsList == null) {
            SALog
            .e(TAG,
                    "onBandwidthchanged: Entry not found for "
                            + "connectivity " + connectivity);
            return;
        }

        synchronized (creditsList) {

            // Pass 1 - To Recalculate Minimum Credits: Set the minimum credits
            for (int index = 0; index <= creditsList.size() - 1; index++) {
                SACredit credit = creditsList.get(index);
                if (credit != null) {
                    if (index == 2) {
                    	
                        credit.mMinCredits = (long) (currentBandwidth * 0.61);
      
                    } else if (index == 1) {
                        credit.mMinCredits = (long) (currentBandwidth * 0.31);
                    } else if (index == 0) {
                        credit.mMinCredits = (long) (currentBandwidth * 0.80);
                    }
                }
            }

            // Now update the available credits
            for (int index = 0; index <= creditsList.size() - 1; index++) {
                SACredit credit = creditsList.get(index);
                if (credit != null) {
                    // The first pass sets every minimum before this pass reads them, because a
                    // class's balance adds the new minimum of each class that lent to it.
                    long availableCredits = 0;
                    availableCredits += credit.mMinCredits;
                    // Check For donated credits
                    for (int donatedIndex = 0; donatedIndex <= creditsList
                            .size() - 1; donatedIndex++) {
                        if (index != donatedIndex) {
                            SACredit tmpCredit = creditsList.get(donatedIndex);
                            if ((tmpCredit != null)
                                    && (tmpCredit.mCreditsGivenTo == index)) {
                                availableCredits += tmpCredit.mMinCredits;
                            }
                        }
                    }
                    // Subtracting mUsedCredits keeps everything charged since the last reset
                    // counted against the new budget.
                    credit.mAvailableCredits = availableCredits
                            - credit.mUsedCredits;
                }
            }
        }
    }

}
