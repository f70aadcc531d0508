package com.mivorio.dev137436.app228491;

/**
 * Listener type of AnimatedBanner's dismissListener field; nothing sets or calls it yet.
 */
interface DismissListener {
}
