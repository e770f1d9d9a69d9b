/*
 * Maps qualifier annotation arrays to values by a linear scan of entries, so keys need no hashing
 * and match regardless of annotation order. put overwrites the value of an entry whose qualifiers
 * match, so each distinct qualifier set holds at most one entry. get returns null both for a
 * missing key and for a stored null value.
 */
package com.yahoo.squidi;

import java.lang.annotation.Annotation;
import java.util.LinkedList;
import java.util.List;

/**
 * Class representing a list of objects keyed by qualifier annotations.
 * Can be used as a map of {@link Annotation} arrays to objects.
 */
public class QualifiedList<T> {

    public static class Entry<T> {
        public Annotation[] qualifiers;
        public T object;

        public Entry(Annotation[] qualifiers, T object) {
            this.qualifiers = qualifiers;
            this.object = object;
        }
    }

    private final List<Entry<T>> entries = new LinkedList<Entry<T>>();

    public QualifiedList(){
    }

    public void put(Annotation[] qualifiers, T object) {
        Entry<T> matching = getEntry(qualifiers);
        if (matching != null) {
            matching.object = object;
        } else {
            entries.add(new Entry<T>(qualifiers, object));
        }
    }

    public T get(Annotation[] qualifiers) {
        Entry<T> entry = getEntry(qualifiers);
        return entry == null ? null : entry.object;
    }

    private Entry<T> getEntry(Annotation[] qualifiers) {
        for (Entry<T> entry : entries) {
            if (isEqual(entry.qualifiers, qualifiers)) {
                return entry;
            }
        }
        return null;
    }

    private boolean isEqual(Annotation[] first, Annotation[] second) {
        // A null array, meaning unqualified, matches only another null. An empty array does not
        // match null.
        if (first == null && second == null) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        // Once the lengths agree, order is ignored: [A, B] matches [B, A] because each element of
        // first is searched for across all of second.
        if (first.length != second.length) {
            return false;
        }
        // pretty inefficient n^2 comparison, but arrays should only ever be
        // small
        for (Annotation a1 : first) {
            boolean found = false;
            for (Annotation a2 : second) {
                if (a1.equals(a2)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
