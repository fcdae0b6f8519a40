/*
 * Abstract type with no members, so it only serves as a common supertype.
 */
package com.zenrenix.obsavan.view.view;

public abstract class ViewBase {
}
