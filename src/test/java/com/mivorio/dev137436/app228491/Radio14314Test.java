package com.mivorio.dev137436.app228491;

/**
 * Runs the shared screen tests on Radio14314 with its title resource.
 */
public class Radio14314Test extends RadioScreenTest {
    public Radio14314Test() {
        super(Radio14314.class, R.string.Radio14314_activity_title);
    }
}
