/*
 * Contract for objects that can be dismissed and queried for it.
 */
package com.mivorio.dev137436.app228491;

public interface Dismissible {
    void dismiss();
    boolean isDismissed();
}
