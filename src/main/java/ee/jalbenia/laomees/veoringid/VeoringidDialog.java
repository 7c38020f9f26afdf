/*
 * A dialog that shows a selectable VeoringideNimekiri, loads veorings from the server each time it
 * starts, and passes the chosen veoring to its VeoringidDialogListener before closing. Listeners
 * are attached in onStart and detached in onStop, so a response or tap after the dialog stops
 * reaches neither the list nor the caller. Each loaded list gets an extra first entry with an
 * empty id, labelled with the puudub string.
 */
package ee.jalbenia.laomees.veoringid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseDialogFragment;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Veoring;

import java.util.ArrayList;

public class VeoringidDialog extends BaseDialogFragment {

    public static final String TAG = "veoringivalik";

    public interface VeoringidDialogListener {
        void veoringValitud(Veoring veoring);
    }

    VeoringidDialogListener listener;

    VeoringideNimekiri veoringideNimekiri;
    LaomeesServer veoringidServer;

    /**
     * Android fragments need a public no-argument constructor to be re-created by the system; a
     * dialog made this way has no listener, so choosing a veoring only closes it.
     */
    public VeoringidDialog() {
    }

    public VeoringidDialog(VeoringidDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        veoringideNimekiri = new VeoringideNimekiri(inflater, container, getContext());
        veoringideNimekiri.kasValik(true);
        getDialog().setTitle(R.string.teade_tellimuseleUusVeoring);
        return veoringideNimekiri.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        getVeoringidAsync();
        veoringideNimekiri.setListener(new VeoringideNimekiri.VeoringideNimekiriListener() {
            @Override
            public void veoringValitud(Veoring veoring) {
                if(listener != null) listener.veoringValitud(veoring);
                dismiss();
            }

            @Override
            public void veoringMärgitud(Veoring veoring) {

            }
        });
    }

    @Override
    public void onStop() {
        veoringideNimekiri.setListener(null);
        if(veoringidServer != null) veoringidServer.setListener(null);
        super.onStop();
    }

    private void getVeoringidAsync() {
        // The previous server object loses its listener before being replaced, so an earlier
        // request that answers late cannot overwrite the newer result.
        if(veoringidServer != null) veoringidServer.setListener(null);
        veoringidServer = getUusLaomeesServer();
        veoringidServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object o) {
                Util.lõpetaOotamine(veoringideNimekiri.listVeoringid);
                ArrayList<Veoring> veoringid = (ArrayList)o;
                // Index 0 puts the empty-id entry above every loaded veoring.
                veoringid.add(0, new Veoring("", getString(R.string.puudub)));
                veoringideNimekiri.bindVeoringid(veoringid);
            }

            @Override
            public void onError(Exception e) {
                Util.lõpetaOotamine(veoringideNimekiri.listVeoringid);
                exception(e);
            }
        });
        // The waiting indicator starts before the request, and both onResult and onError end it.
        Util.alustaOotamist(veoringideNimekiri.listVeoringid);
        veoringidServer.getVeoringid();
    }
}
