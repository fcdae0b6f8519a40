package app.langselect;

import com.zenrenix.obsavan.ui.select_lang.SelectLangActivity;
import com.zenrenix.obsavan.ui.select_lang.SelectLangView;

/** Static setters for the fields of SelectLangActivity that its component fills. */
public abstract class SelectLangActivityBinder {
    public static void setPresenter(SelectLangActivity instance, SelectLangView presenter) {
        instance.presenter = presenter;
    }

    public static void setView(SelectLangActivity instance, LanguageListView view) {
        instance.view = view;
    }
}
