/*
 * Lists recordings from either the audio or the video folder, newest first, and plays a tapped
 * file in a popup. onViewCreated reads which folder to use from the arguments, lists it on a
 * one-shot background thread and passes the sorted list to updateUI on the main thread. updateUI
 * installs an adapter whose click callback opens showAudioPopup or showVideoPopup with the tapped
 * position and a file list. The audio popup reuses one MediaPlayer across previous/next steps,
 * while the video popup queues every file in an ExoPlayer playlist and takes over the screen with
 * full brightness and immersive mode. Both popups register an observer on the activity lifecycle
 * and rely on their dismiss listener to release the player and remove that observer; the close
 * button and an activity pause both end in dismiss.
 */
package com.bellelia.backgroundvideorecorder.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bellelia.backgroundvideorecorder.R;
import com.bellelia.backgroundvideorecorder.adapter.BVRGalleryAdapter;
import com.bellelia.backgroundvideorecorder.utils.FileUtils;
import com.bellelia.backgroundvideorecorder.utils.PrefsHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BVRGalleryFragment extends Fragment {

    RelativeLayout notFound;
    RecyclerView recyclerView;
    BVRGalleryAdapter adapter;
    ArrayList<File> list = new ArrayList<>();
    /**
     * Chooses the folder and the popup kind; true selects the audio folder and showAudioPopup. It
     * stays true when no arguments are passed, and onViewCreated overwrites it from the
     * IS_AUDIO_RECORDING argument, which also defaults to true.
     */
    boolean isAudioFragment = true;

    // Holds reference to the currently shown popup
    private PopupWindow currentAudioPopup = null;
    /**
     * Player of the most recent audio popup; showAudioPopup stops and releases it before building
     * a new one, so the field holds at most one popup player at a time.
     */
    private MediaPlayer currentMediaPlayer = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bvr_fragment_gallery, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        notFound = view.findViewById(R.id.not_found);
        recyclerView = view.findViewById(R.id.gallery_recycler);

        TextView setEmptyText = view.findViewById(R.id.setEmptyText);

        // Must be read before the background task starts, since loadFiles uses isAudioFragment to
        // pick the folder.
        if (getArguments() != null) {
            isAudioFragment = getArguments().getBoolean("IS_AUDIO_RECORDING", true);
        }
        PrefsHelper.incrementCounter(getContext());

        // Use ExecutorService for background work; shutdown lets the thread end after the task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Listing and sorting run off the main thread because the comparator reads lastModified
        // from the file system on every comparison.
        executor.execute(() -> {
            ArrayList<File> tempList = loadFiles();

            // The fragment can detach while the folder is being listed; requireActivity would
            // throw then, so nothing is posted.
            if (isAdded()) {
                requireActivity().runOnUiThread(() -> {
                    // Checked again because the fragment can detach between posting and running,
                    // and updateUI calls requireContext, which would throw.
                    if (!isAdded()) return; // safe check
                    updateUI(tempList);

                    // loadFiles never returns null, so only the empty case occurs here; an empty
                    // folder shows both notFound, set by updateUI, and this text.
                    if (tempList == null || tempList.isEmpty()) {
                        setEmptyText.setVisibility(View.VISIBLE);
                        setEmptyText.setText("I’m ready to record for you");
                    } else {
                        setEmptyText.setVisibility(View.GONE);
                    }

                });
            }

        });
        executor.shutdown();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter's retriever goes with the list it served.
        if (adapter != null) {
            // Releases the adapter's mmr field when the view goes away; any exception is ignored
            // so view teardown continues.
            try { adapter.mmr.release(); } catch (Exception ignored) {}
        }
    }

    private ArrayList<File> loadFiles() {
        ArrayList<File> tempList = new ArrayList<>();
        File directory = new File(isAudioFragment ? FileUtils.BVR_AUDIO : FileUtils.BVR_VIDEOS);
        File[] files = directory.listFiles();
        if (files != null) {
            // Sorts by modification time, newest first: files modified at 100 and 200 come out as
            // 200, then 100. listFiles returns null when the folder is missing or unreadable,
            // which yields an empty list rather than null.
            Arrays.sort(files, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));
            Collections.addAll(tempList, files);
        }
        return tempList;
    }

    /**
     * Plays fileList at startPosition in a small bottom popup with play/pause, previous, next,
     * close and a seek bar. Any earlier popup is dismissed and its player released first. State
     * shared by the lambdas lives in one-element arrays, and playAudio is reused for the first
     * file and for every previous/next step.
     */
    private void showAudioPopup(int startPosition, List<File> fileList) {
        // Dismiss current popup and stop the former player before creating a new one
        if (currentAudioPopup != null && currentAudioPopup.isShowing()) {
            try { currentAudioPopup.dismiss(); } catch (Exception ignored) {}
        }
        // Dismissing the old popup may already have released this player through its dismiss
        // listener; errors from stopping or releasing it again are ignored.
        if (currentMediaPlayer != null) {
            try {
                if (currentMediaPlayer.isPlaying()) currentMediaPlayer.stop();
                currentMediaPlayer.release();
            } catch (Exception ignored) {}
            currentMediaPlayer = null;
        }

        // Inflate the popup view
        LayoutInflater inflater = (LayoutInflater) requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the layout root's own size params are dropped and the
        // PopupWindow's WRAP_CONTENT size applies.
        View popupView = inflater.inflate(R.layout.popup_audio_player, null);

        // The focusable flag passed here is overridden by setFocusable(false) below.
        PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );

        // Transparent background for outside touch
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Receive touches outside the popup
        popupWindow.setOutsideTouchable(true);

        // ✅ Prevent popup from taking global focus (so keyboard or other popups can still show)
        popupWindow.setFocusable(false);

        // Keep the popup touchable
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setTouchInterceptor((v, event) -> {
            // Consume touches outside this popup instead of dismissing it
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                return true;
            }
            return false;
        });

        // Show popup at bottom center
        popupWindow.showAtLocation(requireView(), Gravity.BOTTOM, 0, 150);

        // UI components
        TextView fileName = popupView.findViewById(R.id.audioFileName);
        SeekBar seekBar = popupView.findViewById(R.id.audioSeekBar);
        ImageButton playPause = popupView.findViewById(R.id.playPauseBtn);
        ImageButton close = popupView.findViewById(R.id.closeBtn);
        ImageButton nextBtn = popupView.findViewById(R.id.nextBtn);
        ImageButton prevBtn = popupView.findViewById(R.id.prevBtn);

        // Use 1-element arrays to allow modification inside lambdas
        final MediaPlayer[] mediaPlayer = {new MediaPlayer()};
        final LoudnessEnhancer[] loudnessEnhancer = {null};
        final int[] currentIndex = {startPosition}; // Index of currently playing file
        // Created on the calling main thread, so seek-bar updates run there alongside the click
        // handlers.
        Handler handler = new Handler();

        // Save the popup & player to fragment-level references so they can be stopped elsewhere
        currentAudioPopup = popupWindow;
        currentMediaPlayer = mediaPlayer[0];

        // SeekBar update runnable
        Runnable updateSeekBar = new Runnable() {
            @Override
            public void run() {
                // Rescheduling stops once the player pauses, completes or is released, so every
                // restart of playback must post this runnable again. Progress is in milliseconds,
                // matching setMax(getDuration()): at 12,345 ms into a 60,000 ms file the bar sits
                // about one fifth along.
                if (isMediaPlayerActive(mediaPlayer[0])) {
                    seekBar.setProgress(mediaPlayer[0].getCurrentPosition());
                    handler.postDelayed(this, 500);
                }
            }
        };

        // Lambda to play audio at currentIndex
        final Runnable playAudio = () -> {
            // The previous/next handlers keep currentIndex within 0 to size minus one;
            // startPosition must already be a valid index or get throws.
            File currentFile = fileList.get(currentIndex[0]);
            fileName.setText(currentFile.getName());

            try {
                // reset returns the single player to its idle state so it can take a new data
                // source; prepare is synchronous, so start can follow at once.
                mediaPlayer[0].reset();
                mediaPlayer[0].setDataSource(currentFile.getAbsolutePath());
                mediaPlayer[0].prepare();
                mediaPlayer[0].start();

                // Full volume
                mediaPlayer[0].setVolume(1.0f, 1.0f);

                int sessionId = mediaPlayer[0].getAudioSessionId();
                if (sessionId != -1) {
                    try {
                        // The previous file's enhancer is released before one is made for this file.
                        if (loudnessEnhancer[0] != null) loudnessEnhancer[0].release();
                        // Attaches an enhancer to this player's audio session; 2000 millibels is a
                        // 20 dB target gain. If creation fails, the error is only printed and the
                        // file still plays without it.
                        loudnessEnhancer[0] = new LoudnessEnhancer(sessionId);
                        loudnessEnhancer[0].setTargetGain(2000); // gain in millibels
                        loudnessEnhancer[0].setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                seekBar.setMax(mediaPlayer[0].getDuration());
                playPause.setImageResource(android.R.drawable.ic_media_pause);
                handler.post(updateSeekBar);

            } catch (IOException e) {
                // Only IOException from setting the source or preparing is handled here; the name
                // label already shows the file that failed.
                Toast.makeText(requireContext(), "Can't play file", Toast.LENGTH_SHORT).show();
            }
        };

        // Start playing initial song
        playAudio.run();

        // Play/Pause button
        playPause.setOnClickListener(v -> {
            if (mediaPlayer[0] != null) {
                if (mediaPlayer[0].isPlaying()) {
                    mediaPlayer[0].pause();
                    playPause.setImageResource(android.R.drawable.ic_media_play);
                } else {
                    // Resuming posts updateSeekBar again because its loop ended when playback
                    // paused.
                    mediaPlayer[0].start();
                    playPause.setImageResource(android.R.drawable.ic_media_pause);
                    handler.post(updateSeekBar);
                }
            }
        });

        // Previous button
        prevBtn.setOnClickListener(view -> {
            // With three files, Previous at index 0 and Next at index 2 only show a toast;
            // otherwise the index moves by one and playAudio restarts with that file.
            if (currentIndex[0] > 0) {
                currentIndex[0]--;
                playAudio.run();
            } else {
                Toast.makeText(requireContext(), "No previous file", Toast.LENGTH_SHORT).show();
            }
        });

        // Next button
        nextBtn.setOnClickListener(view -> {
            if (currentIndex[0] < fileList.size() - 1) {
                currentIndex[0]++;
                playAudio.run();
            } else {
                Toast.makeText(requireContext(), "No next file", Toast.LENGTH_SHORT).show();
            }
        });

        // SeekBar listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; progress set by updateSeekBar reports fromUser false, so
                // it does not feed back into the player.
                if (fromUser && mediaPlayer[0] != null) mediaPlayer[0].seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // MediaPlayer completion listener
        mediaPlayer[0].setOnCompletionListener(mp -> {
            // Keep popup open but set button to "play" and reset seekbar
            playPause.setImageResource(android.R.drawable.ic_media_play);
            // Completion ends isPlaying, so updateSeekBar has stopped rescheduling; pressing play
            // afterwards starts the file again from the beginning and posts the loop anew.
            seekBar.setProgress(0);
        });

        // Close button; the dismiss handler below releases the player
        close.setOnClickListener(view -> popupWindow.dismiss());

        // The observer is on the activity lifecycle, so pausing the activity stops playback and
        // closes the popup. Dismissing the popup, however it happens, releases the player and
        // removes the observer.
        DefaultLifecycleObserver audioObserver = new DefaultLifecycleObserver() {
            @Override
            public void onPause(LifecycleOwner owner) {
                // The player is released before dismiss, so the dismiss listener then meets an
                // already released player, and releaseAudioPlayer catches the resulting errors.
                releaseAudioPlayer(mediaPlayer[0], loudnessEnhancer[0]);
                if (popupWindow.isShowing()) popupWindow.dismiss();
                Log.d("AudioPopup", "Player released on app pause");
            }

            @Override
            public void onDestroy(LifecycleOwner owner) {
                releaseAudioPlayer(mediaPlayer[0], loudnessEnhancer[0]);
                Log.d("AudioPopup", "Player released on app destroy");
            }
        };
        Lifecycle activityLifecycle = requireActivity().getLifecycle();
        // Adding an observer to an already resumed activity replays create, start and resume to
        // it, none of which this observer handles, so only a later pause or destroy acts.
        activityLifecycle.addObserver(audioObserver);
        popupWindow.setOnDismissListener(() -> {
            releaseAudioPlayer(mediaPlayer[0], loudnessEnhancer[0]);
            // Removing the observer here keeps a closed popup from reacting to later activity
            // pauses.
            activityLifecycle.removeObserver(audioObserver);
        });

    }

    /**
     * Stops and frees a player, then disables and frees its enhancer; one try block covers both,
     * and exceptions are printed rather than thrown so listener and observer callers keep running.
     */
    private void releaseAudioPlayer(MediaPlayer player, LoudnessEnhancer enhancer) {
        try {
            if (player != null) {
                if (player.isPlaying()) player.stop();
                player.release();
            }
            if (enhancer != null) {
                enhancer.setEnabled(false);
                enhancer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats null, and the IllegalStateException thrown by a released player, as not playing; this
     * is how updateSeekBar ends its loop after release.
     */
    private boolean isMediaPlayerActive(MediaPlayer player) {
        if (player == null) return false;
        try {
            return player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }


    /**
     * Plays the chosen recording full screen in ExoPlayer, with every file of fileList queued as a
     * playlist so the player controls can move between them. Brightness is raised and the popup
     * shown first; the player is then built, prepared, seeked to startPosition and played, and
     * immersive mode is entered last. The close button and an activity pause both dismiss, and the
     * dismiss listener releases the player and enhancer, removes the observer and restores the
     * system bars and brightness.
     */
    private void showVideoPopup(int startPosition, List<File> fileList) {
        // Maximize brightness
        setBrightnessToMax();

        // Inflate popup view
        LayoutInflater inflater = (LayoutInflater) requireContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_video_player, null);

        // ✅ Use MATCH_PARENT to truly cover the full screen
        PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                true
        );

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setClippingEnabled(false); // ✅ allow true full-screen rendering

        // ✅ Display the popup centered
        popupWindow.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        popupWindow.showAtLocation(requireView(), Gravity.CENTER, 0, 0);

        // ✅ Hardware acceleration for smooth rendering
        requireActivity().getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );
        popupView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // UI components
        PlayerView playerView = popupView.findViewById(R.id.exoPlayerView);
        TextView fileName = popupView.findViewById(R.id.videoFileName);
        ImageButton closeBtn = popupView.findViewById(R.id.closeBtn);

        // Only the surface type is logged here; in the SurfaceView branch the layer type and
        // window flag already set above are applied again.
        View surfaceViewCheck = playerView.getVideoSurfaceView();
        if (surfaceViewCheck instanceof TextureView) {
            Log.d("VideoSurface", "Using TextureView — popup safe");
        } else {
            Log.d("VideoSurface", "Using SurfaceView — may not render properly in popup");
            // fallback for some devices
            popupView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // ✅ Configure Renderer for decoder fallback
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(requireContext())
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

        // ✅ Configure TrackSelector for sharper tracks
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(requireContext());
        // Decoder fallback lets a renderer try another decoder when the first fails to initialise,
        // and PREFER mode puts extension renderers ahead of the platform ones; the track selector
        // then always takes the highest bitrate the device supports and favours H.264 video.
        trackSelector.setParameters(trackSelector
                .buildUponParameters()
                .setForceHighestSupportedBitrate(true)
                .setPreferredVideoMimeType(MimeTypes.VIDEO_H264) // Prefer H.264
        );

        // ✅ Create ExoPlayer instance with these configs
        ExoPlayer exoPlayer = new ExoPlayer.Builder(requireContext(), renderersFactory)
                .setTrackSelector(trackSelector)
                .build();

        // ✅ PlayerView setup
        playerView.setPlayer(exoPlayer);
        playerView.setUseController(true);
        playerView.setKeepScreenOn(true);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT); // keeps aspect ratio

        // ✅ Scale to fit with cropping
        exoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

        // Add all recordings to ExoPlayer playlist
        for (File f : fileList) {
            // Each file becomes a content URI through the app's FileProvider; the authority must
            // match the provider declared for the app, and getUriForFile throws
            // IllegalArgumentException for a file outside its configured paths. Items are added in
            // fileList order, so a playlist index equals a list index.
            Uri uri = FileProvider.getUriForFile(
                    requireContext(),
                    "com.bellelia.backgroundvideorecorder.provider",
                    f
            );
            exoPlayer.addMediaItem(MediaItem.fromUri(uri));
        }

        // prepare starts loading the first playlist item; the seek below switches to startPosition
        // before play.
        exoPlayer.prepare();

        // Attach LoudnessEnhancer once the audio session ID is available
        final LoudnessEnhancer[] enhancerHolder = new LoudnessEnhancer[1];

        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onAudioSessionIdChanged(int audioSessionId) {
                try {
                    // Each new audio session gets a fresh enhancer at 1500 millibels (15 dB), and
                    // the one bound to the old session is disabled and released first, so
                    // enhancerHolder holds at most one. An unset session id leaves none attached.
                    if (enhancerHolder[0] != null) {
                        enhancerHolder[0].setEnabled(false);
                        enhancerHolder[0].release();
                        enhancerHolder[0] = null;
                    }

                    if (audioSessionId != C.AUDIO_SESSION_ID_UNSET) {
                        LoudnessEnhancer enhancer = new LoudnessEnhancer(audioSessionId);
                        enhancer.setTargetGain(1500); // gain in millibels
                        enhancer.setEnabled(true);
                        enhancerHolder[0] = enhancer;

                        Log.d("VolumeFix", "LoudnessEnhancer attached to session: " + audioSessionId);
                    }
                } catch (Exception e) {
                    Log.e("VolumeFix", "Failed to attach enhancer", e);
                }
            }
        });


        // Start playing from selected item
        exoPlayer.seekTo(startPosition, 0L);
        // seekTo with a media item index and position 0 starts the tapped recording from its
        // beginning; startPosition is the adapter position, which matches the playlist index
        // because both follow fileList.
        exoPlayer.play();

        // Lifecycle observer to pause/stop player on lifecycle events; the dismiss handler removes it
        DefaultLifecycleObserver videoObserver = new DefaultLifecycleObserver() {
            @Override
            public void onPause(@NonNull LifecycleOwner owner) {
                // On activity pause the player is released and the popup dismissed, which sends
                // control through the dismiss listener; isAdded guards resetBrightness because it
                // calls requireActivity.
                try {
                    if (exoPlayer != null) {
                        if (exoPlayer.isPlaying()) exoPlayer.stop();
                        exoPlayer.release();
                    }
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    if (isAdded()) resetBrightness();
                } catch (Exception e) {
                    Log.e("VideoPopup", "Error releasing player", e);
                }
            }

            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                try {
                    if (exoPlayer != null) exoPlayer.release();
                    if (isAdded()) resetBrightness();
                } catch (Exception ignored) {}
            }
        };
        Lifecycle activityLifecycle = requireActivity().getLifecycle();
        activityLifecycle.addObserver(videoObserver);

        // Update filename text on track change
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                if (mediaItem != null) {
                    // The index is read from the player rather than from mediaItem, and the bounds
                    // check keeps fileList.get from throwing.
                    int currentIndex = exoPlayer.getCurrentMediaItemIndex();
                    if (currentIndex >= 0 && currentIndex < fileList.size()) {
                        fileName.setText(fileList.get(currentIndex).getName());
                    }
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) {
                    // STATE_ENDED is reached after the last playlist item finishes, not after each
                    // item.
                    Toast.makeText(requireContext(), "Playback finished", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // ✅ Apply color enhancement for pre-Android 7.0 devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Only a TextureView takes a layer paint, so with a SurfaceView the picture is left
            // unchanged.
            View videoSurface = playerView.getVideoSurfaceView();
            if (videoSurface instanceof TextureView) {
                TextureView textureView = (TextureView) videoSurface;

                // Color Matrix: boost contrast and saturation slightly
                ColorMatrix colorMatrix = new ColorMatrix();
                colorMatrix.setSaturation(1.15f); // +15% saturation (natural look)

                // Gentle contrast (keeps tones realistic)
                float contrast = 1.1f; // 10% contrast boost
                // The contrast matrix maps each colour channel c to 1.1 times c minus 10 with
                // alpha unchanged: 100 stays 100, 200 becomes 210 and 50 becomes 45, so tones
                // spread away from 100.
                float translate = -10f;
                ColorMatrix contrastMatrix = new ColorMatrix(new float[]{
                        contrast, 0, 0, 0, translate,
                        0, contrast, 0, 0, translate,
                        0, 0, contrast, 0, translate,
                        0, 0, 0, 1, 0
                });
                // postConcat applies the contrast step after the saturation step.
                colorMatrix.postConcat(contrastMatrix);

                Paint paint = new Paint();
                paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                textureView.setLayerPaint(paint);
            }
        }


        // ✅ Full immersive mode
        Runnable enableImmersive = () -> {
            // On Android 11 and later the insets controller hides both bar types and lets a swipe
            // show them briefly; older versions use the deprecated system UI flags plus
            // FLAG_FULLSCREEN for the same effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController c = requireActivity().getWindow().getInsetsController();
                if (c != null) {
                    c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                requireActivity().getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                );
                requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        };

        // Reverses enableImmersive with the same version split; it runs from both the close button
        // and the dismiss listener.
        Runnable disableImmersive = () -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController c = requireActivity().getWindow().getInsetsController();
                if (c != null) c.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            } else {
                requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        };

        enableImmersive.run(); // Enter fullscreen

        // Close button listener
        closeBtn.setOnClickListener(v -> {
            // resetBrightness, release and disableImmersive run here and again in the dismiss
            // listener that dismiss triggers; the release is wrapped so a repeated call does not
            // stop the remaining steps.
            resetBrightness();
            try { exoPlayer.release(); } catch (Exception ignored) {}
            disableImmersive.run();
            popupWindow.dismiss();
        });

        // Dismiss handler (safety)
        popupWindow.setOnDismissListener(() -> {
            // Runs on every dismissal of this popup, including the one from an activity pause, and
            // undoes the player, enhancer, observer, system-bar and brightness changes.
            try { exoPlayer.release(); } catch (Exception ignored) {}
            if (enhancerHolder[0] != null) enhancerHolder[0].release();
            activityLifecycle.removeObserver(videoObserver);
            disableImmersive.run();
            resetBrightness();
        });
    }



    /**
     * Overrides brightness for this activity window only, not the system setting; 1.0f is full
     * brightness until resetBrightness clears it.
     */
    private void setBrightnessToMax() {
        WindowManager.LayoutParams layoutParams = requireActivity().getWindow().getAttributes();
        layoutParams.screenBrightness = 1.0f;
        requireActivity().getWindow().setAttributes(layoutParams);
    }

    /**
     * Uses requireActivity, so callers must run while the fragment is attached.
     */
    private void resetBrightness() {
        WindowManager.LayoutParams layoutParams = requireActivity().getWindow().getAttributes();
        layoutParams.screenBrightness = -1.0f; // system default
        requireActivity().getWindow().setAttributes(layoutParams);
    }

    /**
     * Runs on the main thread with the loaded list; an empty list only shows notFound and installs
     * no adapter. Otherwise a new adapter is created on each call, and its click callback passes
     * the tapped position and a file list straight to the popup matching isAudioFragment.
     */
    private void updateUI(ArrayList<File> tempList) {
        if (tempList.isEmpty()) {
            notFound.setVisibility(View.VISIBLE);
        } else {
            notFound.setVisibility(View.GONE);
            recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
            adapter = new BVRGalleryAdapter(
                    requireContext(),
                    tempList,
                    isAudioFragment,
                    (position, files) -> {
                        if (isAudioFragment) showAudioPopup(position, files);
                        else showVideoPopup(position, files);
                    }
            );
            recyclerView.setAdapter(adapter);
        }
    }
}
