/*
 * Shows the contents of the current basket and handles cancelling, finishing, deleting items and
 * opening attachments, acting as the listener for OstukorviSisuView. The basket lives in the
 * ostukorv field. In offline mode (kasOffline) it is edited only in memory. Otherwise each kind of
 * action uses its own LaomeesServer instance, and the view is rebound from the reply. Each
 * asynchronous method first detaches the listener of its previous request of that kind, so only
 * the newest one updates the screen, and onStop detaches them all. Finishing or cancelling ends in
 * tühistaOstukorvOffline, which empties the basket and goes back.
 */
package ee.jalbenia.laomees.ostumees;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.Olekud;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.common.dokumendilisad.DokLisadModel;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Ostukorv;
import ee.jalbenia.laomees.data.OstukorviKaup;
import ee.jalbenia.laomees.data.ServeriVastus;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class OstukorviSisuFragment extends BaseFragment implements OstukorviSisuView.OstukorviSisuViewListener {
    /**
     * newInstance replaces this basket, and it is reset to a new empty basket after finishing or
     * cancelling.
     */
    Ostukorv ostukorv = new Ostukorv();
    OstukorviSisuView ostukorviSisuView;
    LaomeesServer ostukorviKaubadServer;
    LaomeesServer kustutaKaupServer;
    LaomeesServer lõpetamineServer;
    LaomeesServer tühistamineServer;
    LaomeesServer dokLisadServer;

    public static Fragment newInstance(Ostukorv ostukorv) {
        OstukorviSisuFragment ostukorviSisuFragment = new OstukorviSisuFragment();
        ostukorviSisuFragment.ostukorv = ostukorv;
        // Olekud.dokID is a shared static. It is updated only for a basket with a non-empty id, so
        // any other basket leaves the previous value in place.
        if (ostukorv != null && ostukorv.id.length() > 0)
            Olekud.dokID = ostukorv.id;
        return ostukorviSisuFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ostukorviSisuView = new OstukorviSisuView(inflater, container);
        // Nothing is loaded unless Seaded.kasOstukorv() is true. Offline, the in-memory items are
        // shown directly; online, they are fetched by the basket id.
        if (Seaded.kasOstukorv()) {
            if (kasOffline()) {
                kuvaOstukorv();
            } else {
                getOstukorviKaubadAsync();
            }
        }
        return ostukorviSisuView.getRootView();

    }

    private void kuvaMaksmiseDialog() {
        OstukorviMaksmineDialog ostukorviMaksmineDialog = new OstukorviMaksmineDialog(ostukorv.id);
        ostukorviMaksmineDialog.setListener(makseliik -> {
            // The payment code from the dialog is stored on the basket object before that same
            // object is passed to lõpetaOstukorv.
            ostukorv.makseliik = makseliik;
            lõpetaOstukorvAsync();
        });
        ostukorviMaksmineDialog.show(getChildFragmentManager(), OstukorviMaksmineDialog.TAG);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The bus registration and the view listener are attached here and removed in onStop, so
        // events and button presses are handled only while the fragment is started.
        EventBus.getDefault().register(this);
        ostukorviSisuView.setListener(this);

        // Attachments are queried again on every start to decide whether buttonDokLisad is shown.
        getDokLisadAsync();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        ostukorviSisuView.setListener(null);
        if (ostukorviKaubadServer != null)
            ostukorviKaubadServer.setListener(null);
        if (kustutaKaupServer != null)
            kustutaKaupServer.setListener(null);
        if (lõpetamineServer != null)
            lõpetamineServer.setListener(null);
        if (tühistamineServer != null)
            tühistamineServer.setListener(null);
        if (dokLisadServer != null)
            dokLisadServer.setListener(null);
        super.onStop();
    }

    public boolean kasOffline() {
        // Offline means a logged-in user whose ostumees value is 2. When no user is set, the
        // fragment is treated as online.
        return Seaded.kasutaja != null && Seaded.kasutaja.ostumees == 2;
    }

    public void kuvaOstukorv() {
        ostukorviSisuView.bind(ostukorv);
    }

    private void lõpetaOstukorvAsync() {

        if (lõpetamineServer != null)
            lõpetamineServer.setListener(null);

        lõpetamineServer = getUusLaomeesServer();

        lõpetamineServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                peidaOotamiseAken();
                // A finished basket is cleared locally in the same way as a cancelled one.
                tühistaOstukorvOffline();
            }

            @Override
            public void onError(Exception e) {
                peidaOotamiseAken();
                exception(e);
            }
        });

        näitaOotamiseAkent();

        lõpetamineServer.lõpetaOstukorv(ostukorv);
    }


    private void tühistaOstukorvOffline() {
        ostukorv = new Ostukorv();
        kuvaOstukorv();
        // In OstumeesActivity this pops the back stack, or asks to exit when at most one entry
        // remains.
        getActivity().onBackPressed();
    }

    private void tühistaOstukorvAsync() {

        if (tühistamineServer != null)
            tühistamineServer.setListener(null);

        tühistamineServer = getUusLaomeesServer();

        tühistamineServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                peidaOotamiseAken();
                tühistaOstukorvOffline();
            }

            @Override
            public void onError(Exception e) {
                peidaOotamiseAken();
                exception(e);
            }
        });

        näitaOotamiseAkent();

        tühistamineServer.tühistaOstukorv(ostukorv.id);
    }

    public void getOstukorviKaubadAsync() {
        if (ostukorviKaubadServer != null)
            ostukorviKaubadServer.setListener(null);

        ostukorviKaubadServer = getUusLaomeesServer();

        ostukorviKaubadServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                lõpetaOotamine(ostukorviSisuView.cardList);
                ServeriVastus serveriVastus = (ServeriVastus) result;
                // A reply without andmed clears the existing list instead of replacing it, so the
                // view shows no items and a total of 0.
                if (serveriVastus.andmed != null) {
                    ostukorv.ostukorviKaubad = (ArrayList<OstukorviKaup>) serveriVastus.andmed;
                } else {
                    ostukorv.ostukorviKaubad.clear();
                }
                kuvaOstukorv();
            }

            @Override
            public void onError(Exception e) {
                lõpetaOotamine(ostukorviSisuView.cardList);
                exception(e);
            }
        });

        alustaOotamist(ostukorviSisuView.cardList);

        ostukorviKaubadServer.getOstukorviKaubad(ostukorv.id);
    }

    public void kustutaOstukorviKaupAsync(OstukorviKaup ostukorviKaup) {
        if (kustutaKaupServer != null)
            kustutaKaupServer.setListener(null);

        kustutaKaupServer = getUusLaomeesServer();

        kustutaKaupServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                peidaOotamiseAken();
                // After a delete on the server, the whole item list is reloaded rather than the
                // item being removed locally.
                getOstukorviKaubadAsync();
            }

            @Override
            public void onError(Exception e) {
                peidaOotamiseAken();
                exception(e);
            }
        });

        näitaOotamiseAkent();

        kustutaKaupServer.kustutaOstukorivKaup(ostukorviKaup);
    }

    private void getDokLisadAsync() {
        if (dokLisadServer != null)
            dokLisadServer.setListener(null);

        dokLisadServer = getUusLaomeesServer();

        dokLisadServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                ArrayList dokLisadList = (ArrayList) result;
                // The button is shown only when at least one attachment exists. On error it keeps
                // its current visibility, and the view starts it as GONE.
                ostukorviSisuView.buttonDokLisad.setVisibility((dokLisadList != null && dokLisadList.size() > 0) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(Exception e) {
            }
        });

        dokLisadServer.getDokLisad(ostukorv.id, false);
    }

    @Override
    public void tühista() {
        // Asks for confirmation first. Offline, the basket is only emptied; online, the server is
        // asked to cancel it by id.
        Util.küsiKinnitust(getString(R.string.kasKustutadaKõik), getString(R.string.kustuta), () -> {
            if (kasOffline()) {
                tühistaOstukorvOffline();

            } else {
                tühistaOstukorvAsync();
            }
        });
    }

    @Override
    public void lõpeta() {
        // The note is read before the confirmation, so the trimmed text is already on the basket
        // whichever finishing path follows.
        ostukorv.lisainfo = ostukorviSisuView.editLisainfo.getText().toString().trim();
        Util.küsiKinnitust(getString(R.string.teade_lõpetamiseKinnitus), getString(R.string.jah), () -> {
            // When Seaded.admin.ostukorv_makseliik is set, the payment dialog runs first and
            // finishing happens from its callback. Otherwise the basket is finished straight away.
            if (Seaded.admin.ostukorv_makseliik) {
                kuvaMaksmiseDialog();
            } else {
                lõpetaOstukorvAsync();
            }
        });
    }

    @Override
    public void kustuta(OstukorviKaup ostukorviKaup) {
        Util.küsiKinnitust(getContext(), ostukorviKaup.kaup.nimetus + "\r\n\r\n" + getString(R.string.kasKustutada), getString(R.string.kustuta), () -> {
            if (kasOffline()) {
                // Offline removal is purely local. Rebinding the view recomputes the total.
                ostukorv.ostukorviKaubad.remove(ostukorviKaup);
                ostukorviSisuView.bind(ostukorv);
            } else {
                kustutaOstukorviKaupAsync(ostukorviKaup);
            }
        } );
    }

    @Override
    public void dokLisad() {
        // The model carries the basket id and kirjeldus and is posted on the default EventBus for
        // whichever subscriber handles DOK_LISAD.
        DokLisadModel dokLisadModel = new DokLisadModel(ostukorv.id, ostukorv.kirjeldus, "");
        EventBus.getDefault().post(new BusEvent(BusEvent.DOK_LISAD, dokLisadModel));
    }
}
