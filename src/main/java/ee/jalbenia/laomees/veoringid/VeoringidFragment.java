/*
 * Shows the list of Veoring records and lets the user add one, merge checked ones, or pick one by
 * tapping a row or by scanning a code. The fragment builds a VeoringideNimekiri view and loads
 * records through a LaomeesServer in every onStart. Save and merge requests use their own server
 * objects and reload the list on success. Before a server object is replaced, and again in onStop,
 * its listener is set to null, so late replies from an old request or after stop reach nothing.
 * Bus events trigger a reload (UUENDA) or a scan lookup (SKÄNN), and a chosen record goes out on
 * the bus as a VEORING event.
 */
package ee.jalbenia.laomees.veoringid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.controls.TextDialog;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Veoring;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VeoringidFragment extends BaseFragment implements VeoringideNimekiri.VeoringideNimekiriListener {

    VeoringideNimekiri veoringidView;

    /**
     * One server object per kind of request, so a load, a save and a merge each have their own
     * listener; each field is replaced by a fresh object on every request.
     */
    LaomeesServer veoringidServer;
    LaomeesServer salvestamiseServer;
    LaomeesServer ühendamiseServer;

    //======KOMPONENDI ISE======
    public static Fragment newInstance() {
        VeoringidFragment fragment = new VeoringidFragment();
        return fragment;
    }

    //======AKTIVITY SÜNDMUSED======
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        veoringidView = new VeoringideNimekiri(inflater, container, getContext());
        return veoringidView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with unregister in onStop; EventBus throws if the same subscriber is registered
        // twice, so the two calls must stay balanced.
        EventBus.getDefault().register(this);      //subscribe event bus messages

        veoringidView.setListener(this);
        // The list is reloaded each time the fragment starts, not only on first creation.
        getVeoringidAsync();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);       //unsubscribe event bus messages

        // Listeners are detached so callbacks from the view or from pending requests don't act on
        // a stopped fragment.
        veoringidView.setListener(null);
        if (veoringidServer != null)
            veoringidServer.setListener(null);

        if (salvestamiseServer != null)
            salvestamiseServer.setListener(null);

        if (ühendamiseServer != null)
            ühendamiseServer.setListener(null);

        super.onStop();
    }

    //=== OPTIONS MENU ===
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The merge item is shown only when at least two rows are checked; veoringMärgitud
        // invalidates the menu on each checkbox change, so this check runs again.
        menu.findItem(R.id.action_veoringide_ühendamine).setVisible(kasSaabÜhendada());
        menu.findItem(R.id.action_lisa).setVisible(true);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_veoringide_ühendamine) {
            veoringideÜhendamine();
            return true;
        } else if (itemId == R.id.action_lisa) {
            lisa();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //=== BUS ===
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        super.onMessageEvent(event);

        if (event.liik == BusEvent.UUENDA) {
            getVeoringidAsync();
        }

        if (event.liik == BusEvent.SKÄNN) {
            // For SKÄNN the event data is cast to Joonkood; any other payload type would throw
            // here.
            skänn((Joonkood) event.data);
        }

    }

    private void skänn(Joonkood joonkood) {
        // A scan with no dokID is ignored silently, without a toast.
        if (joonkood.päringuVäärtused.dokID != null) {

            //leia skänitud veorinx
            for (Veoring veoring : veoringidView.veoringid) {
                if (veoring.id.equals(joonkood.päringuVäärtused.dokID)) {
                    veoringValitud(veoring);
                    return;
                }
            }

            //jõudsime siia ...
            toast(getString(R.string.puudub));
        }
    }

    //======LAADIMINE ENDPOINTIST=======
    private void getVeoringidAsync() {
        // Detaching the old listener stops an earlier, slower load from overwriting the result of
        // this newer one.
        if (veoringidServer != null) {
            veoringidServer.setListener(null);
        }

        veoringidServer = getUusLaomeesServer();
        veoringidServer.setListener(new LaomeesServer.LaomeesServerListener() {

            public void onResult(Object result) {
                lõpetaOotamine(veoringidView.listVeoringid);
                // The result is cast to ArrayList<Veoring>; bindVeoringid treats null as an empty
                // list.
                veoringidView.bindVeoringid((ArrayList<Veoring>) result);
                // Re-evaluates the merge item against the newly bound records.
                invalidateOptionsMenu();
            }

            public void onError(Exception error) {
                lõpetaOotamine(veoringidView.listVeoringid);
                invalidateOptionsMenu();
                exception(error);
            }
        });

        //näita ootebänner listi peal
        alustaOotamist(veoringidView.listVeoringid);
        // The wait indicator is shown over the list first; both callbacks remove it.
        veoringidServer.getVeoringid();
    }

    //======ÜHENDAMINE=======
    private boolean kasSaabÜhendada() {
        // Returns false with zero or one checked row.
        return veoringidView.getMärgitudVeoringid().size() >= 2;
    }

    public void veoringideÜhendamine() {
        if (!kasSaabÜhendada())
            return;

        // Question text is the header, a blank line, then one name per line; with "A" and "B"
        // checked it reads header, CRLF, CRLF, A, CRLF, B.
        String küsimus = getResources().getString(R.string.veoringideÜhendamine) + "\r\n";
        for (Veoring veoring : veoringidView.getMärgitudVeoringid())
            küsimus += "\r\n" + veoring.nimetus;

        Util.küsiKinnitust(küsimus, getResources().getString(R.string.ühenda), () -> {
            // The checked rows are read again when the user confirms, not when the dialog was
            // built.
            veoringideÜhendamineAsync(veoringidView.getMärgitudVeoringid());
        });
    }

    private void veoringideÜhendamineAsync(ArrayList<Veoring> veoringid) {
        if (ühendamiseServer != null) {
            ühendamiseServer.setListener(null);
        }

        ühendamiseServer = getUusLaomeesServer();
        ühendamiseServer.setListener(new LaomeesServer.LaomeesServerListener() {

            public void onResult(Object result) {
                peidaOotamiseAken();
                // After a successful merge the list is reloaded from the server rather than
                // changed locally.
                getVeoringidAsync();
            }

            public void onError(Exception error) {
                peidaOotamiseAken();
                exception(error);
            }
        });

        näitaOotamiseAkent();
        ühendamiseServer.veoringideÜhendamine(veoringid);
    }

    //======LISAMINE=======
    public void lisa() {
        TextDialog dialog = new TextDialog(getContext(), getString(R.string.veoring));
        dialog.setListener((text) -> {
            // Empty input creates nothing; a new record gets an empty id, which the list shows in
            // italics.
            if (text.length() > 0) {
                Veoring veoring = new Veoring("", text);
                salvestaVeoringAsync(veoring);
            }
        });
        dialog.näita();
    }

    private void salvestaVeoringAsync(Veoring veoring) {
        if (salvestamiseServer != null) {
            salvestamiseServer.setListener(null);
        }

        salvestamiseServer = getUusLaomeesServer();
        salvestamiseServer.setListener(new LaomeesServer.LaomeesServerListener() {

            public void onResult(Object result) {
                peidaOotamiseAken();
                getVeoringidAsync();
            }

            public void onError(Exception error) {
                peidaOotamiseAken();
                exception(error);
            }
        });

        näitaOotamiseAkent();
        salvestamiseServer.salvestaVeoring(veoring);
    }

    //======VEORINGIDENIMEKIRI=======
    public void veoringValitud(Veoring veoring) {
        if (veoring != null) {
            // Only the id is posted; a null record is ignored.
            EventBus.getDefault().post(new BusEvent(BusEvent.VEORING, veoring.id));
        }
    }

    public void veoringMärgitud(Veoring veoring) {
        // Checking a row only refreshes the menu, so merge visibility follows the count of checked
        // rows.
        invalidateOptionsMenu();        //kasSaabÜhendada
    }
}
