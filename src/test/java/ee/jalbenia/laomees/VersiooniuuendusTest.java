/*
 * Exercises version updates through the main window. A newer version is put into the admin record
 * of LaoStandIn, the update button in the login dialog or in settings is pressed and confirmed,
 * and kontrolliPaigaldust then checks the install intent, the written installer file and the
 * logged action. One test sets a minimum version so that sign-in is refused, and the last test
 * calls Admin's version checks directly. paigaldus is filled only by paigaldusAlustatud while oota
 * polls it, so the checks must come after the click.
 */
package ee.jalbenia.laomees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Test;



import ee.jalbenia.laomees.data.Admin;
import ee.jalbenia.laomees.stub.LaoStandIn;

/**
 * Versiooniuuendus sisselogimisaknast ja seadetest (AdminServer VERSIOONIUUENDUS, FileProvider URI
 * paigaldamise intendis); miinimumversioon keelab sisselogimise; Admin-i versioonikontrollid.
 */
public class VersiooniuuendusTest extends PõhiaknaTest {

    /**
     * Keeps the install intent once found, because getNextStartedActivity hands each started
     * intent out only once and a later poll would no longer see it.
     */
    Intent paigaldus;

    /** The install intent among the activities started so far, or null. */
    boolean paigaldusAlustatud() {
        Intent intent;
        // Drains every activity started so far; intents that are not ACTION_INSTALL_PACKAGE are
        // dropped, and a later install intent replaces an earlier one.
        while ((intent = shadowOf(activity()).getNextStartedActivity()) != null)
            if (Intent.ACTION_INSTALL_PACKAGE.equals(intent.getAction())) paigaldus = intent;
        return paigaldus != null;
    }

    void kontrolliPaigaldust() {
        oota(this::paigaldusAlustatud);
        // The content URI that FileProvider gives for the cached APK, which is why the intent must
        // also carry the read-permission flag checked next.
        assertEquals("content://ee.jalbenia.laomees.provider/external_cache/Laomees.apk", paigaldus.getData().toString());
        assertTrue((paigaldus.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The installer file written before the install intent must be exactly 12288 bytes long.
        assertEquals(12288, Seaded.getInstallikaFile(activity()).length());
        // Only the first tegevused record is read, so the update action A4 must be the first
        // action logged in the test; its versiooniuuendus field is the offered 566.
        JSONObject päring = LaoStandIn.records("tegevused").get(0);
        assertEquals("A4", päring.optString("op"));
        assertEquals("566", päring.optString("versiooniuuendus"));
    }

    @Test
    public void uuendusSisselogimisaknast() throws Exception {
        // versioonikontrollid shows that version "565" gives no update while 564 and 566 do, so
        // 566 makes an update available.
        LaoStandIn.records("admin").get(0).put("versioon", "566");
        käivita();
        // uuendust näidatakse alles omaniku teadmisel: vale parooliga katse toob admin-andmed
        sisesta(OMANIK, KASUTAJA, "vale");
        // The tag "login " with its trailing space is used as it stands.
        View view = ((LoginDialog) activity().getSupportFragmentManager().findFragmentByTag("login ")).getView();
        Button nupp = view.findViewById(R.id.buttonVersiooniuuendus);
        // The button is enabled only after the admin data has arrived, so the test waits for it
        // rather than clicking at once.
        oota(nupp::isEnabled);
        assertEquals(View.VISIBLE, view.findViewById(R.id.textUuendusSaadaval).getVisibility());

        nupp.performClick();
        // Confirms the question dialog that opens after the update button is pressed.
        vajutaNuppu(DialogInterface.BUTTON_POSITIVE);
        kontrolliPaigaldust();
    }

    @Test
    public void uuendusSeadetest() throws Exception {
        logiSisse();
        LaoStandIn.records("admin").get(0).put("versioon", "566");
        avaMenüüst(R.id.menuSeaded);
        Button nupp = praeguneFragment().getView().findViewById(R.id.buttonVersiooniuuendus);
        oota(nupp::isEnabled);

        nupp.performClick();
        vajutaNuppu(DialogInterface.BUTTON_POSITIVE);
        kontrolliPaigaldust();
    }

    @Test
    public void miinimumversioonKeelabSisselogimise() throws Exception {
        // minversioon equal to the offered 566 turns the update into a required one, as
        // versioonikontrollid also shows.
        LaoStandIn.records("admin").get(0).put("versioon", "566").put("minversioon", 566);
        käivita();
        sisesta(OMANIK, KASUTAJA, PAROOL);
        String oodatud = activity().getString(R.string.teade_uuendusVajalik);
        // The refusal is seen as the last message matching teade_uuendusVajalik.
        oota(() -> oodatud.equals(viimaneTeade()));

        View view = ((LoginDialog) activity().getSupportFragmentManager().findFragmentByTag("login ")).getView();
        assertFalse(view.findViewById(R.id.buttonSisse).isEnabled());
        // A further oota lets pending work finish, so the sign-in check cannot pass only because
        // it ran too early.
        oota();
        assertFalse(Seaded.kasSisseLogitud());
    }

    @Test
    public void versioonikontrollid() {
        Admin admin = new Admin();
        admin.versioon = "565";
        admin.minversioon = 600;
        assertFalse(admin.kasUuendusSaadaval());
        assertFalse(admin.kasUuendusVajalik());   // sama versioon ei nõua uuendust

        admin.versioon = "566";
        admin.minversioon = 565;
        assertTrue(admin.kasUuendusSaadaval());
        assertFalse(admin.kasUuendusVajalik());

        // Required once minversioon reaches 566; at 565 the same version was only available.
        admin.minversioon = 566;
        assertTrue(admin.kasUuendusVajalik());

        admin.versioon = "564";                   // ka vanem versioon on "saadaval"
        assertTrue(admin.kasUuendusSaadaval());
    }
}
