/*
 * Static setters that write a presenter and a view straight into a FamilyActivity's fields,
 * replacing whatever each field held.
 */
package family;

import com.zenrenix.obsavan.ui.family.FamilyActivity;
import com.zenrenix.obsavan.ui.family.FamilyView;
import com.zenrenix.obsavan.ui.family.FamilyView2;

public abstract class FamilyActivityInjector {
	public static void setFamilyPresenter(final FamilyActivity target, final FamilyView presenter) {
		target.presenter = presenter;
	}
	
	public static void setFamilyView(final FamilyActivity target, final FamilyView2 view) {
		target.view = view;
	}
}
