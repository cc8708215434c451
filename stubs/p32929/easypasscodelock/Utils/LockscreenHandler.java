/*
 * Stand-in for the easypasscodelock library (p32929.easypasscodelock), which is not served here: a
 * small working passcode lock written from the app's calls.
 */
package p32929.easypasscodelock.Utils;

import androidx.appcompat.app.AppCompatActivity;

/** The base class of the app's screens that use the lock. */
public class LockscreenHandler extends AppCompatActivity {
}
