/*
 * Holds two mutable ints set together at construction, with no further behaviour.
 */
package com.rallalix.gpstrk;

class IntPair {
    int first;
    int second;

    IntPair(int iFirst, int iSecond) {
        this.first = iFirst;
        this.second = iSecond;
    }
}
