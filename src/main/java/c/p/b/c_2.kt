@file:JvmName("c_2")

package c.p.b

import java.util.Arrays

/**
 * Shared zero-length result returned for every empty collection, so that case never allocates.
 */
private val a: Array<Any?> = arrayOfNulls(0)


/**
 * Copies the collection into a new array sized to the number of elements the iterator
 * actually returned.
 */
fun a(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size == 0) {
        return a
    }
    val iterator = collection.iterator()
    // A collection reporting a nonzero size whose iterator is already exhausted still gets the
    // empty array, not an array of nulls.
    if (!iterator.hasNext()) {
        return a
    }
    var arr = arrayOfNulls<Any>(size)
    var i = 0
    while (true) {
        arr[i++] = iterator.next()
        if (i >= arr.size) {
            if (!iterator.hasNext()) {
                return arr
            }
            // grow by 1/2
            // careful of Integer.MAX_VALUE==0x7fff_ffff
            // careful of negative overflow of i*3/2
            var newCap = (i * 3 + 1).ushr(1)
            // Example: i = 10 gives (31 ushr 1) = 15. If i * 3 + 1 overflows, ushr keeps the
            // result non-negative but not above i, so the capacity falls back to Integer.MAX_VALUE
            // - 2.
            if (newCap <= i) {
                if (i >= Integer.MAX_VALUE - 2) {
                    throw OutOfMemoryError()
                }
                newCap = Integer.MAX_VALUE - 2
            }
            arr = Arrays.copyOf(arr, newCap)
        } else {
            // More elements remain, so keep filling. Reaching past this means the collection
            // shrank after size was read.
            if (iterator.hasNext()) {
                continue
            }
            // the collection returned fewer elements than its size
            return Arrays.copyOf(arr, i)
        }
    }
}

/**
 * Copies the collection into the provided array, or into a new array of the same
 * component type if the provided one is too small.
 */
fun a(collection: Collection<*>, target: Array<Any?>?): Array<Any?> {
    if (target == null) throw NullPointerException()
    var arr: Array<Any?> = target
    val size = collection.size
    if (size == 0) {
        // A null at index 0 tells the caller the result is empty inside their own array.
        if (arr.size > 0) {
            arr[0] = null
        }
        return arr
    }
    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (arr.size > 0) {
            arr[0] = null
        }
        return arr
    }
    // The replacement keeps target's runtime component type, so a cast to the caller's array type
    // still holds.
    if (size > arr.size) {
        // The array is too short to contain all the elements in the collection, so allocate a brand
        // new array of the right size.
        @Suppress("UNCHECKED_CAST")
        arr = java.lang.reflect.Array
            .newInstance(arr.javaClass.componentType, size) as Array<Any?>
    }
    var i = 0
    while (true) {
        arr[i++] = iterator.next()
        if (i >= arr.size) {
            if (!iterator.hasNext()) {
                return arr
            }
            // grow by 1/2
            // careful of Integer.MAX_VALUE==0x7fff_ffff
            // careful of negative overflow of i*3/2
            var newCap = (i * 3 + 1).ushr(1)
            if (newCap <= i) {
                if (i >= Integer.MAX_VALUE - 2) {
                    throw OutOfMemoryError()
                }
                newCap = Integer.MAX_VALUE - 2
            }
            arr = Arrays.copyOf(arr, newCap)
        } else {
            if (iterator.hasNext()) {
                continue
            }

            // Only the caller's array is returned oversized. The null right after the last copied
            // element marks where they end.
            if (arr === target) {
                // clear the first unused element after the copied ones
                arr[i] = null
                return arr
            }
            else {
                // the collection returned fewer elements than its size
                return Arrays.copyOf(arr, i)
            }
        }
    }
}
