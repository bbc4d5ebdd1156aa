/*
 * Shows its layout and nothing more; the list's info icon opens it, and it keeps no state.
 */
package com.lansano.wake_up;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tells what the app does and why the setup dialog asks for a permission and for auto start.
 */
public class Info extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
    }
}
