/*
 * Forwards location results to a callback held in a volatile field, so a caller can cut the link
 * with detach() while the location client still holds this wrapper.
 */
package app.location2;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

public class DelegatingLocationCallback extends LocationCallback {
	public volatile LocationCallback delegate;

	public DelegatingLocationCallback(LocationCallback delegate) {
		this.delegate = delegate;
	}

	/**
	 * Results that arrive after this runs are dropped, not queued.
	 */
	public void detach() {
		delegate = null;
	}

	public boolean isDetached() {
		return delegate == null;
	}

	@Override
	public void onLocationResult(LocationResult locationResult) {
		super.onLocationResult(locationResult);
		// Local copy so a concurrent detach() cannot null it between check and call
		LocationCallback delegate = this.delegate;
		if (delegate != null) {
			delegate.onLocationResult(locationResult);
		}
	}
}
