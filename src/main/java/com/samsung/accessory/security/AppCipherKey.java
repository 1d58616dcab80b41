/*
 * Value key for a provider id and consumer id pair. Both fields are private, set once in the
 * constructor and never changed, so the key stays stable inside hash-based collections. equals and
 * hashCode read only these two ids, so they always agree.
 */
package com.samsung.accessory.security;

public class AppCipherKey {

    private long mProviderId;
    private long mConsumerId;

    AppCipherKey(long providerId, long consumerId) {
        mProviderId = providerId;
        mConsumerId = consumerId;
    }

    @Override
    public boolean equals(Object obj) {
        boolean flag = false;

        if (obj == null) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        if (obj.getClass() != this.getClass()) {
            return false;
        }

        AppCipherKey key = (AppCipherKey) obj;
        if (mProviderId == key.mProviderId && mConsumerId == key.mConsumerId) {
            flag = true;
        }
        return flag;
    }

    @Override
    public int hashCode() {
        int hashCode = 27;

        // Folds each 64-bit id into 32 bits by XORing its high half onto its low half. For
        // example, with both ids zero the result is 31*(31*27), which is 25947.
        int idHash = (int) (mProviderId ^ (mProviderId >>> 32));
        hashCode = (31 * hashCode) + idHash;

        idHash = (int) (mConsumerId ^ (mConsumerId >>> 32));
        hashCode = (31 * hashCode) + idHash;

        return hashCode;
    }

    public long getProviderId() {
        return mProviderId;
    }

    public long getConsumerId() {
        return mConsumerId;
    }
}
