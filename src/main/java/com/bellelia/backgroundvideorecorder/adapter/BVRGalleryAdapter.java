/*
 * Shows recorded files as RecyclerView rows with name, modified time, size, an optional duration
 * and a thumbnail. The thumbnail is taken from the file in video mode and is a fixed music icon in
 * audio mode. Each row's overflow button opens a popup to open the file in another app, delete it
 * after confirmation, or share it. Open and share pick the URI the same way by API level and grant
 * read access on the intent. Tapping the row passes its position and the whole list to the
 * listener. Delete changes the shared list in place and refreshes every row.
 */
package com.bellelia.backgroundvideorecorder.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bellelia.backgroundvideorecorder.R;

import java.io.File;
import java.util.Date;
import java.util.List;

public class BVRGalleryAdapter extends RecyclerView.Adapter {
    public Context context;
    /**
     * Raw list whose elements are cast to File on bind and in the menu, so any other element type
     * throws ClassCastException there. Delete removes from this same list object, so the caller
     * that passed it sees the removal.
     */
    public List list;
    /**
     * One retriever is shared by every bind. Each bind points it at the current file before
     * reading the duration. BVRGalleryFragment releases it when its view goes.
     */
    public MediaMetadataRetriever mmr = new MediaMetadataRetriever();
    public final boolean isAudioFragment;
    /**
     * May be null, in which case row taps do nothing.
     */
    public final OnMediaClickListener listener;

