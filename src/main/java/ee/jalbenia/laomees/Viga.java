/*
 * Shows errors and plain messages as alert dialogs, sending SQL exceptions to the red-text Viga
 * path and others to a titled dialog.
 */
package ee.jalbenia.laomees;

import android.content.Context;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;

import java.sql.SQLException;

public class Viga {

    /**
     * The message falls back to toString when null and is cut to 200 characters; a null context
     * only logs.
     */
    public static void Näita(Context context, Exception e) {
        if (context == null) {
            Util.log("Viga.Näita context null");
            return;
        }
        if (e instanceof SQLException) {
            Viga(context, e.getMessage());
        } else {
            AlertDialog alert = new AlertDialog.Builder(context).create();
            alert.setTitle(context.getString(R.string.viga));
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            if (message.length() > 200) message = message.substring(0, 200);
            Util.log(message);
            alert.setMessage(message);
            alert.show();
        }
    }

    /**
     * Bare dialog without title or buttons.
     */
    public static void Teade(Context context, String text) {
        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setMessage(text);
        alert.show();
    }

    public static void Viga(Context context, String text) {
        if (context == null) {
            Util.log("Viga.Viga context null");
            return;
        }
        AlertDialog alert = new AlertDialog.Builder(context).create();
        // Hex of the color int trimmed to its last six digits drops alpha: 0xFFD32F2F becomes
        // #d32f2f. Text is inserted unescaped, so its markup is parsed.
        String colorString = Integer.toHexString(context.getResources().getColor(R.color.viga));
        colorString = "#" + colorString.substring(Math.max(0, colorString.length() - 6));
        alert.setMessage(Html.fromHtml("<font color='" + colorString + "'>" + text + "</font>"));
        alert.show();
    }
}
