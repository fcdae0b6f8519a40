/*
 * Declares an empty abstract class with no fields or methods, usable only as a supertype.
 */
package com.zenrenix.obsavan.view.view.main_menu;

public abstract class AbstractMainMenuItem {}
