/*
 * Declares an abstract class that has no fields or methods.
 */
package com.zenrenix.obsavan.view.activities;

public abstract class EmptyActivityBase {
}
