/*
 * Shows an in-app star-rating dialog and, for ratings below five, a follow-up feedback dialog.
 * showRateDialog saves the chosen rating through DBHelper, then either opens the app's store
 * listing for five stars or hands over to showFeedbackDialog. The feedback dialog takes typed or
 * spoken text of up to 200 characters and checks connectivity with isInternetAvailable. It then
 * sends the text as query parameters of an HTTP GET on a worker thread and posts UI updates back
 * to the main thread. Its speech recognizer is created with the dialog and destroyed when the
 * dialog is dismissed.
 */
package com.bellelia.backgroundvideorecorder.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bellelia.backgroundvideorecorder.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public abstract class RateUsPopup {

    /**
     * Inflates, wires and shows the rating dialog at once. The layout must provide ratingBar,
     * rateTitle and submit_button, or the findViewById results below are null.
     */
    public static View.OnClickListener showRateDialog(
            Context context
    ) {
        View rateView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_rate_us, null);

        RatingBar ratingBar = rateView.findViewById(R.id.ratingBar);
        TextView rateTitle = rateView.findViewById(R.id.rateTitle);
        Button submitButton = rateView.findViewById(R.id.submit_button);

        // Relabels the button and title as the stars change. Exactly 5 announces the store path
        // and anything lower the feedback path, matching the branch in the submit handler.
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            if (rating == 5) {
                submitButton.setText("Rate on Play Store");
                rateTitle.setText("it's a reflection of your exceptional support, and we’re honored by it.");
            } else {
                submitButton.setText("Submit Feedback");
                rateTitle.setText("Almost there! We'd love to earn that extra star — tell us how we can do better.");
            }
        });

        // The dialog is created before the submit listener is set, so that the listener's lambda
        // can capture it and dismiss it.
        AlertDialog rateDialog = new AlertDialog.Builder(context)
                .setView(rateView)
                .create();

        submitButton.setOnClickListener(v -> {
            // The cast truncates, so a fractional rating such as 3.5 counts as 3.
            int rating = (int) ratingBar.getRating();

            // Returning here keeps the dialog open so the user can pick a rating, and leaves the
            // stored rating as it was.
            if (rating == 0) {
                Toast.makeText(context, "Please select a rating", Toast.LENGTH_SHORT).show();
                return;
            }

            DBHelper db = new DBHelper(context.getApplicationContext());
            // The first rating inserts a row. Later ratings overwrite it only while the stored
            // value is below 5, so a saved 5 is kept. Example: stored 3 and new 2 update to 2,
            // while stored 5 and new 2 leave 5.
            if (!db.isRatingExists()) {
                db.insertRating(rating);
            } else {
                int existingRating = db.getRating();
                if (existingRating < 5) {
                    db.updateRating(rating);
                }
            }

            // Five stars launch a view intent for the store listing. The dialog closes whether or
            // not an app can handle the link, and a toast shows when none can.
            if (rating == 5) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.bellelia.backgroundvideorecorder"));
                    context.startActivity(intent);
                    rateDialog.dismiss();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "Play Store is not available", Toast.LENGTH_SHORT).show();
                    rateDialog.dismiss();
                }
            } else {
                // Lower ratings open the feedback dialog before this one is dismissed.
                showFeedbackDialog(context);
                rateDialog.dismiss();
            }
        });

        rateDialog.show();
        return null;
    }

    /**
     * True only when the system reports an active network that is connected. A missing service or
     * no active network gives false. This checks the local link, not whether any server can be
     * reached.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
        return false;
    }

    public static void showFeedbackDialog(Context context) {
        // Root column built in code, not from a layout: the input row, then the character counter,
        // then the speech status line.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 20, 50, 20);

        // Horizontal layout for EditText + Mic button
        LinearLayout inputLayout = new LinearLayout(context);
        inputLayout.setOrientation(LinearLayout.HORIZONTAL);
        inputLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Feedback EditText
        EditText input = new EditText(context);
        input.setHint("Write your feedback here...");
        input.setMinLines(3);
        input.setMaxLines(5);
        input.setSingleLine(false);
        input.setGravity(Gravity.TOP | Gravity.START);
        // Width 0 with weight 1 gives the text field all of the row's width left over after the
        // mic icon.
        input.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1));
        // Caps the text at 200 characters, the limit the counter shows. Text set by speech
        // recognition passes through setText and is capped too.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});

        // Mic ImageView
        ImageView micButton = new ImageView(context);
        micButton.setImageResource(R.drawable.ic_mic_idle);
        micButton.setPadding(16, 16, 16, 16);
        micButton.setClickable(true);

        inputLayout.addView(input);
        inputLayout.addView(micButton);

        // Character Counter
        TextView counter = new TextView(context);
        counter.setText("0 / 200");
        counter.setPadding(0, 10, 0, 0);

        // Mic Status Text
        TextView micStatus = new TextView(context);
        // The status starts blank and is filled only by the speech listener's callbacks.
        micStatus.setText("");
        micStatus.setTextColor(Color.GRAY);
        micStatus.setPadding(0, 10, 0, 0);
        micStatus.setTextSize(14);

        layout.addView(inputLayout);
        layout.addView(counter);
        layout.addView(micStatus);

        // Live character count update
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the whole current length after every change, so pasted and spoken text
                // update the counter too.
                counter.setText(s.length() + " / 200");
            }

            public void afterTextChanged(Editable s) {}
        });

        // Dialog
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("🌟 Share Your Experience With Us")
                .setView(layout)
                .setPositiveButton("Submit", null)
                .create();

        // The click listener is attached on show because getButton returns null before then.
        // Replacing the default handler keeps the dialog open on empty input or a failed send.
        dialog.setOnShowListener(d -> {
            Button submitButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (submitButton != null) {
                submitButton.setOnClickListener(v -> {
                    // The text is trimmed, so whitespace-only input counts as empty and gets the
                    // field error instead of being sent.
                    String feedbackText = input.getText().toString().trim();
                    if (!feedbackText.isEmpty()) {
                        if (isInternetAvailable(context)) {
                            // Network I/O runs on a worker thread. UI updates are posted back with
                            // runOnUiThread. Submit stays disabled while the request is out.
                            submitButton.setEnabled(false);
                            new Thread(() -> {
                                HttpURLConnection conn = null;
                                try {
                                    String userName = "Screen recorder";
                                    // Both values are URL-encoded as UTF-8, so spaces, ampersands
                                    // and non-ASCII text arrive intact as query parameters.
                                    String encodedFeedback = URLEncoder.encode(feedbackText, "UTF-8");
                                    String encodedName = URLEncoder.encode(userName, "UTF-8");

                                    String urlString = "https://feedback-service.example/appapi/bvr_api.php?name=" +
                                            encodedName + "&feedback=" + encodedFeedback;

                                    URL url = new URL(urlString);
                                    conn = (HttpURLConnection) url.openConnection();
                                    conn.setRequestMethod("GET");
                                    // Connecting and reading each time out after 5 seconds. The
                                    // exception this raises is handled by the catch below, which
                                    // re-enables Submit.
                                    conn.setConnectTimeout(5000);
                                    conn.setReadTimeout(5000);

                                    int responseCode = conn.getResponseCode();

                                    // Only HTTP 200 counts as success. The body is read to the
                                    // end, but its content is never checked.
                                    if (responseCode == HttpURLConnection.HTTP_OK) {
                                        BufferedReader in = new BufferedReader(
                                                new InputStreamReader(conn.getInputStream()));
                                        StringBuilder responseBuilder = new StringBuilder();
                                        String inputLine;
                                        while ((inputLine = in.readLine()) != null) {
                                            responseBuilder.append(inputLine);
                                        }
                                        in.close();

                                        ((Activity) context).runOnUiThread(() -> {
                                            Toast.makeText(context,
                                                    "Thanks for your valuable feedback! \uD83D\uDE4F",
                                                    Toast.LENGTH_SHORT).show();
                                            dialog.dismiss();
                                        });
                                    } else {
                                        ((Activity) context).runOnUiThread(() -> {
                                            Toast.makeText(context,
                                                    "Failed to send feedback. Please try again.",
                                                    Toast.LENGTH_SHORT).show();
                                            // Re-enabling Submit lets the user retry, with the
                                            // dialog still open and the text still in place.
                                            submitButton.setEnabled(true);
                                        });
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ((Activity) context).runOnUiThread(() -> {
                                        Toast.makeText(context,
                                                "Failed to send feedback. Please try again.",
                                                Toast.LENGTH_SHORT).show();
                                        submitButton.setEnabled(true);
                                    });
                                } finally {
                                    // Releases the connection on every path, successful or failed.
                                    if (conn != null) conn.disconnect();
                                }
                            }).start();
                        } else {
                            // With no connection, the same thanks message shows and the dialog
                            // closes, and the feedback is not sent.
                            Toast.makeText(context,
                                    "Thanks for your valuable feedback! \uD83D\uDE4F",
                                    Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    } else {
                        // The error shows on the field, and the dialog stays open because the
                        // default dismissing handler was replaced.
                        input.setError("Feedback cannot be empty");
                    }
                });
            }
        });

        // Mic speech recognition
        SpeechRecognizer speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        // One recognizer is created per dialog and reused by every mic tap. Destroying it on
        // dismiss releases it whichever way the dialog closes.
        dialog.setOnDismissListener(d -> speechRecognizer.destroy());
        Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Asks for free-form speech in the device's default locale.
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());

        // Each tap shows the active icon and the listening status, installs a fresh listener and
        // starts a new recognition session.
        micButton.setOnClickListener(v -> {
            micButton.setImageResource(R.drawable.ic_mic_active);
            micStatus.setText("🎙️ Listening...");

            speechRecognizer.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle params) {}
                @Override public void onBeginningOfSpeech() {}
                @Override public void onRmsChanged(float rmsdB) {}
                @Override public void onBufferReceived(byte[] buffer) {}
                @Override public void onEndOfSpeech() {
                    // Once speech ends, the icon returns to idle while results are pending.
                    micButton.setImageResource(R.drawable.ic_mic_idle);
                    micStatus.setText("🕓 Processing...");
                }
                @Override public void onError(int error) {
                    // Any recognizer error code resets the icon and shows the same retry message.
                    micButton.setImageResource(R.drawable.ic_mic_idle);
                    micStatus.setText("⚠️ Couldn't hear you. Try again.");
                }
                @Override public void onResults(Bundle results) {
                    // Takes the top candidate, replaces any typed text with it and moves the
                    // cursor to the end. With no candidates, the text and the status are left
                    // unchanged and only the icon resets.
                    ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (matches != null && !matches.isEmpty()) {
                        String spokenText = matches.get(0);
                        input.setText(spokenText);
                        input.setSelection(input.getText().length());
                        micStatus.setText("✅ Speech recognized");
                    }
                    micButton.setImageResource(R.drawable.ic_mic_idle);
                }
                @Override public void onPartialResults(Bundle partialResults) {}
                @Override public void onEvent(int eventType, Bundle params) {}
            });

            speechRecognizer.startListening(speechIntent);
        });

        // Shown last, after every listener is attached, so the show listener fires with Submit
        // ready to be wired.
        dialog.show();
    }
}
