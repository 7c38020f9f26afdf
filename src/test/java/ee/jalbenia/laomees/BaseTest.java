package ee.jalbenia.laomees;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ee.jalbenia.laomees.stub.LaoStandIn;

/**
 * Starts the server stand-in, and MainActivity the way the program starts; signs in through the LoginDialog.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BaseTest {
    protected static final String OMANIK = "prooviladu";
    protected static final String KASUTAJA = "ants";
    protected static final String PAROOL = "1234";

    protected ActivityController<MainActivity> controller;

    @BeforeClass
    public static void käivitaServer() throws Exception {
        LaoStandIn.start(0);
    }

    @Before
    public void algseis() throws Exception {
        LaoStandIn.reset();
        Seaded.kasutaja = null;
        Seaded.admin = null;
        Seaded.loginProfiil = null;
        // the session state that the app keeps in static fields starts anew, as in a new process
        Seaded.suurÜhik = false;
        Olekud.dokID = null;
        // FileProvider keeps its roots in a static cache; each Robolectric test has new cache folders
        Field juured = FileProvider.class.getDeclaredField("sCache");
        juured.setAccessible(true);
        ((Map<?, ?>) juured.get(null)).clear();
        // The EventBus outlives a test: subscribers left by an earlier test would take this test's scans and events
        Field tellijad = EventBus.class.getDeclaredField("typesBySubscriber");
        tellijad.setAccessible(true);
        for (Object tellija : new ArrayList<>(((Map<?, ?>) tellijad.get(EventBus.getDefault())).keySet()))
            EventBus.getDefault().unregister(tellija);
    }

    /** Stops the activity, so its fragments leave the shared EventBus before the next test. */
    @After
    public void sulge() {
        try {
            if (controller != null) controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            // an activity that recreated itself or was finished is already stopped
        }
        controller = null;
    }

    protected MainActivity activity() {
        return controller.get();
    }

    protected MainActivity käivita() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        oota();
        return activity();
    }

    /** Types the owner, user and password into the LoginDialog and taps "Sisse". */
    protected void sisesta(String omanik, String kasutaja, String parool) {
        LoginDialog dialog = (LoginDialog) activity().getSupportFragmentManager().findFragmentByTag("login ");
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.editOmanik)).setText(omanik);
        ((EditText) view.findViewById(R.id.editKasutaja)).setText(kasutaja);
        ((EditText) view.findViewById(R.id.editParool)).setText(parool);
        view.findViewById(R.id.buttonSisse).performClick();
    }

    /** Starts the program and signs in the seeded user; waits for the first screen. */
    protected MainActivity logiSisse() {
        käivita();
        sisesta(OMANIK, KASUTAJA, PAROOL);
        oota(() -> Seaded.kasSisseLogitud() && praeguneFragment() != null);
        return activity();
    }

    protected Fragment praeguneFragment() {
        return activity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps a drawer item. */
    protected void avaMenüüst(int menüüID) {
        ((NavigationView) activity().findViewById(R.id.navigationView)).getMenu().performIdentifierAction(menüüID, 0);
        oota();
    }

    /** The message of the newest dialog on screen (teade, Viga), or null. */
    protected String viimaneTeade() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView tekst = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return tekst == null ? null : tekst.getText().toString();
    }

    /** Delivers a scan the way a scanner does: the broadcast that MainActivity registers. */
    protected void skänni(String kood) {
        Intent intent = new Intent("datawedge.laomees");
        intent.putExtra("com.symbol.datawedge.data_string", kood);
        activity().sendBroadcast(intent);
        oota();
    }

    /** Runs the main looper until the condition holds, while the server calls run on their threads. */
    protected void oota(BooleanSupplier tingimus) {
        long lõpp = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (tingimus.getAsBoolean()) return;
            if (System.currentTimeMillis() > lõpp) fail("timed out waiting; screen " + (controller == null ? null : praeguneFragment()) + ", message " + viimaneTeade());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets frame callbacks and short delays (layout, a view's own 200 ms checks) run. */
    protected static void joonista() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Runs tegevus while the stand-in holds back its replies, stops the activity before they
     * arrive, and starts it again once they have come and gone.
     */
    protected void peataVastusteAjal(Runnable tegevus) {
        synchronized (org.robolectric.util.ReflectionHelpers.getStaticField(LaoStandIn.class, "LOCK")) {
            tegevus.run();
            controller.pause().stop();
        }
        oota();
        controller.start().resume();
    }

    /** Lets the pending server calls finish: runs the looper for a short while. */
    protected void oota() {
        long lõpp = System.currentTimeMillis() + 600;
        oota(() -> System.currentTimeMillis() > lõpp);
    }
}
