/*
 * Dialog that searches goods by typed text and returns the chosen Kaup together with a quantity.
 * KaubaOtsingView reports each text change to otsingMuutus. Text of three or more characters
 * starts a new LaomeesServer request in getKaubadAsync, and that request's result fills the view.
 * Each newer request detaches the listener of the one before it, so an older request's late answer
 * does not replace the list. A pick or a cancel coming back from the view reaches valitud, which
 * closes the dialog and passes on only a non-null Kaup.
 */
package ee.jalbenia.laomees.controls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseDialogFragment;
import ee.jalbenia.laomees.data.Kaup;
import ee.jalbenia.laomees.data.LaomeesServer;

import java.util.ArrayList;

public class KaubaOtsingDialog extends BaseDialogFragment implements KaubaOtsingView.KaubaOtsingViewListener {
    KaubaOtsingView kaubaOtsingView;

    LaomeesServer otsingServer;

    public interface KaubaOtsingDialogListener {
        void valitud(Kaup kaup, double vaja);
    }

    KaubaOtsingDialogListener listener;

    String pealkiri;

    public KaubaOtsingDialog(String pealkiri) {
        this.pealkiri = pealkiri;
    }

    /**
     * With this constructor pealkiri stays null, so onCreateView requests a window without a
     * title.
     */
    public KaubaOtsingDialog() {
        suletakseTaastamisel = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        kaubaOtsingView = new KaubaOtsingView(inflater, container);

        setCancelable(true);

        // The title is either set or removed here, before the dialog's content view is installed.
        if (pealkiri != null && pealkiri.length() > 0) {
            getDialog().setTitle(pealkiri);
        } else {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        return kaubaOtsingView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The view's listener is attached only between onStart and onStop, so text and button
        // events are ignored while the dialog is stopped.
        kaubaOtsingView.setListener(this);
    }

    @Override
    public void onStop() {
        kaubaOtsingView.setListener(null);

        // Detaching the pending request's listener stops its result or error from touching views
        // after the dialog has stopped.
        if (otsingServer != null) otsingServer.setListener(null);

        super.onStop();
    }

    public void setListener(KaubaOtsingDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void otsingMuutus(String otsing) {
        // Shorter text, such as "ab", cancels any pending request, ends the waiting state and
        // clears the list instead of searching.
        if (otsing.length() >= 3) {
            getKaubadAsync(otsing);
        } else {
            if (otsingServer != null) {
                otsingServer.setListener(null);
                otsingServer = null;
                Util.lõpetaOotamine(kaubaOtsingView.listKaubad);
            }
            kaubaOtsingView.bindKaubad(null);
        }
    }

    @Override
    public void valitud(Kaup kaup, double vaja) {
        // The dialog closes on both Save and Cancel. Cancel sends a null Kaup, so the caller is
        // not notified in that case.
        dismiss();

        if (kaup != null && listener != null) listener.valitud(kaup, vaja);
    }

    // alusta asünkroonset laost andmete küsimist
    private void getKaubadAsync(String otsing) {
        // The previous request's listener is cleared so that its answer is dropped. Only the
        // newest request can update the list.
        if (otsingServer != null) otsingServer.setListener(null);
        otsingServer = getUusLaomeesServer();
        otsingServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object tulemus) {
                // lõpeta ooteolek
                Util.lõpetaOotamine(kaubaOtsingView.listKaubad);

                // The result is cast on the assumption that getKaubad delivers an ArrayList of
                // Kaup.
                kaubaOtsingView.bindKaubad((ArrayList<Kaup>) tulemus);
            }

            @Override
            public void onError(Exception e) {
                // lõpeta ooteolek
                Util.lõpetaOotamine(kaubaOtsingView.listKaubad);
                exception(e);
            }
        });

        // alusta ooteolekut
        Util.alustaOotamist(kaubaOtsingView.listKaubad);

        otsingServer.getKaubad(null, otsing);
    }
}
