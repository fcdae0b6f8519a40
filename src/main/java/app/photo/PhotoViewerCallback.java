/*
 * Defines what a photo viewer screen must do: show a bitmap and update its top bar.
 */
package app.photo;

import android.graphics.Bitmap;

import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import app.ui.base2.Callback;

public interface PhotoViewerCallback {

    void setImage(Bitmap bitmap);

    void onTopBarChanged(TopBarView topBarView, String title, Callback onForceCloseListener);
}
