/*
 * Stand-in for the easypasscodelock library (p32929.easypasscodelock), which is not served here: a
 * small working passcode lock written from the app's calls.
 */
package p32929.easypasscodelock.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import p32929.easypasscodelock.R$id;
import p32929.easypasscodelock.R$layout;
import p32929.easypasscodelock.R$string;
import p32929.easypasscodelock.Utils.EasyLock;

/**
 * The keypad. Set: a new code, then the same again. Change: the current code, then a new one twice.
 * Disable: the current code. Check: the saved code, with no way past it but the right one.
 */
public class LockscreenActivity extends AppCompatActivity {
    public static final String EXTRA_MODE = "easylock_mode";
    public static final String EXTRA_NEXT = "easylock_next";
    public static final String MODE_SET = "set";
    public static final String MODE_CHANGE = "change";
    public static final String MODE_DISABLE = "disable";
    public static final String MODE_CHECK = "check";
    private static final int MAX_DIGITS = 8;
    private static final int[] DIGIT_KEYS = {R$id.lbtn0, R$id.lbtn1, R$id.lbtn2, R$id.lbtn3, R$id.lbtn4,
            R$id.lbtn5, R$id.lbtn6, R$id.lbtn7, R$id.lbtn8, R$id.lbtn9};

    private final StringBuilder entered = new StringBuilder();
    private String mode;
    /** The new code typed once, waiting for its repeat. */
    private String newCode;
    /** Change: whether the current code has been given. */
    private boolean currentAccepted;
    private TextView prompt;
    private TextView dots;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R$layout.activity_easy_lockscreen);
        mode = getIntent().getStringExtra(EXTRA_MODE);
        prompt = findViewById(R$id.span_text);
        dots = findViewById(R$id.dotText);
        for (int digit = 0; digit < DIGIT_KEYS.length; digit++) {
            final char key = (char) ('0' + digit);
            findViewById(DIGIT_KEYS[digit]).setOnClickListener(v -> type(key));
        }
        findViewById(R$id.lbtnDelete).setOnClickListener(v -> {
            if (entered.length() > 0) entered.deleteCharAt(entered.length() - 1);
            dots.setText(dotsOf(entered.length()));
        });
        findViewById(R$id.lbtnEnter).setOnClickListener(v -> enter());
        prompt.setText(MODE_SET.equals(mode) ? R$string.enter_a_new_password_txt
                : R$string.please_enter_current_password_txt);
    }

    private void type(char key) {
        if (entered.length() >= MAX_DIGITS) {
            Toast.makeText(this, R$string.max_8_characters_txt, Toast.LENGTH_SHORT).show();
            return;
        }
        entered.append(key);
        dots.setText(dotsOf(entered.length()));
    }

    private void enter() {
        String code = entered.toString();
        if (code.isEmpty()) return;
        entered.setLength(0);
        dots.setText("");
        boolean isSaved = code.equals(EasyLock.getPassword(this));
        if (MODE_CHECK.equals(mode)) {
            if (isSaved) finish();
            else refuse();
        } else if (MODE_DISABLE.equals(mode)) {
            if (!isSaved) {
                refuse();
                return;
            }
            EasyLock.savePassword(this, null);
            done(R$string.password_disabled_txt);
        } else if (MODE_CHANGE.equals(mode) && !currentAccepted) {
            if (!isSaved) {
                refuse();
                return;
            }
            currentAccepted = true;
            prompt.setText(R$string.enter_a_new_password_txt);
        } else if (newCode == null) {
            newCode = code;
            prompt.setText(R$string.confirm_password_txt);
        } else if (newCode.equals(code)) {
            EasyLock.savePassword(this, code);
            done(MODE_CHANGE.equals(mode) ? R$string.password_changed_txt : R$string.password_is_set_txt);
        } else {
            newCode = null;
            refuse();
            prompt.setText(R$string.please_enter_a_new_password_again_txt);
        }
    }

    private void refuse() {
        Toast.makeText(this, R$string.incorrect_password_txt, Toast.LENGTH_SHORT).show();
    }

    /** Says so, then opens the class that the flow named, bringing back a screen already open. */
    private void done(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        String next = getIntent().getStringExtra(EXTRA_NEXT);
        if (next != null) {
            startActivity(new Intent().setClassName(this, next)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        finish();
    }

    private static String dotsOf(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) text.append('\u25CF');
        return text.toString();
    }

    /** Back does not pass the check: the app goes to the background with the lock still up. */
    @Override
    public void onBackPressed() {
        if (MODE_CHECK.equals(mode)) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
}
