/*
 * Hosts a two-tab gallery screen: once the layout is inflated it links a ViewPager2 to a TabLayout
 * and makes sure the video and audio folders exist. The nested adapter builds one
 * BVRGalleryFragment per page. The pages differ only in the IS_AUDIO_RECORDING flag, so the tab
 * text and the page content agree by position: 0 is audio and 1 is video.
 */
package com.bellelia.backgroundvideorecorder.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.bellelia.backgroundvideorecorder.R;
import com.bellelia.backgroundvideorecorder.fragments.BVRGalleryFragment;
import com.bellelia.backgroundvideorecorder.utils.FileUtils;

import java.io.File;

public class MainGalleryFragment extends Fragment {

    public static String fragment = "home";

    public TabLayout tabLayout;
    public ViewPager2 viewPager;
    public RelativeLayout relativeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_gallery, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        relativeLayout = view.findViewById(R.id.relativeLayout);
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewPager2);

        // Using the child fragment manager and this fragment's lifecycle ties the page fragments
        // to this fragment rather than to the hosting activity, so they are saved and destroyed
        // with it.
        MainGalleryFragment.ViewPagerAdapter adapter =
                new MainGalleryFragment.ViewPagerAdapter(getChildFragmentManager(), getLifecycle());

        viewPager.setAdapter(adapter);
        // With only two pages, a limit of 2 keeps the other page alive, so switching tabs does not
        // recreate its gallery fragment.
        viewPager.setOffscreenPageLimit(2);

        // Labels must match createFragment: position 0 gets the audio string and any other
        // position gets the video string. attach() fills the tabs from the adapter and keeps tab
        // taps and swipes in sync.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) ->
                tab.setText(position == 0 ? getString(R.string.audio) : getString(R.string.video))
        ).attach();

        createDirectories();
    }

    private void createDirectories() {
        File fileVideos = new File(FileUtils.BVR_VIDEOS);
        File fileAudio = new File(FileUtils.BVR_AUDIO);

        // mkdirs also creates any missing parent folders, and folders that already exist are left
        // alone.
        if (!fileVideos.exists()) fileVideos.mkdirs();
        if (!fileAudio.exists()) fileAudio.mkdirs();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // ====================== ViewPager Adapter ======================

    public static class ViewPagerAdapter extends FragmentStateAdapter {

        public ViewPagerAdapter(@NonNull FragmentManager fragmentManager,
                                @NonNull Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            Bundle bundle = new Bundle();
            // Only page 0 is flagged as audio; page 1 gets false and shows video.
            bundle.putBoolean("IS_AUDIO_RECORDING", position == 0);
            BVRGalleryFragment fragment = new BVRGalleryFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getItemCount() {
            // Must agree with the two labels set by the mediator in onViewCreated.
            return 2;
        }
    }
}
