/*
 * Dialog that saves a new code for the given partii, aadress and kogus through
 * salvestaUusAlusekood. While the dialog is started, scans arrive as BusEvent SKÄNN events on the
 * main thread. A scan fills textJoonkood and saves at once when the text is not blank;
 * buttonSalvesta lets the user save by hand and is enabled only for non-blank text. Each save
 * replaces salvestaServer and detaches the old listener, so only the latest request can close the
 * dialog; onStop detaches it too.
 */
package ee.jalbenia.laomees.laoseis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseDialogFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AlusekoodiDialog extends BaseDialogFragment {

    /**
     * Sent unchanged, together with the code, to salvestaUusAlusekood; kogus is also shown
     * formatted in textKogus.
     */
    String partii;
    String aadress;
    double kogus;

    private TextView textJoonkood;
    private TextView textKogus;
    private Button buttonKatkesta;
    private Button buttonSalvesta;

    /**
     * Latest save request; its listener is cleared before it is replaced and in onStop, so a stale
     * response cannot toast or dismiss.
     */
    LaomeesServer salvestaServer;


    /**
     * The no-argument constructor leaves partii and aadress null and kogus 0.
     */
    public AlusekoodiDialog() {
    }

    public AlusekoodiDialog(String partii, String aadress, double kogus) {
        this.partii = partii;
        this.aadress = aadress;
        this.kogus = kogus;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_uus_alusekood, container);
        findViews(view);

        getDialog().setTitle(getString(R.string.uusAlusekood));
        textJoonkood.setText("");
        textKogus.setText(Util.numberKogusFormat.format(kogus));

        buttonKatkesta.setOnClickListener((v) -> dismiss());
        buttonSalvesta.setOnClickListener((v) -> salvestaAsync());

        // Runs after the text is cleared, so the save button starts disabled.
        kuvaSalvestamiseNupp();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so scans made while the dialog is stopped
        // are not received.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        if(salvestaServer != null)
            salvestaServer.setListener(null);

        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        if(event.liik == BusEvent.SKÄNN)
            onSkänn((Joonkood)event.data);
    }

    /**
     * Uses the ID of the level-3 LaoObjekt in the scan. With none, it uses the raw scanned text
     * only if the Seaded.kasutaja check passes, and otherwise clears the field. For example, a
     * scan with no level-3 object and a failing check leaves the text empty, the button disabled
     * and nothing saved.
     */
    private void onSkänn(Joonkood joonkood) {

        LaoObjekt alus = joonkood.getLaoObjekt(3);

        String tekst = "";

        if(alus != null)
            tekst = alus.ID;
        else if(Seaded.kasutaja.kasStarkLogistics())
            tekst = joonkood.tekst;

        textJoonkood.setText(tekst);
        kuvaSalvestamiseNupp();

        // A non-blank result saves immediately, without pressing the button.
        if(textJoonkood.getText().toString().trim().length() > 0)
            salvestaAsync();
    }

    private void findViews(View view) {
        textJoonkood = view.findViewById(R.id.textJoonkood);
        textKogus = view.findViewById(R.id.textKogus);
        buttonKatkesta = view.findViewById((R.id.buttonKatkesta));
        buttonSalvesta = view.findViewById((R.id.buttonSalvesta));
    }

    /**
     * On success it hides the wait window, toasts the saved code and dismisses; on error it hides
     * the window and reports through exception.
     */
    private void salvestaAsync() {
        if(salvestaServer != null)
            salvestaServer.setListener(null);

        salvestaServer = getUusLaomeesServer();
        salvestaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                peidaOotamiseAken();
                toast(getString(R.string.salvestatud) + " " + textJoonkood.getText().toString());
                dismiss();
            }

            @Override
            public void onError(Exception exception) {
                peidaOotamiseAken();
                exception(exception);
            }
        });

        näitaOotamiseAkent();
        // The code is trimmed before sending, matching the blank check used for the button.
        salvestaServer.salvestaUusAlusekood(partii, aadress, kogus, textJoonkood.getText().toString().trim());
    }

    private void kuvaSalvestamiseNupp() {
        // Whitespace-only text counts as empty.
        buttonSalvesta.setEnabled(textJoonkood.getText().toString().trim().length() > 0);
    }
}
