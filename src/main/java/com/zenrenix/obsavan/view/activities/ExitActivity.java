/*
 * Finishes itself in onCreate without setting any layout, so starting it shows no screen.
 */
package com.zenrenix.obsavan.view.activities;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Экран выхода из приложения.
 */

public class ExitActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
