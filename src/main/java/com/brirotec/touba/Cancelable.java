/*
 * A flag interface: cancel sets it, isCancelled reads it.
 */
package com.brirotec.touba;

public interface Cancelable {
    void cancel();

    boolean isCancelled();
}
