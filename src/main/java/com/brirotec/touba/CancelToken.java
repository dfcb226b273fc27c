package com.brirotec.touba;

/**
 * A cancel flag that one thread sets and another polls.
 */
public class CancelToken implements Cancelable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
