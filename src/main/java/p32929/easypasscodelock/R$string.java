/*
 * Keeps the int ids of the passcode lock screen's message strings, one constant per message. Text
 * is looked up by these values, so each must stay matched to its string resource.
 */
package p32929.easypasscodelock;

public abstract class R$string {
    public static final int confirm_password_txt = 2132017241;
    public static final int enter_a_new_password_txt = 2132017252;
    public static final int incorrect_password_txt = 2132017330;
    public static final int max_8_characters_txt = 2132017375;
    public static final int password_changed_txt = 2132017468;
    public static final int password_disabled_txt = 2132017469;
    public static final int password_is_set_txt = 2132017470;
    public static final int please_enter_a_new_password_again_txt = 2132017478;
    public static final int please_enter_current_password_txt = 2132017479;
}
