package app.userinfo;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.ui.base2.Callback;

import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface UserInfoView2 {

    void setSaveEnabled(boolean z);

    /**
     * Same parameter shape as the avatar, photo and gallery dialogs; the two Strings are
     * positional and swap silently.
     */
    void showCameraDialog(boolean z, String str, Drawable drawable, String str2, Function0<Unit> function0);

    void showAvatarDialog(boolean z, String str, Drawable drawable,
                          String str2, Function0<Unit> function0);

    void showImageDialog(Bitmap bitmap, String str, String str2, boolean z, Function0<Unit> function0);

    /**
     * Java callbacks passed here must return Unit.INSTANCE.
     */
    void showSaveDialog(boolean confirm, boolean cancel, Function0<Unit> function0, Function0<Unit> function02);

    void showError(String str);

    void showPhotoDialog(boolean z, String str, Drawable drawable, String str2, Function0<Unit> function0);

    void setTopBar(TopBarView topBarView, Callback callback, TopBarView.ActionCallback actionCallback);

    void setCommonLoadProgress(boolean z);

    void showGalleryDialog(boolean z, String str, Drawable drawable, String str2, Function0<Unit> function0);
}
