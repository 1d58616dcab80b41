/*
 * Declares a package-private generic factory whose only method, create, returns a T.
 */
package com.samsung.accessory.utils.pool;

interface SAObjectPoolFactory<T> {
    T create();
}
