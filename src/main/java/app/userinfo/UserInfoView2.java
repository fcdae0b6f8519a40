/*
 * Declares what a user-info screen implementation must offer: toggling save and load progress,
 * showing camera, avatar, photo, gallery, image, save and error dialogs, and setting the top bar.
 * User actions come back through the Kotlin Function0 callbacks passed in.
 */
package app.userinfo;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.ui.base2.Callback;

import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface UserInfoView2 {

    void setSaveEnabled(boolean enabled);

    /**
     * The camera, avatar, photo and gallery dialogs share one signature, so they differ only in
     * which method is called, not in the arguments.
     */
    void showCameraDialog(boolean visible, String title, Drawable icon, String value, Function0<Unit> callback);

    void showAvatarDialog(boolean visible, String title, Drawable icon,
                          String value, Function0<Unit> callback);

    void showImageDialog(Bitmap bitmap, String name, String rating, boolean smileRating, Function0<Unit> clickHandler);

    void showSaveDialog(boolean showBalance, boolean showBonus, Function0<Unit> balanceClickHandler, Function0<Unit> bonusClickHandler);

    void showError(String text);

    void showPhotoDialog(boolean visible, String title, Drawable icon, String value, Function0<Unit> callback);

    void setTopBar(TopBarView topBarView, Callback clickHandler, TopBarView.ActionCallback actionCallback);

    void setCommonLoadProgress(boolean enabled);

    void showGalleryDialog(boolean visible, String title, Drawable icon, String value, Function0<Unit> callback);
}
