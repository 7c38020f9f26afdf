/*
 * Shows the production documents of the chosen kind and turns a row selection or a barcode scan
 * into a TOOTMIS_DOKUMENT event on the EventBus. Three LaomeesServer fields each carry one kind of
 * request: the document list, a scanned document, and the list of kinds. Before each new request
 * the previous server's listener is detached, so a late reply to an older request is dropped.
 * Events arrive only between onStart and onStop, and onStop also clears dokumendidServer so the
 * next onStart reloads the list.
 */
package ee.jalbenia.laomees.tootmine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.controls.LaoObjektiValikDialog;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Liik;
import ee.jalbenia.laomees.data.TootmisDokument;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TootmineFragment extends BaseFragment implements TootmisdokumendidView.TootmisdokumentideListener {
    TootmisdokumendidView dokumendidView;

    LaomeesServer dokumendidServer;
    LaomeesServer dokumentServer;
    LaomeesServer liigidServer;

    String valitudLiikID = null;

    public static Fragment newInstance() {
        return new TootmineFragment();
    }

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup g, Bundle s) {
        dokumendidView = new TootmisdokumendidView(i, g);

        // Creates dokumendidServer here, so the check in onStart skips a second load on the first
        // start.
        uuenda();

        return dokumendidView.getRootView();
    }

    @Override public void onStart() {
        super.onStart();
        // Pairs with unregister in onStop, so scan and refresh events reach the fragment only
        // while it is started.
        EventBus.getDefault().register(this);
        dokumendidView.setListener(this);
        if (dokumendidServer == null) {
            uuenda();
        }
    }

    @Override public void onStop() {
        EventBus.getDefault().unregister(this);

        // Only this server is nulled, which is what makes onStart reload the documents when the
        // fragment comes back.
        if (dokumendidServer != null) {
            dokumendidServer.setListener(null);
            dokumendidServer = null;
        }
        if (dokumentServer != null) {
            dokumentServer.setListener(null);
        }
        if (liigidServer != null) {
            liigidServer.setListener(null);
        }

        dokumendidView.setListener(null);

        super.onStop();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        super.onMessageEvent(event);
        if (event.liik == BusEvent.UUENDA) {
            getDokumendidAsync();
        }
        if (event.liik == BusEvent.SKÄNN) {
            onSkänn((Joonkood) event.data);
        }
    }

    /**
     * No matching object does nothing, one fetches that document at once, and several open a
     * chooser whose pick is fetched the same way.
     */
    private void onSkänn(Joonkood joonkood) {
        ArrayList<LaoObjekt> tootmisobjektid = joonkood.getLaoObjektid(16);

        // kas saab üheselt ühte dokumenti ühte sündmusega sisestada
        if (tootmisobjektid.size() == 1) {
            getDokumentAsync(tootmisobjektid.get(0).ID);
        }

        // kui objekte on rohkem kui üks, kuva valikuna
        if (tootmisobjektid.size() > 1) {
            LaoObjektiValikDialog dialog = new LaoObjektiValikDialog(tootmisobjektid);
            dialog.setLaoObjektiListener(laoObjekt -> getDokumentAsync(laoObjekt.ID));

            dialog.show(getChildFragmentManager(), "tootmisevalik");
        }
    }

    /**
     * Uses its own server, so a new scan lookup detaches only the listener of an earlier scan
     * lookup still running.
     */
    private void getDokumentAsync(String dokID) {
        if (dokumentServer != null) {
            dokumentServer.setListener(null);
        }
        dokumentServer = getUusLaomeesServer();
        dokumentServer.setListener(new LaomeesServer.LaomeesServerListener() {
            // Documents are requested with a null kind and the first whose id matches ignoring
            // case is shown; if none matches, nothing is shown and no error is raised.
            @Override public void onResult(Object data) {
                ArrayList<TootmisDokument> dokumendid = (ArrayList<TootmisDokument>) data;
                if (dokumendid != null) {
                    for (TootmisDokument dokument : dokumendid) {
                        if (dokument.id.equalsIgnoreCase(dokID)) {
                            kuvaTootmisDokument(dokument);
                            break;
                        }
                    }
                }
            }

            @Override public void onError(Exception e) {
                exception(e);
            }
        });
        dokumentServer.getTootmisdokumendid(null);
    }

    public void uuenda() {
        // esimene kord?
        if (dokumendidView.liigiValik.getValitudLiik() == null) {
            getLiigidAsync();
        }

        getDokumendidAsync();
    }

    private void getDokumendidAsync() {
        if (dokumendidServer != null) {
            dokumendidServer.setListener(null);
        }
        dokumendidServer = getUusLaomeesServer();
        dokumendidServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                lõpetaOotamine(dokumendidView.listTootmised);

                ArrayList<TootmisDokument> tootmised = (ArrayList<TootmisDokument>) data;
                dokumendidView.bindDokumendid(tootmised);
            }

            @Override
            public void onError(Exception e) {
                lõpetaOotamine(dokumendidView.listTootmised);
                exception(e);
            }
        });

        // With no kind chosen yet the listener is installed but no request is sent; the list loads
        // once liikMuutus supplies a kind.
        if (valitudLiikID != null) {
            dokumendidServer.getTootmisdokumendid(valitudLiikID);
        }
    }

    private void getLiigidAsync() {
        if (liigidServer != null) {
            liigidServer.setListener(null);
        }
        liigidServer = getUusLaomeesServer();
        liigidServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                dokumendidView.liigiValik.lõpetaOotamine();

                ArrayList<Liik> arr = (ArrayList<Liik>) data;
                dokumendidView.bindLiigid(arr, valitudLiikID);
            }

            @Override
            public void onError(Exception e) {
                dokumendidView.liigiValik.lõpetaOotamine();
                exception(e);
            }
        });

        // The selector's waiting state starts before the request and ends in both onResult and
        // onError.
        dokumendidView.liigiValik.alustaOotamist();
        liigidServer.getTootmisLiigid();
    }

    /**
     * Opening the document is left to whichever subscriber handles TOOTMIS_DOKUMENT.
     */
    public void kuvaTootmisDokument(TootmisDokument dokument) {
        // posti event
        EventBus.getDefault().post(new BusEvent(BusEvent.TOOTMIS_DOKUMENT, dokument));
    }

    @Override
    public void dokumentValitud(TootmisDokument dokument) {
        kuvaTootmisDokument(dokument);
    }

    @Override
    public void liikMuutus(String LiikID) {
        // Stored so that later refresh events reload the same kind.
        valitudLiikID = LiikID;
        getDokumendidAsync();
    }
}
