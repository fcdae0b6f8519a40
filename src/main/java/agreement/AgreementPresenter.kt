/*
 * Drives the agreement screen: on start it loads an agreement image off the main thread, shows it
 * in the view and attaches a download action to the view's button, and on stop it cancels pending
 * subscriptions. Downloading splits on SDK level. Android Q and above write through MediaStore
 * Downloads with no permission check. Older versions need WRITE_EXTERNAL_STORAGE, requested
 * through RxPermissions, and re-enter downloadAgreement once it is granted. Every outcome and
 * error reaches the user through view.showMessage, so onEvent must set the view before onStart
 * runs.
 */
package agreement

import app.analytics.AnalyticsManager
import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.utils.SystemUtils
import com.tbruyelle.rxpermissions2.Permission
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import logging.ErrorLogger
import app.order.OrderFacade
import java.io.File
import java.net.URL
import javax.inject.Inject
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import com.tbruyelle.rxpermissions2.RxPermissions

/**
 * The context is cast to AppCompatActivity for permission requests, so on pre-Q devices it must be
 * an activity; it also supplies strings, resources, the content resolver and activity launches.
 */
class AgreementPresenter(private val context: Context) : AgreementPresenterView {

    /**
     * These fields are assigned by injectDependencies from init, so they are set before any other
     * method can run.
     */
    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    @Inject
    lateinit var loggingProvider: ErrorLogger

    @Inject
    lateinit var orderProvider: OrderFacade

    private lateinit var view: AgreementView
    /**
     * Holds the image-load and permission subscriptions; clear cancels them but leaves the
     * container usable for a later onStart.
     */
    private val disposables = CompositeDisposable()

    init {
        injectDependencies()
    }

    override fun getModel(): AnalyticsManager {
        return analyticsProvider
    }

    override fun onEvent(event: Any) {
        // This is the only assignment of view; an event that is not an AgreementView throws
        // ClassCastException here.
        this.view = event as AgreementView
    }

