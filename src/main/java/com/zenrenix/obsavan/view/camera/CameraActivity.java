/*
 * Runs a full-screen camera screen that shows a live preview, takes one still photo, lets the user
 * keep or discard it, and calls a static callback once a kept photo exists on disk. onResume
 * starts a background handler thread and opens the camera, either right away or once the
 * TextureView surface exists. The open callback builds a session that feeds both the preview
 * surface and a one-image JPEG reader. A button press then drives a focus and exposure state
 * machine inside captureCallback until the still is captured. PhotoSaver re-encodes the image,
 * writes it to profile.jpg and posts it to the main thread for review.
 */
package com.zenrenix.obsavan.view.camera;

import dialog.ObsavanBaseDialog;
import logging.ErrorLogger;
import androidx.exifinterface.media.ExifInterface;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.ScreenUtils;
import com.zenrenix.obsavan.view.activities.base.BaseActivity;
import com.zenrenix.obsavan.view.activities.base.PermissionsActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import androidx.core.content.ContextCompat;

public class CameraActivity extends PermissionsActivity implements View.OnClickListener
{
	/**
	 * Request code for the camera permission; onRequestPermissionsResult handles only this code
	 * and passes any other code to the superclass.
	 */
	private static final int REQUEST_CAMERA_PERMISSION = 1;
	/**
	 * Maps a Surface rotation constant to a degree offset that getJpegOrientation adds to the
	 * sensor orientation.
	 */
	private static final SparseIntArray orientations = new SparseIntArray();

	static
	{
		orientations.append(Surface.ROTATION_0, 90);
		orientations.append(Surface.ROTATION_90, 0);
		orientations.append(Surface.ROTATION_180, 270);
		orientations.append(Surface.ROTATION_270, 180);
	}

	/**
	 * Both values are static, so they survive the recreate() done when switching lenses. Each
	 * launch resets the lens to BACK and replaces any earlier callback.
	 */
	public static void launch(final Context context, final BaseActivity.OnCompleteListener2 callback)
	{
		cameraFacing = CameraFacing.BACK;
		finishCallback = callback;

		context.startActivity(new Intent(context, CameraActivity.class));
	}

	/**
	 * Steps of the capture state machine in captureCallback.process; captureState holds the
	 * current step.
	 */
	private static final int STATE_PREVIEW = 0;
	private static final int STATE_WAITING_LOCK = 1;
	private static final int STATE_WAITING_PRECAPTURE = 2;
	private static final int STATE_WAITING_NON_PRECAPTURE = 3;
	private static final int STATE_PICTURE_TAKEN = 4;

	/**
	 * Evaluated once, when the class loads, and used in setUpCameraOutputs as upper bounds for the
	 * preview size.
	 */
	private static final int maxPreviewWidth = ScreenUtils.getScreenWidth();
	private static final int maxPreviewHeight = ScreenUtils.getScreenHeight();

	private static CameraFacing cameraFacing = CameraFacing.BACK;
	private static BaseActivity.OnCompleteListener2 finishCallback;

	private TextureView textureView;
	private ImageView imageView;

	private String cameraId;
	private CameraDevice cameraDevice;
	private CameraCaptureSession captureSession;
	private CaptureRequest.Builder requestBuilder;
	private HandlerThread backgroundThread;
	private Handler backgroundHandler;
	private ImageReader imageReader;

	private ImageView removeButton;
	private ImageView saveButton;

	/**
	 * Both this path and the one checked in onDestroy point to profile.jpg in the app's files
	 * directory, so the saved photo and the completion check refer to the same file.
	 */
	private File photoFile;
	/**
	 * Set only by the save button. It stops the remove button from deleting the file and lets
	 * onDestroy fire finishCallback.
	 */
	private boolean saveRequested;
	/**
	 * Set just before recreate() on a lens switch. onDestroy of the outgoing instance then neither
	 * fires nor clears the static finishCallback, so the recreated screen keeps it.
	 */
	private boolean restartingCamera;

