/*
 * Declares a public callback with one method, onThreadDied, taking an int type.
 */
package com.samsung.accessory.utils.thread;

public interface ISAThreadDeathCallback {
    public void onThreadDied(int type);
}
