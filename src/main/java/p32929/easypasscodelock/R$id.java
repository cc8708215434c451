/*
 * Keeps the int ids of the passcode lock screen's views, one constant per view, from the digit and
 * enter/delete buttons to text fields. Code looks up views by these values, so each must match its
 * resource.
 */
package p32929.easypasscodelock;

public abstract class R$id {
    public static final int background_layout = 2131361908;
    public static final int dotText = 2131362017;
    public static final int forgot_pass_textview = 2131362115;
    public static final int lbtn0 = 2131362176;
    public static final int lbtn1 = 2131362177;
    public static final int lbtn2 = 2131362178;
    public static final int lbtn3 = 2131362179;
    public static final int lbtn4 = 2131362180;
    public static final int lbtn5 = 2131362181;
    public static final int lbtnDelete = 2131362186;
    public static final int lbtnEnter = 2131362187;
    public static final int lbtn6 = 2131362182;
    public static final int lbtn7 = 2131362183;
    public static final int lbtn8 = 2131362184;
    public static final int lbtn9 = 2131362185;
    public static final int span_text = 2131362430;
}
