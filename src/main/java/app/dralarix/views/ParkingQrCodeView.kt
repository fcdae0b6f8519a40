/*
 * A camera view that shows a live preview and reads barcodes from its frames with ML Kit, passing
 * the first decoded value to a listener. bindCamera waits for the camera provider, then binds a
 * preview and an image-analysis use case for the current lens to the hosting activity's lifecycle;
 * toggling the lens rebinds both. Frames are analysed on a single background executor, and once a
 * code is read, scanLocked makes later frames close unanalysed until setScanLocked(false) is
 * called. The context must be an AppCompatActivity, because binding casts it. Detaching unbinds
 * the camera and releases the executor and scanner.
 */
package app.dralarix.views

import android.content.Context
import android.util.Size
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import injection.BaseOrderView
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.view.view.RoundedImageView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ParkingQrCodeView(context: Context) : BaseOrderView(context) {

    interface ParkingCodeListener {
        fun onCodeScanned(code: String?)

        fun onScanFailed(error: String?)
    }

    private var previewView: PreviewView? = null
    private var switchCameraButton: RoundedImageView? = null
    // Set once a code has been read, so that later frames are skipped
    private var scanLocked = false
    var listener: ParkingCodeListener? = null
    /**
     * Starts on the back camera and is read again on every bind, so a change takes effect only
     * through bindCamera.
     */
    private var lensFacing: Int = CameraSelector.LENS_FACING_BACK
    private var analysisExecutor: ExecutorService? = null
    /**
     * Created on the first bind and reused by later rebinds; closed and cleared on detach, so a
     * bind after detach creates a fresh client.
     */
    private var barcodeScanner: com.google.mlkit.vision.barcode.BarcodeScanner? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        addView(LayoutInflater.from(context).inflate(R.layout.layout_vehicle_sharing_parking_qr_code_view, this, false))
        bindViews()
        setupSwitchButton()
    }

    private fun bindViews() {
        previewView = findViewById(R.id.zxing_barcode_surface)
        switchCameraButton = findViewById(R.id.btn_switch_camera)
    }

    private fun setupSwitchButton() {
        // Made once at construction; if detach has shut it down, bindUseCases creates a
        // replacement.
        analysisExecutor = Executors.newSingleThreadExecutor()
        switchCameraButton?.setOnClickListener { toggleLensFacing() }
    }

    /**
     * Flips between back and front and rebinds at once; bindUseCases unbinds everything first, so
     * the previous lens's use cases are dropped.
     */
    fun toggleLensFacing() {
        lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            CameraSelector.LENS_FACING_BACK
        }
        bindCamera()
    }

    override fun onResume() {}

    /** Nothing to refresh: the preview is bound by bindCamera. */
    override fun showAlert() {}

    override fun onPause() {}

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        try {
            // Any exception from getting or unbinding the provider is swallowed, so the executor
            // and scanner below are still released.
            ProcessCameraProvider.getInstance(context).get().unbindAll()
        } catch (_: Exception) {
        }
        analysisExecutor?.shutdown()
        analysisExecutor = null
        barcodeScanner?.close()
        barcodeScanner = null
    }

    /**
     * The provider future may still be pending, so binding runs in its completion listener on the
     * main thread, where CameraX lifecycle binding must happen.
     */
    fun bindCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            bindUseCases(cameraProviderFuture)
        }, ContextCompat.getMainExecutor(context as AppCompatActivity))
    }

    private fun bindUseCases(cameraProviderFuture: com.google.common.util.concurrent.ListenableFuture<ProcessCameraProvider>) {
        // Does not block, since this only runs after the future has completed.
        val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(previewView?.surfaceProvider)

        // No formats are restricted, so the ML Kit client looks for all supported barcode formats.
        val options = BarcodeScannerOptions.Builder()
                .build()
        val scanner = barcodeScanner ?: BarcodeScanning.getClient(options).also { barcodeScanner = it }

        // KEEP_ONLY_LATEST delivers no new frame until the current ImageProxy is closed, and drops
        // older ones, so slow detection never builds a queue.
        val analysisUseCase = ImageAnalysis.Builder()
                .setTargetResolution(Size(HD_ANALYSIS_WIDTH, HD_ANALYSIS_HEIGHT))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
        analysisUseCase.setAnalyzer(analysisExecutor ?: Executors.newSingleThreadExecutor().also { analysisExecutor = it }) { imageProxy -> processImage(imageProxy, scanner) }

        val cameraSelector = CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build()
        try {
            // Unbinding first stops a rebind from clashing with use cases bound earlier; a
            // failure, such as no camera for the chosen lens, reaches the listener as onScanFailed
            // with the exception message.
            cameraProvider.unbindAll()
            cameraProvider.bindToLifecycle(
                    context as AppCompatActivity,
                    cameraSelector,
                    preview,
                    analysisUseCase
            )
        } catch (e: Exception) {
            listener?.onScanFailed(e.message)
        }
    }

    /**
     * Each frame is wrapped with its rotation so ML Kit sees it upright; detection is
     * asynchronous, so the frame is closed only when the task finishes.
     */
    private fun processImage(imageProxy: ImageProxy, scanner: com.google.mlkit.vision.barcode.BarcodeScanner) {
        val mediaImage = imageProxy.image
        if (mediaImage != null && !scanLocked) {
            val image = com.google.mlkit.vision.common.InputImage.fromMediaImage(
                    mediaImage, imageProxy.imageInfo.rotationDegrees
            )
            scanner.process(image)
                    .addOnSuccessListener { barcodes ->
                        if (barcodes.isNotEmpty()) {
                            // Only the first barcode of a frame is reported; its rawValue may be
                            // null and is passed on as it is.
                            val raw = barcodes[0].rawValue
                            scanLocked = true
                            listener?.onCodeScanned(raw)
                        }
                    }
                    .addOnCompleteListener { imageProxy.close() }
        } else {
            // Frames without an image, or that arrive while locked, are released at once.
            imageProxy.close()
        }
    }

    /**
     * Passing false lets scanning resume after the host has handled a result.
     */
    fun setScanLocked(locked: Boolean) {
        scanLocked = locked
    }

    private companion object {
        const val HD_ANALYSIS_WIDTH = 1280
        const val HD_ANALYSIS_HEIGHT = 720
    }
}
