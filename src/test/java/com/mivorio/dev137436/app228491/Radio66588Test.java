package com.mivorio.dev137436.app228491;

/**
 * Runs the shared screen tests on Radio66588 with its title resource.
 */
public class Radio66588Test extends RadioScreenTest {
    public Radio66588Test() {
        super(Radio66588.class, R.string.Radio66588_activity_title);
    }
}
