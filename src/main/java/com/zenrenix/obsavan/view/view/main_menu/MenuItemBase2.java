/*
 * Declares an abstract class with no fields or methods.
 */
package com.zenrenix.obsavan.view.view.main_menu;

public abstract class MenuItemBase2 {
}
