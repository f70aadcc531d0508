package com.mivorio.dev137436.app228491;

/**
 * A job that can be cancelled.
 */
public interface CancellableJob extends Cancellable {
}
