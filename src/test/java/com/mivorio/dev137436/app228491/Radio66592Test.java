/*
 * Runs the inherited RadioScreenTest tests on Radio66592, found in the launcher by its title.
 */
package com.mivorio.dev137436.app228491;

public class Radio66592Test extends RadioScreenTest {
    public Radio66592Test() {
        super(Radio66592.class, R.string.Radio66592_activity_title);
    }
}
