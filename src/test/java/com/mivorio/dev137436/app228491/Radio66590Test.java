package com.mivorio.dev137436.app228491;

import org.junit.Test;

public class Radio66590Test extends RadioScreenTest {
    public Radio66590Test() {
        super(Radio66590.class, R.string.Radio66590_activity_title);
    }

    /** This screen toasts that the item could not be had when no track is pending. */
    @Override @Test public void trackInfoWithNothingToFetchToastsTheFailure() throws Exception {
        open().showDialog(3);
        waitFor(() -> app.getString(R.string.error_could_not_get_selected_item).equals(toast()));
    }
}
