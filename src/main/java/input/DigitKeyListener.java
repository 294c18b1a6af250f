package input;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * The key listener of address fields: digits and dots, as an IPv4 address is typed.
 */
public class DigitKeyListener extends NumberKeyListener {
    private static final char[] ACCEPTED = "0123456789.".toCharArray();

    @Override
    protected char[] getAcceptedChars() {
        return ACCEPTED;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }
}
