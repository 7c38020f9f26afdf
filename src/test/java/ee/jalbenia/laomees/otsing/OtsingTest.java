/*
 * A single test walks through the home search screen from start to finish. It turns on object
 * printing in the admin settings, then checks that the dashboard web view reports the number of
 * noppedokumendid records. It scans an item and uses its row's print and stock buttons. After two
 * Back presses it checks that a two-character query keeps the search button disabled, then
 * searches by text and follows row buttons into placement, a pallet-content dialog and a picking
 * document. avaOtsing is called again before each new search to return to the search screen.
 */
package ee.jalbenia.laomees.otsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;


import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.controls.PrintDialog;
import ee.jalbenia.laomees.komplekteerimine.NoppeAluseSisuDialog;
import ee.jalbenia.laomees.komplekteerimine.NoppeDokumentFragment;
import ee.jalbenia.laomees.laoseis.LaoseisFragment;
import ee.jalbenia.laomees.paigutamine.PaigutamineFragment;
import ee.jalbenia.laomees.stub.LaoStandIn;

/**
 * Avaleht Otsing (valik action_otsing) - töölaud (op 102), skännitud kood (op 3), tekstiotsing
 * (op 43) ja tulemusrea tegevused.
 */
public class OtsingTest extends OtsinguAbi {

    @Test
    public void otsingJaTegevused() throws Exception {
        // Turns on the admin print setting before login; vajuta later asserts that the row's print
        // button is visible.
        LaoStandIn.records("admin").get(0).getJSONObject("seadistused").put("lao_objekti_print", true);
        logiSisse();
        avaOtsing();
        View vaade = praeguneFragment().getView();

        // töölaud (op 102)
        oota(() -> shadowOf((WebView) vaade.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
        joonista();
        // The expected count is read from the same records, so the dashboard text must match
        // however many noppedokumendid records exist.
        assertTrue(shadowOf((WebView) vaade.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("noppedokumendid: " + LaoStandIn.records("noppedokumendid").size()));
        assertEquals(View.VISIBLE, vaade.findViewById(R.id.webView).getVisibility());

        // skännitud kaup (op 3): rida laoseisu tegevusega
        skänni("4740000000100");
        oota(() -> read().getAdapter().getItemCount() > 0);
        assertEquals("4740000000100", ((TextView) vaade.findViewById(R.id.textJoonkood)).getText().toString());
        assertEquals("K100", ((TextView) read().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textKood)).getText().toString());
        vajuta(0, R.id.buttonPrint);
        // The print dialog is added as a child of the search fragment under the printdialog tag.
        // It is dismissed before the next row action.
        DialogFragment print = (DialogFragment) praeguneFragment().getChildFragmentManager().findFragmentByTag("printdialog");
        assertTrue(print instanceof PrintDialog);
        print.dismiss();
        oota();
        vajuta(0, R.id.buttonLaoseis);
        assertTrue(praeguneFragment() instanceof LaoseisFragment);

        // tekstiotsing (op 43): kahe tähega nupp ei tööta, kolmega leitakse kaks aadressi
        activity().onBackPressed();   // esimene Back tühjendab laoseisu filtri
        activity().onBackPressed();
        oota(() -> praeguneFragment() instanceof OtsingFragment);
        EditText otsing = praeguneFragment().getView().findViewById(R.id.editOtsing);
        otsing.setText("A-");
        assertFalse(praeguneFragment().getView().findViewById(R.id.buttonOtsi).isEnabled());
        otsiTekstiga("A-01");
        // The query A-01 yields two rows, and the second row's placement button is used.
        assertEquals(2, read().getAdapter().getItemCount());
        vajuta(1, R.id.buttonAadressiPaigutus);
        assertTrue(praeguneFragment() instanceof PaigutamineFragment);

        // pakkeüksuse sisu (op 67)
        avaOtsing();
        otsiTekstiga("PU1");
        vajuta(0, R.id.buttonAadressiPaigutus);
        // For a pallet result, the same button opens a content dialog inside the search fragment
        // instead of changing screens.
        assertTrue(praeguneFragment().getChildFragmentManager().findFragmentByTag("noppealusesisu") instanceof NoppeAluseSisuDialog);

        // komplekteerimise dokumendi avamine
        avaOtsing();
        otsiTekstiga("Tellimus");
        vajuta(0, R.id.buttonAva);
        oota(() -> praeguneFragment() instanceof NoppeDokumentFragment);
        assertNotNull(praeguneFragment());
    }
}
