/*
 * Runs a splash screen that switches one layout between a content state and a PIN flow. The
 * content state shows a background image or a bundled video plus a progress bar. The PIN flow has
 * three views (intro, PIN entry and code reset), hosted in contentContainer under a top bar.
 * onCreate hides the system bars, builds the three PIN views, inflates the splash layout and
 * deletes an old downloads folder when storage access is granted, then calls the subclass hooks
 * onPrepare and onInitialize in that order. The isLoadingMode flag records whether a PIN-flow view
 * is showing and feeds hasValidPair; back presses step back through the PIN views, and onDestroy
 * releases subscriptions, playback and Glide memory.
 */
package com.zenrenix.obsavan.view.activities.load;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.application_provider.models.ObsavanVideo;
import com.zenrenix.obsavan.provider.application_provider.models.VideoContainer;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.BiometricUtils;
import com.zenrenix.obsavan.view.activities.SelectCityActivity;
import com.zenrenix.obsavan.view.activities.SelectVtmActivity;
import com.zenrenix.obsavan.view.activities.base.BaseActivity;
import com.zenrenix.obsavan.view.view.ObsavanVideoView;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import config.AuthManager;
import app.map.descriptor.ButtonStyle;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import pin.PinInfoView;
import pin.PinInputView;
import pin.PinResetView;
import app.vtm.selection.VtmCityManager;
import androidx.core.content.ContextCompat;

public abstract class BaseLoadingActivity extends BaseActivity implements PinInputView.PinInputListener,PinInfoView.PinInfoListener, PinResetView.PinResetListener {

    /**
     * These view fields are not assigned in this class; setupTopBar and the show methods
     * dereference them without checks, so they must be set before those calls.
     */
    @Nullable public View placeholderView;
    @Nullable public ImageView backgroundImage;
    @Nullable public ObsavanVideoView videoView;
    @Nullable public TextView messageText;
    @Nullable public ProgressBar progressBar;
    @Nullable public FrameLayout videoContainer;
    @Nullable public ProgressBar secondaryProgressBar;
    /**
     * Computed when the activity object is constructed, before onCreate, from whatever
     * ApplicationProvider holds at that moment; may be null or hold null slots (see loadVideos).
     */
    @Nullable public ObsavanVideo[] videos = loadVideos();
    @Nullable public FrameLayout contentContainer;
    @Nullable public TopBarView topBar;
    /**
     * The three PIN views are created in initViews during onCreate; anything that touches them,
     * such as handleBackPress, must not run before that.
     */
    public PinInputView pinView;
    public PinInfoView introView;
    public PinResetView codeResetView;
    @Nullable public CompositeDisposable disposables7 = new CompositeDisposable();
    /**
     * True while the intro, PIN or code reset view is showing and false after showContent; read
     * through isNotLoading.
     */
    public boolean isLoadingMode = false;

    private void initViews() {
        introView = new PinInfoView(this);
        introView.setMode(PinInfoView.PinInfoMode.INTRO);
        introView.setListener(this);
        pinView = new PinInputView(this);
        pinView.setListener(this);
        pinView.setWorkMode(getWorkMode());
        codeResetView = new PinResetView(this);
        codeResetView.setListener(this);
    }

    private void onTopBarBackClick(View view) {
        handleBackPress();
    }

    /**
     * Static entry used by the dispatcher callback; it reaches the private handleBackPress of the
     * given activity.
     */
    public static void handleBackFromDispatcher(BaseLoadingActivity activity) {
        activity.handleBackPress();
    }

