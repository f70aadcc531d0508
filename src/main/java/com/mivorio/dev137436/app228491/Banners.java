package com.mivorio.dev137436.app228491;

import android.app.Activity;

/**
 * Banner positions and the auto-hide rule used by AnimatedBanner.
 */
public final class Banners {
    private Banners() {
    }

    public static final class Position {
        public static final int TOP = 0;
        public static final int BOTTOM = 1;

        private Position() {
        }
    }

    public static final class AutoHide {
        private AutoHide() {
        }

        /**
         * No setting turns auto-hide off, so a banner at the top or bottom always slides out
         * after its delay.
         */
        public static boolean isEnabled(Activity activity) {
            return true;
        }
    }
}
