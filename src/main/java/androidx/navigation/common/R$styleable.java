/*
 * Attribute tables for the navigation library's XML elements, in the form Android reads with
 * obtainStyledAttributes: each int array lists attribute ids, and each constant named
 * Array_attribute is that attribute's index within its array, which is how the matching TypedArray
 * slot is read. Indices follow array position, not declaration order; for example
 * NavArgument_android_name is 0 and NavArgument_android_defaultValue is 1, so any edit to an array
 * must be matched by its index constants.
 */
package androidx.navigation.common;

public abstract class R$styleable {
    public static final int NavAction_android_id = 0;
    public static final int NavAction_destination = 1;
    public static final int NavAction_enterAnim = 2;
    public static final int NavAction_exitAnim = 3;
    public static final int NavAction_launchSingleTop = 4;
    public static final int NavAction_popEnterAnim = 5;
    public static final int NavAction_popExitAnim = 6;
    public static final int NavAction_popUpTo = 7;
    public static final int NavAction_popUpToInclusive = 8;
    public static final int NavAction_popUpToSaveState = 9;
    public static final int NavAction_restoreState = 10;
    public static final int NavArgument_android_defaultValue = 1;
    public static final int NavArgument_android_name = 0;
    public static final int NavArgument_argType = 2;
    public static final int NavArgument_nullable = 3;
    public static final int NavDeepLink_action = 1;
    public static final int NavDeepLink_mimeType = 2;
    public static final int NavDeepLink_uri = 3;
    public static final int NavGraphNavigator_startDestination = 0;
    public static final int Navigator_android_id = 1;
    public static final int Navigator_android_label = 0;
    public static final int Navigator_route = 2;
    /**
     * Eleven entries, one for each NavAction_ index from 0 through 10.
     */
    public static final int[] NavAction = {16842960, 2130968969, 2130969022, 2130969033, 2130969227, 2130969535, 2130969536, 2130969537, 2130969538, 2130969539, 2130969580};
    public static final int[] NavArgument = {16842755, 16843245, 2130968642, 2130969487};
    public static final int[] NavDeepLink = {16844014, 2130968578, 2130969417, 2130969900};
    public static final int[] NavGraphNavigator = {2130969677};
    public static final int[] Navigator = {16842753, 16842960, 2130969587};
}
