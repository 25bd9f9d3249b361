/*
 * Defines a list type for APPBeanItem entries that behaves exactly like a plain ArrayList.
 */
package com.dormerio.edifierdances.pojo

/**
 * Each override only delegates to ArrayList, so contains, indexOf and remove compare items with
 * APPBeanItem's data-class equals.
 */
class APPBean: ArrayList<APPBeanItem>(){
    override fun contains(element: APPBeanItem): Boolean {
        return super.contains(element)
    }

    override val size: Int
        get() = super.size

    override fun indexOf(element: APPBeanItem): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: APPBeanItem): Int {
        return super.lastIndexOf(element)
    }

    override fun remove(element: APPBeanItem): Boolean {
        return super.remove(element)
    }

    /**
     * This is an alias for removeAt that returns the removed item and throws
     * IndexOutOfBoundsException for an index outside 0 until size.
     */
    fun removeAtIndex(index: Int): APPBeanItem {
        return  removeAt(index)
    }

    override fun removeAt(index: Int): APPBeanItem {
        return  super.removeAt(index)
    }
}
