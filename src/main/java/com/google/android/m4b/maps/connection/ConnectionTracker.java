/*
 * Remembers the time each IP string was last recorded, in a map capped at capacity entries. Both
 * methods lock the instance, so records and removals from several threads never interleave.
 */
package com.google.android.m4b.maps.connection;

import android.os.SystemClock;
import android.util.Log;

import androidx.collection.SimpleArrayMap;

public final class ConnectionTracker {
  public final long maxAge;
  public final int capacity;
  public final SimpleArrayMap<String, Long> connectionTimes;

  public ConnectionTracker(int capacity, long maxAge) {
    this.maxAge = maxAge;
    this.capacity = capacity;
    connectionTimes = new SimpleArrayMap<>();
  }

  public final Long recordConnection(String ip) {
    long elapsedRealtime = SystemClock.elapsedRealtime();
    long maxAge = this.maxAge;
    synchronized (this) {
      // Drop stale entries, halving the age threshold until there is room
      while (connectionTimes.size() >= this.capacity) {
        // Walks backwards so removeAt does not shift entries not yet checked. E.g. capacity 2,
        // maxAge 1000, ages 600 and 1500: the 1500 entry goes, the threshold becomes 500, and the
        // loop ends.
        for (int index = connectionTimes.size() - 1; index >= 0; index--) {
          if (elapsedRealtime - connectionTimes.valueAt(index) > maxAge) {
            connectionTimes.removeAt(index);
          }
        }
        maxAge /= 2;
        Log.w("ConnectionTracker", "The max capacity " + capacity
                + " is not enough. Current durationThreshold is: " + maxAge);
      }
      // Returns the previous time for this IP, or null if it was new.
      return connectionTimes.put(ip, elapsedRealtime);
    }
  }

  public final boolean removeConnection(String ip) {
    synchronized (this) {
      return connectionTimes.remove(ip) != null;
    }
  }
}
