/*
 * Runs the stock-count entry screen for one placement. It builds a model from the given placement
 * and initial quantity, binds the model to the view, and fetches the unit list, plus the lot list
 * when the placement has no lot. Saving goes through a server request, and then the screen is
 * left. Each server request is kept in its own field, so a newer request or onStop can detach the
 * old reply. onStop and onStart together re-request lists that were still loading. Barcode scans
 * arrive over EventBus only between onStart and onStop.
 */
package ee.jalbenia.laomees.laoseis;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.controls.Kuupue4evaValik;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Paigutus;
import ee.jalbenia.laomees.data.Partii;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LaoseisuSisestusFragment extends BaseFragment implements LaoseisuSisestusView.LaoseisuSisestuseListener {
    private LaoseisuSisestusView sisestusView;
    private LaoseisuSisestusModel model;
    /**
     * Each field holds the request in flight of its kind. The unit and lot callbacks reset their
     * field to null, so for those two a non-null value means a reply is still pending.
     */
    LaomeesServer salvestaServer;
    LaomeesServer ühikudServer;
    LaomeesServer partiidServer;
    /**
     * Set in onStop when a unit or lot reply was still pending, and consumed in the next onStart.
     */
    boolean laadiStartis;

    public LaoseisuSisestusFragment() {
    }

    public LaoseisuSisestusFragment(Paigutus paigutus, double kogus) {
        // The model copies the placement, so edits made on this screen do not change the caller's
        // object.
        model = new LaoseisuSisestusModel(paigutus, kogus);
    }

    public static Fragment newInstance(Paigutus paigutus, double kogus) {
        return new LaoseisuSisestusFragment(paigutus, kogus);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        sisestusView = new LaoseisuSisestusView(inflater, container);
        sisestusView.bindModel(model);
        // Units are always requested. Lots are requested only when the placement has no lot ID,
        // which is when the view shows the lot picker.
        getÜhikudAsync();
        if (model.kasPartiiValik())
            getPartiidAsync();
        return sisestusView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because registration is tied to start and stop, scans made while the fragment is stopped
        // never reach onSkänn.
        EventBus.getDefault().register(this);
        sisestusView.setListener(this);
        // Lists whose reply was dropped while stopped are asked for again.
        if (laadiStartis) {
            // Reset before reloading, so a later stop only counts requests made from here on.
            laadiStartis = false;
            // These fields are still non-null because onStop detached the callbacks that would
            // have cleared them.
            if (ühikudServer != null)
                getÜhikudAsync();
            if (partiidServer != null)
                getPartiidAsync();
        }
    }

    @Override
    public void onStop() {
        // Clearing the listeners means replies that arrive after stop never touch the view. A list
        // still loading is loaded again in onStart.
        laadiStartis = ühikudServer != null || partiidServer != null;
        EventBus.getDefault().unregister(this);
        sisestusView.setListener(null);
        if (ühikudServer != null)
            ühikudServer.setListener(null);
        if (partiidServer != null)
            partiidServer.setListener(null);
        if (salvestaServer != null)
            salvestaServer.setListener(null);
        super.onStop();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        // 4 = joonkood skännitud
        if (event.liik == BusEvent.SKÄNN) {
            onSkänn((Joonkood) event.data);
        }
    }

    private void getÜhikudAsync() {
        // Detaching the previous listener stops an older, slower reply from overwriting the units
        // after this newer request.
        if (ühikudServer != null)
            ühikudServer.setListener(null);
        ühikudServer = getUusLaomeesServer();
        ühikudServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                // Clearing the field marks no pending request, so onStop will not schedule a
                // reload.
                ühikudServer = null;
                lõpetaOotamine(sisestusView.spinnerKaubaÜhikud);
                // A reply that is not a list still ends the spinner's waiting state but leaves the
                // current units as they are.
                if (data != null && data instanceof ArrayList) {
                    // The list is replaced in place because the view holds this same model object
                    // and kuvaÜhikud reads from it.
                    model.kaubaÜhikud.clear();
                    model.kaubaÜhikud.addAll((ArrayList<Kaubaudchik>) data);
                    sisestusView.kuvaÜhikud();
                }
            }

            @Override
            public void onError(Exception err) {
                ühikudServer = null;
                lõpetaOotamine(sisestusView.spinnerKaubaÜhikud);
                exception(err);
            }
        });

        alustaOotamist(sisestusView.spinnerKaubaÜhikud);
        ühikudServer.getKaubaÜhikud(model.paigutus.kaubaID);
    }

    private void getPartiidAsync() {
        if (partiidServer != null)
            partiidServer.setListener(null);
        partiidServer = getUusLaomeesServer();
        partiidServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                partiidServer = null;
                sisestusView.partiiValik.lõpetaOotamine();
                if (data != null && data instanceof ArrayList) {
                    model.partiid.clear();
                    model.partiid.addAll((ArrayList<Partii>) data);
                    // A placeholder entry with an empty id goes at index 0. The view refuses a lot
                    // with an empty id when saving, so choosing it blocks the save until a real
                    // lot is picked.
                    model.partiid.add(0, new Partii("", getContext().getString(R.string.puudub), "", ""));
                    sisestusView.kuvaPartiid();
                }
            }

            @Override
            public void onError(Exception err) {
                partiidServer = null;
                sisestusView.partiiValik.lõpetaOotamine();
                exception(err);
            }
        });

        sisestusView.partiiValik.alustaOotamist();
        partiidServer.getPartiid(model.paigutus.kaubaID, null, null);
    }

    private void salvestaAsync(Paigutus paigutus, String lisaInfo) {
        // Only the latest save reports back. The waiting dialog stays shown until a result or an
        // error arrives.
        if (salvestaServer != null)
            salvestaServer.setListener(null);
        salvestaServer = getUusLaomeesServer();
        salvestaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                peidaOotamiseAken();
                toast(getString(R.string.salvestatud));
                // On success the keyboard is hidden and the activity's back handling runs, which
                // leaves this screen.
                salvestatud();
            }

            @Override
            public void onError(Exception err) {
                peidaOotamiseAken();
                exception(err);
            }
        });

        näitaOotamiseAkent();
        salvestaServer.salvestaLaoseis(paigutus, lisaInfo);
    }

    private void salvestatud() {
        // The keyboard is hidden using the quantity field's window token before going back.
        Util.peidaKlaviatuur(sisestusView.editKogus.getWindowToken(), getActivity());
        getActivity().onBackPressed();
    }

    @Override
    public void katkestatud() {
        Util.peidaKlaviatuur(sisestusView.editKogus.getWindowToken(), getActivity());
        getActivity().onBackPressed();
    }


    @Override
    public void uusAlusedkood(Paigutus paigutus) {
        // The dialog gets the lot ID, the address and the quantity already converted to base units
        // by the view.
        AlusekoodiDialog alusekoodiDialog = new AlusekoodiDialog(paigutus.partiiID, paigutus.aadress, paigutus.kogus);
        alusekoodiDialog.show(getChildFragmentManager(), "alusekood");
    }

    @Override
    public void salvesta(Paigutus paigutus, String lisaInfo) {
        salvestaAsync(paigutus, lisaInfo);
    }

    @Override
    public void laoseisuKanne(Paigutus paigutus) {
        // The expiry date is cleared only on this fresh Paigutus built by the view, so the model's
        // date is unchanged.
        paigutus.aegumisKpv = "";
        LaoseisuKanneDialog laoseisuKanneDialog = new LaoseisuKanneDialog(paigutus);
        // When the dialog reports back, the screen is left the same way as after a successful
        // save.
        laoseisuKanneDialog.setListener(() -> salvestatud());
        laoseisuKanneDialog.show(getChildFragmentManager(), "kanne");
    }

    @Override
    public void kpvValik() {
        // The picker opens on today unless the stored expiry date parses, in which case it opens
        // on that date.
        Calendar calendar = Calendar.getInstance();
        Date kpv = Util.parseKpv(model.paigutus.aegumisKpv);
        if (kpv != null)
            calendar.setTime(kpv);
        Kuupue4evaValik valik = new Kuupue4evaValik();
        valik.setListener(new Kuupue4evaValik.Kuupue4evaValikListener() {
            @Override
            public void valitud(Date date) {
                // The date is stored as two-digit day, two-digit month and four-digit year
                // separated by dots, and the label is refreshed.
                model.paigutus.aegumisKpv = DateFormat.format("dd.MM.yyyy", date).toString();
                sisestusView.kuvaAegumisKpv();
            }

            @Override
            public void katkesta() {
            }
        });
        valik.näitaKpvValikut(getContext(), getChildFragmentManager(), calendar);
    }

    // Joonkoodiskänneri tulemus
    public void onSkänn(Joonkood joonkood) {
        // The scan is stored before the null check, so a null scan also clears the previous one.
        // kuvaÜhikud later uses it to pick a matching unit.
        model.joonkood = joonkood;
        if (joonkood == null)
            return;
        // A scale barcode only fills the quantity field. That edit fires the view's text watcher,
        // which re-checks the buttons.
        if (joonkood.kasKaaluAparaadiltSkännitudKogus()) {
            sisestusView.editKogus.setText(Util.numberKogusFormat.format(joonkood.päringuVäärtused.kogus));
            return;
        }
        // A scanned lot is applied only when the object from getLaoObjekt(1) is this placement's
        // product and the lot picker is visible.
        LaoObjekt lo = joonkood.getLaoObjekt(1);
        if (lo != null && lo.ID.equals(model.paigutus.kaubaID) && sisestusView.partiiValik.getVisibility() == View.VISIBLE)
            sisestusView.partiiValik.setSkännitudPartii(joonkood);
    }
}
