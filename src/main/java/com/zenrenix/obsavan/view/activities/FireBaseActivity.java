/*
 * Adds anonymous Firebase sign-in on top of the Google Pay base. When no user is signed in, it
 * starts an anonymous sign-in. On success it pushes queued analytics events, taking one of two
 * paths depending on whether a phone number is stored. Failures are logged.
 */
package com.zenrenix.obsavan.view.activities;

import com.google.firebase.auth.FirebaseAuth;

import app.analytics.AnalyticsManager;
import config.AuthManager;
import logging.ErrorLogger;

/**
 * Базовый класс для Activity с возможностью авторизации.
 */
public abstract class FireBaseActivity extends GooglePayBaseActivity {

    /**
     * Анонимная авторизация в Firebase, если текущего пользователя нет.
     */
    public void signInAnonymously() {
        AuthManager authManager = AuthManager.getInstance();
        FirebaseAuth firebaseAuth = authManager.getFirebaseAuth();
        // Does nothing if a user already exists, so repeated calls start no extra sign-in.
        if (firebaseAuth.getCurrentUser() == null) {
            // The listener is scoped to this activity, so the Tasks API drops it when the activity
            // stops.
            firebaseAuth.signInAnonymously().addOnCompleteListener(this, task -> {
                if (task.isSuccessful()) {
                    if (firebaseAuth.getCurrentUser() != null) {
                        if (authManager.hasStoredPhone()) {
                            AnalyticsManager.getInstance().flushEvents();
                        } else {
                            AnalyticsManager.getInstance().sendPendingEvents();
                        }
                    } else {
                        Exception e = new Exception("Anonymous user authorization error"); //NON-NLS
                        ErrorLogger.getInstance().logError(e);
                    }
                } else {
                    ErrorLogger.getInstance().logError(task.getException());
                }
            });
        }
    }

}
