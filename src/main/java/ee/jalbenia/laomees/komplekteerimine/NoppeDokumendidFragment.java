/*
 * Fragment that fetches NoppeDokument lists from the server, filtered by model.filterOlek and
 * model.filterLadu, and hands them to NoppeDokumendidView. It reacts to bus events: a scan opens
 * the matching document, and a refresh reloads the list. Opening a document is not done here; it
 * is posted as NOPPEDOKUMENDI_AVAMINE. Marking a document sends noppimiseAlustamine and then
 * reloads. Each of the two LaomeesServer fields detaches its previous listener before a new
 * request. The laadimine flags let onStart redo a load that onStop cut off.
 */
package ee.jalbenia.laomees.komplekteerimine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.NoppeDokument;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NoppeDokumendidFragment extends BaseFragment implements NoppeDokumendidView.NoppeDokumendidViewListener {
    LaomeesServer dokumendidServer;
    LaomeesServer märgistamineServer;
    NoppeDokumendidView noppeDokumendidView;
    /**
     * Belongs to the fragment, so filter choices outlive a recreated view; each new view receives
     * it through kuva.
     */
    NoppeDokumendidViewModel model = new NoppeDokumendidViewModel();
    /**
     * laadimine is true while a list request is outstanding; laadimineKatkestatud is set when
     * onStop abandons that request.
     */
    boolean laadimine;
    boolean laadimineKatkestatud;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // esmakordsel loomisel rakendame lao filtri
        noppeDokumendidView = new NoppeDokumendidView(inflater, container);
        // The saved warehouse filter is applied only on first creation; when restoring, the model
        // keeps whatever value it already has.
        if(savedInstanceState == null && Seaded.filterLadu)
            model.filterLadu = Seaded.kasutaja.ladu;
        // The view is filled from the model before loading, so the radios and the checkbox already
        // match the request being sent.
        noppeDokumendidView.kuva(model);
        uuenda();
        return noppeDokumendidView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register here and unregister in onStop must stay paired, because EventBus throws when an
        // already registered subscriber registers again.
        EventBus.getDefault().register(this);
        noppeDokumendidView.setListener(this);
        // Reloads only when the previous load was abandoned by onStop; otherwise the list from
        // onCreateView stands.
        if(laadimineKatkestatud)
            uuenda();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        noppeDokumendidView.setListener(null);

        if(dokumendidServer != null)
            dokumendidServer.setListener(null);
        if(märgistamineServer != null)
            märgistamineServer.setListener(null);
        // The listener was just detached, so that load can never finish. It is flagged as
        // interrupted and the waiting indicator is stopped here instead.
        if(laadimine) {
            laadimine = false;
            laadimineKatkestatud = true;
            lõpetaOotamine(noppeDokumendidView.listDokumendid);
        }

        super.onStop();
    }

    // events
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        super.onMessageEvent(event);
        // A SKÄNN event's data must be a Joonkood, or the cast throws.
        if (event.liik == BusEvent.SKÄNN) {
            onSkänn((Joonkood)event.data);
        }
        else if (event.liik == BusEvent.UUENDA) {
            uuenda();
        }
    }

    public void uuenda() {
        getDokumendidAsync();
    }

    private void getDokumendidAsync() {

        if(dokumendidServer != null)
            dokumendidServer.setListener(null);

        dokumendidServer = getUusLaomeesServer();
        dokumendidServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                // data on dokumentide list
                model.setDokumendid((ArrayList<NoppeDokument>)data);
                noppeDokumendidView.kuvaDokumendid();
                noppeDokumendidView.filtridAdapter.bind(model.filtriHaldur.getFiltrid());

                laadimine = false;
                lõpetaOotamine(noppeDokumendidView.listDokumendid);
            }

            @Override
            public void onError(Exception ex) {
                laadimine = false;
                lõpetaOotamine(noppeDokumendidView.listDokumendid);
                exception(ex);
            }
        });
        // Flags are set before the request, so an onStop that arrives while waiting sees laadimine
        // true and marks the load as interrupted.
        laadimine = true;
        laadimineKatkestatud = false;
        alustaOotamist(noppeDokumendidView.listDokumendid);
        dokumendidServer.getNoppeDokumendid(model.filterOlek, model.filterLadu, null);
    }

    public void onSkänn(Joonkood joonkood) {
        // The model matches the scanned code to a loaded document; with no match, only a message
        // is shown.
        NoppeDokument valitudDok = model.getSkännitudDok(joonkood);
        if(valitudDok != null) {
            // alustame noppimist
            dokumentValitud(valitudDok);
        } else {
            // kuvame teate, et dokument puudub
            toast(getString(R.string.teade_dokumentPuudub));
        }
    }

    private void kuvaLaoValik() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        // The dialog cannot be dismissed, so a warehouse must be chosen. The choice becomes the
        // user's ladu in Seaded, the filter and the checkbox label, and then triggers a reload.
        alertDialog.setCancelable(false);
        alertDialog.setTitle(R.string.ladu)
                .setItems(Seaded.kasutaja.laod.toArray(new CharSequence[Seaded.kasutaja.laod.size()]), (dialog, which) -> {
                    Seaded.kasutaja.ladu = Seaded.kasutaja.laod.get(which);
                    model.filterLadu = Seaded.kasutaja.ladu;
                    noppeDokumendidView.checkLadu.setText(Seaded.kasutaja.ladu);
                    getDokumendidAsync();
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    private void märgistaDokumentAsync(String dokumentId) {
        if(märgistamineServer != null)
            märgistamineServer.setListener(null);

        märgistamineServer = getUusLaomeesServer();
        märgistamineServer.setListener(new LaomeesServer.LaomeesServerListener() {

            @Override
            public void onResult(Object data) {
                // A non-blank server reply is shown to the user, and the list is reloaded either
                // way, on error as well, so it reflects the server state.
                String result = (String)data;
                if(result != null && result.trim().length() > 0)
                    teade(result);

                // laeme dokumendid uuesti
                getDokumendidAsync();
            }

            @Override
            public void onError(Exception ex) {
                exception(ex);
                getDokumendidAsync();
            }
        });
        // Unlike the list request, this call sets no laadimine flag and no waiting indicator.
        märgistamineServer.noppimiseAlustamine(dokumentId);
    }

    // listener
    @Override
    public void dokumentValitud(NoppeDokument dokument) {
        EventBus.getDefault().post(new BusEvent(BusEvent.NOPPEDOKUMENDI_AVAMINE, dokument.id));
    }

    @Override
    public void radioFilter(int filterOlek) {
        // filterOlek arrives as one of the codes the view sends: 0, 2, 3 or -1.
        model.setFilterOlek(filterOlek);
        uuenda();
    }

    @Override
    public void checkLadu(boolean filterLadu) {
        // Stored in Seaded as well, so the choice outlives this fragment. When unchecked, the
        // filter is an empty string. When checked and kasLaoValik holds, the warehouse dialog
        // handles the reload; otherwise the reload happens at once.
        Seaded.filterLadu = filterLadu;
        model.filterLadu = filterLadu ? Seaded.kasutaja.ladu : "";
        if(filterLadu && Seaded.kasutaja.kasLaoValik())
            kuvaLaoValik();
        else
            getDokumendidAsync();
    }

    @Override
    public void dokumentMärgistatud(NoppeDokument dokument) {
        märgistaDokumentAsync(dokument.id);
    }

    /**
     * Clears the static marked list only when this fragment is visible. It always returns false,
     * so the back press is never consumed here.
     */
    public boolean onBackPressed() {
        // tühjendame märgistused
        if(isVisible())
            NoppeDokumendidViewModel.märgistatudDokumendid.clear();
        return false;
    }
}
