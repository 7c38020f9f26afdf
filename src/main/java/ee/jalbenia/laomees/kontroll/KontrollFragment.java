/*
 * Lists the inspection documents for a section and opens one when it is tapped or created from a
 * scan. Arguments are copied into KontrollViewModel, which supplies the section and document id
 * for every load. Each result refreshes both the document list and the filter list. A scan asks
 * the server to create a document from the scanned code; the returned id is passed to a reload,
 * which then opens the matching document. Opening is done by posting to EventBus.
 */
package ee.jalbenia.laomees.kontroll;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.common.dokumendilisad.DokLisadModel;
import ee.jalbenia.laomees.data.Dokument;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaomeesServer;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KontrollFragment extends BaseFragment implements KontrollView.KontrollViewListener {
    KontrollViewModel model = new KontrollViewModel();
    KontrollView kontrollView;
    LaomeesServer dokumendidServer;
    LaomeesServer dokumentServer;

    private static final String PARAM_DOKID = "dokid";
    private static final String PARAM_SEKTSIOON = "sektsioon";

    // fragmendi isendi loomine koos parameetritega
    public static Fragment newInstance(KontrollViewModel mudel) {
        Fragment fragment = new KontrollFragment();
        // With a null model no arguments are set, and onCreate keeps the model's defaults.
        if (mudel != null) {
            Bundle args = new Bundle();
            args.putString(PARAM_DOKID, mudel.paramDokID);
            args.putInt(PARAM_SEKTSIOON, mudel.paramSektsioon);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            model.paramDokID = args.getString(PARAM_DOKID);
            // getInt returns 0 if the section is missing.
            model.paramSektsioon = args.getInt(PARAM_SEKTSIOON);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        kontrollView = new KontrollView(inflater, container);
        kontrollView.bind(model);
        return kontrollView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);

        kontrollView.setListener(this);

        // A null id means no document is opened automatically after the load.
        getDokumendidAsync(null);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        kontrollView.setListener(null);
        if (dokumendidServer != null) {
            dokumendidServer.setListener(null);
        }
        if (dokumentServer != null) {
            dokumentServer.setListener(null);
        }

        super.onStop();
    }

    // EventBus sõnumite kuulamine
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        super.onMessageEvent(event);

        if (event.liik == BusEvent.UUENDA) {
            getDokumendidAsync(null);
        }
    }

    // dokumentide laadimine serverist
    private void getDokumendidAsync(String uueDokID) {
        // The old listener is cleared so that a slower earlier response cannot overwrite a newer
        // list.
        if (dokumendidServer != null) {
            dokumendidServer.setListener(null);
        }

        dokumendidServer = getUusLaomeesServer();
        dokumendidServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object tulemus) {
                ArrayList<Dokument> dokumendid = (ArrayList<Dokument>) tulemus;
                lõpetaOotamine(kontrollView.listDokumendid);

                model.setDokumendid(dokumendid);

                // filter ka uuendamist vajab
                kontrollView.filtridAdapter.bind(model.filtriHaldur.getFiltrid());

                kontrollView.kuvaDokumendid();

                // Every document whose id matches is opened. For example, if creation returns
                // "D7", the reload finds D7 and posts it as KONTROLL_DOKUMENT.
                if (uueDokID != null && dokumendid != null) {
                    for (Dokument dokument : dokumendid) {
                        if (dokument.id.equals(uueDokID)) {
                            valitud(dokument);
                        }
                    }
                }
            }

            @Override
            public void onError(Exception exception) {
                lõpetaOotamine(kontrollView.listDokumendid);
                exception(exception);
            }
        });

        // The busy indicator is ended in either callback.
        alustaOotamist(kontrollView.listDokumendid);

        dokumendidServer.getKontrollDokumendid(model.paramSektsioon, model.paramDokID);
    }

    public boolean onPreSkänn(Joonkood joonkood) {
        // Every scan is consumed and sends a create request with the scanned search code.
        teeDokumentAsync(joonkood.getOtsinguKood());

        return true;
    }

    private void teeDokumentAsync(String ID) {
        if (dokumentServer != null) {
            dokumentServer.setListener(null);
        }

        dokumentServer = getUusLaomeesServer();
        dokumentServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object tulemus) {
                // On success this does not end the busy indicator; the reload started here ends it
                // when its own result or error arrives.
                String uueDokID = (String)tulemus;
                getDokumendidAsync(uueDokID);
            }

            @Override
            public void onError(Exception exception) {
                lõpetaOotamine(kontrollView.listDokumendid);
                exception(exception);
            }
        });

        alustaOotamist(kontrollView.listDokumendid);
        dokumentServer.teeKontrollDokument(ID);
    }

    @Override
    public void valitud(Dokument dokument) {
        // Documents of kind "LISAD" (any letter case) open the attachments screen with a
        // DokLisadModel. Any other kind opens the inspection document itself.
        if (dokument.liik.equalsIgnoreCase("LISAD")) {
            DokLisadModel dokLisadModel = new DokLisadModel(
                    dokument.id,
                    dokument.kirjeldus,
                    dokument.dokInfo
            );
            EventBus.getDefault().post(new BusEvent(BusEvent.DOK_LISAD, dokLisadModel));
        } else {
            EventBus.getDefault().post(new BusEvent(BusEvent.KONTROLL_DOKUMENT, dokument));
        }
    }

}
