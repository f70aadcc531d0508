/*
 * Marker interface with no members, used only to tag types.
 */
package com.mivorio.dev137436.app228491;

public interface Keyed {

}
