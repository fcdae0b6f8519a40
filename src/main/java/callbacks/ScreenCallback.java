package callbacks;

/**
 * What the main screen offers the views and dialogs that drive it: the members MainActivity
 * overrides from this type, as its implements list names it.
 */
public interface ScreenCallback {
    void refreshUi();

    void updateRouteView(boolean isTaxi);

    void onAgreementClicked();

    void onBecomeDriverClicked();

    void hideOrderButton();

    void onBeforeRefresh();

    void onDepartureAction();

    void geocodeAddress(String cardId);

    boolean isJaldaToMode();

    void onCrewSelectionRequested();

    void onDepartureSelected();

    void openAddCardScreen(String lastCardNumber);

    void onFundsRequested();

    void updateRouteViewVisibility();

    void showNumberQuestionDialog(int pollItem);

    void loadPreliminaryInfo2();

    boolean validateEmailOrShowError();
}
