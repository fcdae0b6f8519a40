/*
 * Empty abstract type with no members, state or behaviour of its own.
 */
package com.zenrenix.obsavan.view.view.main_menu;

public abstract class MainMenuBase {}