    public interface OnMediaClickListener {
        void onMediaClick(int position, List list);
    }
    public BVRGalleryAdapter(Context context, List list,
                             boolean isAudioFragment,
                             OnMediaClickListener listener) {
        this.context = context;
        this.list = list;
        this.isAudioFragment = isAudioFragment;
        this.listener = listener;
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated without attaching it to the parent, because RecyclerView attaches
        // the returned holder's view itself.
        return new GalleryHolder(LayoutInflater.from(context).inflate(R.layout.gallery_item_bvr, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        GalleryHolder galleryHolder = (GalleryHolder) holder;
        File file = (File) list.get(position);
        galleryHolder.name.setText(file.getName());


       // The pattern uses a 12-hour clock with an AM/PM marker, then day/month/year, so an hour of
       // 13 shows as "01" with "PM".
       String modifiedTime = DateFormat
                .format("hh:mm aa dd/MM/yyyy", new Date(file.lastModified()))
                .toString();
        galleryHolder.date.setText(modifiedTime);
        // The flag keeps the duration null whenever setDataSource failed. Without it, the shared
        // retriever would be read while still pointing at an earlier bind's file.
        boolean sourceSet = false;
        try {
            // The Uri is built from the plain file path. A failure is only logged, and binding
            // goes on with size and thumbnail, without a duration.
            Uri uri = Uri.parse(file.getPath());
            mmr.setDataSource(context, uri);
            sourceSet = true;
        } catch (Exception e) {
            Log.e("BVRGalleryAdapter", e.toString());
        }
        // The byte count is turned into a short, rounded, locale-aware string with units.
        String size = Formatter.formatShortFileSize(context, file.length());
        galleryHolder.sizeText.setText(size);
        // The duration comes back as a decimal string of milliseconds, or null when the retriever
        // has none or could not open this file.
        final String time = sourceSet ? mmr
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) : null;
        if (time != null) {
            // Integer.parseInt throws on a value that does not fit in an int, that is, more than
            // Integer.MAX_VALUE milliseconds.
            final int millSecond = Integer.parseInt(time);
            final String formattedTime = formatMilliSecond(millSecond);

            galleryHolder.timeText.setVisibility(View.VISIBLE);
            galleryHolder.timeText.setText(formattedTime);
        } else {
            // GONE rather than just skipping setText, so a recycled row that showed a duration
            // before does not keep its old text, and the layout closes the gap.
            galleryHolder.timeText.setVisibility(View.GONE);
            Log.e("Duration", "Is null");
        }
        // In video mode Glide is given the file path and builds the thumbnail from the video file.
        // Audio rows load a bundled drawable, center-cropped.
        if (!isAudioFragment) {
            Glide.with(context).load(file.getPath()).into(galleryHolder.galleryImage);
        } else {
            Glide.with(context)
                    .load(R.drawable.ic_music)
                    .centerCrop()
                    .into(galleryHolder.galleryImage);
        }

    }

    /**
     * Splits a millisecond count into h:m:ss. For 3,725,000 ms: hours = 1, the remainder 125,000
     * gives minutes = 2 and seconds = 5, so the result is "1:2:05". For 65,000 ms the hours part
     * is dropped and the result is "1:05". Only seconds are zero-padded.
     */
    public static String formatMilliSecond(long milliSeconds) {
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int) (milliSeconds / (1000 * 60 * 60));
        // The cast applies to the remainder, which is below 3,600,000 and so fits in an int before
        // the division by 60,000.
        int minutes = (int) (milliSeconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliSeconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        // Add hours if there
        if (hours > 0) {
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        // Minutes are never padded, so a result can read "1:2:05".
        finalTimerString = finalTimerString + minutes + ":" + secondsString;
        // return timer string
        return finalTimerString;
    }

    @Override
    public int getItemCount() {
        // The count follows the live list, so after a delete the shrunken size is what
        // notifyDataSetChanged rebinds against.
        return list.size();
    }

    /**
     * A non-static inner class, so its click handlers can reach the adapter's context, list, flag
     * and listener.
     */
    public class GalleryHolder extends RecyclerView.ViewHolder {
        public ImageView galleryImage, more, share;
        public TextView name, date, timeText, sizeText;
        public GalleryHolder(@NonNull View itemView) {
            super(itemView);
            galleryImage = itemView.findViewById(R.id.image);
            name = itemView.findViewById(R.id.name);
            date = itemView.findViewById(R.id.date);
            more = itemView.findViewById(R.id.more);
            share = itemView.findViewById(R.id.share);
            timeText = itemView.findViewById(R.id.timeText);
            sizeText = itemView.findViewById(R.id.sizeText);

            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new popup is built on every click, anchored to the overflow button.
                    PopupMenu popupMenu = new PopupMenu(context, more);
                    popupMenu.inflate(R.menu.open_with_menu);
                    popupMenu.setForceShowIcon(true);
                    popupMenu.setOnMenuItemClickListener(menuItem -> {
                        int itemId = menuItem.getItemId();
                        // The position is read when a menu item is chosen, not when the holder is
                        // made, because a holder is rebound to different positions as rows scroll.
                        File file = (File) list.get(getAbsoluteAdapterPosition());
                        if (itemId == R.id.open) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri path;
                            // On API 24+ a content URI is issued through FileProvider. Its
                            // authority has to match a declared provider, and the file has to sit
                            // under one of that provider's configured paths, or getUriForFile
                            // throws. Below that a file Uri is used.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                path = FileProvider.getUriForFile(context,
                                        "com.bellelia.backgroundvideorecorder.provider", file);
                            } else {
                                path = Uri.fromFile(file);
                            }
                            // The MIME type tells the system which kind of viewer app to offer.
                            intent.setDataAndType(path,
                                    isAudioFragment ? "audio/*" : "video/*");
                            // Grant temporary read permission to the content URI
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(intent);
                            return true;
                        } else if (itemId == R.id.delete) {
                            new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.delete_entry))
                                    .setMessage(context.getString(R.string.are_you_sure_delete))

                                    // Specifying a listener allows you to take an action before
                                    // dismissing the dialog.
                                    // The dialog is automatically dismissed when a dialog button
                                    // is clicked.
                                    .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                                        // File.delete returns false when the file was not removed,
                                        // and the toast is shown only on true.
                                        boolean deleted = file.delete();
                                        if (deleted) {
                                            Toast.makeText(context, R.string.video_deleted,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        // The position is looked up again inside the dialog
                                        // callback. The entry is removed from the list whether or
                                        // not delete returned true.
                                        list.remove(getAbsoluteAdapterPosition());
                                        // Rebinds all rows instead of one removal notice, so
                                        // positions after the deleted item are read again.
                                        notifyDataSetChanged();
                                    })
                                    // A null listener allows the button to dismiss the dialog and
                                    // take no further action.
                                    .setNegativeButton(android.R.string.no, null)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                            return true;
                        }else if (itemId == R.id.ic_share) {
                            Log.d("BVR_SHARE", "Share option clicked");
                            Log.d("BVR_SHARE", "Sharing file path: " +
                                    file.getAbsolutePath());
                            Uri path;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                path = FileProvider.getUriForFile(
                                        context,
                                        "com.bellelia.backgroundvideorecorder.provider",
                                        file
                                );
                            } else {
                                path = Uri.fromFile(file);
                            }
                            // Uses the same URI choice as "open", so receivers on API 24+ get a
                            // content URI they can read through the grant flag.
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            // Only a type is set, not a data URI, and the file goes in
                            // EXTRA_STREAM as ACTION_SEND expects.
                            shareIntent.setType(isAudioFragment ? "audio/*" : "video/*");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, path);
                            // Adds a fixed caption text next to the shared file.
                            shareIntent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    "Recorded By "
                                            + "https://play.google.com/store/apps/details?id="
                                            + "com.bellelia.backgroundvideorecorder"
                            );
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The chooser makes the system show an app picker each time, titled
                            // "Share Via".
                            context.startActivity(
                                    Intent.createChooser(shareIntent, "Share Via")
                            );
                            return true;
                        }else {
                            // Unknown menu ids return false, so the click is not marked as
                            // handled.
                            return false;
                        }
                    });
                    popupMenu.show();
                }
            });
            // Row taps report the position at tap time together with the same list object the
            // adapter shows.
            itemView.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onMediaClick(getAbsoluteAdapterPosition(), list);
                }
            });
        }
    }
}
