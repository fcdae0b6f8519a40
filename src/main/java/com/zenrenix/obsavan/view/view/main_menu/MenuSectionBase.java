/*
 * Declares an empty abstract class that has no fields or methods of its own.
 */
package com.zenrenix.obsavan.view.view.main_menu;

public abstract class MenuSectionBase {
}
