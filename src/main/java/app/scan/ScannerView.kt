/*
 * Shows a camera preview and scans every analysis frame for barcodes, reporting the first decoded
 * value to the listener. After construction, startCamera gets the camera provider asynchronously.
 * On the main thread it then binds a preview and an image analysis use case to the activity's
 * lifecycle. This replaces any earlier binding and barcode scanner. Frames reach scanImage on the
 * single-thread executor. After a code is delivered, busy stays true and later frames are closed
 * unscanned until setBusyState(false). Detaching unbinds the camera, closes the scanner and shuts
 * the executor down.
 */
package app.scan

import android.annotation.SuppressLint
import android.content.Context
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import injection.BaseOrderView
import app.map.descriptor.ButtonStyle
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.view.view.RoundedImageView
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The context must be an AppCompatActivity, because startCamera and bindCamera cast it to get the
 * main executor and the lifecycle owner.
 */
class ScannerView(context: Context): BaseOrderView(context) {
    var listener: Listener? = null
    /**
     * Read by bindCamera when building the camera selector and flipped by toggleCamera.
     */
    private var cameraFacing = CameraSelector.LENS_FACING_BACK

    // Set once a code has been delivered, so that later frames are not scanned.
    private var busy = false

    private var topBar: TopBarView? = null
    private var previewView: PreviewView? = null
    /**
     * Runs the frame analyzer; cleared on detach and recreated by bindCamera if it is null at bind
     * time.
     */
    private var executor: ExecutorService? = null
    private var switchCameraButton: RoundedImageView? = null
    /**
     * Holds the scanner in use by the bound analysis, so a rebind or a detach can close the
     * previous one.
     */
    private var barcodeScanner: BarcodeScanner? = null

    init {
        initView()
    }

    override fun showAlert() {

    }

    private fun setUpExecutor() {
        executor = Executors.newSingleThreadExecutor()

        switchCameraButton?.setOnClickListener(::onSwitchCameraClick)
    }

    private fun onSwitchCameraClick(view: View) {
        toggleCamera()
    }

    fun onReset() {

    }

    fun setBusyState(busy: Boolean) {
        this.busy = busy
    }

    /**
     * Each call rebinds from scratch, so it also serves to apply a new lens after toggleCamera.
     */
    fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            bindCamera(cameraProviderFuture)
        }, ContextCompat.getMainExecutor(context as AppCompatActivity))
    }

    private fun bindCamera(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
        // Does not block, because this runs from the future's own completion listener.
        val cameraProvider = cameraProviderFuture.get()

        val preview = Preview.Builder()
            .build()
            .also {
                it.setSurfaceProvider(previewView?.surfaceProvider)
            }

        val options = BarcodeScannerOptions.Builder()
            .build()

        val scanner = BarcodeScanning.getClient(options)

        // With KEEP_ONLY_LATEST, frames arriving while one is still being analyzed are dropped, so
        // only the newest waits for scanImage.
        val analysis = ImageAnalysis.Builder()
            .setTargetResolution(Size(1280, 720))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // Falls back to a fresh executor, stored back into the field, when none exists, for
        // example after onDetachedFromWindow cleared it.
        analysis.setAnalyzer(executor ?: Executors.newSingleThreadExecutor().also { executor = it }, { image ->
            scanImage(image, scanner)
        })

        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(cameraFacing)
            .build()

        try {
            // Unbinding first stops a lens switch from leaving the old preview and analysis bound
            // alongside the new ones.
            cameraProvider.unbindAll()

            cameraProvider.bindToLifecycle(context as AppCompatActivity, cameraSelector, preview, analysis)
        } catch (exc: Exception) {
            listener?.onError(exc.message)
        }
        // The old scanner is closed only after the new analyzer, which uses the new scanner, has
        // replaced it.
        barcodeScanner?.close()
        barcodeScanner = scanner
    }

    private fun toggleCamera() {
        // Any value other than back maps to back, so the lens always ends up either front or back.
        cameraFacing = if (cameraFacing == CameraSelector.LENS_FACING_BACK) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            CameraSelector.LENS_FACING_BACK
        }

        startCamera()
    }

    private fun initView() {
        val layout = LayoutInflater.from(context).inflate(R.layout.layout_vehicle_sharing_qr_code_view, this, false)
        addView(layout)

        bindViews()
        // Must follow bindViews, since the switch button and the top bar are found there;
        // otherwise their null-safe calls would silently do nothing.
        setUpExecutor()
        setUpTopBar()
    }

    private fun setUpTopBar() {
        topBar?.run {
            setShouldShowTitle(true)
            setBackButtonFlags(true, false)
            configureTitleView()
            setActionButton(null, null)
            setBackgroundType(ButtonStyle.WHITE)
            setBackBackgroundType(ButtonStyle.WHITE)
            setClickListener(::onBackClick)
            setTitle(context.getString(R.string.vehicle_sharing_qr_code_view_top_bar_title))
            showAlert()
        }
    }

    private fun onBackClick(view: View) {
        listener?.onBack()
    }

    private fun bindViews() {
        topBar = findViewById(R.id.vehicle_sharing_qr_code_view_top_bar)
        previewView = findViewById(R.id.zxing_barcode_surface)
        switchCameraButton = findViewById(R.id.btn_switch_camera)
    }

    @SuppressLint("UnsafeExperimentalUsageError", "UnsafeOptInUsageError")
    private fun scanImage(imageProxy: ImageProxy, scanner: BarcodeScanner) {
        val mediaImage = imageProxy.image
        // Every path closes the frame, after processing or right away when there is no image or
        // busy is set; otherwise the analyzer would get no further frames.
        if (mediaImage != null && !busy) {
            val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
            scanner.process(image)
                .addOnSuccessListener {
                    // Only the first barcode of a frame is reported, and its rawValue may be null.
                    if (it.isNotEmpty()) {
                        busy = true
                        listener?.onCodeScanned(it[0].rawValue)
                    }
                }
                .addOnCompleteListener {
                    // Complete listeners run after both success and failure, so the frame is
                    // closed whatever the scan result.
                    imageProxy.close()
                }
        } else {
            imageProxy.close()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        try {
            val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
            // Any failure while unbinding on detach is ignored, and cleanup continues.
            cameraProviderFuture.get().unbindAll()
        } catch (e: Exception) { }
        barcodeScanner?.close()
        barcodeScanner = null
        // Stops new analysis tasks; an already running one may still finish.
        executor?.shutdown()
        executor = null
    }

    interface Listener {
        fun onCodeScanned(code: String?)
        fun onBack()
        fun onError(message: String?)
    }
}
