/*
 * Lists the readings of one inventory document and lets the user delete them or drop filters.
 * newInstance packs the document and an optional batch/address filter into arguments; onCreate
 * rebuilds the model from them before onCreateView binds the view. onStart registers for bus
 * events and loads readings; an UUENDA event, a removed filter and a finished delete all reload.
 * Each request replaces the previous server object and detaches its listener, so only the newest
 * response updates the view, and onStop detaches them all.
 */
package ee.jalbenia.laomees.inventeerimine.inv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.common.LaoObjektiFiltriAbi;
import ee.jalbenia.laomees.data.InventuuriDokumendiRida;
import ee.jalbenia.laomees.data.InventuuriDokument;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * inventeerimisdokumendi lugemiste kuvamine ja kustutamine
 */
public class InventuuriLugemisedFragement extends BaseFragment implements InventuuriLugemisedView.InventuuriLugemisedViewListener {

    /**
     * Filled in onCreate before onCreateView binds it, so the view shows the document name and
     * filters from the first draw.
     */
    InventuuriLugemisedModel model = new InventuuriLugemisedModel();
    InventuuriLugemisedView inventuuriLugemisedView;
    LaomeesServer lugemisedServer;
    LaomeesServer kustutaServer;
    public static final String PARAM_DOKID = "dokid";
    public static final String PARAM_DOK_NIMETUS = "doknimetus";
    public static final String PARAM_FILTER_PARTII_ID = "filterpartiiid";
    public static final String PARAM_FILTER_PARTII_INFO = "filterpartiiinfo";
    public static final String PARAM_FILTER_AADRESS = "filteraadress";


    public static Fragment newInstance(InventuuriLugemisedModel model) {
        InventuuriLugemisedFragement fragment = new InventuuriLugemisedFragement();

        Bundle args = new Bundle();
        args.putString(PARAM_DOKID, model.dokument.id);
        args.putString(PARAM_DOK_NIMETUS, model.dokument.nimetus);
        // Filter keys are written only when filterParam is set; onCreate uses the presence of the
        // batch key to decide whether to build filters.
        if(model.filterParam != null) {
            args.putString(PARAM_FILTER_PARTII_ID, model.filterParam.partiiID);
            args.putString(PARAM_FILTER_PARTII_INFO, model.filterParam.partiiInfo);
            args.putString(PARAM_FILTER_AADRESS, model.filterParam.aadress);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        if(arguments != null) {
            InventuuriDokument dok = new InventuuriDokument();
            dok.id = arguments.getString(PARAM_DOKID);
            dok.nimetus = arguments.getString(PARAM_DOK_NIMETUS);
            model.dokument = dok;
            // Tests for the key, not its value, so a filterParam with a null batch ID still
            // produces both filters.
            if(arguments.containsKey(PARAM_FILTER_PARTII_ID)) {
                // filtrid partii ja aadressi järgi
                model.filtrid.clear();
                model.filtrid.add(new LaoObjekt(8,
                        arguments.getString(PARAM_FILTER_PARTII_ID),
                        arguments.getString(PARAM_FILTER_PARTII_INFO) ));
                model.filtrid.add(new LaoObjekt(2,
                        arguments.getString(PARAM_FILTER_AADRESS)));
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        this.inventuuriLugemisedView = new InventuuriLugemisedView(inflater, container);
        inventuuriLugemisedView.bind(model);
        return this.inventuuriLugemisedView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so reload events and view callbacks are
        // handled only while the fragment is started.
        EventBus.getDefault().register(this);// for subscribing events
        inventuuriLugemisedView.setListener(this);
        // Readings are reloaded on every start, so returning to the screen shows current data.
        getLugemisedAsync();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);// for unregistering events
        // Detaching listeners means a response arriving after stop no longer touches the view.
        if(this.lugemisedServer != null) { this.lugemisedServer.setListener(null); }
        if(this.kustutaServer != null) { this.kustutaServer.setListener(null); }
        inventuuriLugemisedView.setListener(null);
        super.onStop();
    }

    /**
     * sündmused eventbusist
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onMessageEvent(BusEvent event) {
        super.onMessageEvent(event);
        switch (event.liik) {
            case BusEvent.UUENDA:
                getLugemisedAsync();
                break;
        }
    }

    // lugemiste laadimine serverist

    private void getLugemisedAsync() {
        // Detaching the earlier request's listener drops its late result, so a slow older response
        // cannot overwrite a newer list.
        if(this.lugemisedServer != null) { this.lugemisedServer.setListener(null); }
        this.lugemisedServer = getUusLaomeesServer();
        this.lugemisedServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                // The list's wait indicator is cleared on both success and error.
                lõpetaOotamine(inventuuriLugemisedView.listLugemised);
                // setRead refills the model's existing list in place; a null result leaves it
                // empty.
                model.setRead((ArrayList<InventuuriDokumendiRida>) result);
                inventuuriLugemisedView.kuvaRead();
            }
            @Override
            public void onError(Exception error) {
                lõpetaOotamine(inventuuriLugemisedView.listLugemised);
                exception(error);
            }
        });
        alustaOotamist(inventuuriLugemisedView.listLugemised);
        // A removed filter yields null here, so the server receives null for that criterion.
        LaoObjekt partiiFilter = LaoObjektiFiltriAbi.getFilter(8, model.filtrid);
        LaoObjekt aadressFilter = LaoObjektiFiltriAbi.getFilter(2, model.filtrid);

        this.lugemisedServer.getInventuuriDokumendiLugemised(model.dokument.id
                , partiiFilter != null? partiiFilter.ID : null
                , aadressFilter != null? aadressFilter.ID : null
        );
    }

    // lugemise kustutamise

    @Override
    public void kustutaLugemine(InventuuriDokumendiRida rida) {
        // The confirmation shows the row name and counted quantity; deletion starts only if the
        // user confirms.
        Util.küsiKinnitust(rida.nimetus + " " + Util.numberKogusFormat.format(rida.kogusLoetud)
                        + "\r\n\r\n" + getString(R.string.kasKustutada),
                getString(R.string.kustuta),
                () -> kustutaLugemineAsync(rida));
    }

    @Override
    public void filterRemove(LaoObjekt l) {
        // After removal the chips are redrawn and the list is fetched again with the remaining
        // filters.
        model.filtrid.remove(l);
        inventuuriLugemisedView.kuvaFiltrid();
        getLugemisedAsync();
    }

    private void kustutaLugemineAsync(InventuuriDokumendiRida rida) {
        if(this.kustutaServer != null) { this.kustutaServer.setListener(null); }
        // A new delete request detaches the listener of any earlier one.
        this.kustutaServer = getUusLaomeesServer();
        this.kustutaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                // On success the list is reloaded from the server rather than edited locally.
                peidaOotamiseAken();
                getLugemisedAsync();
            }

            @Override
            public void onError(Exception error) {
                peidaOotamiseAken();
                exception(error);
            }
        });
        näitaOotamiseAkent();
        kustutaServer.kustutaInventuuriLugemine(rida.id);
    }
}
