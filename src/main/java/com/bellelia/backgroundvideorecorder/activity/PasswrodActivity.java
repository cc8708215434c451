package com.bellelia.backgroundvideorecorder.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bellelia.backgroundvideorecorder.R;
import com.bellelia.backgroundvideorecorder.utils.PrefsHelper;

import p32929.easypasscodelock.Utils.EasyLock;
import p32929.easypasscodelock.Utils.LockscreenHandler;

/**
 * Passcode settings screen built on EasyLock's LockscreenHandler.
 */
public class PasswrodActivity extends LockscreenHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_password);

        EasyLock.checkPassword(this); // Ask for password as soon as activity loads

        setViewOnUI();

        // Back button handler
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Runs on every onCreate, including recreation after a configuration change.
        PrefsHelper.incrementCounter(this);
    }

    // Show/hide controls based on password status
    public final void setViewOnUI() {
        // Change, disable and check show once a password exists, set alone otherwise.
        if (EasyLock.checkIsPasswordSetOrNot(this)) {
            findViewById(R.id.btnChange).setVisibility(View.VISIBLE);
            findViewById(R.id.btnDisable).setVisibility(View.VISIBLE);

            findViewById(R.id.btnSet).setVisibility(View.GONE);
            findViewById(R.id.btnCheck).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btnSet).setVisibility(View.VISIBLE);
            findViewById(R.id.btnCheck).setVisibility(View.GONE);

            findViewById(R.id.btnChange).setVisibility(View.GONE);
            findViewById(R.id.btnDisable).setVisibility(View.GONE);
        }
    }

    // Set a new password
    public void setPass(View v) {
        // Public methods taking a single View can serve as layout onClick handlers. This screen's
        // class is passed to each EasyLock flow.
        EasyLock.setPassword(this, PasswrodActivity.class);
    }

    // Change existing password
    public void changePass(View v) {
        EasyLock.changePassword(this, PasswrodActivity.class);
    }

    // Disable password
    public void disable(View v) {
        EasyLock.disablePassword(this, PasswrodActivity.class);
    }

    // Check password manually
    public void checkPass(View v) {
        EasyLock.checkPassword(this);
    }

    // Refresh controls when the activity receives a new intent
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setViewOnUI();
    }
}
