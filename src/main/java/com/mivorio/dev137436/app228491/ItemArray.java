/*
 * Holds a size, a capacity and an item array, with equality, hashing and text built from size and
 * items only; capacity takes no part in them.
 */
package com.mivorio.dev137436.app228491;

import java.util.Arrays;

public final class ItemArray implements Keyed {
    private int capacity;
    private int size;
    private Item[] items;

    public ItemArray() {
        // Default capacity is 10.
        this(10);
    }

    public ItemArray(int length) {
        capacity = length;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        else if (o == null) return false;
        else if (!getClass().equals(o.getClass())) return false;
        else {  final ItemArray that = (ItemArray) o;
            // Arrays.equals compares element by element, so equal sizes and equal contents match
            // whatever the capacities.
            return EqualityUtil.equal(size, that.size) && Arrays.equals(items, that.items);
        }
    }

    @Override
    public int hashCode() {
        // The hash is seeded with size plus 851, then mixed with the items.
        return HashUtil.hash(size + 851, items);
    }

    @Override
    public String toString() {
        String desc = getClass().getName() + "{";
        // Only the first size slots are listed, e.g. two items give "...ItemArray{0:a, 1:null}".
        for (int i = 0; i < size; i++) {
            if (i > 0) desc += ", ";
            desc += items[i] == null ? i + ":null" : i + ":" + items[i].toString();
        }
        return desc + "}";
    }

}
