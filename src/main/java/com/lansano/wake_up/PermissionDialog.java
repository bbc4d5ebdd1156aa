/*
 * Activity that only displays the permission_dialog layout, with no button handlers attached here.
 */
package com.lansano.wake_up;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PermissionDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_dialog);
    }
}
