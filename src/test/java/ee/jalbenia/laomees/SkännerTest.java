package ee.jalbenia.laomees;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/**
 * J27: skännid jõuavad avalehele MainActivity registreeritud teadetega: iData SCANRESULT (ScannerInerface
 * seadme kanal) ja scan.rcv.message. (BluetoothLugeja ei saa Robolectricus ühendust: ShadowBluetoothSocket
 * getRemoteDevice() on null.)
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
        oota(() -> "4740000000100".equals(näidatudKood()));

        Intent lecom = new Intent("scan.rcv.message").putExtra("barocode", "A-01-01".getBytes(StandardCharsets.UTF_8));
        activity().sendBroadcast(lecom);
        oota(() -> "A-01-01".equals(näidatudKood()));
    }
}