    override fun onStart() {
        // Progress stays visible until either load callback hides it.
        view.setProgressVisible(true)
        // Loading runs on the io scheduler and results arrive on the main thread because both
        // handlers touch views.
        val disposable = orderProvider.loadAgreementImage()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onBitmapLoadSuccess(it) },
                { onBitmapLoadFailure(it) }
            )
        disposables.add(disposable)
    }

    override fun onStop() {
        disposables.clear()
        orderProvider.clearCrewCache()
    }

    private fun createShareAction():() -> Unit {
        // The returned lambda becomes the view's button listener, so each tap calls
        // downloadAgreement.
        return { downloadAgreement() }
    }
    private fun requestStoragePermission() {
        val baseActivity = context as AppCompatActivity
        val disposable =
            createPermissionObservable(baseActivity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onPermissionProcessSuccess(it) },
                    { onPermissionProcessFailure(it) }
                )
        disposables.add(disposable)
    }

    /**
     * requestEach emits one Permission per requested name; doOnNext reports a denial as soon as it
     * arrives, and lastElement passes only the final result to onPermissionProcessSuccess.
     */
    private fun createPermissionObservable(baseActivity: AppCompatActivity): Maybe<Permission> {
        return RxPermissions(baseActivity)
            .requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .doOnNext { permissionResult -> if (permissionResult.name == Manifest.permission.WRITE_EXTERNAL_STORAGE) { showPermissionDenial(permissionResult) } }
            .lastElement()
    }
    private fun onPermissionProcessFailure(throwable: Throwable) {
        loggingProvider.logError(throwable)
        view.showMessage(context.getString(R.string.image_viewer_permission_error_msg), null, null)
    }

    /**
     * Only a granted write permission re-enters downloadAgreement, which then passes the
     * hasStoragePermission check; a denial was already reported in doOnNext, so nothing more
     * happens here.
     */
    private fun onPermissionProcessSuccess(result: Permission) {
        if (result.name == Manifest.permission.WRITE_EXTERNAL_STORAGE && result.granted) {
            downloadAgreement()
        }
    }

    /**
     * A true rationale flag means the user denied without choosing never ask again, giving the
     * forbidden message; false after a denial means a lasting rejection, giving the rejected
     * message.
     */
    private fun showPermissionDenial(result: Permission) {
        if (result.granted) {
            return
        }

        if (result.shouldShowRequestPermissionRationale) {
            view.showMessage(context.getString(R.string.image_viewer_permission_forbidden_msg), null, null)
        } else {
            view.showMessage(context.getString(R.string.image_viewer_permission_rejected_msg), null, null)

        }
    }

    /**
     * Both branches fetch the same URI and save it as agreement.pdf in the public Downloads
     * folder.
     */
    fun downloadAgreement() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            downloadToMediaStore(context, orderProvider.getFileURI(), "agreement.pdf")
        } else {
            downloadToPublicDirectory(orderProvider.getFileURI(), "agreement.pdf")
        }
    }

    fun downloadToPublicDirectory(url: String, fileName: String) {
        // Without permission this call returns after starting the request; the download resumes
        // only through onPermissionProcessSuccess.
        if (hasStoragePermission().not()) {
            requestStoragePermission()
            return
        }
        val file =
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
        // use closes both streams whether the copy finishes or throws, and a thrown error reaches
        // onDownloadFailure.
        Completable.fromAction {
            URL(url).openStream().use { input ->
                file.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    view.showMessage(context.getString(R.string.download_agreement_share_msg), context.getString(R.string.download_agreement_open_title)) {
                        openDownloadsFolder()
                    }
                },
                { onDownloadFailure(it) }
            )
    }
    fun downloadToMediaStore(context: Context, url: String, fileName: String) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val resolver = context.contentResolver
        // insert returns null when no row is created; the let block is then skipped, so no
        // download runs and no message is shown.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        uri?.let {
            Completable.fromAction {
                // The !! makes a null output stream throw inside fromAction, so it is reported
                // through onDownloadFailure like a network error.
                URL(url).openStream().use { input ->
                    resolver.openOutputStream(it)!!.use { output ->
                        input.copyTo(output, DEFAULT_BUFFER_SIZE)
                    }
                }
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        view.showMessage(context.getString(R.string.download_agreement_share_msg), context.getString(R.string.download_agreement_open_title)) {
                            openDownloadsFolder()
                        }
                    },
                    { error -> onDownloadFailure(error) }
                )
        }
    }

    private fun onDownloadFailure(throwable: Throwable) {
        loggingProvider.logError(throwable)
        view.showMessage(context.getString(R.string.download_agreement_error), null, null)
    }

    private fun openDownloadsFolder() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.setDataAndType(Uri.parse(Environment.DIRECTORY_DOWNLOADS), "application/pdf")
        context.startActivity(intent)
    }

    private fun onBitmapLoadFailure(throwable: Throwable) {
        view.setProgressVisible(false)
        view.showMessage(context.getString(R.string.download_agreement_error), null, null)
        loggingProvider.logError(throwable)
    }

    /**
     * The share action is attached before the image is shown, and progress is hidden here just as
     * on failure.
     */
    private fun onBitmapLoadSuccess(bitmap: Bitmap) {
        view.showAgreementDialog(createShareAction())
        view.setProgressVisible(false)

        // In night mode the bitmap is tinted with a colour resource and redrawn at the source
        // width and height, so it displays at the same size as in day mode.
        if (SystemUtils.isNightMode()) {
            // Колоринг агреемент для ночной темы
            val white = BitmapUtils.tintDrawable(
                BitmapDrawable(context.resources, bitmap),
                R.color.custom_cancel_reason_color
            )

            view.showSignature(BitmapUtils.drawableToBitmap(white, bitmap.width, bitmap.height))
        } else {
            view.showSignature(bitmap)
        }
    }

    private fun hasStoragePermission(): Boolean {
        // Q and above return true without a check, matching downloadAgreement's use of MediaStore
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }
    fun injectDependencies() {
        // Assigns the @Inject fields; being called from init, it runs before any lifecycle method.
        ObsavanApplication.getInstance().injector.component.injectAgreement(this)
    }
}
