package ee.jalbenia.laomees;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import ee.jalbenia.laomees.stub.LaoStandIn;

/**
 * What a user does on the screens: taps a list row, a dialog button or an options item.
 */
public abstract class KasutajaTegevused extends BaseTest {

    /** The view of the shown fragment with that id. */
    protected <T extends View> T vaade(int id) {
        return praeguneFragment().getView().findViewById(id);
    }

    protected String tekst(int id) {
        return ((TextView) vaade(id)).getText().toString();
    }

    /** Waits for the list to show at least n rows. */
    protected RecyclerView oodaRidu(RecyclerView list, int n) {
        oota(() -> {
            if (list.getAdapter() == null || list.getAdapter().getItemCount() < n) return false;
            if (list.findViewHolderForAdapterPosition(n - 1) != null) return true;
            list.scrollToPosition(n - 1);
            return false;
        });
        return list;
    }

    protected View rida(RecyclerView list, int positsioon) {
        return oodaRidu(list, positsioon + 1).findViewHolderForAdapterPosition(positsioon).itemView;
    }

    protected void klõpsaReal(RecyclerView list, int positsioon) {
        rida(list, positsioon).performClick();
        oota();
    }

    /** Taps an options menu item the way the action bar does. */
    protected void valiMenüüst(int id) {
        shadowOf(activity()).clickMenuItem(id);
        oota();
    }

    /** Taps a button (DialogInterface.BUTTON_*) of the newest alert. */
    protected void vastaDialoogile(int nupp) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog)
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(nupp).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(nupp).performClick();
        oota();
    }

    /** Types into the newest TextDialog and taps its save button. */
    protected void sisestaTekst(String tekst) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.editText)).setText(tekst);
        dialog.findViewById(R.id.buttonSalvesta).performClick();
        oota();
    }

    /** Taps a row of the newest popup menu list (androidx PopupMenu). */
    protected void valiHüpikmenüüst(int positsioon) {
        oota();
        android.widget.PopupWindow aken = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView list = leiaList(aken.getContentView());
        list.performItemClick(list.getAdapter().getView(positsioon, null, list), positsioon, list.getAdapter().getItemId(positsioon));
        oota();
    }

    private android.widget.ListView leiaList(View v) {
        if (v instanceof android.widget.ListView) return (android.widget.ListView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.ListView l = leiaList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    protected void jah() {
        vastaDialoogile(DialogInterface.BUTTON_POSITIVE);
    }

    /** The stand-in's record of that collection with that id, or null. */
    protected JSONObject kirje(String kogum, String id) {
        for (JSONObject r : LaoStandIn.records(kogum)) if (id.equals(r.optString("id"))) return r;
        return null;
    }
}
