/*
 * Implements a Set on an ArrayMap that maps each element to itself, so membership, size and
 * iteration all come from the map's keys, and AbstractSet builds the remaining Set methods on
 * these.
 */
package com.google.android.m4b.maps.set;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

public final class ArrayMapSet<E> extends AbstractSet<E> {
  public final ArrayMap<E, E> backingMap;

  public ArrayMapSet() {
    backingMap = new ArrayMap<E, E>();
  }

  public final boolean add(E e) {
    if (backingMap.containsKey(e)) {
      return false;
    }
    backingMap.put(e, e);
    return true;
  }

  public final boolean addAll(Collection<? extends E> c) {
    // Two ArrayMapSets merge with one putAll, and duplicates only overwrite, so a larger size
    // means something new was added; other collections go element by element through add.
    if (c instanceof ArrayMapSet) {
      ArrayMapSet<? extends E> other = (ArrayMapSet<? extends E>) c;
      int oldSize = size();
      backingMap.putAll((SimpleArrayMap<? extends E, ? extends E>) other.backingMap);
      return size() > oldSize;
    } else {
      return super.addAll(c);
    }
  }

  public final boolean remove(Object e) {
    if (backingMap.containsKey(e)) {
      backingMap.remove(e);
      return true;
    }
    return false;
  }

  public final void clear() {
    backingMap.clear();
  }

  public final boolean contains(Object o) {
    return backingMap.containsKey(o);
  }

  public final Iterator<E> iterator() {
    return backingMap.keySet().iterator();
  }

  public final int size() {
    return backingMap.size();
  }
}
