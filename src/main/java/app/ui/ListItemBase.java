/*
 * Declares an empty abstract type with no fields or methods of its own.
 */
package app.ui;

public abstract class ListItemBase {
}
