/*
 * Declares an empty abstract class; subclasses inherit no fields or methods from it.
 */
package com.zenrenix.obsavan.view.view.main_menu;

public abstract class MenuItemBase3 {
}
