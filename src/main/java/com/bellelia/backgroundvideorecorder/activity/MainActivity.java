/*
 * Shows a start screen whose continue button opens BVRMainActivity and finishes this activity, so
 * pressing Back from the main screen does not return here.
 */
package com.bellelia.backgroundvideorecorder.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bellelia.backgroundvideorecorder.R;

public class MainActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btnContinue).setOnClickListener(
                view -> {
                    startActivity(new Intent(this, BVRMainActivity.class));
                    finish();
                }
        );
    }
}
