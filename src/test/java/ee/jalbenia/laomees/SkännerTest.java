/*
 * Sends scans through each channel MainActivity listens on and checks the code shown in
 * textJoonkood on the home screen. There are two broadcast actions, each with its own extra key,
 * and a paired Bluetooth scanner chosen in the settings, whose socket the test feeds with bytes.
 */
package ee.jalbenia.laomees;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Skännid jõuavad avalehele MainActivity registreeritud teadetega: iData SCANRESULT (ScannerInerface
 * seadme kanal) ja scan.rcv.message; ning Seadetes valitud Bluetoothi skännerist BluetoothLugeja kaudu.
 */
public class SkännerTest extends PõhiaknaTest {

    String näidatudKood() {
        return ((TextView) praeguneFragment().getView().findViewById(R.id.textJoonkood)).getText().toString();
    }

    @Test
    public void skännikanalid() {
        logiSisse();
        avaOtsing();

        Intent iData = new Intent("android.intent.action.SCANRESULT").putExtra("value", "4740000000100");
        activity().sendBroadcast(iData);
        // Each wait checks for its own code, so the second wait proves that the second channel
        // worked rather than seeing a leftover value.
        oota(() -> "4740000000100".equals(näidatudKood()));

        // This channel carries the code as a byte array under the extra "barocode", and it must
        // appear on screen as the text A-01-01.
        Intent lecom = new Intent("scan.rcv.message").putExtra("barocode", "A-01-01".getBytes(StandardCharsets.UTF_8));
        activity().sendBroadcast(lecom);
        oota(() -> "A-01-01".equals(näidatudKood()));
    }

    @Test
    public void bluetoothSkännerSeadetest() throws Exception {
        BluetoothDevice seade = SeadedTest.paarisSkänner();
        // Robolectricu RFCOMM pesal pole kaugseadet; rakendus saab sama pesa, nii et see antakse siin
        BluetoothSocket pesa = seade.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ReflectionHelpers.setField(pesa, "mDevice", seade);
        logiSisse();
        avaMenüüst(R.id.menuSeaded);
        oota(() -> praeguneFragment() instanceof SeadedFragment);
        joonista();
        // valik teatatakse üks kord, paigutusel, nagu seadmel (Robolectricu vaikimisi teataks ka kohe)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The property is cleared in finally, so later tests get Robolectric's default spinner
        // behaviour again.
        try {
            ((Spinner) praeguneFragment().getView().findViewById(R.id.spinnerSeadmed)).setSelection(1);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        // The reader connects after the selection, and a toast ending with the device name marks
        // the connection. Calling joonista on each pass lets the selection and layout callbacks
        // run.
        oota(() -> {
            joonista();
            return String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("Skanner1");
        });
        avaOtsing();

        OutputStream skänner = shadowOf(pesa).getInputStreamFeeder();
        // The bytes are one line ending in CR LF, which must show up as the code K400.
        skänner.write("K400\r\n".getBytes(StandardCharsets.US_ASCII));
        skänner.flush();
        oota(() -> {
            joonista();
            return "K400".equals(näidatudKood());
        });
        // lugeja lõpetab: pesa suletakse, siis voog
        BluetoothLugeja.disconnectSocket();
        skänner.close();
    }
}
