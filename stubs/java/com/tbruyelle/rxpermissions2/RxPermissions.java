// Stand-in for the RxPermissions library (not served by the registries): asks the system for the
// permissions that are not granted yet and emits each permission's current state.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.List;

public class RxPermissions {
    private static final int REQUEST_CODE = 42;
    private final Activity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public Observable<Permission> requestEach(String... permissions) {
        // Emits each permission's state as checked before asking, not the user's answer; the
        // library waits for that answer before emitting.
        return Observable.defer(() -> Observable.fromIterable(check(permissions)));
    }

    public Observable<Boolean> request(String... permissions) {
        return requestEach(permissions).all(p -> p.granted).toObservable();
    }

    private List<Permission> check(String[] permissions) {
        List<Permission> results = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (String name : permissions) {
            boolean granted = ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED;
            if (!granted) missing.add(name);
            results.add(new Permission(name, granted, !granted && ActivityCompat.shouldShowRequestPermissionRationale(activity, name)));
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
        return results;
    }
}
