/*
 * Drives the screen for adding one item to a purchase basket. It creates an OstukorviKaupView,
 * binds the shared OstukorviKaupViewModel to it, and fills its lists from the server: addresses
 * when offline, or lots and units otherwise. Each list has its own LaomeesServer field, which
 * stays non-null only while its request is pending. onStop detaches those listeners, and onStart
 * requests again any list that was still pending. The view calls back through
 * OstukorviKaupViewListener to save or leave, and EventBus events bring in scans, camera photos
 * and key presses.
 */
package ee.jalbenia.laomees.ostumees;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.data.Aadress;
import ee.jalbenia.laomees.data.Foto;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.Kaup;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.OstukorviKaup;
import ee.jalbenia.laomees.data.Paigutus;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OstukorviKaupFragment extends BaseFragment implements OstukorviKaupView.OstukorviKaupViewListener{
    OstukorviKaupView ostukorviKaupView;
    OstukorviKaupViewModel model;
    /**
     * Each field holds the request in flight for one list or for the save. The list callbacks set
     * their field back to null, which is how onStop tells a finished load from a pending one.
     */
    LaomeesServer partiidServer, ühikudServer, aadressidServer, salvestaKaupServer;
    /**
     * Set in onStop when any list request was still pending, so that onStart loads it again.
     */
    boolean laadiStartis;

    /**
     * Android re-creates fragments through this no-argument constructor; only newInstance supplies
     * the model, so a recreated copy closes itself in onCreate.
     */
    public OstukorviKaupFragment()
    {}

    public OstukorviKaupFragment(OstukorviKaupViewModel model) {this.model = model;}

    public static Fragment newInstance(OstukorviKaupViewModel model)
    {
        return new OstukorviKaupFragment(model);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (model == null)
            getParentFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built before any load starts, because every loader below writes straight
        // into its spinners.
        ostukorviKaupView = new OstukorviKaupView(inflater, container);
        ostukorviKaupView.bind(model);

        // Offline mode offers a free address list, while online mode picks from the basket's lots
        // and the item's units. This matches which rows bind makes visible.
        if (model.kasOffline())
            getKaubaAadressidAsync(model.kaup);
        else {
            getPartiidAsync(model.kaup);
            getÜhikudAsync(model.kaup, model.joonkood);
        }

        return ostukorviKaupView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        ostukorviKaupView.setListener(this);
        // Lists whose reply was dropped while stopped are asked for again.
        if (laadiStartis) {
            laadiStartis = false;
            if (aadressidServer != null) getKaubaAadressidAsync(model.kaup);
            if (partiidServer != null) getPartiidAsync(model.kaup);
            if (ühikudServer != null) getÜhikudAsync(model.kaup, model.joonkood);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        ostukorviKaupView.setListener(null);
        // Detaching every server listener here stops a response that arrives after onStop from
        // touching the view. A list still loading is loaded again in onStart.
        laadiStartis = partiidServer != null || ühikudServer != null || aadressidServer != null;
        if (partiidServer != null) partiidServer.setListener(null);
        if (ühikudServer != null) ühikudServer.setListener(null);
        if (aadressidServer != null) aadressidServer.setListener(null);
        if (salvestaKaupServer != null) salvestaKaupServer.setListener(null);
        super.onStop();
    }

    /**
     * Priority 1 makes EventBus deliver events here before default-priority subscribers, and
     * POSTING runs the handler on the thread that posted the event.
     */
    @Override
    @Subscribe(priority = 1, threadMode = ThreadMode.POSTING)
    public void onMessageEvent(BusEvent event)
    {
        super.onMessageEvent(event);
        if (event.liik == BusEvent.SKÄNN)
            onSkänn((Joonkood) event.data);
        else if (event.liik == BusEvent.UUED_FOTOD) {
            // Each new photo is stamped with the basket id and the item id, then posted back as
            // SAADA_FOTO for sending. After that, the whole batch is shown in the photo strip.
            ArrayList<Foto> fotod = (ArrayList<Foto>) event.data;
            for (Foto foto : fotod) {
                foto.ostukorv = model.ostukorv.id;
                foto.kaup = model.ostukorviKaup.kaup.id;
                EventBus.getDefault().post(new BusEvent(BusEvent.SAADA_FOTO, foto));
            }
            ostukorviKaupView.fotodView.uuedKaameraFotod(fotod);
        }
        else if (event.liik == BusEvent.KEY_EVENT)
            ostukorviKaupView.keyEvent((KeyEvent)event.data);
    }

    public void onSkänn(Joonkood joonkood)
    {
        if (joonkood == null)
            return;
        ostukorviKaupView.onSkänn(joonkood);
    }

    /**
     * All loaders follow one pattern. First, detach the listener of any earlier request so its
     * late reply is ignored. Then make a new server, put the spinner into its waiting state, clear
     * the list and send. The callback nulls the field first, so onStop sees the request as
     * finished.
     */
    private void getKaubaAadressidAsync(Kaup kaup) {
        if (aadressidServer != null) aadressidServer.setListener(null);
        aadressidServer = getUusLaomeesServer();
        aadressidServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override public void onResult(Object result) {
                aadressidServer = null;
                lõpetaOotamine(ostukorviKaupView.spinnerAadressid);
                // A reply that is not a list is shown as an empty address list instead of failing
                // the cast.
                if (result instanceof ArrayList<?>)
                    ostukorviKaupView.kuvaAadressid((ArrayList<Aadress>) result);
                else {
                    ostukorviKaupView.kuvaAadressid(new ArrayList<Aadress>());
                }
            }

            @Override public void onError(Exception e) {
                aadressidServer = null;
                lõpetaOotamine(ostukorviKaupView.spinnerAadressid);
                exception(e);
            }
        });
        alustaOotamist(ostukorviKaupView.spinnerAadressid);
        ostukorviKaupView.kuvaAadressid(new ArrayList<Aadress>());
        aadressidServer.getKaubaAadressid(kaup.id);
    }

    private void getPartiidAsync(final Kaup kaup)
    {
        if (partiidServer != null) partiidServer.setListener(null);
        partiidServer = getUusLaomeesServer();
        partiidServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override public void onResult(Object result) {
                partiidServer = null;
                lõpetaOotamine(ostukorviKaupView.paigutuseValik.spinnerPaigutused);
                ArrayList<Paigutus> paigutused = (ArrayList<Paigutus>) result;
                // A "none" choice built from R.string.puudub goes in at index 0, ahead of the
                // server's lots. For example, lots L1 and L2 become [puudub, L1, L2].
                paigutused.add(0, new Paigutus(getContext().getString(R.string.puudub)));
                ostukorviKaupView.paigutuseValik.kuvaPaigutused(paigutused, null);
            }

            @Override public void onError(Exception e) {
                partiidServer = null;
                lõpetaOotamine(ostukorviKaupView.paigutuseValik.spinnerPaigutused);
                exception(e);
            }
        });
        alustaOotamist(ostukorviKaupView.paigutuseValik.spinnerPaigutused);
        // Passing null empties the chooser while the request runs.
        ostukorviKaupView.paigutuseValik.kuvaPaigutused(null, null);
        partiidServer.getOstukorviPartiid(kaup.id, model.ostukorv.id);
    }

    private void getÜhikudAsync(final Kaup kaup, final Joonkood joonkood)
    {
        if (ühikudServer != null) ühikudServer.setListener(null);
        ühikudServer = getUusLaomeesServer();
        ühikudServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override public void onResult(Object result) {
                ühikudServer = null;
                lõpetaOotamine(ostukorviKaupView.ühikuValik.spinnerÜhikud);
                // The scanned code is passed as the preselection only when it is present and
                // either has a count of 0 or a weight above 0. For example, count 5 with weight 0
                // gives null, while count 0 or weight 1.2 passes the code.
                ostukorviKaupView.ühikuValik.kuvaÜhikud(((ArrayList<Kaubaudchik>) result), (joonkood == null || (!(joonkood.getKogus() == 0) && !(joonkood.getKaal() > 0))) ? null : joonkood);
            }

            @Override public void onError(Exception e) {
                ühikudServer = null;
                lõpetaOotamine(ostukorviKaupView.ühikuValik.spinnerÜhikud);
                exception(e);
            }
        });
        alustaOotamist(ostukorviKaupView.ühikuValik.spinnerÜhikud);
        ostukorviKaupView.ühikuValik.kuvaÜhikud(null, null);
        ühikudServer.getKaubaÜhikud(kaup.id);
    }

    /**
     * Saving shows a blocking wait window instead of a spinner. A successful reply leaves the
     * screen through katkestatud, which goes back just as salvestatud does.
     */
    private void salvestaOstukorviKaupAsync(final OstukorviKaup kaup)
    {
        if (salvestaKaupServer != null) salvestaKaupServer.setListener(null);
        salvestaKaupServer = getUusLaomeesServer();
        salvestaKaupServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override public void onResult(Object result) {
                peidaOotamiseAken();
                katkestatud();
            }
            @Override public void onError(Exception e) {
                peidaOotamiseAken();
                exception(e);
            }
        });
        näitaOotamiseAkent();
        salvestaKaupServer.salvestaOstukorivKaup(kaup, model.joonkood);
    }

    @Override
    public void salvestatud() {
        // Both outcomes leave the screen through the activity's back press.
        getActivity().onBackPressed();
    }

    @Override
    public void katkestatud() {
        getActivity().onBackPressed();
    }

    @Override
    public void salvesta(Kaubaudchik kaubaudchik) {
        // A fresh OstukorviKaup is filled from the model instead of sending the model's own entry,
        // so the unit conversion below does not change what the screen holds.
        OstukorviKaup kaup = new OstukorviKaup();
        kaup.ostukorviID = model.ostukorv.id;
        kaup.kogus = model.ostukorviKaup.kogus;
        if (kaubaudchik != null)
        {
            // The entered quantity is counted in the chosen unit and multiplied by that unit's
            // factor. For example, 3 of a unit with kogus 12 saves 36. With no unit chosen, the
            // quantity is kept as entered.
            kaup.kogus = model.ostukorviKaup.kogus*kaubaudchik.kogus;
        }
        kaup.aadress = model.ostukorviKaup.aadress;
        kaup.kaup = model.ostukorviKaup.kaup;
        kaup.partiiID = model.ostukorviKaup.partiiID;
        if (model.kasHinnaSisestus())
        {
            // A price is sent only when price entry is on; getHind gives 0.0 for unreadable input.
            kaup.hind = this.ostukorviKaupView.getHind();
        }
        // Items that require a reason open the reason picker first, and the save then runs from
        // its callback.
        if (model.ostukorviKaup.kaup.põhjuseValik) {
            kuvaPõhjusteValik(kaup);
        }
        else
            salvestaOstukorviKaupAsync(kaup);
    }

    private void kuvaPõhjusteValik(final OstukorviKaup kaup)
    {
        OstuPuf5hjuseValik ostuPuf5hjuseValik = new OstuPuf5hjuseValik(getContext());
        // The save runs even when no reason is picked (null); in that case ostuPõhjuseID is left
        // unset.
        ostuPuf5hjuseValik.setListener(ostuPõhjus -> {
            if (ostuPõhjus != null)
                kaup.ostuPõhjuseID = ostuPõhjus.id;
            salvestaOstukorviKaupAsync(kaup);
        });
        ostuPuf5hjuseValik.näitaPõhjusteValikut();
    }
}
