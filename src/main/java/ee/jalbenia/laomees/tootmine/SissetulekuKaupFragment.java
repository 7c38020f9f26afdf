/*
 * Shows one incoming-goods production row and saves it. onStart hands the document and row to the
 * view, becomes its listener and starts two requests: one for the goods units and one for the
 * goods record, whose first entry sets the row's batch accounting. Each request keeps its own
 * LaomeesServer field, and the previous server's listener is detached before a new one is made, so
 * only the latest answer reaches the view. onStop detaches all three listeners and the view
 * listener. Saving copies the view model's row, shows a wait window and closes the screen on
 * success.
 */
package ee.jalbenia.laomees.tootmine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.controls.TaaraKaaluDialog;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaup;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.ServeriVastus;
import ee.jalbenia.laomees.data.TootmisRida;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SissetulekuKaupFragment extends BaseFragment implements SissetulekuKaupView.SissetulekuKaupViewListener
{

    SissetulekuKaupView kaupView;
    TootmisRida rida;
    Joonkood joonkood;
    LaomeesServer kaupServer;
    LaomeesServer ühikudServer;
    LaomeesServer salvestaServer;

    /**
     * Used when the system recreates the screen. MainActivity then clears the restored screens in
     * onCreate, before a view is made.
     */
    public SissetulekuKaupFragment()
    {
    }

    public SissetulekuKaupFragment(TootmisRida rida, Joonkood joonkood)
    {
        this.rida = rida;
        this.joonkood = joonkood;
    }


    public static Fragment newInstance(TootmisRida rida, Joonkood joonkood)
    {
        return new SissetulekuKaupFragment(rida, joonkood);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        kaupView = new SissetulekuKaupView(inflater, container);
        // The view gets the parent's fragment manager, while the tare dialog in kuvaKaalutaara
        // uses the child manager.
        kaupView.fragmentManager = getParentFragmentManager();

        return kaupView.getRootView();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The document and row are given to the view before the requests, which read
        // kaupView.model.sissetulekuRida and model.dokument.
        kaupView.setDokument(rida.dokument);
        kaupView.kuvaRida(rida.getSissetulekuRida(), joonkood);
        kaupView.setListener(this);
        // Both requests run on every start, so returning to the screen reloads the units and the
        // batch accounting.
        getÜhikudAsync();
        getKaupAsync();
    }

    @Override
    public void onStop()
    {
        if (ühikudServer != null) ühikudServer.setListener(null);
        if (kaupServer != null) kaupServer.setListener(null);
        // The save listener is also detached here, so a save that finishes after onStop gets no
        // handling from this fragment.
        if (salvestaServer != null) salvestaServer.setListener(null);

        kaupView.setListener(null);
        super.onStop();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event)
    {
        if (event.liik == BusEvent.SKÄNN) kaupView.onSkänn(joonkood);
    }

    public boolean onPreSkänn(Joonkood kood)
    {
        // Scan pre-handling is left to the view, and its boolean is returned unchanged.
        return kaupView.onPreSkänn(kood);
    }

    public void getÜhikudAsync()
    {
        if (ühikudServer != null) ühikudServer.setListener(null);
        ühikudServer = getUusLaomeesServer();
        ühikudServer.setListener(new LaomeesServer.LaomeesServerListener()
        {
            @Override
            public void onResult(Object result)
            {
                lõpetaOotamine(kaupView.spinnerKaubaÜhikud);
                kaupView.model.setÜhikud((ArrayList) result);
                kaupView.kuvaReaKaubaÜhikud();
            }

            @Override
            public void onError(Exception e)
            {
                lõpetaOotamine(kaupView.spinnerKaubaÜhikud);
                exception(e);
            }
        });
        // Without a row no request is sent and the units are set to an empty list; the listener
        // set above then stays unused.
        if (kaupView.model.sissetulekuRida == null) kaupView.model.setÜhikud(new ArrayList<>());
        else
        {
            alustaOotamist(kaupView.spinnerKaubaÜhikud);
            ühikudServer.getKaubaÜhikud(kaupView.model.sissetulekuRida.kaubaID, kaupView.model.dokument.id, kaupView.model.sissetulekuRida.id);
        }
    }

    public void getKaupAsync()
    {
        if (kaupServer != null) kaupServer.setListener(null);
        kaupServer = getUusLaomeesServer();
        kaupServer.setListener(new LaomeesServer.LaomeesServerListener()
        {
            @Override
            public void onResult(Object result)
            {
                ArrayList<Kaup> kaubad = (ArrayList<Kaup>) result;
                // Only the first goods entry is used. With a null or empty list the row's batch
                // accounting keeps its value, and the view is still refreshed.
                if (kaubad != null && kaubad.size() > 0) kaupView.model.sissetulekuRida.partiiArvestus = kaubad.get(0).partiiarvestus;
                kaupView.kuvaPartiiarvestus();
            }

            @Override
            public void onError(Exception e)
            {
                exception(e);
            }
        });

        // Without a row nothing is requested and the batch accounting is not shown.
        if (kaupView.model.sissetulekuRida != null) kaupServer.getKaubad(kaupView.model.sissetulekuRida.kaubaID, null);
    }

    private void salvestaTootmisRidaAsync(TootmisRida rida)
    {
        if (salvestaServer != null) salvestaServer.setListener(null);
        salvestaServer = getUusLaomeesServer();
        salvestaServer.setListener(new LaomeesServer.LaomeesServerListener()
        {
            @Override
            public void onResult(Object result)
            {
                peidaOotamiseAken();
                ServeriVastus serverivastus = (ServeriVastus) result;
                // The server text is shown only when it is non-empty, and then katkesta closes the
                // screen.
                if (serverivastus.tekst.length() > 0) teade(serverivastus.tekst);
                katkesta();
            }

            @Override
            public void onError(Exception e)
            {
                peidaOotamiseAken();
                exception(e);
            }
        });

        näitaOotamiseAkent();
        salvestaServer.salvestaTootmisRida(rida);
    }

    @Override
    public void salvesta(SissetulekuKaupViewModel model, boolean kasCallback)
    {
        // Only model.sissetulekuRida is copied into the saved row, with this row's document id set
        // on it.
        TootmisRida salvestamisRida = new TootmisRida(model.sissetulekuRida);
        salvestamisRida.dokID = this.rida.dokID;
        salvestaTootmisRidaAsync(salvestamisRida);
    }

    @Override
    public void katkesta()
    {
        Util.peidaKlaviatuur(kaupView.getRootView().getWindowToken(), getContext());
        getActivity().onBackPressed();
    }

    @Override
    public boolean kuvaKaalutaara(double kaal, String kaalutaara)
    {
        // Returns true when the tare dialog was opened, which happens for either of the two user
        // checks; the selected list goes to kaalutaaraValitud, and false means no dialog was
        // shown.
        if (Seaded.kasutaja.kasBambona() || Seaded.kasutaja.kasFrank())
        {
            new TaaraKaaluDialog(kaal, kaalutaara, rida.dokID, null, (dialog, list) ->
            {
                kaupView.kaalutaaraValitud(list);
            }).show(getChildFragmentManager(), "kaalutaara");
            return true;
        } else return false;
    }

}
