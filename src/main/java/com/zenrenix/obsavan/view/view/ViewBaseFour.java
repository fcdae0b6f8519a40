/*
 * Declares an abstract class with no fields, constructors or methods.
 */
package com.zenrenix.obsavan.view.view;

public abstract class ViewBaseFour {
}
