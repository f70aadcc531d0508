/*
 * Runs the inherited RadioScreenTest tests on Radio85254, found in the launcher by its title.
 */
package com.mivorio.dev137436.app228491;

public class Radio85254Test extends RadioScreenTest {
    public Radio85254Test() {
        super(Radio85254.class, R.string.Radio85254_activity_title);
    }
}
