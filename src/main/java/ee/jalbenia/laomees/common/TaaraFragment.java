/*
 * Shows the tare items linked to one document and lets the user change their quantities.
 * newInstance stores the document's id, type and info text in the arguments, and onCreate rebuilds
 * a Dokument from them. TaaraView renders that document and sends row button taps back to this
 * fragment. Each change goes out through salvestaAsync on a fresh LaomeesServer, and whether the
 * save succeeds or fails the list is fetched again by getTaaraAsync. getTaaraAsync also runs on
 * every start and on each UUENDA bus event, while listeners are attached in onStart and dropped in
 * onStop.
 */
package ee.jalbenia.laomees.common;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.controls.TextDialog;
import ee.jalbenia.laomees.data.Dokument;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Taara;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TaaraFragment extends BaseFragment implements TaaraView.TaaraViewListener {

    /**
     * Argument keys that newInstance writes and onCreate reads, so both sides must use the same
     * three keys.
     */
    private static final String PARAM_DOKID = "dokid";
    private static final String PARAM_LIIK = "liik";
    private static final String PARAM_INFO = "info";

    TaaraView taaraView;
    Dokument dokument;
    LaomeesServer taaraServer;
    LaomeesServer salvestaServer;

    public static Fragment newInstance(Dokument dokument) {
        TaaraFragment fragment = new TaaraFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_DOKID, dokument.id);
        bundle.putString(PARAM_LIIK, dokument.liik);
        bundle.putString(PARAM_INFO, dokument.dokInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the three fields saved by newInstance come back; if there are no arguments,
        // dokument stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            dokument = new Dokument();
            dokument.id = bundle.getString(PARAM_DOKID);
            dokument.liik = bundle.getString(PARAM_LIIK);
            dokument.dokInfo = bundle.getString(PARAM_INFO);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        taaraView = new TaaraView(inflater, container);
        taaraView.bindDokument(dokument);
        return taaraView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This pairs with the unregister in onStop, so UUENDA events reach this fragment only
        // while it is started.
        EventBus.getDefault().register(this);
        taaraView.setListener(this);
        getTaaraAsync();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        taaraView.setListener(null);
        // Both servers lose their listener, so a reply that arrives after stop has no callback of
        // this fragment left to call.
        if (taaraServer != null) {
            taaraServer.setListener(null);
        }
        if (salvestaServer != null) {
            salvestaServer.setListener(null);
        }
        super.onStop();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        super.onMessageEvent(event);
        if (event.liik == BusEvent.UUENDA) {
            getTaaraAsync();
        }
    }

    private void getTaaraAsync() {
        // Dropping the old request's listener means only the newest fetch binds its list, even if
        // an older reply arrives later.
        if (taaraServer != null) {
            taaraServer.setListener(null);
        }
        taaraServer = getUusLaomeesServer();
        taaraServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onResult(Object result) {
                // The waiting state on listTaara ends on both paths before the list is bound or
                // the error is reported.
                lõpetaOotamine(taaraView.listTaara);
                taaraView.bindTaara((ArrayList<Taara>) result);
            }

            @Override
            public void onError(Exception e) {
                lõpetaOotamine(taaraView.listTaara);
                exception(e);
            }
        });
        alustaOotamist(taaraView.listTaara);
        taaraServer.getSeotudTaara(dokument.id, dokument.liik);
    }

    @Override
    public void miinus(Taara taara) {
        // The decrement is applied to the object that clone returns, so the row's bound Taara
        // keeps its value until the reload rebinds the list.
        taara = (Taara) taara.clone();
        taara.kogus--;
        // Clamps at zero: a kogus of 0 becomes -1 and then 0, and that 0 is still sent to the
        // server.
        if (taara.kogus < 0) {
            taara.kogus = 0;
        }
        salvestaAsync(taara);
    }

    @Override
    public void pluss(Taara taara) {
        taara = (Taara) taara.clone();
        taara.kogus++;
        // This only matters for a value already below -1: for example, -3 becomes -2 and then 0.
        if (taara.kogus < 0) {
            taara.kogus = 0;
        }
        salvestaAsync(taara);
    }

    @Override
    public void koguseSisestus(final Taara taara) {
        final TextDialog textDialog = new TextDialog(getContext(), getContext().getString(R.string.kogus));
        // A failure while parsing or starting the save is caught and passed to exception, and no
        // save is sent for that input.
        textDialog.setListener(s -> {
            try {
                Taara taara1 = (Taara) taara.clone();
                taara1.kogus = Util.parseInt(s);
                salvestaAsync(taara1);
            } catch (Exception e) {
                exception(e);
            }
        });
        textDialog.setPealkiri(taara.nimetus);
        textDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The dialog opens with the current quantity, formatted the same way as the row's quantity
        // button.
        textDialog.näita(Util.numberKogusFormat.format(taara.kogus));
    }

    private void salvestaAsync(Taara taara) {
        // As in getTaaraAsync, a newer save replaces the listener of the older one.
        if (salvestaServer != null) {
            salvestaServer.setListener(null);
        }
        salvestaServer = getUusLaomeesServer();
        salvestaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                // Reloading after both success and error makes the list show the server's state
                // rather than the value the user tried to set.
                getTaaraAsync();
            }

            @Override
            public void onError(Exception e) {
                getTaaraAsync();
                exception(e);
            }
        });
        alustaOotamist(taaraView.listTaara);
        salvestaServer.salvestaSeotudTaara(taara);
    }
}
