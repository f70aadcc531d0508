package com.mivorio.dev137436.app228491;

/**
 * Runs the shared screen tests on Radio66589 with its title resource.
 */
public class Radio66589Test extends RadioScreenTest {
    public Radio66589Test() {
        super(Radio66589.class, R.string.Radio66589_activity_title);
    }
}
