/*
 * Shows the goods catalogue for one shopping cart as a searchable list that can be filtered by
 * goods group. Each fetch goes through a new LaomeesServer, whose result fills the adapter.
 * Starting a new fetch, or stopping the fragment, detaches the previous listener, so only the
 * latest answer is shown. A row's add button posts an OSTUKORVI_KAUP event. The group button opens
 * KaubagrupidDialog, and its choice sets the filter and fetches again.
 */
package ee.jalbenia.laomees.ostumees;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.controls.OtsinguLahter;
import ee.jalbenia.laomees.data.Kaubagrupp;
import ee.jalbenia.laomees.data.Kaup;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Ostukorv;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class KataloogFragment extends BaseFragment implements KaubagrupidDialog.KaubagruppListener {

    // UI
    RecyclerView cardList;
    KataloogiKaupAdapter adapter;
    OtsinguLahter otsinguLahter;
    Button buttonGrupp;

    // Andmed
    LaomeesServer kaubadServer;

    /**
     * Null means no group filter. The dialog's all-groups choice sets it back to null.
     */
    Kaubagrupp valitudGrupp = null;
    /**
     * Holds the trimmed search text of the last request, used to skip a request when the search
     * has not changed.
     */
    String viimaneOtsing = "";

    Ostukorv ostukorv = null;

    /**
     * The cart is kept only in a field. A fragment the system recreates has no cart, so no
     * catalogue loads and the group button does nothing.
     */
    public static Fragment newInstance(final Ostukorv ostukorv) {
        KataloogFragment fragment = new KataloogFragment();
        fragment.ostukorv = ostukorv;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_kataloog, container, false);

        // UI välja otsida
        // RecyclerView ühe kolonniga
        cardList = view.findViewById(R.id.cardList);
        cardList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(inflater.getContext());
        llm.setOrientation(RecyclerView.VERTICAL);
        cardList.setLayoutManager(llm);
        adapter = new KataloogiKaupAdapter();
        // The event carries a new OstukorviKaupViewModel built from this cart, the tapped goods
        // item and null.
        adapter.setListener(kaup -> EventBus.getDefault().post(new BusEvent(BusEvent.OSTUKORVI_KAUP, new OstukorviKaupViewModel(ostukorv, kaup, null))));
        cardList.setAdapter(adapter);

        // Kaubagrupi filter
        buttonGrupp = view.findViewById(R.id.buttonGrupp);
        buttonGrupp.setOnClickListener(view12 -> {
            if (ostukorv == null)
                return;
            KaubagrupidDialog dialog = new KaubagrupidDialog(KataloogFragment.this, ostukorv.id);
            dialog.show(getChildFragmentManager(), null);
        });

        // Otsing
        otsinguLahter = view.findViewById(R.id.otsinguLahter);
        otsinguLahter.setListener(otsing -> {
            // Sends a request only when the text differs from the last search sent.
            if (otsing.compareTo(viimaneOtsing) != 0)
                getKaubadAsync();
        });

        // Laadi andmed
        kuvaKaubagrupp();
        if (ostukorv != null)
            getKaubadAsync();

        return view;
    }

    /**
     * After the listener is detached, a result that arrives after stop updates nothing.
     */
    @Override
    public void onStop() {
        if (kaubadServer != null)
            kaubadServer.setListener(null);
        super.onStop();
    }

    /**
     * The previous request's listener is removed first, so a slower earlier answer cannot
     * overwrite the newer one. viimaneOtsing is saved before the request goes out, so later search
     * events compare against what was actually sent.
     */
    private void getKaubadAsync() {
        if (kaubadServer != null)
            kaubadServer.setListener(null);

        kaubadServer = getUusLaomeesServer();
        kaubadServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                lõpetaOotamine(cardList);
                adapter.bind((ArrayList<Kaup>) result);
            }

            @Override
            public void onError(Exception e) {
                lõpetaOotamine(cardList);
                exception(e);
            }
        });

        alustaOotamist(cardList);
        viimaneOtsing = otsinguLahter.getOtsing().trim();
        kaubadServer.getKataloogiKaubad(null, valitudGrupp != null ? valitudGrupp.grupp : null, viimaneOtsing, ostukorv);
    }

    /**
     * Shows the chosen group's text, or the all-groups label when no group is chosen.
     */
    private void kuvaKaubagrupp() {
        if (valitudGrupp != null)
            buttonGrupp.setText(valitudGrupp.toString());
        else
            buttonGrupp.setText(valitudGrupp != null ? valitudGrupp.toString() : getString(R.string.kõikGrupid));
    }

    /**
     * Null comes from the dialog's all-groups button and clears the filter.
     */
    @Override
    public void kaubagruppValitud(Kaubagrupp kaubagrupp) {
        valitudGrupp = kaubagrupp;
        kuvaKaubagrupp();
        getKaubadAsync();
    }

}
