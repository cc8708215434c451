/*
 * Shows the used, free and total space of the internal data partition with an animated progress
 * bar and a banner ad. updateStorageData reads the sizes once in onCreate through StatFs, converts
 * them with bytesToGB and fills the text views. The screen does not refresh while it stays open.
 */
package com.bellelia.backgroundvideorecorder.activity;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bellelia.backgroundvideorecorder.R;
import com.bellelia.backgroundvideorecorder.ads.AdsCommon;

import java.io.File;

public class StorageActivity extends AppCompatActivity {

    public ProgressBar progressBar;
    public TextView tvUsedStorage, tvTotalStorage, tvUsed, tvRemain, tvTrash;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage);

        progressBar = findViewById(R.id.storageProgress);
        tvUsedStorage = findViewById(R.id.tvUsedStorage);
        tvTotalStorage = findViewById(R.id.tvTotalStorage);
        tvUsed = findViewById(R.id.tvUsed);
        tvRemain = findViewById(R.id.tvRemain);
        tvTrash = findViewById(R.id.tvTrash);

        Button btnBackHome = findViewById(R.id.btnBackHome);

        updateStorageData();

        // Banner ads
        RelativeLayout Admob_Banner_Frame = findViewById(R.id.Admob_Banner_Frame);
        LinearLayout adContainer = findViewById(R.id.banner_container);

        AdsCommon.RegulerBanner(
                this,
                Admob_Banner_Frame,
                adContainer
        );
        btnBackHome.setOnClickListener(v -> finish());
    }

    public final void updateStorageData() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());

        long totalBytes = stat.getTotalBytes();
        // Available bytes are those usable by apps, which can be fewer than the raw free blocks,
        // so the used figure also includes any reserved space.
        long freeBytes = stat.getAvailableBytes();
        long usedBytes = totalBytes - freeBytes;

        float totalGB = bytesToGB(totalBytes);
        float usedGB = bytesToGB(usedBytes);
        float remainGB = bytesToGB(freeBytes);

        // Example: 64 GB total and 16 GB free give 48 used, and 48 / 64 * 100 = 75.
        int usedPercent = Math.round((usedGB / totalGB) * 100f);

        animateProgress(progressBar, usedPercent);

        // %.2f follows the default locale, so some languages show a comma as the decimal
        // separator.
        tvUsedStorage.setText(String.format("%.2f GB", usedGB));
        tvTotalStorage.setText(String.format("of %.2f GB Used", totalGB));
        tvUsed.setText(String.format("%.2f GB", usedGB));
        tvRemain.setText(String.format("%.2f GB", remainGB));
        tvTrash.setText("0 B"); // No trash size is tracked
    }

    public final void animateProgress(ProgressBar progressBar, int targetProgress) {
        // Resetting to 0 first makes the bar sweep up from empty over 1.2 seconds each time,
        // slowing down as it nears the target.
        progressBar.setProgress(0);
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", 0, targetProgress);
        animation.setDuration(1200);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    public final float bytesToGB(long bytes) {
        // Divides by 1024 cubed (1073741824), so binary gigabytes are used: 68719476736 bytes
        // become 64.0.
        return bytes / (1024f * 1024f * 1024f);
    }
}
