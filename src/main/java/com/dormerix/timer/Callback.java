/*
 * A single-method listener that receives one value of type T.
 */
package com.dormerix.timer;

public interface Callback<T> {
    void call(T value);
}
