package com.mivorio.dev137436.app228491;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    public static class A extends AppCompatActivity {}
    @Test public void runs() {
        Activity a = Robolectric.buildActivity(A.class).setup().get();
        assertEquals("Mivorio Radio", a.getString(R.string.app_name));
    }
}
