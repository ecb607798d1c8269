/*
 * A single-method listener that is called with no value at all.
 */
package com.dormerix.timer;

public interface EmptyCallback {
    void call();
}
