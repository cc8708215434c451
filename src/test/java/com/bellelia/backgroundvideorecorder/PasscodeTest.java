/*
 * Drives PasswrodActivity together with the EasyLock lock screen it starts to set, change, check
 * and disable a numeric code, and the lock the main screen opens once a code is saved. A test
 * builds the lock screen from the intent its opener started, types digits by clicking the keypad
 * buttons, and returns to the settings screen through newIntent with the lock's next intent. The
 * screen controller is shared by each test's helpers and is only built up front, so each test must
 * call setup before setCode or shows touch it.
 */
package com.bellelia.backgroundvideorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bellelia.backgroundvideorecorder.activity.BVRMainActivity;
import com.bellelia.backgroundvideorecorder.activity.PasswrodActivity;
import com.bellelia.backgroundvideorecorder.ads.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import p32929.easypasscodelock.Activities.LockscreenActivity;
import p32929.easypasscodelock.Utils.EasyLock;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {
    /**
     * Built but not created; each test runs setup itself first.
     */
    private final ActivityController<PasswrodActivity> screen = Robolectric.buildActivity(PasswrodActivity.class);

    /** Opens the lock screen that the activity started. */
    private static Activity lockOf(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockscreenActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the started intent so the lock screen receives the mode its opener put in it.
        return Robolectric.buildActivity(LockscreenActivity.class, intent).setup().get();
    }

    private static void type(Activity lock, String code) {
        for (char digit : code.toCharArray()) {
            // Relies on R.id.lbtn0 to lbtn9 being consecutive ids: for '7', '7' - '0' is 7, giving
            // lbtn0 + 7.
            lock.findViewById(R.id.lbtn0 + digit - '0').performClick();
        }
        lock.findViewById(R.id.lbtnEnter).performClick();
    }

    private static String prompt(Activity lock) {
        return ((TextView) lock.findViewById(R.id.span_text)).getText().toString();
    }

    private void setCode(String code) {
        screen.get().findViewById(R.id.btnSet).performClick();
        Activity lock = lockOf(screen.get());
        type(lock, code);
        // Entering the same code twice, new then confirm, is what saves it.
        type(lock, code);
        Intent back = shadowOf(lock).getNextStartedActivity();
        assertEquals(PasswrodActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(lock.isFinishing());
        // Hands the lock's return intent to the existing screen, which must refresh its buttons
        // from the saved code.
        screen.newIntent(back);
    }

    private boolean shows(int id) {
        return screen.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void settingTheSameCodeTwiceShowsChangeAndDisable() {
        screen.setup();
        assertTrue(shows(R.id.btnSet) && !shows(R.id.btnCheck) && !shows(R.id.btnChange));
        setCode("1234");
        assertEquals("Password is set", ShadowToast.getTextOfLatestToast());
        assertEquals("1234", EasyLock.getPassword(screen.get()));
        // Once a code is saved, Set is hidden and Change, Disable and Check are shown.
        assertTrue(shows(R.id.btnChange) && shows(R.id.btnDisable) && !shows(R.id.btnSet) && shows(R.id.btnCheck));
    }

    @Test
    public void differentRepeatSavesNothingAndLongCodeIsRefused() {
        screen.setup().get().findViewById(R.id.btnSet).performClick();
        Activity lock = lockOf(screen.get());
        assertEquals("Enter a new password", prompt(lock));
        type(lock, "1234");
        assertEquals("Confirm the password", prompt(lock));
        // A confirm that differs from the first entry saves nothing, shows a toast and restarts at
        // the new-code prompt.
        type(lock, "4321");
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        assertEquals("Please enter a new password again", prompt(lock));
        assertFalse(EasyLock.checkIsPasswordSetOrNot(lock));

        // Nine presses of 1: the ninth is refused with a toast, so eight dots remain.
        for (int i = 0; i < 9; i++) lock.findViewById(R.id.lbtn1).performClick();
        assertEquals("Maximum 8 characters", ShadowToast.getTextOfLatestToast());
        assertEquals(8, ((TextView) lock.findViewById(R.id.dotText)).getText().length());
    }

    @Test
    public void changeNeedsTheCurrentCodeThenTakesTheNewOne() {
        screen.setup();
        setCode("1234");
        screen.get().findViewById(R.id.btnChange).performClick();
        Activity lock = lockOf(screen.get());
        assertEquals("Please enter the current password", prompt(lock));
        // A wrong current code keeps the lock at the same prompt and leaves the old code
        // unchanged.
        type(lock, "9999");
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        assertEquals("Please enter the current password", prompt(lock));
        // The right current code, then the new one entered twice, replaces the saved code.
        type(lock, "1234");
        type(lock, "5678");
        type(lock, "5678");
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        assertEquals("5678", EasyLock.getPassword(lock));
    }

    @Test
    public void disableWithTheRightCodeRemovesIt() {
        screen.setup();
        setCode("1234");
        screen.get().findViewById(R.id.btnDisable).performClick();
        Activity lock = lockOf(screen.get());
        // A wrong code leaves the code set; only the right one removes it.
        type(lock, "1111");
        assertTrue(EasyLock.checkIsPasswordSetOrNot(lock));
        type(lock, "1234");
        assertEquals("Password disabled", ShadowToast.getTextOfLatestToast());
        assertFalse(EasyLock.checkIsPasswordSetOrNot(lock));
        // After disabling, the screen shows Set again and hides Disable.
        screen.newIntent(shadowOf(lock).getNextStartedActivity());
        assertTrue(shows(R.id.btnSet) && !shows(R.id.btnDisable));
    }

    @Test
    public void mainScreenOpensLockWhenCodeIsSavedAndRightCodeReturns() {
        MyApplication.markFirstLaunchDone(RuntimeEnvironment.getApplication());
        BVRMainActivity open = Robolectric.buildActivity(BVRMainActivity.class).setup().get();
        // Waits for the storage label so the start-up work has run before checking that nothing
        // was started without a saved code.
        Wait.until(() -> ((TextView) open.findViewById(R.id.vectorLabel)).getText().length() > 0);
        assertNull(shadowOf(open).getNextStartedActivity());

        // A main screen built after the code is saved must open the lock screen.
        EasyLock.savePassword(open, "2468");
        BVRMainActivity locked = Robolectric.buildActivity(BVRMainActivity.class).setup().get();
        Wait.until(() -> shadowOf(locked).peekNextStartedActivity() != null);
        Activity lock = lockOf(locked);
        assertEquals("Please enter the current password", prompt(lock));
        // Back on the lock screen does not finish it, and neither does a wrong code; only the
        // saved code does.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        type(lock, "1357");
        assertFalse(lock.isFinishing());
        type(lock, "2468");
        assertTrue(lock.isFinishing());
    }
}
