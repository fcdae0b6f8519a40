package com.zenrenix.obsavan.view.view.main_menu;

/**
 * Click and refresh events passed from the main menu to its owner.
 */
public interface MainMenuListener {

	void onOrderClicked();

	void onAddressClicked();

	void onBackClicked();

	void onRefreshRequested();
}
