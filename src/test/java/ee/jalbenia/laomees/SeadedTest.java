/*
 * Checks that the settings screen stores each choice in the local SQLite settings and then applies
 * it. A paired Bluetooth scanner is set up through Robolectric shadows before sign-in. The test
 * then changes every control and taps save. Finally it reads back the stored rows, the activity's
 * orientation and the visibility of the scan menu item.
 */
package ee.jalbenia.laomees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

import ee.jalbenia.laomees.data.LocalData;
import ee.jalbenia.laomees.data.Seadistus;

/**
 * Seaded - ekraani suund, teksti suurus, keel, kuupäeva sisestus, kaamera skänner ja Bluetooth
 * skänner (Robolectricu Bluetoothi varjud); salvestatakse SQLite seadetesse ja rakendatakse.
 */
public class SeadedTest extends PõhiaknaTest {

    /**
     * The value stored for the chosen scanner is its name and address joined by CR LF, matching
     * the device that paarisSkänner pairs.
     */
    static final String SKÄNNER = "Skanner1\r\n00:11:22:33:44:55";

    /** A paired Bluetooth scanner, and the runtime Bluetooth permissions. */
    static BluetoothDevice paarisSkänner() {
        // The Bluetooth permissions are granted before the device is paired. SkännerTest also
        // calls this method to get the same device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice seade = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(seade).setName("Skanner1");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(seade));
        return seade;
    }

    /**
     * Reads the settings straight from LocalData and returns the content of the row with that
     * name, or null if no row has it.
     */
    static String salvestatud(String nimi) {
        for (Seadistus s : new LocalData(RuntimeEnvironment.getApplication()).getSeadistused())
            if (s.nimi.equals(nimi)) return s.sisu;
        return null;
    }

    @Test
    public void seadedSalvestatakseJaRakendatakse() {
        paarisSkänner();
        logiSisse();
        avaMenüüst(R.id.menuSeaded);
        oota(() -> praeguneFragment() instanceof SeadedFragment);
        joonista();
        assertTrue(((Toolbar) activity().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_salvesta).isVisible());

        // avatud sahtel peidab ekraani valikud (BusEvent 18)
        DrawerLayout sahtel = activity().findViewById(R.id.navigationDrawer);
        sahtel.openDrawer(GravityCompat.START, false);
        oota();
        // hasOptionsMenu is false while the drawer is open and true again once it closes. The
        // drawer moves without animation, so oota alone is enough to settle it.
        assertFalse(praeguneFragment().hasOptionsMenu());
        sahtel.closeDrawer(GravityCompat.START, false);
        oota();
        assertTrue(praeguneFragment().hasOptionsMenu());

        View vaade = praeguneFragment().getView();
        vaade.findViewById(R.id.radioEkraanVertikaal).performClick();
        vaade.findViewById(R.id.radioTekstSuur).performClick();
        vaade.findViewById(R.id.radioKpvSisestus).performClick();
        vaade.findViewById(R.id.checkKaameraSkänner).performClick();
        ((Spinner) vaade.findViewById(R.id.spinnerKeeled)).setSelection(1);
        Spinner seadmed = vaade.findViewById(R.id.spinnerSeadmed);
        // With one bonded device the spinner holds two entries. Index 1 is Skanner1, as the stored
        // value checked below confirms.
        assertEquals(2, seadmed.getCount());
        seadmed.setSelection(1);
        joonista();

        shadowOf(activity()).clickMenuItem(R.id.action_salvesta);
        // Saving leaves the settings screen, so waiting for another fragment also waits for the
        // settings to be written.
        oota(() -> praeguneFragment() != null && !(praeguneFragment() instanceof SeadedFragment));
        assertEquals("1", salvestatud("ekraan"));
        assertEquals("2", salvestatud("tekst"));
        assertEquals("kpvsisestus", salvestatud("kpvvalik"));
        assertEquals("1", salvestatud("kaameraskänner"));
        assertEquals("en", salvestatud("keel"));
        assertEquals(SKÄNNER, salvestatud("skänner"));

        // rakendatud: püstpaigutus ja kaamera skänni valik
        assertEquals(1, activity().getRequestedOrientation());
        // The vertical choice, stored as "1", has set the requested orientation to 1 (portrait).
        // joonista then lets the toolbar refresh before the camera-scan item is checked.
        joonista();
        assertTrue(((Toolbar) activity().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_skänn).isVisible());
    }
}
