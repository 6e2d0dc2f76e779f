// Stands in for the Android Support Library's ArraySet (not served as a jar): a plain Set.
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Iterates in insertion order, whereas the library's ArraySet keeps hash-code order.
 */
public class ArraySet<E> extends LinkedHashSet<E> {
}
