package app.di3;

import com.zenrenix.obsavan.ui.select_lang.SelectLangActivity;

/** What the component's build() returns: fills the SelectLangActivity's injected fields. */
public interface SelectLangActivityInjector {
    void injectMembers(SelectLangActivity selectLangActivity);
}
