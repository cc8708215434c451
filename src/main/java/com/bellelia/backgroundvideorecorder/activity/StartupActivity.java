/*
 * Launch trampoline that chooses the first screen, starts it and finishes itself at once. Two
 * delayed main-thread tasks meanwhile preload classes and layouts so later screens open faster.
 * MyApplication.isFirstLaunch sends first runs to MainActivity and every other run straight to
 * BVRMainActivity.
 */
package com.bellelia.backgroundvideorecorder.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bellelia.backgroundvideorecorder.R;
import com.bellelia.backgroundvideorecorder.ads.MyApplication;

public class StartupActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start main activity immediately
        if (MyApplication.isFirstLaunch(this)) {
            startActivity(new Intent(this, MainActivity.class));

            // Warm up the main screen class and layout
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    Class.forName("com.bellelia.backgroundvideorecorder.activity.BVRMainActivity");
                    LayoutInflater.from(this)
                            .inflate(R.layout.activity_main_bvr, null);
                } catch (Exception ignored) {}
            }, 500);

        } else {
            startActivity(new Intent(this, BVRMainActivity.class));
        }

        // Warm up the gallery fragment class and layout
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                Class<? extends Fragment> fragmentClass = MainGalleryFragment.class;
                Fragment dummyFragment = fragmentClass.newInstance();

                LayoutInflater inflater = LayoutInflater.from(this);
                inflater.inflate(R.layout.activity_gallery, null);

                Bundle fakeBundle = new Bundle();
                dummyFragment.setArguments(fakeBundle);
            } catch (Exception e) {
                Log.e("WarmUp", "Fragment warm-up failed: " + e.getMessage());
            }
        }, 100);


        finish();
    }
}
