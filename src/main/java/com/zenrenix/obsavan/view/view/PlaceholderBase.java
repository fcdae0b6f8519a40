/*
 * Abstract class with no members, giving subclasses no state or behaviour.
 */
package com.zenrenix.obsavan.view.view;

public abstract class PlaceholderBase {
}
