/*
 * All three fields start as null, null and 0.0 until a caller sets them.
 */
package com.rallalix.gpstrk;

/**
 * Plain holder with no behaviour: a formatted value's text, its unit and the number itself.
 */
class FormattedValue {
	String text;
	String unit;
	double value;
}