	@Override
	public void onClick(@NonNull final View view)
	{
		final int id = view.getId();

		if (id == R.id.picture)
		{
			takePicture();
		}
		else if (id == R.id.close_cam)
		{
			finish();
		}
		else if (id == R.id.image_remove)
		{
			// The file is left in place once a save has been requested. Hiding the image view also
			// resets the IMAGE_DONE state that onSaveInstanceState records.
			if (!saveRequested && photoFile != null && photoFile.exists())
			{
				photoFile.delete();
			}

			imageView.setVisibility(View.GONE);

			removeButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);

			saveRequested = false;
		}
		else if (id == R.id.image_save)
		{
			// Covers the screen with a progress overlay while finish() runs. The callback itself
			// fires later, in onDestroy.
			CameraActivity.this.findViewById(R.id.white_flap).setVisibility(View.VISIBLE);
			CameraActivity.this.findViewById(R.id.load_progress).setVisibility(View.VISIBLE);

			saveRequested = true;

			finish();
		}
		else if (id == R.id.change_cam)
		{
			// Flips the static lens choice. recreate() then rebuilds the activity, and
			// setUpCameraOutputs picks a camera for the new facing.
			if (cameraFacing == CameraFacing.FRONT)
			{
				cameraFacing = CameraFacing.BACK;
			}
			else if (cameraFacing == CameraFacing.BACK)
			{
				cameraFacing = CameraFacing.FRONT;
			}

			restartingCamera = true;

			recreate();
		}
	}

	@Override
	public void onPause()
	{
		// The camera is closed before the thread is stopped, because camera callbacks and image
		// saving are posted to backgroundHandler.
		closeCamera();

		stopBackgroundThread();

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		startBackgroundThread();

		// When the activity comes back from a pause the surface usually still exists, so the
		// camera is opened at once. On first start the listener opens it later, in
		// onSurfaceTextureAvailable.
		if (textureView.isAvailable())
		{
			openCamera(textureView.getWidth(), textureView.getHeight());
		}
		else
		{
			textureView.setSurfaceTextureListener(surfaceTextureListener);
		}
	}

	@Override
	public void onDestroy()
	{
		final File imageFile = new File(getFilesDir(), "profile.jpg");

		// The callback fires only for a real exit after the save button, and only if a photo file
		// exists.
		if (saveRequested && !restartingCamera && finishCallback != null && imageFile.exists())
		{
			finishCallback.onComplete();
		}

		if (!restartingCamera)
		{
			finishCallback = null;
		}

		super.onDestroy();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_camera);

		findViewById(R.id.picture).setOnClickListener(this);
		findViewById(R.id.change_cam).setOnClickListener(this);
		findViewById(R.id.close_cam).setOnClickListener(this);

		textureView = findViewById(R.id.texture);
		imageView = findViewById(R.id.image);

		removeButton = findViewById(R.id.image_remove);
		saveButton = findViewById(R.id.image_save);

		removeButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		photoFile = createPhotoFile();

		hideSystemUi();

		if (savedInstanceState != null)
		{
			// After a configuration change the review state is rebuilt from the file on disk. The
			// image is rotated by its EXIF rotation, passed through mirrorRotation for the front
			// lens, as PhotoSaver does. If reading EXIF throws an IOException, the views are left
			// unchanged.
			if (savedInstanceState.getBoolean("IMAGE_DONE"))
			{
				Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());

				try
				{
					final ExifInterface inputExif = new ExifInterface(photoFile.toString());

					if (bitmap != null)
					{
						if (cameraFacing == CameraFacing.FRONT)
						{
							imageView.setImageBitmap(BitmapUtils.rotateBitmap(bitmap, mirrorRotation(inputExif.getRotationDegrees())));
						}
						else
						{
							imageView.setImageBitmap(BitmapUtils.rotateBitmap(bitmap, inputExif.getRotationDegrees()));
						}

						imageView.setVisibility(View.VISIBLE);

						removeButton.setVisibility(View.VISIBLE);
						saveButton.setVisibility(View.VISIBLE);
					}
					else
					{
						imageView.setImageBitmap(null);
						imageView.setVisibility(View.GONE);

						removeButton.setVisibility(View.GONE);
						saveButton.setVisibility(View.GONE);
					}
				}
				catch (IOException ignored)
				{
				}
			}
			else
			{
				imageView.setImageBitmap(null);
				imageView.setVisibility(View.GONE);
				removeButton.setVisibility(View.GONE);
				saveButton.setVisibility(View.GONE);
			}
		}

		// A newly created instance always starts with this flag cleared; the flag matters only to
		// the instance being destroyed.
		restartingCamera = false;
	}

	@Override
	public void onSaveInstanceState(@NonNull final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Restored in onCreate: true means a captured photo was on screen, waiting for keep or
		// discard.
		outState.putBoolean("IMAGE_DONE", imageView.getVisibility() == View.VISIBLE);
	}

	@SuppressWarnings("NewApi")
	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
	                                       @NonNull final int[] grantResults)
	{
		if (requestCode == REQUEST_CAMERA_PERMISSION)
		{
			// Any result other than a single grant, including an empty array from a cancelled
			// request, shows a dialog whose only button finishes the activity.
			if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
			{
				new ObsavanBaseDialog.DialogBuilder(this)
						.setTitleRes(R.string.dialog_alert_title)
						.setMessage(getString(R.string.request_permission))
						.setButton0Res(android.R.string.ok, this::finish)
						.setCancelable(false)
						.build(null);
			}
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener()
	{
		@Override
		public void onSurfaceTextureAvailable(final SurfaceTexture texture, final int width, final int height)
		{
			// Opens the camera only once the surface exists, because both configureTransform and
			// createCameraPreviewSession need textureView.getSurfaceTexture().
			openCamera(width, height);
		}

		@Override
		public void onSurfaceTextureSizeChanged(final SurfaceTexture texture, final int width, final int height)
		{
			configureTransform();
		}

		@Override
		public boolean onSurfaceTextureDestroyed(final SurfaceTexture texture)
		{
			// Returning true lets the TextureView release the SurfaceTexture itself.
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(final SurfaceTexture texture)
		{
		}
	};

	/**
	 * Guards the camera open and close. openCamera takes the permit, and one of the state
	 * callbacks gives it back, so closeCamera waits until an open in progress has finished.
	 */
	private final Semaphore cameraLock = new Semaphore(1);

	/**
	 * Written on every loop pass in setUpCameraOutputs, so it ends up holding the last camera
	 * examined. configureTransform reads it.
	 */
	private CameraCharacteristics cameraCharacteristics;

	private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback()
	{
		@Override
		public void onOpened(@NonNull final CameraDevice cameraDevice)
		{
			// The permit taken in openCamera is released in every outcome: opened, disconnected or
			// error.
			cameraLock.release();

			CameraActivity.this.cameraDevice = cameraDevice;

			// Runs on backgroundHandler's thread, because openCamera passed that handler.
			createCameraPreviewSession();
		}

		@Override
		public void onDisconnected(@NonNull final CameraDevice cameraDevice)
		{
			cameraLock.release();
			cameraDevice.close();

			CameraActivity.this.cameraDevice = null;
		}

		@Override
		public void onError(@NonNull final CameraDevice cameraDevice, final int error)
		{
			cameraLock.release();
			cameraDevice.close();

			CameraActivity.this.cameraDevice = null;

			// A camera error closes the whole screen, not just the device.
			finish();
		}
	};

	private File createPhotoFile()
	{
		return new File(getFilesDir(), "profile.jpg");
	}

	private void startBackgroundThread()
	{
		// Created in onResume and torn down in onPause. Camera callbacks, the image reader and
		// PhotoSaver all run on this thread.
		backgroundThread = new HandlerThread("CameraBackground");
		backgroundThread.start();

		backgroundHandler = new Handler(backgroundThread.getLooper());
	}

	private void stopBackgroundThread()
	{
		// quitSafely lets already posted work, such as a pending PhotoSaver, finish before join()
		// returns. If the join is interrupted, the fields are not cleared.
		backgroundThread.quitSafely();

		try
		{
			backgroundThread.join();

			backgroundThread = null;
			backgroundHandler = null;
		}
		catch (InterruptedException exception)
		{
			ErrorLogger.getInstance().logException(exception);
		}
	}

	private void openCamera(final int width, final int height)
	{
		// Without the permission nothing is opened. The permission flow either finishes the
		// activity or, once permission is granted, a later onResume calls this method again.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
				PackageManager.PERMISSION_GRANTED)
		{
			requestPermissionWithRationale();

			return;
		}

		// Chooses cameraId, previewSize and the reader before the transform and the open, which
		// depend on them.
		setUpCameraOutputs(width, height);

		configureTransform();

		final CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

		try
		{
			// Waits up to 2.5 seconds for a close still in progress. If the wait times out, a
			// RuntimeException is thrown instead of opening twice.
			if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS))
			{
				throw new RuntimeException("Time out waiting to lock camera opening");
			}

			manager.openCamera(cameraId, cameraStateCallback, backgroundHandler);
		}
		catch (CameraAccessException exception)
		{
			// openCamera failed before any state callback could run, so the permit is returned
			// here.
			cameraLock.release();

			ErrorLogger.getInstance().logException(exception);
		}
		catch (InterruptedException exception)
		{
			throw new RuntimeException("Interrupted while trying to lock camera opening ", exception);
		}
	}

	private void requestPermissionWithRationale()
	{
		// True when the user has already denied once. A dialog then explains first: OK asks again
		// and Cancel finishes.
		if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
		{
			new ObsavanBaseDialog.DialogBuilder(this)
					.setTitleRes(R.string.dialog_alert_title)
					.setMessage(getString(R.string.request_permission))
					.setButton0Res(android.R.string.ok, this::requestCameraPermission)
					.setButton3Res(android.R.string.cancel, this::finish)
					.setCancelable(false)
					.build(null);
		}
		else
		{
			requestCameraPermission();
		}
	}

	private void requestCameraPermission()
	{
		requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
	}

	@SuppressWarnings("SuspiciousNameCombination")
	private void setUpCameraOutputs(final int width, final int height)
	{
		int displayRotation;
		boolean canSwap;
		int rotatedPreviewWidth;
		int rotatedPreviewHeight;
		int maxWidth;
		int maxHeight;
		Point displaySize;
		Size[] choices;
		Size largest;

		final CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

		try
		{
			// The lens-switch button is hidden when the device lists no cameras.
			findViewById(R.id.change_cam).setVisibility(ArrayUtils.isNullOrEmpty(manager.getCameraIdList()) ?
					View.GONE : View.VISIBLE);

			// The first camera whose lens matches wins, and the method returns. BACK accepts any
			// lens that is not front-facing; FRONT accepts only front lenses. Lenses without a
			// facing value are skipped. If no front lens matches, the back camera is used instead;
			// if nothing matches, cameraId and previewSize keep their earlier values.
			for (final String cameraId_ : manager.getCameraIdList())
			{
				cameraCharacteristics = manager.getCameraCharacteristics(cameraId_);

				final Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);

				if (facing == null ||
						cameraFacing == CameraFacing.BACK && facing == CameraCharacteristics.LENS_FACING_FRONT ||
						cameraFacing == CameraFacing.FRONT && facing != CameraCharacteristics.LENS_FACING_FRONT)
				{
					continue;
				}

				StreamConfigurationMap map =
						cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

				if (map == null)
				{
					continue;
				}

				// For still image captures, we use the largest available size.
				largest = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)),
						new SizeComparator());

				// Holds at most one image, so each image must be closed, which PhotoSaver does in
				// finally, before the next one can be acquired.
				imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG,
						/*maxImages*/1);

				imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);

				displayRotation = getWindowManager().getDefaultDisplay().getRotation();

				// noinspection ConstantConditions
				sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

				// canSwap is true when the display and the sensor are a quarter turn apart. In
				// that case the view dimensions are swapped before matching against sensor sizes.
				// For example, ROTATION_0 with a sensor orientation of 90 turns a 1080x2000 view
				// into 2000x1080.
				canSwap = false;

				switch (displayRotation)
				{
					case Surface.ROTATION_0:
					case Surface.ROTATION_180:
					{
						if (sensorOrientation == 90 || sensorOrientation == 270)
						{
							canSwap = true;
						}

						break;
					}

					case Surface.ROTATION_90:
					case Surface.ROTATION_270:
					{
						if (sensorOrientation == 0 || sensorOrientation == 180)
						{
							canSwap = true;
						}

						break;
					}

					default:
					{
						// For an unknown rotation a message is shown and canSwap stays false.
						showContentMessage("Display rotation is invalid: " + displayRotation);
					}
				}

				displaySize = new Point();

				getWindowManager().getDefaultDisplay().getSize(displaySize);

				rotatedPreviewWidth = width;
				rotatedPreviewHeight = height;

				maxWidth = displaySize.x;
				maxHeight = displaySize.y;

				if (canSwap)
				{
					rotatedPreviewWidth = height;
					rotatedPreviewHeight = width;

					maxWidth = displaySize.y;
					maxHeight = displaySize.x;
				}

				// Caps the bounds at the screen size read when the class loaded.
				if (maxWidth > maxPreviewWidth)
				{
					maxWidth = maxPreviewWidth;
				}

				if (maxHeight > maxPreviewHeight)
				{
					maxHeight = maxPreviewHeight;
				}

				choices = map.getOutputSizes(SurfaceTexture.class);

				previewSize = chooseOptimalSize(choices, rotatedPreviewWidth, rotatedPreviewHeight, maxWidth, maxHeight,
						largest);

				// A missing FLASH_INFO_AVAILABLE counts as no flash.
				flashSupported = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == null ?
						false : cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

				CameraActivity.this.cameraId = cameraId_;

				return;
			}

			// The loop found no usable front lens. The method switches the static facing to BACK
			// and runs once more; on that run any non-front lens qualifies.
			if (cameraFacing == CameraFacing.FRONT)
			{
				cameraFacing = CameraFacing.BACK;

				setUpCameraOutputs(width, height);
			}
		}
		catch (CameraAccessException exception)
		{
			ErrorLogger.getInstance().logException(exception);
		}
		catch (NullPointerException exception)
		{
			final ObsavanBaseDialog.DialogBuilder dialogBuilder = new ObsavanBaseDialog.DialogBuilder(this);

			dialogBuilder.setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
					.setMessage(getString(R.string.camera_error))
					.setButton0Res(android.R.string.ok, this::finish)
					.setCancelable(false)
					.build(null);
		}
	}

	private int sensorOrientation;
	private boolean flashSupported;

	/**
	 * Keeps only sizes within the max bounds whose height equals width*h/w of aspectRatio,
	 * computed in integer math. Among those, it returns the smallest that covers the view, else
	 * the largest smaller one, else choices[0]. Example: with aspect 4032x3024, view 1280x720 and
	 * bounds 1920x1080, 1920x1440 is too tall and 1920x1080 has the wrong ratio. 1440x1080 and
	 * 1280x960 both cover the view, 640x480 does not, so 1280x960 wins.
	 */
	private Size chooseOptimalSize(final Size[] choices, final int textureViewWidth, final int textureViewHeight,
	                               final int maxWidth, final int maxHeight, final Size aspectRatio)
	{
		final List<Size> bigEnough = new ArrayList<>();
		final List<Size> notBigEnough = new ArrayList<>();
		final int width = aspectRatio.getWidth();
		final int height = aspectRatio.getHeight();

		Size option;

		for (int index = 0; index < choices.length; index++)
		{
			option = choices[index];

			if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight &&
					option.getHeight() == option.getWidth() * height / width)
			{
				if (option.getWidth() >= textureViewWidth &&
						option.getHeight() >= textureViewHeight)
				{
					bigEnough.add(option);
				}
				else
				{
					notBigEnough.add(option);
				}
			}
		}

		if (!bigEnough.isEmpty())
		{
			return Collections.min(bigEnough, new SizeComparator());
		}
		else if (!notBigEnough.isEmpty())
		{
			return Collections.max(notBigEnough, new SizeComparator());
		}
		else
		{
			return choices[0];
		}
	}

	private CaptureRequest previewRequest;

	private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener()
	{
		@Override
		public void onImageAvailable(final ImageReader imageReader)
		{
			// Runs on backgroundHandler. The save itself is posted as a separate task on the same
			// thread.
			backgroundHandler.post(new PhotoSaver(imageReader.acquireNextImage(), photoFile));
		}
	};

	private Size previewSize;

	/**
	 * Converts the Surface rotation constant to degrees, with 0 for ROTATION_0 and any other
	 * value. getDisplay() returns null while the view is detached; configureTransform catches the
	 * resulting exception.
	 */
	private int getDisplayRotationDegrees()
	{
		int rotation;

		switch (textureView.getDisplay().getRotation())
		{
			case Surface.ROTATION_90:
			{
				rotation = 90;

				break;
			}

			case Surface.ROTATION_180:
			{
				rotation = 180;

				break;
			}

			case Surface.ROTATION_270:
			{
				rotation = 270;

				break;
			}

			default:
			{
				rotation = 0;

				break;
			}
		}

		return rotation;
	}

	/**
	 * Scales the TextureView about its centre so the camera buffer fills it without stretching,
	 * and counter-rotates it for a rotated display. It needs previewSize and cameraCharacteristics
	 * from setUpCameraOutputs, and it returns early when there is no surface texture yet.
	 */
	@SuppressWarnings("SuspiciousNameCombination")
	private void configureTransform()
	{
		final int width = previewSize.getWidth();
		final int height = previewSize.getHeight();
		final float cameraRotation = computeCameraRotation(cameraCharacteristics);
		float scaledWidth;
		float scaledHeight;
		float viewWidth;
		float viewHeight;

		PointF scale;
		RectF viewRect;

		if (textureView.getSurfaceTexture() == null)
		{
			return;
		}

		textureView.getSurfaceTexture().setDefaultBufferSize(width, height);

		viewRect = new RectF(0, 0, textureView.getWidth(), textureView.getHeight());

		float displayRotation;

		try
		{
			displayRotation = getDisplayRotationDegrees();
		}
		catch (Exception ignored)
		{
			displayRotation = 0;
		}

		// When the camera and display rotations differ by 90 degrees, the buffer is compared with
		// its sides swapped. Example: sensor 90 gives a camera rotation of 270; at display 0, 270
		// % 180 is not zero, so 1920x1080 is compared as 1080x1920.
		if (((cameraRotation - displayRotation) % 180) == 0)
		{
			scaledWidth = width;
			scaledHeight = height;
		}
		else
		{
			scaledWidth = height;
			scaledHeight = width;
		}

		final float centerX = viewRect.centerX();
		final float centerY = viewRect.centerY();

		viewWidth = viewRect.width();
		viewHeight = viewRect.height();

		viewWidth /= viewHeight;

		final float scaledRatio = scaledWidth / scaledHeight;

		// Continuing the example: a 1080x2000 view has a ratio of 0.54, below 1080/1920 = 0.5625.
		// So x is scaled by 2000/1080 * 1080/1920, which is about 1.042, and y stays 1; the
		// preview overflows horizontally and is cropped.
		if (viewWidth < scaledRatio)
		{
			scale = new PointF(viewRect.height() / viewRect.width() * ((float) height / width), 1);
		}
		else
		{
			scale = new PointF(1, viewRect.width() / viewRect.height() * ((float) width / height));
		}

		// In landscape, both axes are multiplied by the same factor to make up for the rotation
		// applied below.
		if (displayRotation % 180 != 0)
		{
			if (viewWidth < scaledRatio)
			{
				viewWidth = scaledRatio;
			}
			else
			{
				viewWidth = scaledHeight / scaledWidth;
			}

			scale.x *= viewWidth;
			scale.y *= viewWidth;
		}

		Matrix matrix = new Matrix();

		matrix.setScale(scale.x, scale.y, centerX, centerY);

		if (displayRotation != 0)
		{
			// Rotates opposite to the display so the image stays upright on screen.
			matrix.postRotate(0 - displayRotation, centerX, centerY);
		}

		textureView.setTransform(matrix);
	}

	private int captureState = STATE_PREVIEW;

	private static class SizeComparator implements Comparator<Size>
	{
		@Override
		public int compare(final Size size1, final Size size2)
		{
			// Compares by pixel area. Products are taken in long so large sizes cannot overflow
			// int, and signum gives back -1, 0 or 1.
			return Long.signum((long) size1.getWidth() * size1.getHeight() -
					(long) size2.getWidth() * size2.getHeight());
		}
	}

	/**
	 * Starts the capture sequence. Every later step is driven by capture results in
	 * captureCallback.process.
	 */
	private void takePicture()
	{
		lockFocus();
	}

	private void lockFocus()
	{
		try
		{
			if (requestBuilder != null)
			{
				// The AF start trigger stays set in requestBuilder until resetFocus replaces it
				// with CANCEL.
				requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
			}

			// The state is set before the capture is sent, so the first result that comes back is
			// read as waiting for focus lock.
			captureState = STATE_WAITING_LOCK;

			if (captureSession != null && requestBuilder != null)
			{
				captureSession.capture(requestBuilder.build(), captureCallback,
						backgroundHandler);
			}
		}
		catch (Exception exception)
		{
			ErrorLogger.getInstance().logException(exception);
		}
	}

	private void runPrecapture()
	{
		try
		{
			// Asks auto-exposure to meter, and to fire the flash if needed, before the still. The
			// state machine then waits for AE to enter and leave the precapture state.
			requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
					CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);

			captureState = STATE_WAITING_PRECAPTURE;

			captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
		}
		catch (CameraAccessException exception)
		{
			ErrorLogger.getInstance().logException(exception);
		}
	}

	private void captureStillPicture()
	{
		try
		{
			if (cameraDevice == null)
			{
				return;
			}

			// The still request targets only the JPEG reader surface, which the session already
			// includes, so no reconfiguration is needed.
			final CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

			captureBuilder.addTarget(imageReader.getSurface());

			captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

			applyFlashMode(captureBuilder);

			// Orientation
			int rotation = getWindowManager().getDefaultDisplay().getRotation();

			// Tells the camera how the JPEG should be rotated for the current display rotation.
			captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(rotation));

			final CameraCaptureSession.CaptureCallback captureCallback_ = new CameraCaptureSession.CaptureCallback()
			{
				@Override
				public void onCaptureCompleted(@NonNull final CameraCaptureSession session,
				                               @NonNull final CaptureRequest request, @NonNull final TotalCaptureResult result)
				{
					// Once the still is done, focus is unlocked and the preview is resumed.
					resetFocus();
				}
			};

			if (captureSession != null)
			{
				// Stops the repeating preview so the still capture is not queued behind preview
				// frames. A null handler delivers the callback on the calling thread's looper,
				// which here is backgroundHandler's thread.
				captureSession.stopRepeating();
				captureSession.abortCaptures();
				captureSession.capture(captureBuilder.build(), captureCallback_, null);
			}
		}
		catch (CameraAccessException exception)
		{
			ErrorLogger.getInstance().logException(exception);
		}
	}

	private void resetFocus()
	{
		try
		{
			// A single CANCEL trigger releases the focus lock started in lockFocus, before the
			// stored preview request starts repeating again.
			requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);

			applyFlashMode(requestBuilder);

			if (captureSession != null)
			{
				captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
			}

			captureState = STATE_PREVIEW;

			if (captureSession != null)
			{
				captureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);
			}
		}
		catch (CameraAccessException exception)
		{
			ErrorLogger.getInstance().logException(exception);
		}
	}

	/**
	 * Receives results from both the repeating preview and the one-off trigger captures. process
	 * advances captureState one step per result and ignores results in STATE_PREVIEW and
	 * STATE_PICTURE_TAKEN.
	 */
	private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback()
	{
		@Override
		public void onCaptureProgressed(@NonNull final CameraCaptureSession session, @NonNull final CaptureRequest request,
		                                @NonNull final CaptureResult partialResult)
		{
			process(partialResult);
		}

		@Override
		public void onCaptureCompleted(@NonNull final CameraCaptureSession session, @NonNull final CaptureRequest request,
		                               @NonNull final TotalCaptureResult result)
		{
			process(result);
		}

		private void process(final CaptureResult result)
		{
			final Integer abi;

			switch (captureState)
			{
				case STATE_PREVIEW:
				{
					break;
				}

				case STATE_WAITING_LOCK:
				{
					final Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);

					if (afState == null)
					{
						// A device that reports no AF state is captured at once. The state is set
						// to PICTURE_TAKEN first so later frames cannot start a second capture.
						captureState = STATE_PICTURE_TAKEN;

						captureStillPicture();
					}
					else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState ||
							afState == CaptureResult.CONTROL_AF_STATE_INACTIVE ||
							CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState)
					{
						abi = result.get(CaptureResult.CONTROL_AE_STATE);

						// Focus settled. If exposure has already converged, or AE state is
						// unknown, the still is taken; otherwise a precapture sequence runs first.
						if (abi == null || abi == CaptureResult.CONTROL_AE_STATE_CONVERGED)
						{
							captureState = STATE_PICTURE_TAKEN;

							captureStillPicture();
						}
						else
						{
							runPrecapture();
						}
					}

					break;
				}

				case STATE_WAITING_PRECAPTURE:
				{
					abi = result.get(CaptureResult.CONTROL_AE_STATE);

					// Waits until AE reports that precapture has started or that flash is needed,
					// then waits for it to end.
					if (abi == null || abi == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
							abi == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED)
					{
						captureState = STATE_WAITING_NON_PRECAPTURE;
					}

					break;
				}

				case STATE_WAITING_NON_PRECAPTURE:
				{
					abi = result.get(CaptureResult.CONTROL_AE_STATE);

					// AE has left precapture, so exposure is ready and the still is taken.
					if (abi == null || abi != CaptureResult.CONTROL_AE_STATE_PRECAPTURE)
					{
						captureState = STATE_PICTURE_TAKEN;

						captureStillPicture();
					}

					break;
				}

				default:
				{
					break;
				}
			}
		}
	};

	/**
	 * With flash present, auto-flash is requested; otherwise the builder keeps its current AE
	 * mode.
	 */
	private void applyFlashMode(final CaptureRequest.Builder builder)
	{
		if (flashSupported)
		{
			builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
		}
	}

	private void closeCamera()
	{
		try
		{
			// Blocks until any open in progress has finished, so an open cannot complete after the
			// close. The permit is always handed back in finally.
			cameraLock.acquire();

			if (captureSession != null)
			{
				captureSession.close();

				captureSession = null;
			}

			if (cameraDevice != null)
			{
				cameraDevice.close();

				cameraDevice = null;
			}

			if (imageReader != null)
			{
				imageReader.close();

				imageReader = null;
			}
		}
		catch (InterruptedException exception)
		{
			throw new RuntimeException("Interrupted while trying to lock camera closing ", exception);
		}
		finally
		{
			cameraLock.release();
		}
	}

	private void createCameraPreviewSession()
	{
		try
		{
			final SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();

			// The buffer size must match previewSize, because configureTransform computes its
			// scaling from that size.
			surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

			final Surface surface = new Surface(surfaceTexture);

			requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

			requestBuilder.addTarget(surface);

			// Both surfaces are registered up front: the preview receives repeating frames and the
			// reader receives only the still capture.
			cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
					new CameraCaptureSession.StateCallback()
					{
						@Override
						public void onConfigured(@NonNull final CameraCaptureSession session)
						{
							// The camera may have been closed before configuration finished; in
							// that case the session is not used.
							if (cameraDevice == null)
							{
								return;
							}

							captureSession = session;

							try
							{
								requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

								applyFlashMode(requestBuilder);

								// Kept so resetFocus can restart the same preview request after a
								// capture.
								previewRequest = requestBuilder.build();

								captureSession.setRepeatingRequest(previewRequest, captureCallback,
										backgroundHandler);
							}
							catch (CameraAccessException exception)
							{
								ErrorLogger.getInstance().logException(exception);
							}
						}

						@Override
						public void onConfigureFailed(@NonNull final CameraCaptureSession session)
						{
							showContentMessageRes(R.string.dialog_about_unable_to_cancel_order_title);
						}
					},
					null
			);
		}
		catch (CameraAccessException exception)
		{
			ErrorLogger.getInstance().logException(exception);
		}
	}

	private int computeCameraRotation(final CameraCharacteristics characteristics)
	{
		final Integer sensorOrientation_ =
				characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

		// The clockwise sensor orientation becomes its counter-rotation in the range 0 to 359: 90
		// gives 270, and 0 or a missing value gives 0.
		return (360 - (sensorOrientation_ != null ? sensorOrientation_ : 0)) % 360;
	}

	private int getJpegOrientation(final int rotation)
	{
		// Example: ROTATION_0 maps to 90, so with a sensor orientation of 90 the result is (90 +
		// 90 + 270) % 360 = 90.
		return (orientations.get(rotation) + sensorOrientation + 270) % 360;
	}

	private void hideSystemUi()
	{
		Window window;

		window = getWindow();

		if (window == null)
		{
			return;
		}

		// Hides the navigation bar; with immersive sticky, a swipe shows it only for a short time.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Takes ownership of one reader image and must close it, which frees the reader's single slot.
	 * It runs on the background thread and posts the finished preview to the main thread.
	 */
	private class PhotoSaver implements Runnable
	{
		private final Image image;
		private final File file;

		PhotoSaver(@NonNull final Image image, @NonNull final File file)
		{
			this.image = image;
			this.file = file;
		}

		@Override
		public void run()
		{
			final ByteBuffer imageBuffer = image.getPlanes()[0].getBuffer();
			final int remaining = imageBuffer.remaining();
			FileOutputStream outputStream;
			byte[] data;
			final ExifInterface imageExif;
			Bitmap bitmap;

			// The single plane of a JPEG image holds the whole compressed file.
			data = new byte[remaining];
			imageBuffer.get(data);

			outputStream = null;

			try
			{
				// EXIF is read from the original camera bytes, because the bitmap re-encode below
				// keeps no metadata.
				imageExif = new ExifInterface(new ByteArrayInputStream(data));

				bitmap = BitmapFactory.decodeByteArray(data, 0, remaining);
				bitmap = BitmapUtils.scaleBitmap(bitmap, ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight());

				if (bitmap != null)
				{
					// Front-camera shots are flipped horizontally so the stored photo matches the
					// mirrored view.
					if (cameraFacing == CameraFacing.FRONT)
					{
						final Matrix matrix = new Matrix();

						matrix.preScale(-1.0f, 1.0f);

						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					}

					ByteArrayOutputStream baos;

					baos = new ByteArrayOutputStream();

					// When decoding succeeded, data is replaced by PNG bytes of the scaled bitmap.
					// When it failed, the original JPEG bytes are written unchanged.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

					data = baos.toByteArray();

					bitmap.recycle();

					try
					{
						baos.close();
					}
					catch (IOException exception)
					{
						throw new RuntimeException(exception);
					}
				}

				try
				{
					outputStream = new FileOutputStream(file);

					outputStream.write(data);

					final ExifInterface outputExif = new ExifInterface(file.getAbsolutePath());

					// Only these tags are copied from the original EXIF onto the written file, and
					// tags absent from the source are skipped.
					final String[] attributes = new String[]
							{
									"DateTime",
									"DateTimeDigitized",
									"ExposureTime",
									"Flash",
									"FocalLength",
									"GPSAltitude",
									"GPSAltitudeRef",
									"GPSDateStamp",
									"GPSLatitude",
									"GPSLatitudeRef",
									"GPSLongitude",
									"GPSLongitudeRef",
									"GPSProcessingMethod",
									"GPSTimeStamp",
									"Make",
									"Model",
									"Orientation",
									"SubSecTime",
									"WhiteBalance"
							};

					String attribute;
					String value;

					for (int index = 0; index < attributes.length; index++)
					{
						attribute = attributes[index];

						value = imageExif.getAttribute(attribute);

						if (value != null)
						{
							outputExif.setAttribute(attribute, value);
						}
					}

					outputExif.saveAttributes();

					// Decoded from the bytes just written, not read back from the file.
					final Bitmap savedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

					new Handler(Looper.getMainLooper()).post(() ->
					{
						// The preview is rotated by the original EXIF rotation, passed through
						// mirrorRotation for the front lens. These views are touched only on the
						// main thread.
						imageView.setImageBitmap(
								BitmapUtils.rotateBitmap(savedBitmap, cameraFacing == CameraFacing.FRONT ?
										mirrorRotation(imageExif.getRotationDegrees()) : imageExif.getRotationDegrees()));

						imageView.setVisibility(View.VISIBLE);

						removeButton.setVisibility(View.VISIBLE);
						saveButton.setVisibility(View.VISIBLE);
					});
				}
				catch (IOException exception)
				{
					ErrorLogger.getInstance().logException(exception);
				}
			}
			catch (IOException exception)
			{
				ErrorLogger.getInstance().logException(exception);
			}
			finally
			{
				// Closing the image in every path frees the reader for the next capture.
				image.close();

				if (outputStream != null)
				{
					try
					{
						outputStream.close();
					}
					catch (IOException exception)
					{
						ErrorLogger.getInstance().logException(exception);
					}
				}
			}
		}
	}

	public enum CameraFacing
	{
		FRONT,
		BACK
	}

	/**
	 * Maps the EXIF rotation used for front-camera photos: 180 gives 0, 270 gives 90, 0 gives 180
	 * and 90 gives -90. Any other value gives 0.
	 */
	private float mirrorRotation(final float rotation)
	{
		if (rotation == 180)
		{
			return 0;
		}
		else if (rotation == 270)
		{
			return 90;
		}
		else if (rotation == 0)
		{
			return 180;
		}
		else if (rotation == 90)
		{
			return -90;
		}
		else
		{
			return 0;
		}
	}
}
