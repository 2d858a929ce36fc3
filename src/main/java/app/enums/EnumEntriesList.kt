/*
 * Presents an enum's entries as a read-only list that finds an element in constant time, using its
 * ordinal as the index and confirming by identity that the constant sits in that slot.
 */
package app.enums

import java.io.Serializable

private class EnumEntriesList<E : Enum<E>>(
    private val entries: Array<E>,
) : AbstractList<E>(), EnumEntries<E>, Serializable {
    override val size: Int get() = entries.size

    /**
     * A constant whose ordinal is outside the array, or whose slot holds a different object,
     * counts as absent.
     */
    override fun contains(element: E): Boolean = element.ordinal in entries.indices && entries[element.ordinal] === element

    override fun get(index: Int): E {
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        }
        return entries[index]
    }

    override fun indexOf(element: E): Int {
        val ordinal = element.ordinal
        return if (ordinal in entries.indices && entries[ordinal] === element) ordinal else -1
    }

    // Each entry occurs only once, so the last index equals the first.
    override fun lastIndexOf(element: E): Int = indexOf(element)
}
