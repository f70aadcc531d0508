package com.mivorio.dev137436.app228491;

/**
 * A task that can be cancelled.
 */
public interface Cancellable {
    /**
     * Attempts to cancel execution of this task.
     *
     * @param mayInterruptIfRunning true if the thread executing this
     * task should be interrupted
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
