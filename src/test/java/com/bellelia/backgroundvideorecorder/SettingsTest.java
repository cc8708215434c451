/*
 * Robolectric tests of the settings screen and of the rate and feedback popups that the app opens
 * from it. Each settings test goes through openSettings, and the tests check results through what
 * the app stores (SharePref, the package-named preferences file and DBHelper's database) and
 * through Robolectric's records of started activities, toasts and dialogs. ratePopupShows seeds
 * the visit counter and a stored rating before opening the screen. The last test also runs an
 * external Python feedback server and reads the log it writes.
 */
package com.bellelia.backgroundvideorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.bellelia.backgroundvideorecorder.activity.BVRMainActivity;
import com.bellelia.backgroundvideorecorder.activity.MainActivity;
import com.bellelia.backgroundvideorecorder.activity.PasswrodActivity;
import com.bellelia.backgroundvideorecorder.activity.SettingActivity;
import com.bellelia.backgroundvideorecorder.utils.DBHelper;
import com.bellelia.backgroundvideorecorder.utils.PrefsHelper;
import com.bellelia.backgroundvideorecorder.utils.RateUsPopup;
import com.bellelia.backgroundvideorecorder.utils.SharePref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SettingActivity openSettings() {
        // The field is static, so it outlives any one activity; it is set before every build so
        // that each open starts from the same value.
        SettingActivity.fragment = "home";
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Runs the tasks already posted to the main looper, without moving its clock, so that work
        // queued during setup has run before the caller asserts anything.
        Wait.idleFor(0);
        return activity;
    }

    @Test
    public void switchesAndQualityAreSavedAndShownAgain() {
        // Each switch is clicked once and then expected on, so this relies on both starting off in
        // a fresh test.
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.audioSwitch).performClick();
        settings.findViewById(R.id.vibrateSwitch).performClick();
        settings.findViewById(R.id.audioCompressed).performClick();
        SharePref saved = new SharePref(app);
        assertTrue(saved.getAudio() && saved.getVibration() && !saved.getLosslessMode());
        assertEquals("Compressed AAC mode selected", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.audioLossless).performClick();
        // The same SharePref is read again after a further click, so its getters must return the
        // stored value at call time.
        assertTrue(saved.getLosslessMode());

        // A new activity has fresh views, so the checked switches here can only come from the
        // saved settings.
        SettingActivity reopened = openSettings();
        assertTrue(((SwitchCompat) reopened.findViewById(R.id.audioSwitch)).isChecked());
        assertTrue(((SwitchCompat) reopened.findViewById(R.id.vibrateSwitch)).isChecked());
    }

    @Test
    public void rowsOpenPasswordShareAndLanguage() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.clPassMngmt).performClick();
        assertEquals(PasswrodActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.shareapp).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent as its extra, and the link is checked in that
        // inner intent's text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(
                "https://play.google.com/store/apps/details?id=com.bellelia.backgroundvideorecorder"));

        settings.findViewById(R.id.btnLanguage).performClick();
        ListView languages = ShadowDialog.getLatestDialog().findViewById(R.id.languageListView);
        // Position 2 is the list's third entry, which must save the code "fr", show its label and
        // restart into BVRMainActivity.
        shadowOf(languages).performItemClick(2);
        assertEquals("fr", new SharePref(app).getString("app_language", null));
        assertEquals("Français", ((TextView) settings.findViewById(R.id.language_text)).getText().toString());
        assertEquals(BVRMainActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the settings with the given counter and stored rating; tells whether the rate popup showed. */
    private boolean ratePopupShows(int counter, int rating, String created) {
        // commit writes synchronously, so the activity reads this counter when it starts; mode 0
        // is the private mode.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putInt("event_counter", counter).commit();
        // A negative rating stands for "never rated": no row is inserted.
        if (rating >= 0) {
            DBHelper db = new DBHelper(app);
            db.insertRating(rating);
            if (created != null) {
                // An old date moves the rating's time into the past; with null the row keeps the
                // created value that the insert gave it.
                db.getWritableDatabase().execSQL("UPDATE checkrateus SET created = ?", new Object[]{created});
            }
        }
        openSettings();
        // Every case, whether the popup shows or not, needs the screen to change the counter; if
        // it does not, Wait.until fails after its 500 steps.
        Wait.until(() -> PrefsHelper.getCounter(app) != counter);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The rating bar is checked because the latest alert dialog might be some other dialog.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.ratingBar) != null;
    }

    @Test
    public void ratePopupShowsAfterFiveVisitsWithoutRating() {
        assertTrue(ratePopupShows(6, -1, null));
        // After showing, the counter is expected to be 1, not 7.
        assertEquals(1, PrefsHelper.getCounter(app));
    }

    @Test
    public void ratePopupComesBackAfterThreeDays() {
        assertTrue(ratePopupShows(6, 3, "2020-01-01"));
    }

    @Test
    public void ratePopupStaysAwayOtherwise() {
        assertFalse(ratePopupShows(5, -1, null));
        // Both calls run in one test, so the second starts from the first call's stored state
        // apart from the counter, which it overwrites.
        assertFalse(ratePopupShows(6, 5, "2020-01-01"));
    }

    @Test
    public void ratePopupStaysAwayWithinThreeDays() {
        assertFalse(ratePopupShows(6, 3, null));
    }

    /**
     * Returns the rate dialog itself so the caller can check whether submitting closed it.
     */
    private AlertDialog rate(Activity host, int stars) {
        RateUsPopup.showRateDialog(host);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(stars);
        dialog.findViewById(R.id.submit_button).performClick();
        return dialog;
    }

    @Test
    public void fiveStarsAreStoredAndOpenTheStorePage() {
        Activity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Five stars closes the dialog, stores 5 and sends a view intent for the app's store page.
        assertFalse(rate(host, 5).isShowing());
        assertEquals(5, new DBHelper(app).getRating());
        Intent store = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.bellelia.backgroundvideorecorder",
                store.getDataString());
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree has
     * none.
     */
    private static EditText editTextIn(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editTextIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void lowerRatingIsStoredAndFeedbackMustNotBeEmpty() {
        Activity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog rateDialog = rate(host, 3);
        // Three stars are stored too, but a second dialog asking for feedback opens instead of the
        // store page.
        assertEquals(3, new DBHelper(app).getRating());
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        assertNotEquals(rateDialog, feedback);
        // Runs the posted tasks so the dialog is fully shown before its button is pressed.
        Wait.idleFor(0);
        // With the field empty, pressing send sets an error on the field and leaves the dialog
        // open.
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText input = editTextIn(feedback.getWindow().getDecorView());
        assertEquals("Feedback cannot be empty", input.getError().toString());
        assertTrue(feedback.isShowing());

        // Dictation past the 200-character cap is cut to it, with the caret at its end.
        ((ViewGroup) input.getParent()).getChildAt(1).performClick();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("a".repeat(250))));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        assertEquals(200, input.getText().length());
        assertEquals(200, input.getSelectionEnd());
    }

    @Test
    public void sentFeedbackReachesTheFeedbackServer() throws Exception {
        // The server receives its output directory; stderr is merged into stdout so any early
        // failure appears in the first line read.
        File dir = new File("target/feedback-server");
        Process server = new ProcessBuilder("python3", "stubs/feedback-server/server.py", dir.getPath())
                .redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            // Blocks until the server's first line, so nothing is sent before it listens.
            assertTrue(out.readLine().startsWith("feedback server ready"));
            Activity host = Robolectric.buildActivity(MainActivity.class).setup().get();
            RateUsPopup.showFeedbackDialog(host);
            Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            Wait.idleFor(0);
            // The é checks that the text stays UTF-8 from the dialog to the log file.
            editTextIn(dialog.getWindow().getDecorView()).setText("Works well, é");
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Sending is asynchronous; the dialog closes only after it completes.
            Wait.until(() -> !dialog.isShowing());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thanks for your valuable feedback!"));
            assertTrue(Files.readString(new File(dir, "feedback.log").toPath(), StandardCharsets.UTF_8)
                    .contains("{\"name\": \"Screen recorder\", \"feedback\": \"Works well, é\"}"));
        } finally {
            // Stops the server even when an assertion fails, so the process does not outlive the
            // test.
            server.destroy();
        }
    }
}
