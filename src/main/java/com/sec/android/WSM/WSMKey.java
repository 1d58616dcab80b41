/*
 * Holds a byte key, copied on construction so later changes to the caller's array don't reach it.
 */
package com.sec.android.WSM;

public class WSMKey
{
		private byte[] key;

		public WSMKey(byte[] key)
		{
				this.key = new byte[key.length];
				System.arraycopy(key, 0, this.key, 0, this.key.length);
		}

        public byte[] getKey()
        {
            return key;
        }
}
