/*
 * Plain holder pairing an int value with an SAMessage packet.
 */
package com.samsung.accessory.security;

import com.samsung.accessory.session.SAMessage;

class Authp {
    public int mValue;
    public SAMessage mPacket;
}
