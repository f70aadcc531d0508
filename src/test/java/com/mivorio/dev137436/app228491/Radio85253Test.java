/*
 * Runs the inherited RadioScreenTest tests on Radio85253, found in the launcher by its title.
 */
package com.mivorio.dev137436.app228491;

public class Radio85253Test extends RadioScreenTest {
    public Radio85253Test() {
        super(Radio85253.class, R.string.Radio85253_activity_title);
    }
}
