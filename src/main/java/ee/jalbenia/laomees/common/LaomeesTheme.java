/*
 * Gives a TextView the app's main text style: style tekst1 on API 23 and later, where
 * setTextAppearance(int) exists, otherwise just bold.
 */
package ee.jalbenia.laomees.common;

import android.graphics.Typeface;
import android.os.Build;
import android.widget.TextView;

import ee.jalbenia.laomees.R;

public class LaomeesTheme {

    public static void setText1(TextView text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            text.setTextAppearance(R.style.tekst1);
        } else {
            text.setTypeface(null, Typeface.BOLD);
        }
    }

}
