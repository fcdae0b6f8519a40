/*
 * Static helpers that convert and query arrays, lists and LongSparseArray values. Most of them
 * return null, false or nothing for null or empty input instead of throwing; concatArrays is the
 * exception and throws for anything that is not an array. containsItem reuses the array overload
 * of isNullOrEmpty, and concatArrays uses reflection, so it handles both object and primitive
 * arrays. Callers must check for null results from toList, findItem and toArray, while asList
 * always returns a new, possibly empty ArrayList.
 */
package com.zenrenix.obsavan.utils;

import android.util.LongSparseArray;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ArrayUtils {

    /**
     * Copies only the values, in index order, and drops the long keys; a null array gives null
     * rather than an empty list.
     */
    public static List toList(LongSparseArray items) {
        if (items == null) {
            return null;
        }

        List list = new ArrayList(items.size());
        for (int i = 0; i < items.size(); i++) {
            list.add(items.valueAt(i));
        }

        return list;
    }

    public static Object concatArrays(Object array1, Object array2) {
        // Both arguments must be non-null arrays: a non-array throws IllegalArgumentException, and
        // a null argument fails at the getClass call.
        if (!array1.getClass().isArray() || !array2.getClass().isArray()) {
            throw new IllegalArgumentException();
        }

        Class<?> res1 = array1.getClass().getComponentType();
        Class<?> res2 = array2.getClass().getComponentType();
        Class<?> resCompType = null;

        // The result uses the wider of the two component types, e.g. String[] plus Object[] gives
        // an Object[] of length len1 + len2; unrelated types such as int[] and String[] give null
        // instead of an array.
        if (res1 != null && res2 != null && res1.isAssignableFrom(res2)) {
            resCompType = res1;
        } else if (res1 != null && res2 != null && res2.isAssignableFrom(res1)) {
            resCompType = res2;
        } else {
            return null;
        }

        int len1 = Array.getLength(array1);
        int len2 = Array.getLength(array2);
        Object result = Array.newInstance(resCompType, len1 + len2);
        System.arraycopy(array1, 0, result, 0, len1);
        System.arraycopy(array2, 0, result, len1, len2);

        return result;
    }

    public static boolean containsItem(Object[] items, Object item) {
        if (!isNullOrEmpty(items)) {
            for (Object i : items) {
                // Matching calls equals on the array element, so null elements are skipped and a
                // null item never matches.
                if (i != null && i.equals(item)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static Object findItem(List items, Object item) {
        if (items == null || items.isEmpty()) {
            return null;
        }

        // Returns the element stored in the list that equals the argument, not the argument
        // itself, which matters when equals compares only some fields.
        for (Object i : items) {
            if (i != null && i.equals(item)) {
                return i;
            }
        }

        return null;
    }

    public static boolean isNullOrEmpty(List list) {
        return list == null || list.isEmpty();
    }

    public static boolean isNullOrEmpty(Object[] items) {
        return items == null || items.length == 0;
    }

    public static boolean isSingleItem(List list) {
        if (list != null && list.size() == 1) {
            return true;
        } else {
            return false;
        }
    }

    public static void reverse(Object[] a) {
        if (a == null || a.length <= 1) {
            return;
        }
        // Swaps from both ends toward the middle in place; with an odd length the middle element
        // stays where it is, e.g. five elements take two swaps.
        for (int i = 0, j = a.length - 1; i < j; i++, j--) {
            Object p = a[i];
            a[i] = a[j];
            a[j] = p;
        }
    }

    public static Object[] toArray(Class clazz, List list) {
        if (list == null || list.isEmpty()) {
            return null;
        }

        // clazz is the component type, so the returned array's runtime type is clazz[]; an empty
        // list gives null, not an empty array.
        final Object[] res = (Object[]) Array.newInstance(clazz, list.size());
        for (int i = 0, len = list.size(); i < len; i++) {
            res[i] = list.get(i);
        }

        return res;
    }

    /**
     * Always returns a new mutable ArrayList, empty for null or empty input, so callers can add to
     * it without changing the source array.
     */
    public static List asList(Object[] items) {
        final List res = new ArrayList();
        if (items != null && items.length > 0) {
            int len = items.length;
            res.addAll(Arrays.asList(items).subList(0, len));
        }

        return res;
    }
}
