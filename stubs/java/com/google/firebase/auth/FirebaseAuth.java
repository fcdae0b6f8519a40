// Stand-in for Firebase Authentication (a sign-in service, not served by the registries): anonymous
// sign-in that completes at once on this device, with no server behind it.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        currentUser = new FirebaseUser(java.util.UUID.randomUUID().toString());
        return Tasks.forResult(new AuthResult(currentUser));
    }
}
