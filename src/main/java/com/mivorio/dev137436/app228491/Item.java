package com.mivorio.dev137436.app228491;

/**
 * An entry of an {@link ItemArray}; ItemArray compares, hashes and prints its entries with the
 * plain object methods.
 */
public class Item {
}
