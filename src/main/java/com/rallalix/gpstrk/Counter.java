/*
 * Holds one mutable int count that starts at zero.
 */
package com.rallalix.gpstrk;

class Counter {
	int count;
	Counter() {
		count = 0;
	}
}
