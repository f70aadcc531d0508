/*
 * Tests three small helpers. A repeating task's run count is checked against the main looper's
 * fake clock, including a doubled start and a stop. ItemArray's equals, hashCode and toString
 * contract is checked, and FlagUtils.hasFlag is checked on values with and without bit value 8.
 */
package com.mivorio.dev137436.app228491;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmallHelpersTest {

    @Test
    public void repeatingTaskRunsEveryIntervalUntilStopped() {
        final int[] runs = {0};
        RepeatingTask task = new RepeatingTask(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        task.start();
        task.start(); // a second start while running adds no second loop
        // The counts fit a 500 ms period whose first run comes one period after start: nothing by
        // 499 ms, then runs at 500, 1000 and 1500 ms give 3 by the 1500 ms mark; a doubled loop
        // would give 6.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(0, runs[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertEquals(3, runs[0]);
        task.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, runs[0]);
    }

    @Test
    public void itemArrayEqualsHashCodeAndToString() {
        ItemArray a = new ItemArray();
        // An instance built with an argument still equals a default one, and their hash codes must
        // then match.
        ItemArray b = new ItemArray(5);
        assertTrue(a.equals(a));
        assertTrue(a.equals(b));
        assertEquals(a.hashCode(), b.hashCode());
        assertFalse(a.equals(null));
        assertFalse(a.equals(new Object()));
        // An empty instance prints as its full class name followed by empty braces.
        assertEquals(ItemArray.class.getName() + "{}", a.toString());
    }

    @Test
    public void hasFlagTestsTheEightBit() {
        // 12 is 8 + 4, so it has the bit; 7 is 4 + 2 + 1 and 16 is the next bit up, so neither has
        // it.
        assertTrue(FlagUtils.hasFlag(8));
        assertTrue(FlagUtils.hasFlag(12));
        assertFalse(FlagUtils.hasFlag(7));
        assertFalse(FlagUtils.hasFlag(16));
    }
}
