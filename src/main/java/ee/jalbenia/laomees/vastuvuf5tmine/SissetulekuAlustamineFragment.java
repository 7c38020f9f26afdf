/*
 * Shows the list of goods receipts to start from. It loads the receipts from the server, narrows
 * them locally by the search text, opens a chosen one by posting an event, and starts a new one
 * through UusSissetulekDialog. It also loads the owner-warehouse choices. View listener, event bus
 * and server callbacks are attached in onStart and detached in onStop, and a receipt load cut off
 * by onStop is repeated on the next onStart.
 */
package ee.jalbenia.laomees.vastuvuf5tmine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.controls.OmaniklaoValik;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Klient;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Sissetulek;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SissetulekuAlustamineFragment extends BaseFragment implements SissetulekuAlustamineView.SissetulekuAlustamineViewListener {

    SissetulekuAlustamineView sissetulekuAlustamineView;
    LaomeesServer sissetulekudServer;
    ArrayList<Sissetulek> sissetulekud = new ArrayList<>();
    UusSissetulekDialog uusSissetulekDialog;
    LaomeesServer omaniklaodServer;
    /**
     * Set when onStop drops a receipt load that had not finished, so onStart reloads.
     */
    boolean uuendaStartis;

    public static Fragment newInstance(){
        return new SissetulekuAlustamineFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sissetulekuAlustamineView = new SissetulekuAlustamineView(inflater, container);
        // The first load starts here, before onStart attaches the view listener.
        uuenda();
        return sissetulekuAlustamineView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        sissetulekuAlustamineView.setListener(this);
        // Registered only between onStart and onStop, so bus events reach the fragment only while
        // it is started.
        EventBus.getDefault().register(this);
        // The owner warehouses are requested again on every start, so no pending flag is needed
        // for them.
        getOmaniklaodAsync();
        if (uuendaStartis) {
            uuendaStartis = false;
            uuenda();
        }
    }

    @Override
    public void onStop() {
        sissetulekuAlustamineView.setListener(null);
        EventBus.getDefault().unregister(this);
        // The field is non-null only while a load is pending, because both callbacks clear it.
        if (sissetulekudServer != null) {
            sissetulekudServer.setListener(null);
            sissetulekudServer = null;
            uuendaStartis = true;
        }
        if (omaniklaodServer != null) {
            // Detaching is enough here; the next onStart issues a fresh request anyway.
            omaniklaodServer.setListener(null);
        }
        super.onStop();
    }

    @Override @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event){
        super.onMessageEvent(event);
        if (event.liik == BusEvent.UUENDA) {
            uuenda();
        }
        else if (event.liik == BusEvent.SKÄNN) {
            // SKÄNN events are expected to carry a Joonkood; onSkänn ignores a null one.
            Joonkood joonkood = (Joonkood) event.data;
            onSkänn(joonkood);
        }
    }

    private void uuenda() {
        getSissetulekudAsync();
    }

    private void getSissetulekudAsync() {
        sissetulekuAlustamineView.kuvaProgress(true);
        // Detaching the previous request makes its late answer ignored, so only the newest load
        // updates the list.
        if (sissetulekudServer != null) {
            sissetulekudServer.setListener(null);
        }

        sissetulekudServer = getUusLaomeesServer();
        sissetulekudServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object response) {
                // Clearing the field marks that nothing is pending, so a later onStop does not
                // schedule a reload.
                sissetulekudServer = null;
                sissetulekud = (ArrayList<Sissetulek>) response;
                kuvaSissetulekud();
                sissetulekuAlustamineView.kuvaProgress(false);
            }

            @Override
            public void onError(Exception e) {
                sissetulekudServer = null;
                exception(e);
                sissetulekuAlustamineView.kuvaProgress(false);
            }
        });
        sissetulekudServer.getSissetulekud();
    }

    private void kuvaSissetulekud() {
        // A null server response is shown as an empty list.
        if (sissetulekud == null)
            sissetulekud = new ArrayList<>();
        // The query is lower-cased once, and a receipt is kept if any of its four text fields
        // matches it through Util.otsi.
        String otsinguTekst = sissetulekuAlustamineView.otsinguLahter.getOtsing().toLowerCase();
        ArrayList<Sissetulek> otsitulemused = new ArrayList<>();
        for (Sissetulek s: sissetulekud) {
            if (Util.otsi(s.tarnijaNimetus, otsinguTekst) || Util.otsi(s.tarnija, otsinguTekst) || Util.otsi(s.nimetus, otsinguTekst) || Util.otsi(s.sisestaja, otsinguTekst))
                otsitulemused.add(s);
        }
        sissetulekuAlustamineView.bindDokumendid(otsitulemused);
    }

    private void getOmaniklaodAsync() {
        if (omaniklaodServer != null) {
            omaniklaodServer.setListener(null);
        }
        omaniklaodServer = getUusLaomeesServer();
        omaniklaodServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object tulemus) {
                // The start buttons are enabled whether the load succeeds or fails; a null result
                // leaves the existing choices unchanged.
                sissetulekuAlustamineView.setAlustamiseNupudEnabled(true);
                ArrayList<Klient> omaniklaod = (ArrayList<Klient>) tulemus;
                if (omaniklaod == null)
                    return;
                // An entry with an empty ID and an italic "none" label is put first, so the user
                // can choose no owner warehouse.
                omaniklaod.add(0, new Klient("", "<i>" + getString(R.string.puudub) + "</i>"));
                OmaniklaoValik.setOmaniklaod(omaniklaod);
            }

            @Override
            public void onError(Exception e) {
                sissetulekuAlustamineView.setAlustamiseNupudEnabled(true);
                exception(e);
            }
        });
        omaniklaodServer.getKliendid(4, null);
    }

    @Override
    public void uusSissetulek(int liik) {
        // A new dialog is created each time and kept in a field so that scans can be routed to it.
        uusSissetulekDialog = new UusSissetulekDialog();
        Sissetulek sissetulik = new Sissetulek();
        sissetulik.liik = liik;
        uusSissetulekDialog.setSissetulek(sissetulik);
        uusSissetulekDialog.show(getChildFragmentManager(), "uussissetulek");
    }

    @Override
    public void avaSissetulek(Sissetulek sissetulek) {
        EventBus.getDefault().post(new BusEvent(BusEvent.SISSETULEKU_AVAMINE, sissetulek));
    }

    @Override
    public void otsingMuutus() {
        kuvaSissetulekud();
    }

    public boolean onPreSkänn(Joonkood joonkood) {
        // Scans are offered to the dialog only while it is showing; otherwise this reports false.
        if (uusSissetulekDialog != null && uusSissetulekDialog.isVisible()) {
            return uusSissetulekDialog.onPreSkänn(joonkood);
        }
        return false;
    }

    public void onSkänn(Joonkood joonkood) {
        if (joonkood == null)
            return;
        // A scan with no visible dialog is ignored.
        if (uusSissetulekDialog != null && uusSissetulekDialog.isVisible()) {
            uusSissetulekDialog.onSkänn(joonkood);
        }
    }
}
