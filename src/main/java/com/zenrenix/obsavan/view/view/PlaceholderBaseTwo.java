/*
 * Empty abstract class; extending it adds no fields or methods.
 */
package com.zenrenix.obsavan.view.view;

public abstract class PlaceholderBaseTwo {
}