    private void registerBackHandler() {
        // The callback is tied to this activity's lifecycle and starts enabled, so it takes over
        // every system back press.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                BaseLoadingActivity.handleBackFromDispatcher(BaseLoadingActivity.this);
            }
        });
    }




    /**
     * The checks are ordered. A PIN view not in check mode goes back to the intro, and the code
     * reset view goes back to PIN entry. PIN entry in check mode closes the activity unless the
     * intro is in enroll mode. Example: pinView attached with isCheckMode false takes the first
     * branch even when introView is in enroll mode. In any other state, such as only the intro
     * showing, back does nothing.
     */
    private void handleBackPress() {
        if (pinView.isAttachedToWindow() && !pinView.isCheckMode()) {
            pinView.resetPin();
            pinView.showAlert();
            showIntro(PinInfoView.PinInfoMode.INTRO);
            return;
        }

        if (codeResetView.isAttachedToWindow()) {
            showPinView();
            return;
        }

        if (pinView.isAttachedToWindow() && !introView.isEnrollMode()) {
            finish();
        }
    }

    public final void hideSystemUi() {
        Window window = getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            // The immersive, fullscreen, hidden-navigation and low-profile flags are added on top
            // of the current ones; showSystemUi clears the same five.
            int flags = decorView.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
            decorView.setSystemUiVisibility(flags);
        }
    }

    /**
     * Called by showPinView with an empty title and by showCodeReset with the reset title; the
     * bar's back button goes to the same handler as the system back press.
     */
    public final void setupTopBar(String title) {
        topBar.setShouldShowTitle(true);
        topBar.setTitle(title);
        topBar.configureTitleView();
        topBar.setBackButtonFlags(true,false);
        topBar.setBackgroundType(ButtonStyle.WHITE);
        topBar.setBackBackgroundType(ButtonStyle.WHITE);
        topBar.setClickListener(this::onTopBarBackClick);
        topBar.showAlert();
    }

    @Nullable
    public final ObsavanVideo[] loadVideos() {
        // Returns null when the provider is not remembered, has no video container, or none of the
        // used videos names a raw resource.
        if (!ApplicationProvider.getInstance().isRemembered()) {
            return null;
        }
        VideoContainer videoContainer = ApplicationProvider.getInstance().getVideoContainer();
        if (videoContainer == null) {
            return null;
        }
        List<ObsavanVideo> videoList = filterExistingVideos(videoContainer.getUsedVideos());
        if (ArrayUtils.isNullOrEmpty(videoList)) {
            return null;
        }

        // The array keeps the list's length, and any entry whose getVideoResId is 0 stays null, so
        // it can hold null slots that hasVideosToPlay tolerates.
        final int videoCount = videoList.size();
        ObsavanVideo[] result = new ObsavanVideo[videoCount];
        for (int video = 0; video < videoCount; video++) {
            if (getVideoResId(videoList.get(video)) != 0) {
                result[video] = videoList.get(video);
            }
        }
        return result;
    }



    public boolean isPinViewShown() {
        return pinView.isAttachedToWindow();
    }

    public boolean isIntroShown() {
        return introView.isEnrollMode();
    }

    public abstract void onInitialize();


    public void setPinEnabled(boolean value) {
        pinView.showError(value);


    }

    public abstract void onPrepare();



    /**
     * Cities take priority over VTMs; with neither, no screen is started and the activity just
     * finishes.
     */
    public void openNextScreen() {
        if (VtmCityManager.getInstance().hasCities()) {
            SelectCityActivity.startForCityChange(this);
        } else if (VtmCityManager.getInstance().hasVtms()) {
            SelectVtmActivity.openSelectVtmWithLastCity(this);
        }

        finish();
    }

    /**
     * Entering PIN entry sets isLoadingMode and stops video playback before pinView is swapped
     * into contentContainer; fingerprint availability is rechecked each time.
     */
    public void showPinView() {
        isLoadingMode = true;
        setupTopBar("");
        backgroundImage.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        videoView.stopPlayback();
        videoContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        topBar.setVisibility(View.VISIBLE);
        contentContainer.setVisibility(View.VISIBLE);
        replaceViewById(contentContainer.getId(), pinView);
        pinView.setCanUseFingerPrint(BiometricUtils.isFingerprintAvailable());
        pinView.showAlert();
    }

    public void showCodeReset() {
        isLoadingMode = true;
        setupTopBar(getString(R.string.code_reset_top_bar_title));
        backgroundImage.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        videoContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        topBar.setVisibility(View.VISIBLE);
        contentContainer.setVisibility(View.VISIBLE);
        replaceViewById(contentContainer.getId(), codeResetView);
    }


    /**
     * isLoadingMode is cleared first, so inside hasValidPair only the pair decides the progress
     * bar. Example: ("A", 1) hides it, while null or ("", 3) shows it.
     */
    public void showContent(Pair<String, Integer> currentVtmAndCity) {
        isLoadingMode = false;
        topBar.setVisibility(View.GONE);
        contentContainer.setVisibility(View.GONE);

        // Video replaces the background image only when at least one stored video resolves to a
        // raw resource.
        boolean showVideo = hasVideosToPlay();
        backgroundImage.setVisibility(showVideo ? View.GONE : View.VISIBLE);
        videoView.setVisibility(showVideo ? View.VISIBLE : View.GONE);
        videoContainer.setVisibility(showVideo ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(hasValidPair(currentVtmAndCity) ? View.GONE : View.VISIBLE);
    }

    /**
     * The mode is set on introView before showIntroInfo, and unlike showPinView the top bar is
     * hidden here.
     */
    public void showIntro(PinInfoView.PinInfoMode mode) {
        isLoadingMode = true;
        introView.setMode(mode);
        introView.showIntroInfo();
        backgroundImage.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        videoView.stopPlayback();
        videoContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        topBar.setVisibility(View.GONE);
        contentContainer.setVisibility(View.VISIBLE);
        replaceViewById(contentContainer.getId(), introView);
        pinView.showAlert();

    }

    public final void showSystemUi() {
        Window window = getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            flags &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            flags &= ~View.SYSTEM_UI_FLAG_IMMERSIVE;
            flags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
            flags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            flags &= ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
            decorView.setSystemUiVisibility(flags);
        }
    }

    //region lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSystemUi();

        // initViews runs before setContentView and the subclass hooks, so the PIN views exist when
        // onPrepare and onInitialize run; the back handler is registered last.
        initViews();

        setContentView(R.layout.layout_splash);

        // On older Android the folder is left alone unless both storage permissions are granted;
        // from Android 13 hasStoragePermission always returns true.
        if (hasStoragePermission()) {
            deleteTempFolder();
        }
        onPrepare();
        onInitialize();

        registerBackHandler();
    }

    @Override
    public void onDestroy() {
        // The null check keeps a second release from touching a disposable container that was
        // already cleared and dropped.
        if (disposables7 != null) {
            disposables7.clear();
            disposables7 = null;
        }

        if (videoView != null) {
            videoView.stopPlayback();
        }

        // Glide's in-memory image cache is dropped, then showSystemUi restores the bars hidden in
        // onCreate.
        Glide.get(this).clearMemory();

        showSystemUi();
        super.onDestroy();
    }

    //endregion

    // region helpers
    public boolean hasValidPair(Pair<String, Integer> input) {
        // Valid means a non-null pair, not in loading mode, and a non-empty first element; the
        // Integer part is not checked.
        return input != null && isNotLoading() &&
                (input.first != null && !input.first.isEmpty());
    }

    public boolean isNotLoading() {
        return !isLoadingMode;
    }


    /**
     * Returns false for a null array or when every slot is null or unresolved, since getVideoResId
     * returns 0 for null.
     */
    public boolean hasVideosToPlay() {
        boolean result = false;

        if (videos != null) {
            for (ObsavanVideo video : videos) {
                if (getVideoResId(video) != 0) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Keeps only videos whose file name resolves to a raw resource of this package; returns null
     * rather than an empty list when the input is null or empty or nothing matches.
     */
    @Nullable
    public final List<ObsavanVideo> filterExistingVideos(@Nullable List<ObsavanVideo> videos) {
        if (!ArrayUtils.isNullOrEmpty(videos)) {
            String packageName = ObsavanApplication.getApplication().getPackageName();
            ArrayList<ObsavanVideo> validVideos = new ArrayList<>();

            int videosCount = videos.size();
            for (int i = 0; i < videosCount; i++) {
                int resourceId = ObsavanApplication.getApplication().getResources().getIdentifier(videos.get(i).getFileName(), "raw", packageName);

                if (resourceId != 0) {
                    validVideos.add(videos.get(i));
                }
            }
            if (!ArrayUtils.isNullOrEmpty(validVideos)) {
                return validVideos;
            }
        }
        return null;
    }

    public final boolean hasStoragePermission() {
        boolean result = true;

        // From API 33 (TIRAMISU) no check is made and true is returned; below it both write and
        // read external storage must be granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            final boolean granted = ContextCompat.checkSelfPermission(
                    BaseLoadingActivity.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED;

            final boolean granted2 = ContextCompat.checkSelfPermission(
                    BaseLoadingActivity.this,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED;

            result = granted && granted2;
        }

        return result;
    }

    // Deletes the "Obsavan" folder in the public downloads directory with its contents
    public final void deleteTempFolder() {
        File directory =
                Environment.getExternalStoragePublicDirectory(Environment
                        .DIRECTORY_DOWNLOADS);
        File file = new File(directory, "Obsavan");
        if (file.exists() && file.isDirectory()) {
            try {
                // Any failure while deleting children, including a null listing, is swallowed here
                // and stops the loop early.
                File[] paths = file.listFiles();
                for (File fileInFile : paths) {
                    deleteRecursively(fileInFile);
                }
            } catch (Throwable e) {
            }
        }
        // File.delete returns false without throwing when the folder is missing or still has
        // content, and that result is ignored.
        file.delete();
    }

    /**
     * Works depth-first, deleting children before their directory, because File.delete cannot
     * remove a directory that is not empty.
     */
    public final void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] paths = file.listFiles();
            for (File fileInFile : paths) {
                deleteRecursively(fileInFile);
            }
        }
        file.delete();
    }

    /**
     * Returns NONE unless a phone is stored and test mode is on. Otherwise it returns CHECK when a
     * server URL is set and SET when the URL is null or empty. Example: stored phone, test mode
     * and url "" give SET.
     */
    public final PinInputView.PinInputMode getWorkMode() {
        if (!AuthManager.getInstance().hasStoredPhone() || !ApplicationProvider.getInstance().isTestMode()) {
            return PinInputView.PinInputMode.NONE;
        }
        String url = ApplicationProvider.getInstance().getServerUrl();
        return (url != null && !url.isEmpty()) ? PinInputView.PinInputMode.CHECK : PinInputView.PinInputMode.SET;
    }

    /**
     * Looks up the video's file name as a raw resource of this package; 0 means a null video, an
     * empty package name or no such resource.
     */
    public int getVideoResId(ObsavanVideo video) {
        if (video != null) {

            String packageName = ObsavanApplication.getApplication().getPackageName();

            if (packageName != null && !packageName.isEmpty()) {
                int resourceId = ObsavanApplication.getApplication().getResources().getIdentifier(video.getFileName(), "raw", packageName);
                if (resourceId != 0) {
                    return resourceId;
                }
            }
        }
        return 0;
    }

}
