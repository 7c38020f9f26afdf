/*
 * Shows the pallets and the total quantity of one batch at one address, starting from values given
 * to newInstance. Picking a pallet opens AluseLaoseisDialog, and its salvesta callback sends the
 * pallet's stock to the server. Each save reply, reload reply and UUENDA event refreshes the list
 * through uuenda. Each reply sets its server field to null, so a non-null field means a request is
 * still waiting. onStop records that state in uuendaStartis.
 */
package ee.jalbenia.laomees.paigutamine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.data.Alus;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Paigutus;
import ee.jalbenia.laomees.data.ServeriVastus;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PaigutusKontrollFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PaigutusKontrollFragment extends BaseFragment implements PaigutusKontrollView.PaigutusKontrollViewListener, AluseLaoseisDialog.AlusDialogListener {
    PaigutusKontrollView paigutusKontrollView;
    LaomeesServer uuendaServer;
    LaomeesServer salvestaServer;
    /**
     * Set in onStop when a save or reload was still waiting, and consumed once by onStart.
     */
    boolean uuendaStartis;

    /**
     * Initial values from newInstance; uuenda replaces alused and kogus with each server reply.
     */
    Paigutus paigutus;
    ArrayList<Alus> alused;
    double kogus;

    public static Fragment newInstance(Paigutus paigutus, ArrayList<Alus> alused, double kogus) {
        PaigutusKontrollFragment fragment = new PaigutusKontrollFragment();
        fragment.paigutus = paigutus;
        fragment.alused = alused;
        fragment.kogus = kogus;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enables onCreateOptionsMenu, which hides the scan item and shows the refresh item. Both
        // items must already exist in the menu.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        paigutusKontrollView = new PaigutusKontrollView(inflater, container);
        paigutusKontrollView.bind(alused, kogus);
        return paigutusKontrollView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        paigutusKontrollView.setListener(this);
        // A save or reload whose reply was dropped while stopped is followed by a reload.
        if (uuendaStartis) {
            uuendaStartis = false;
            uuendaAsync();
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        paigutusKontrollView.setListener(null);
        // Read before the listeners are cleared. A non-null field here means no reply has arrived
        // yet.
        uuendaStartis = salvestaServer != null || uuendaServer != null;
        if (salvestaServer != null) salvestaServer.setListener(null);
        if (uuendaServer != null) uuendaServer.setListener(null);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.findItem(R.id.action_skänn).setVisible(false);
        menu.findItem(R.id.action_uuenda).setVisible(true);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * POSTING delivers on the poster's thread. Priority 1 lets this subscriber receive events
     * before default-priority subscribers.
     */
    @Subscribe(threadMode = ThreadMode.POSTING, priority = 1)
    @Override
    public void onMessageEvent(final BusEvent event) {
        super.onMessageEvent(event);
        if (event.liik == BusEvent.UUENDA) {
            uuendaAsync();
        }
    }

    //////////////
    // server   //
    //////////////

    private void uuenda(ArrayList<Alus> alused, double kogus) {
        this.alused = alused;
        this.kogus = kogus;
        paigutusKontrollView.bind(alused, kogus);
    }

    /**
     * Shows the list's waiting state until the reply or error. A returned total of 0 leaves the
     * screen. Any other total rebinds the pallets and quantity from the reply.
     */
    private void salvestaAsync(String alus, double kogus, boolean eesmärk) {
        if (salvestaServer != null) salvestaServer.setListener(null);

        salvestaServer = getUusLaomeesServer();
        salvestaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                salvestaServer = null;
                lõpetaOotamine(paigutusKontrollView.listAlused);

                ServeriVastus vastus = (ServeriVastus) result;

                if (vastus.väärtused.kogus == 0) {
                    getActivity().onBackPressed();
                } else {
                    //noinspection unchecked
                    uuenda((ArrayList<Alus>) vastus.andmed, vastus.väärtused.kogus);
                }
            }

            @Override
            public void onError(Exception e) {
                salvestaServer = null;
                lõpetaOotamine(paigutusKontrollView.listAlused);
                exception(e);
            }
        });
        alustaOotamist(paigutusKontrollView.listAlused);
        salvestaServer.salvestaAluseLaoseis(paigutus, alus, kogus, eesmärk);
    }

    /**
     * Reloads the pallets for the batch and address, replacing any earlier reload's listener.
     */
    private void uuendaAsync() {
        if (uuendaServer != null) uuendaServer.setListener(null);

        uuendaServer = getUusLaomeesServer();
        uuendaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                uuendaServer = null;
                lõpetaOotamine(paigutusKontrollView.listAlused);
                ServeriVastus vastus = (ServeriVastus) result;
                //noinspection unchecked
                uuenda((ArrayList<Alus>) vastus.andmed, vastus.väärtused.kogus);
            }

            @Override
            public void onError(Exception e) {
                uuendaServer = null;
                lõpetaOotamine(paigutusKontrollView.listAlused);
                exception(e);
            }
        });
        alustaOotamist(paigutusKontrollView.listAlused);
        uuendaServer.paigutuseKontroll(paigutus.partiiID, paigutus.aadress);
    }

    ///////////////////
    // UI kuulajad   //
    ///////////////////

    @Override
    public void alusValitud(Alus alus) {
        // Opens the stock dialog for the tapped pallet, with this fragment receiving its salvesta
        // callback.
        AluseLaoseisDialog dialog = new AluseLaoseisDialog(alus, this);
        dialog.show(getChildFragmentManager(), "alusdialog");
    }

    @Override
    public void salvesta(String alus, double kogus, boolean eesmärk) {
        salvestaAsync(alus, kogus, eesmärk);
    }
}
