/*
 * Runs Veebiserver and LaomeesServer against a local com.sun HttpServer, which answers every
 * request with whatever string the static field vastus holds at that moment. vastuseKujud calls
 * Veebiserver.otsiTeksti directly and checks how four kinds of body are parsed: a list answer, an
 * answer with list and values, a bare array, and non-JSON. veaKujud goes through LaomeesServer and
 * its listener to check which answers become a null result, a plain Exception or a
 * BusinessException. Each step sets vastus before its call, so the calls must run one at a time.
 */
package ee.jalbenia.laomees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import ee.jalbenia.laomees.common.BusinessException;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Profiil;
import ee.jalbenia.laomees.data.ServeriVastus;

/**
 * Veebiserver.parseServeriVastus (list, {list, väärtused}, paljas massiiv, mitte-JSON) ja
 * LaomeesServeri kaks veakuju (kood 2 vs kood mitte 1) ning veanr 50000 kui BusinessException.
 * Server vastab siin ette antud tekstiga.
 */
@RunWith(RobolectricTestRunner.class)
public class ServeriVastusTest {
    static HttpServer http;
    /**
     * The field is volatile because the HttpServer's handler thread reads it while the test thread
     * writes it between calls.
     */
    static volatile String vastus;

    @BeforeClass
    public static void käivita() throws Exception {
        // Port 0 lets the system pick a free port, and profiil reads the chosen port back through
        // getAddress.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", x -> {
            byte[] b = vastus.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, not the character count, because the
            // answers contain letters such as ä.
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        http.start();
    }

    @AfterClass
    public static void peata() {
        http.stop(0);
    }

    @Before
    public void profiil() {
        Seaded.kasutaja = null;
        // Each test gets a fresh Profiil pointing at this server. kasutaja is cleared so that no
        // signed-in user carries over from another test.
        Seaded.loginProfiil = new Profiil();
        Seaded.loginProfiil.server = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    Veebiserver server() {
        return new Veebiserver(RuntimeEnvironment.getApplication());
    }

    @Test
    public void vastuseKujud() throws Exception {
        vastus = "{\"kood\":1,\"tekst\":\"\",\"veanr\":0,\"andmed\":[{\"liik\":2,\"id\":\"A-01-01\",\"info\":\"Riiul\"},{\"liik\":1,\"id\":\"K100\",\"info\":\"Piim\"}]}";
        ServeriVastus v = server().otsiTeksti("A-01");
        assertEquals(1, v.kood);
        ArrayList<LaoObjekt> objektid = (ArrayList<LaoObjekt>) v.andmed;
        assertEquals(2, objektid.size());
        assertEquals("A-01-01", objektid.get(0).ID);
        assertEquals(2, objektid.get(0).liik);

        vastus = "{\"kood\":1,\"väärtus\":\"7\",\"andmed\":{\"list\":[{\"liik\":12,\"id\":\"SS7\",\"info\":\"\"}],\"väärtused\":{\"id\":\"7\",\"dokid\":\"D7\",\"info\":\"valmis\"}}}";
        v = server().otsiTeksti("SS7");
        assertEquals("7", v.väärtus);
        assertEquals("D7", v.väärtused.dokID);
        assertEquals("valmis", v.väärtused.info);
        // When the values object has no kogus, the parsed field is NaN rather than 0.
        assertTrue(Double.isNaN(v.väärtused.kogus));    // puuduv kogus
        assertEquals("SS7", ((ArrayList<LaoObjekt>) v.andmed).get(0).ID);

        vastus = "[{\"liik\":1,\"id\":\"K200\",\"info\":\"Jahu\"}]";
        v = server().otsiTeksti("Jahu");
        // A bare array counts as a successful answer, with kood 1 and an empty tekst filled in.
        assertEquals(1, v.kood);
        assertEquals("", v.tekst);
        assertEquals("K200", ((ArrayList<LaoObjekt>) v.andmed).get(0).ID);

        vastus = "<html>Internal Server Error</html>";
        try {
            server().otsiTeksti("x");
            fail();
        } catch (Exception e) {
            // With a context, the parse failure is replaced by the viga_andmeformaat message.
            // Without a context, as the next call shows, the JSONException itself comes through.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.viga_andmeformaat), e.getMessage());
        }
        try {
            new Veebiserver(null).otsiTeksti("x");
            fail();
        } catch (JSONException e) {
            // ilma kontekstita edastatakse JSON-i viga
        }
    }

    /**
     * The listener writes this field from a callback posted to the main looper, and kuula's loop
     * reads it on that same thread. The value "ootel" means no answer has arrived yet.
     */
    Object tulemus;

    /** Runs a LaomeesServer call and returns what reached its listener (the result or the exception). */
    Object kuula(java.util.function.Consumer<LaomeesServer> päring) {
        LaomeesApplication app = (LaomeesApplication) RuntimeEnvironment.getApplication();
        LaomeesServer ls = new LaomeesServer(app.getBackgroundThreadPoster(), app.getUITreadPoster());
        tulemus = "ootel";
        ls.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override public void onResult(Object data) { tulemus = data; }
            @Override public void onError(Exception e) { tulemus = e; }
        });
        päring.accept(ls);
        long lõpp = System.currentTimeMillis() + 10000;
        while ("ootel".equals(tulemus) && System.currentTimeMillis() < lõpp) shadowOf(Looper.getMainLooper()).idle();
        return tulemus;
    }

    @Test
    public void veaKujud() {
        LaoObjekt objekt = new LaoObjekt(101, "D1");

        // kood 0: kood 2 kuju laseb läbi, kood 1 kuju annab vea
        vastus = "{\"kood\":0,\"tekst\":\"Hoiatus\",\"veanr\":0}";
        // With kood 0, otsiTeksti yields a null result rather than an error. laoObjektiTegevus
        // turns the same answer into an Exception that carries tekst.
        assertNull(kuula(ls -> ls.otsiTeksti("abc")));
        Object viga = kuula(ls -> ls.laoObjektiTegevus(objekt, 1));
        assertEquals(Exception.class, viga.getClass());
        assertEquals("Hoiatus", ((Exception) viga).getMessage());

        // kood 2 veanr 50000: äriviga
        vastus = "{\"kood\":2,\"tekst\":\"Dokument on lukus\",\"veanr\":50000}";
        viga = kuula(ls -> ls.otsiTeksti("abc"));
        assertTrue(viga instanceof BusinessException);
        assertEquals("Dokument on lukus", ((Exception) viga).getMessage());

        // muu veanr: tavaline viga
        vastus = "{\"kood\":2,\"tekst\":\"SQL viga\",\"veanr\":17}";
        viga = kuula(ls -> ls.laoObjektiTegevus(objekt, 1));
        assertEquals(Exception.class, viga.getClass());
        assertEquals("SQL viga", ((Exception) viga).getMessage());

        // mitte-JSON vastus jõuab kuulajani veana
        vastus = "<html>";
        assertTrue(kuula(ls -> ls.otsiTeksti("abc")) instanceof JSONException);
    }
}
