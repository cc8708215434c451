/*
 * Runs the settings screen: it binds the audio, vibration and audio-quality controls to values
 * kept in SharePref, and wires the password, share and language actions. Picking a language stores
 * its code, applies it through LocaleHelper and restarts BVRMainActivity in a fresh task. A
 * one-thread executor reads rating and visit data off the main thread, then returns to it to
 * decide on a rate dialog and bump the visit counter. One second after setup it asks Play for
 * update info and starts a flexible or immediate update flow. On the flexible path a registered
 * listener offers an install snackbar once the download finishes.
 */
package com.bellelia.backgroundvideorecorder.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.bellelia.backgroundvideorecorder.R;
import com.bellelia.backgroundvideorecorder.activity.BVRMainActivity;
import com.bellelia.backgroundvideorecorder.activity.PasswrodActivity;
import com.bellelia.backgroundvideorecorder.ads.AdsCommon;
import com.bellelia.backgroundvideorecorder.ads.MyApplication;
import com.bellelia.backgroundvideorecorder.utils.DBHelper;
import com.bellelia.backgroundvideorecorder.utils.LocaleHelper;
import com.bellelia.backgroundvideorecorder.utils.PrefsHelper;
import com.bellelia.backgroundvideorecorder.utils.RateUsPopup;
import com.bellelia.backgroundvideorecorder.utils.SharePref;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BVRSettingsFragment extends Fragment {

    /**
     * Captured in onViewCreated and read later by showLanguageDialog, so the dialog can only open
     * once the view exists.
     */
    public Context context;
    public ConstraintLayout clPassMngmt;
    public TextView languageText;
    /**
     * Parallel to languageCodes: dialog row n shows languageList[n] and applies languageCodes[n],
     * so both arrays need the same length and order.
     */
    public String[] languageList = {"English", "हिन्दी", "Français", "Português"};
    public String[] languageCodes = {"en", "hi", "fr", "pt"};

    /**
     * Stays null until checkInAppUpdate runs, which is why onDestroyView checks it before
     * unregistering.
     */
    public AppUpdateManager appUpdateManager;
    /**
     * Anchor view for the install snackbar shown after a flexible download.
     */
    public RelativeLayout relativeLayout;

    public SwitchCompat audioSwitch;
    public SwitchCompat vibrateSwitch;
    public SharePref sharePref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bvr_fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = getContext();
        sharePref = new SharePref(requireContext());

        relativeLayout = view.findViewById(R.id.relativeLayout);
        clPassMngmt = view.findViewById(R.id.clPassMngmt);
        languageText = view.findViewById(R.id.language_text);

        audioSwitch = view.findViewById(R.id.audioSwitch);
        vibrateSwitch = view.findViewById(R.id.vibrateSwitch);

        // Load language name from shared pref
        String currentLangCode = sharePref.getString("app_language", Locale.getDefault().getLanguage());
        // getLanguageName shows the stored code's language written in that language; with nothing
        // stored, the device's default language code is used instead.
        languageText.setText(getLanguageName(currentLangCode));

        // Click handler
        view.findViewById(R.id.btnLanguage).setOnClickListener(v -> showLanguageDialog());

        // Load saved states and set listeners
        audioSwitch.setChecked(sharePref.getAudio());
        vibrateSwitch.setChecked(sharePref.getVibration());

        // Listeners are attached after setChecked so loading the saved states does not write them
        // straight back; each later toggle is saved at once.
        audioSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                sharePref.setAudio(isChecked));

        vibrateSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                sharePref.setVibration(isChecked));

        RadioGroup audioQualityGroup = view.findViewById(R.id.audioQualityGroup);
        // The group is checked before its listener is set for the same reason, so opening the
        // screen shows no toast.
        audioQualityGroup.check(sharePref.getLosslessMode() ? R.id.audioLossless : R.id.audioCompressed);

        // Any id other than audioLossless, including -1 from a cleared selection, switches to
        // compressed mode.
        audioQualityGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.audioLossless) {
                sharePref.setLosslessMode(true);
                Toast.makeText(getContext(), "Lossless WAV mode selected", Toast.LENGTH_SHORT).show();
            } else {
                sharePref.setLosslessMode(false);
                Toast.makeText(getContext(), "Compressed AAC mode selected", Toast.LENGTH_SHORT).show();
            }
        });

        clPassMngmt.setOnClickListener(v -> {
            Intent passintent = new Intent(getContext(), PasswrodActivity.class);
            startActivity(passintent);
        });
        // Builds a plain-text send intent with the app name as subject and a recommendation plus
        // the store listing as body, offered through a chooser; a failure to start it is only
        // printed.
        view.findViewById(R.id.shareapp).setOnClickListener(v -> {
            try {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                String text = "\n" + getString(R.string.letMeRecommendYou) + "\n\n";
                text = text + "https://play.google.com/store/apps/details?id=com.bellelia.backgroundvideorecorder&hl=en_IN" + "\n\n";
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(i, "choose one"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        RelativeLayout admob_banner = view.findViewById(R.id.Admob_Banner_Frame);
        LinearLayout admob_bannerLayout = view.findViewById(R.id.banner_container);
        AdsCommon.RegulerBanner(getContext(), admob_banner, admob_bannerLayout);
        AdsCommon.InterstitialAdsOnly(getActivity());

        view.findViewById(R.id.btnLanguage).setOnClickListener(v -> showLanguageDialog());

        // The executor gets this single task; the shutdown below lets it finish and then releases
        // the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // requireContext and requireActivity throw if the fragment detaches during the
                // lookup; the catch logs it, and then neither the dialog nor the counter change
                // happens.
                DBHelper dbHelper = new DBHelper(requireContext());
                int rating = dbHelper.getRating();
                int counter = PrefsHelper.getCounter(requireContext());
                String date = dbHelper.getCreated();
                int dateDiff = PrefsHelper.getDateDiff(date);

                // Use requireActivity().runOnUiThread() to switch to UI thread
                requireActivity().runOnUiThread(() -> {
                    // The fragment may have left while the lookup ran.
                    if (!isAdded()) return;
                    // The dialog needs a rating under 5, more than 5 counted visits, and either no
                    // creation date or more than 3 days since it. For example, rating 2, counter 6
                    // and a null date pass, while counter 5 fails. When it passes, the counter is
                    // reset first.
                    if (rating < 5 && (counter > 5 && (date == null || dateDiff > 3))) {
                        PrefsHelper.resetCounter(requireContext());
                        RateUsPopup.showRateDialog(requireContext());
                    }
                    // Runs on every visit that reaches this point, after any reset, so the visit
                    // that showed the dialog is counted too.
                    PrefsHelper.incrementCounter(requireContext());
                });
            } catch (Exception e) {
                Log.e("BVRSettingsFragment", "Error loading data", e);
            }

        });
        // The thread ends once the lookup is done.
        executor.shutdown();

        // The 1000 ms delay runs the update check after setup; checkInAppUpdate checks isAdded
        // again because the fragment may be gone by then.
        new Handler(Looper.getMainLooper()).postDelayed(this::checkInAppUpdate, 1000);
    }

    /**
     * Example: code "hi" yields the Hindi name written in Hindi, not in the current UI language.
     * The text can therefore differ in case or form from the languageList entry written after a
     * dialog pick.
     */
    public final String getLanguageName(String code) {
        Locale locale = new Locale(code);
        return locale.getDisplayLanguage(locale);
    }

    private void showLanguageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomAlertDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_language, null);

        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        // Transparent dialog background
        Window window = dialog.getWindow();
        // Fails at once if the dialog has no window, before the background is changed.
        Objects.requireNonNull(window);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

        ListView listView = dialogView.findViewById(R.id.languageListView);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_1, languageList);
        listView.setAdapter(adapter);

        // Saves the code and applies it, then starts BVRMainActivity with NEW_TASK and CLEAR_TASK
        // so the back stack is rebuilt under the new locale before the dialog is dismissed.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String selectedLang = languageCodes[position];
            LocaleHelper.setLocale(context, selectedLang);
            sharePref.setString("app_language", selectedLang);
            languageText.setText(languageList[position]);
            Intent intent = new Intent(getActivity(), BVRMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().finish();
            requireActivity().recreate();
            dialog.dismiss();
        });

    }

    /**
     * Reacts only to DOWNLOADED and ignores other install states. It is registered only on the
     * flexible path and removed in onDestroyView.
     */
    public InstallStateUpdatedListener listener = state -> {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            popupSnackbarForCompleteUpdate();
        }
    };

    private void checkInAppUpdate() {
        if (!isAdded()) {
            Log.w("InAppUpdate", "Fragment not attached. Skipping in-app update check.");
            return;
        }

        Context context = getContext(); // Save context early for safety
        if (context == null) {
            Log.w("InAppUpdate", "Context is null. Skipping in-app update check.");
            return;
        }

        appUpdateManager = AppUpdateManagerFactory.create(context);

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            if (!isAdded()) return; // Prevent crash if fragment got detached

            try {
                // The MyApplication flag picks the mode: 0 means a flexible update the user can
                // keep working through, and any other value means an immediate, blocking one. Both
                // flows use request code 100.
                if (MyApplication.checkInAppUpdate == 0) {
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {

                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.FLEXIBLE,
                                requireActivity(),
                                100
                        );
                    }
                    // Registered whether or not a flow started, so a flexible download already in
                    // progress can still raise the snackbar.
                    appUpdateManager.registerListener(listener);
                } else {
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                requireActivity(),
                                100
                        );
                    }
                }
            } catch (IntentSender.SendIntentException e) {
                Log.e("InAppUpdate", "Error starting update flow", e);
            } catch (IllegalStateException e) {
                // requireActivity throws IllegalStateException if the fragment detaches between
                // the isAdded check and the call.
                Log.w("InAppUpdate", "Fragment detached before starting update flow", e);
            }
        }).addOnFailureListener(e -> {
            Log.e("InAppUpdate", "Failed to check app update info: " + e.getMessage());
        });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null when the delayed check never ran, for example when the view is destroyed within the
        // first second.
        if (appUpdateManager != null) appUpdateManager.unregisterListener(listener);
    }

    private void popupSnackbarForCompleteUpdate() {
        Snackbar snackbar =
                Snackbar.make(
                        relativeLayout,
                        "An Update has just been downloaded.",
                        Snackbar.LENGTH_INDEFINITE);
        // completeUpdate installs the downloaded update and restarts the app; LENGTH_INDEFINITE
        // keeps the snackbar up until the user acts or it is replaced.
        snackbar.setAction("INSTALL", view -> appUpdateManager.completeUpdate());
        snackbar.setActionTextColor(getResources().getColor(android.R.color.holo_blue_bright));
        snackbar.show();
    }
}
