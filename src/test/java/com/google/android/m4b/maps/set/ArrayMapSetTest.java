/*
 * Checks that ArrayMapSet behaves as a Set: add, addAll and remove return whether the set changed,
 * and duplicates are ignored.
 */
package com.google.android.m4b.maps.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class ArrayMapSetTest {

  @Test
  public void addsRemovesAndIteratesLikeASet() {
    ArrayMapSet<String> set = new ArrayMapSet<>();
    assertTrue(set.add("a"));
    assertFalse(set.add("a"));
    assertTrue(set.addAll(Arrays.asList("b", "c", "a")));
    assertTrue(set.contains("b"));
    assertTrue(set.remove("b"));
    assertFalse(set.remove("b"));
    assertEquals(new HashSet<>(Arrays.asList("a", "c")), new HashSet<>(set));

    ArrayMapSet<String> other = new ArrayMapSet<>();
    other.add("c");
    other.add("d");
    // Only d is new, since c is already there, so the first addAll returns true and the second
    // returns false. The set then holds a, c and d.
    assertTrue(set.addAll(other));
    assertFalse(set.addAll(other));
    assertEquals(3, set.size());
  }
}
