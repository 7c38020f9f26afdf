/*
 * Signs in either with a support account or with an ordinary user and checks whether the server
 * check ran. The result shows as a snackbar found through riba, and the user flag
 * serveriKontrollTehtud records the run. The snackbar action opens a dialog with the report text.
 */
package ee.jalbenia.laomees.usecase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ee.jalbenia.laomees.PõhiaknaTest;
import ee.jalbenia.laomees.R;

/**
 * Serveri kontroll (op -1) tehakse tugikasutajale üks kord sisselogimisel ja aruanne näidatakse.
 */
public class ServeriKontrollimineTest extends PõhiaknaTest {

    /** The view with that id anywhere under the window, or null. */
    static View leia(View v, int id) {
        // Depth-first preorder: the view itself is tested first, then each child in order, and the
        // first match wins.
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View leitud = leia(((ViewGroup) v).getChildAt(i), id);
                if (leitud != null) return leitud;
            }
        return null;
    }

    View riba() {
        // Searches the whole decor view for the Material snackbar text; the result is null while
        // no snackbar is shown.
        return leia(activity().getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
    }

    @Test
    public void kontrollTugikasutajale() {
        käivita();
        sisesta(OMANIK, "kma", "tugi");
        // The support sign-in is followed by the check, which is signalled by the snackbar
        // appearing.
        oota(() -> riba() != null);
        assertTrue(((TextView) riba()).getText().toString().startsWith("Serveri kontroll"));
        assertTrue(ee.jalbenia.laomees.Seaded.kasutaja.serveriKontrollTehtud);

        // Tapping the snackbar action opens the report dialog, whose text must not be empty.
        leia(activity().getWindow().getDecorView(), com.google.android.material.R.id.snackbar_action).performClick();
        oota();
        TextView aruanne = ShadowDialog.getLatestDialog().findViewById(R.id.textAruanne);
        assertTrue(aruanne.getText().length() > 0);
    }

    @Test
    public void tavakasutajaleKontrolliEi() {
        logiSisse();
        oota();
        // An ordinary sign-in shows no snackbar and leaves the flag false.
        assertNull(riba());
        assertEquals(false, ee.jalbenia.laomees.Seaded.kasutaja.serveriKontrollTehtud);
    }
}
