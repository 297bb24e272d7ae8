/*
 * Wraps a mutable list of SModel values, passing every MutableList operation straight to the
 * backing `data`, and adds SModelContainer behaviour: deep copy, conversion to raw values and JSON
 * output. Each constructor picks its own backing list: the sized one uses an ArrayList, the
 * no-argument one a LinkedList, and the copy constructor fills an ArrayList with copies of each
 * element.
 */
package welmevia.shared.node

import java.util.LinkedList

/**
 * Un modèle de type list.
 *
 * Étend [SModelContainer].
 *
 * Implémente l'interface [MutableList].
 */
class SModelList(val data: MutableList<SModel>) : SModelContainer(), MutableList<SModel> {
    /**
     * Returns the wrapper itself, so container code that reads `items` goes through the same
     * delegating methods over `data`.
     */
    override val items: List<SModel> get() = this

    override fun copy(): SModelList {
        // Deep copy: the copy constructor copies each element instead of sharing it.
        return SModelList(this)
    }

    override fun toRaw(): ArrayList<Any?> {
        // Converts each element with its own toRaw into an ArrayList presized to the element
        // count.
        return data.mapTo(ArrayList<Any?>(size)) { it.toRaw() }
    }

    /**
     * Elements whose toJson gives 1 and 2 render as "[1, 2]", and an empty list renders as "[]".
     */
    override val stringValue: String
        get() = data.joinToString(
                separator = ", ",
                prefix = "[",
                postfix = "]",
                transform = { it.toJson() }
        )

    override fun toJson(): String = stringValue

    /**
     * Lookup by string key has no meaning for a list, so any key yields SModelNull.
     */
    override fun get(index: String): SModel {
        return SModelNull
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            // List equality compares elements in order, so a LinkedList-backed and an
            // ArrayList-backed instance with equal elements are equal, and hashCode agrees.
            other !is SModelList -> false
            else -> data == other.data
        }
    }

    override fun hashCode(): Int {
        return data.hashCode()
    }

    companion object {
        @JvmStatic
        fun from(data: Iterable<SModel>): SModelList {
            // Copies the references into a new ArrayList, so later changes to the source do not
            // reach this list.
            return SModelList(data.toCollection(ArrayList<SModel>()))
        }

        @JvmStatic
        fun of(vararg items: SModel): SModelList {
            return SModelList(arrayListOf(*items))
        }
    }

    constructor(size: Int) : this(ArrayList<SModel>(size))

    /**
     * With a LinkedList backing, indexed get and set walk the list, so they cost time in
     * proportion to the index.
     */
    constructor() : this(LinkedList<SModel>())

    constructor(other: SModelList) : this(other.size) {
        other.forEach {
            this.data.add(it.copy())
        }
    }


    override val size: Int get() = data.size

    override fun contains(element: SModel): Boolean = data.contains(element)

    override fun containsAll(elements: Collection<SModel>): Boolean = data.containsAll(elements)

    override fun get(index: Int): SModel = data[index]

    override fun indexOf(element: SModel): Int = data.indexOf(element)

    override fun isEmpty(): Boolean = data.isEmpty()

    override fun iterator(): MutableIterator<SModel> = data.iterator()

    override fun lastIndexOf(element: SModel): Int = data.lastIndexOf(element)

    override fun add(element: SModel): Boolean = data.add(element)

    override fun add(index: Int, element: SModel) = data.add(index, element)

    override fun addAll(index: Int, elements: Collection<SModel>): Boolean = data.addAll(index, elements)

    override fun addAll(elements: Collection<SModel>): Boolean = data.addAll(elements)

    override fun clear() = data.clear()

    override fun listIterator(): MutableListIterator<SModel> = data.listIterator()

    override fun listIterator(index: Int): MutableListIterator<SModel> = data.listIterator(index)

    override fun remove(element: SModel): Boolean = data.remove(element)

    override fun removeAll(elements: Collection<SModel>): Boolean = data.removeAll(elements)

    override fun removeAt(index: Int): SModel = data.removeAt(index)

    override fun retainAll(elements: Collection<SModel>): Boolean = data.retainAll(elements)

    override fun set(index: Int, element: SModel): SModel = data.set(index, element)

    /**
     * Returns a view of `data`, so changes made through it alter this list.
     */
    override fun subList(fromIndex: Int, toIndex: Int): MutableList<SModel> = data.subList(fromIndex, toIndex)
}
