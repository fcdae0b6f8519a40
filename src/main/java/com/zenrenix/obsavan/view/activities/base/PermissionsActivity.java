/*
 * Requests runtime permissions through RxPermissions and turns each denial into a black Snackbar
 * explaining it. getRequiredPermissions chooses the permission set by API level.
 * requestRequiredPermissions routes each result to handlePermissionResult, which picks the
 * location, notification or storage message. Only one Snackbar exists at a time: the snackbar
 * field holds it, and each new show dismisses the previous one. contentLayout is not assigned in
 * this class, and while it is null the content-level messages show nothing. permissionRequester
 * exists only after onCreate.
 */
package com.zenrenix.obsavan.view.activities.base;

import android.Manifest;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.obsavan.R;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tbruyelle.rxpermissions2.Permission;

public class PermissionsActivity extends MenuActivity {

	public Snackbar snackbar;
	public ConstraintLayout contentLayout;
	public RxPermissions permissionRequester;

	@Keep
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		permissionRequester = new RxPermissions(this);
	}

	/**
	 * requestEach emits one Permission per name. API 33 and up asks for location, notifications
	 * and biometrics. API 28 to 32 asks for location, storage and biometrics. Older levels ask for
	 * location and storage only.
	 */
	public final Observable<Permission> getRequiredPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return permissionRequester.requestEach(
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.POST_NOTIFICATIONS,
					Manifest.permission.USE_BIOMETRIC
			);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return permissionRequester.requestEach(
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.USE_BIOMETRIC
			);
		}

		return permissionRequester.requestEach(
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE
		);
	}

	public Observable<Permission> requestRequiredPermissions() {
		return getRequiredPermissions()
				.doOnNext(result -> {
					handlePermissionResult(result);
				});
	}

	/**
	 * lastElement makes the Maybe emit only the last result, after every result has already gone
	 * through handleLocationResult.
	 */
	public Maybe requestLocationPermission() {
		return permissionRequester.requestEach(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
				.doOnNext(result -> handleLocationResult(result))
				.lastElement();
	}

	/**
	 * Results for any other permission name are ignored.
	 */
	public final void handleLocationResult(Permission result) {
		if (result.name.equals(Manifest.permission.ACCESS_FINE_LOCATION)
				|| result.name.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			showLocationPermissionMessage(result);
		}
	}

	/**
	 * Results for permissions without a branch here, such as USE_BIOMETRIC, show nothing.
	 */
	public final void handlePermissionResult(Permission result) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (result.name.equals(Manifest.permission.ACCESS_FINE_LOCATION)
					|| result.name.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
				showLocationPermissionMessage(result);
			} else if (result.name.equals(Manifest.permission.POST_NOTIFICATIONS)) {
				showNotificationPermissionMessage(result);
			}
		} else {
			if (result.name.equals(Manifest.permission.ACCESS_FINE_LOCATION)
					|| result.name.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
				showLocationPermissionMessage(result);
			} else if (result.name.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					|| result.name.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
				showStoragePermissionMessage(result);
			}
		}
	}

	/**
	 * Unlike the location request, request emits one combined boolean that is true only when every
	 * requested permission is granted. With a single permission, that is just its own result.
	 */
	public Maybe requestContactsPermission() {
		return permissionRequester.request(Manifest.permission.READ_CONTACTS)
				.doOnNext(this::handleContactsResult)
				.lastElement();
	}

	public final void dismissSnackbar(View v) {
		snackbar.dismiss();
	}

	/**
	 * The listener, if any, runs after the Snackbar is dismissed and receives the clicked view.
	 */
	public final void dismissSnackbarAndNotify(View.OnClickListener listener, View v) {
		snackbar.dismiss();
		if (listener != null) {
			listener.onClick(v);
		}
	}

	/**
	 * A grant shows nothing. On a denial, the ActivityCompat.j check picks between the denied text and the
	 * never-ask-again text.
	 */
	public final void handleContactsResult(final boolean granted) {
		if (!granted) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
				showSnackbar(contentLayout, getString(R.string.activity_permissions_contacts_denied, getString(R.string.app_name)), true);
			} else {
				showSnackbar(contentLayout, getString(R.string.activity_permissions_contacts_never_ask_again, getString(R.string.app_name)), true);
			}
		}
	}

	/**
	 * Nothing is shown when result.granted is set; result.shouldShowRequestPermissionRationale picks the denied text over the
	 * never-ask-again text. The notification and storage variants below follow the same rule.
	 */
	public void showLocationPermissionMessage(final Permission result) {
		if (result.granted) {
			return;
		}
		if (result.shouldShowRequestPermissionRationale) {
			showSnackbar(contentLayout, getString(R.string.activity_permissions_location_denied, getString(R.string.app_name)), true);
		} else {
			showSnackbar(contentLayout, getString(R.string.activity_permissions_location_never_ask_again, getString(R.string.app_name)), true);
		}
	}

	public void showNotificationPermissionMessage(final Permission result) {
		if (result.granted) {
			return;
		}
		if (result.shouldShowRequestPermissionRationale) {
			showSnackbar(contentLayout, getString(R.string.activity_permissions_notification_denied, getString(R.string.app_name)), true);
		} else {
			showSnackbar(contentLayout, getString(R.string.activity_permissions_notification_never_ask_again, getString(R.string.app_name)), true);
		}
	}

	public void showStoragePermissionMessage(final Permission result) {
		if (result.granted) {
			return;
		}
		if (result.shouldShowRequestPermissionRationale) {
			showSnackbar(contentLayout, getString(R.string.activity_permissions_storage_denied, getString(R.string.app_name)), true);
		} else {
			showSnackbar(contentLayout, getString(R.string.activity_permissions_storage_never_ask_again, getString(R.string.app_name)), true);
		}
	}

	/**
	 * The message stays until its button is pressed. Nothing appears while contentLayout is null
	 * or messageId is 0.
	 */
	public void showContentMessageRes(int messageId) {
		if (contentLayout != null) {
			showViewMessageRes(contentLayout, messageId, false);
		}
	}

	public void showViewMessageRes(View v, int messageId, boolean autoDismiss) {
		if (messageId != 0 && v != null) {
			String message = getString(messageId);
			showSnackbar(v, message, autoDismiss);
		}
	}

	/**
	 * Null or empty text, or a null view, shows nothing and keeps any current Snackbar. With
	 * autoDismiss, the LENGTH_LONG duration is replaced by 4000 ms; without it, the Snackbar stays
	 * until its button dismisses it.
	 */
	public void showSnackbar(View v, String message, boolean autoDismiss) {
		if (message != null && !message.isEmpty() && v != null) {
			if (snackbar != null) {
				snackbar.dismiss();
				snackbar = null;
			}
			int duration = autoDismiss ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE;
			snackbar = Snackbar.make(v, message, duration);
			if (autoDismiss) {
				snackbar.setDuration(4000);
			}
			// The action button only dismisses the Snackbar.
			snackbar.setAction(R.string.app_error_dialog_btn, this::dismissSnackbar);
			snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.accent));
			View root = snackbar.getView();
			root.setBackgroundColor(Color.BLACK);
			// Up to seven lines of message text are shown, in white on the black background.
			TextView textView = root.findViewById(com.google.android.material.R.id.snackbar_text);
			textView.setMaxLines(7);
			textView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
			snackbar.show();
		}
	}

	/**
	 * Same look as showSnackbar, but without autoDismiss it uses LENGTH_SHORT instead of staying
	 * open, and its button also runs the given listener.
	 */
	public void showSnackbarWithAction(View parent, String message, boolean autoDismiss, View.OnClickListener listener) {
		if (message != null && !message.isEmpty() && parent != null) {
			if (snackbar != null) {
				snackbar.dismiss();
				snackbar = null;
			}
			int duration = autoDismiss ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT;
			snackbar = Snackbar.make(parent, message, duration);
			if (autoDismiss) {
				snackbar.setDuration(4000);
			}
			snackbar.setAction(R.string.app_error_dialog_btn, v -> dismissSnackbarAndNotify(listener, v));
			snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.accent));
			View root = snackbar.getView();
			root.setBackgroundColor(Color.BLACK);
			TextView textView = root.findViewById(com.google.android.material.R.id.snackbar_text);
			textView.setMaxLines(7);
			textView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
			snackbar.show();
		}
	}

	/**
	 * Shown with autoDismiss false, so it stays until its button is pressed.
	 */
	public void showContentMessage(String message) {
		if (contentLayout != null) {
			showSnackbar(contentLayout, message, false);
		}
	}

	/**
	 * Returns null, so this class provides no payment callback.
	 */
	@Override
	public Runnable createPaymentCallback() {
		return null;
	}
}
