/*
 * Attribute table for RecyclerView's XML attributes: the RecyclerView array holds twelve attribute
 * ids and each RecyclerView_ constant is an index into it, used to read the matching TypedArray
 * slot. The three android_ entries sit at indices 0 to 2, with android_orientation first, so
 * constant values follow array order rather than name order.
 */
package androidx.recyclerview;

public abstract class R$styleable {
    public static final int RecyclerView_android_clipToPadding = 1;
    public static final int RecyclerView_android_descendantFocusability = 2;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static final int RecyclerView_layoutManager = 8;
    public static final int RecyclerView_reverseLayout = 9;
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;
    public static final int[] RecyclerView = {16842948, 16842987, 16842993, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969231, 2130969581, 2130969659, 2130969675};
}
