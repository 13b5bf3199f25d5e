/*
 * Robolectric tests of ConnectionTracker. recordConnection returns the time a key was previously
 * recorded, or null the first time, and removeConnection reports whether the key was there. Once
 * the tracker is at capacity, entries older than the maximum age are dropped.
 */
package com.google.android.m4b.maps.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTrackerTest {

  @Test
  public void recordsReturnsPreviousTimeAndRemoves() {
    ConnectionTracker tracker = new ConnectionTracker(4, 60000);
    SystemClock.setCurrentTimeMillis(1000);
    long first = SystemClock.elapsedRealtime();
    assertNull(tracker.recordConnection("10.0.0.1"));
    // Advances the clock 500 ms, so the new record gets a different time while the returned value
    // is still the first one.
    SystemClock.sleep(500);
    assertEquals(Long.valueOf(first), tracker.recordConnection("10.0.0.1"));
    assertTrue(tracker.removeConnection("10.0.0.1"));
    assertFalse(tracker.removeConnection("10.0.0.1"));
  }

  @Test
  public void evictsOldEntriesOnceCapacityIsReached() {
    // A capacity of two entries and a maximum age of 1000 ms.
    ConnectionTracker tracker = new ConnectionTracker(2, 1000);
    assertEquals(2, tracker.capacity);
    tracker.recordConnection("a");
    SystemClock.sleep(600);
    tracker.recordConnection("b");
    SystemClock.sleep(600);
    // "a" is 1200 ms old, past maxAge; "b" is 600 ms old and stays
    tracker.recordConnection("c");
    // Only b and c remain.
    assertEquals(2, tracker.connectionTimes.size());
    assertFalse(tracker.connectionTimes.containsKey("a"));
    assertTrue(tracker.connectionTimes.containsKey("b"));
  }
}
