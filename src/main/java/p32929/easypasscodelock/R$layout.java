/*
 * Keeps the int id of the passcode lock screen layout.
 */
package p32929.easypasscodelock;

public abstract class R$layout {
    public static final int activity_easy_lockscreen = 2131558428;
}
