/*
 * Orders items by a key chosen by the selector, using compareValues, so a null key sorts before
 * any non-null key.
 */
package com.zalnevio.browser

import java.util.Comparator

class BombearComparator<T>(
    private val selector: (T) -> Comparable<*>?,
) : Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(o: T, o1: T): Int = compareValues(
        selector(o) as Comparable<Any?>?,
        selector(o1) as Comparable<Any?>?,
    )
}
