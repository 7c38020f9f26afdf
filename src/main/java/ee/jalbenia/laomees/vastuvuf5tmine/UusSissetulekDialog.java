/*
 * Collects the data for a new incoming document or return and saves it on the server.
 * setSissetulek must be called before the view is created, because onCreateView reads its liik and
 * nimetus; liik 2 selects the return title and client type 2. The supplier picker, base-document
 * list, name field and owner-storage picker drive each other through server requests. Each request
 * replaces the previous one of its kind and detaches its listener, so stale replies are ignored.
 * The start button is enabled only while a name and a supplier with a non-empty id are set. After
 * a successful save, an event carrying the new document id is posted on EventBus and the dialog
 * closes.
 */
package ee.jalbenia.laomees.vastuvuf5tmine;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.common.BaseDialogFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.controls.KliendiValik;
import ee.jalbenia.laomees.controls.OmaniklaoValik;
import ee.jalbenia.laomees.controls.OtsinguLahter;
import ee.jalbenia.laomees.data.Dokument;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Klient;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Sissetulek;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Dialog uue sissetuleku või tagastuse alustamiseks
 */
public class UusSissetulekDialog extends BaseDialogFragment {

    EditText editNimetus;
    KliendiValik tarnijaValik;
    AlusdokumendiValik alusdokumendiValik;
    ProgressBar progressBar;
    OtsinguLahter otsinguLahter;
    TextView textOmanikladu;
    OmaniklaoValik omaniklaoValik;
    View viewOmaniklaod;
    CheckBox checkTagastusVaikimisi;
    Button buttonKatkesta;
    Button buttonAlusta;

    Sissetulek sissetulek;
    LaomeesServer kliendidServer;
    LaomeesServer alusdokumendidServer;
    LaomeesServer salvestaServer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_uussissetulek, container);
        getDialog().setTitle(getString(sissetulek.liik == 2 ? R.string.tagastus : R.string.sissetulek));
        findViews(view);
        setEvents();
        editNimetus.setText(sissetulek.nimetus);
        // The owner-storage row is shown only when there is more than one choice.
        viewOmaniklaod.setVisibility(OmaniklaoValik.omaniklaod.size() > 1 ? View.VISIBLE : View.GONE);
        textOmanikladu.setText(getContext().getString(Seaded.kasutaja.kasMobec() ? R.string.omanik : R.string.ladu));
        omaniklaoValik.kuva();
        omaniklaoValik.valiOmanikladu(Seaded.kasutaja.omanikladu);
        // The base-document list is loaded only on a fresh creation, not when the dialog is
        // restored from saved state.
        if (savedInstanceState == null) {
            getDokumendidAsync();
        }
        return view;
    }

    /**
     * Detaches all three listeners so a late reply cannot reach the views. The references are
     * kept, so nothing reloads on the next start.
     */
    @Override
    public void onStop() {
        if (kliendidServer != null) kliendidServer.setListener(null);
        if (alusdokumendidServer != null) alusdokumendidServer.setListener(null);
        if (salvestaServer != null) salvestaServer.setListener(null);
        super.onStop();
    }

    private void findViews(View view) {
        editNimetus = view.findViewById(R.id.editNimetus);
        tarnijaValik = view.findViewById(R.id.tarnijaValik);
        alusdokumendiValik = view.findViewById(R.id.alusDokument);
        progressBar = view.findViewById(R.id.progress);
        otsinguLahter = view.findViewById(R.id.otsinguLahter);
        textOmanikladu = view.findViewById(R.id.textOmanikladu);
        omaniklaoValik = view.findViewById(R.id.omaniklaoValik);
        viewOmaniklaod = view.findViewById(R.id.viewOmaniklaod);
        checkTagastusVaikimisi = view.findViewById(R.id.checkTagastusVaikimisi);
        buttonKatkesta = view.findViewById(R.id.buttonKatkesta);
        buttonAlusta = view.findViewById(R.id.buttonAlusta);
    }

    private void setEvents() {
        tarnijaValik.setListener(new KliendiValik.KliendiValikListener() {
            @Override
            public void otsi(String otsing) {
                // A typed search passes no client code, so the reply fills the list without
                // selecting anyone.
                getKliendidAsync(otsing, null);
            }

            @Override
            public void klientValitud(Klient klient) {
                // A new supplier narrows the base documents, so their list is fetched again for
                // that client.
                getDokumendidAsync();
                sisestusMuutus();
            }
        });
        alusdokumendiValik.setListener(dokument -> {
            // Only a document with a client code selects a supplier; anything else changes
            // nothing.
            if (dokument != null && !dokument.kliendikood.isEmpty()) {
                getKliendidAsync(null, dokument.kliendikood);
                // The document number becomes the name only when the field is empty, so text the
                // user typed is kept.
                if (editNimetus.getText().length() == 0) {
                    editNimetus.setText(dokument.dokNr);
                }
                omaniklaoValik.valiOmanikladu(dokument.omanikladu);
                sisestusMuutus();
            }
        });
        // Search text filters the base-document list on the client side; no server request is
        // made.
        otsinguLahter.setListener(otsing -> alusdokumendiValik.setOtsing(otsing));
        editNimetus.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The enabled state of the start button is checked again after every edit.
                sisestusMuutus();
            }
        });
        buttonKatkesta.setOnClickListener(v -> dismiss());
        buttonAlusta.setOnClickListener(v -> alustaSissetulekut());
    }

    /**
     * Määrab sissetuleku, mida dialoog alustab
     */
    public void setSissetulek(Sissetulek sissetulek) {
        this.sissetulek = sissetulek;
    }

    private void sisestusMuutus() {
        // For example, a name of only spaces trims to length 0, and a client whose id is an empty
        // string also disables the button.
        buttonAlusta.setEnabled(editNimetus.getText().toString().trim().length() > 0
                && tarnijaValik.getValitudKlient() != null && tarnijaValik.getValitudKlient().id.length() > 0);
    }

    /**
     * Works in two modes. With otsing, it runs a free client search. With only kliendikood, the
     * code itself becomes the search text, and a client whose id matches it exactly is then
     * selected.
     */
    private void getKliendidAsync(String otsing, String kliendikood) {
        tarnijaValik.alustaOotamist();
        if (kliendidServer != null) {
            kliendidServer.setListener(null);
        }
        kliendidServer = getUusLaomeesServer();
        kliendidServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                tarnijaValik.lõpetaOotamine();
                ArrayList<Klient> kliendid = (ArrayList<Klient>) result;
                tarnijaValik.setKliendid(kliendid);
                if (kliendid != null && kliendikood != null && kliendikood.length() > 0) {
                    // Only the first exact id match is selected, and the base documents are
                    // reloaded for it. With no match, the list is still replaced, but the
                    // selection is not changed here.
                    for (Klient klient : kliendid) {
                        if (klient.id.equals(kliendikood)) {
                            tarnijaValik.setValitudKlient(klient);
                            getDokumendidAsync();
                            break;
                        }
                    }
                }
                sisestusMuutus();
            }

            @Override
            public void onError(Exception e) {
                tarnijaValik.lõpetaOotamine();
                exception(e);
            }
        });
        // The code also serves as the search text when no search string was given.
        if (otsing == null) otsing = kliendikood;
        kliendidServer.getKliendid(sissetulek.liik == 2 ? 2 : 1, otsing);
    }

    /**
     * Asks for the base documents of the selected client, or passes a null id when no client is
     * selected, so the server decides what to return.
     */
    private void getDokumendidAsync() {
        kuvaAlusdokumendiProgress(true);
        if (alusdokumendidServer != null) {
            alusdokumendidServer.setListener(null);
        }
        Klient klient = tarnijaValik.getValitudKlient();
        alusdokumendidServer = getUusLaomeesServer();
        alusdokumendidServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                ArrayList<Dokument> dokumendid = (ArrayList<Dokument>) result;
                // A null reply is treated as an empty list. A "none" entry is always put first, so
                // 3 documents from the server become a list of 4.
                if (dokumendid == null) dokumendid = new ArrayList<>();
                dokumendid.add(0, new Dokument("", getString(R.string.puudub)));
                alusdokumendiValik.setDokumendid(dokumendid);
                kuvaAlusdokumendiProgress(false);
                sisestusMuutus();
            }

            @Override
            public void onError(Exception e) {
                exception(e);
                // On failure the list is set to null, and there is no "none" entry.
                alusdokumendiValik.setDokumendid(null);
                kuvaAlusdokumendiProgress(false);
            }
        });
        alusdokumendidServer.getAlusdokumendid(klient != null ? klient.id : null, sissetulek.liik);
    }

    private void kuvaAlusdokumendiProgress(boolean kuvamine) {
        // INVISIBLE rather than GONE keeps the progress bar's space in the layout.
        progressBar.setVisibility(kuvamine ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Does nothing without a supplier. The other fields are written into the same object given to
     * setSissetulek, and alusdokID and omanikladu change only when something is selected.
     */
    private void alustaSissetulekut() {
        Klient klient = tarnijaValik.getValitudKlient();
        if (klient != null) {
            sissetulek.tarnija = klient.id;
            Dokument dokument = alusdokumendiValik.getValitudDokument();
            if (dokument != null) {
                sissetulek.alusdokID = dokument.id;
            }
            sissetulek.nimetus = editNimetus.getText().toString().trim();
            Klient oLadu = omaniklaoValik.getValitudOmanikLadu();
            if (oLadu != null) {
                sissetulek.omanikladu = oLadu.id;
            }
            salvestaSissetulek(sissetulek);
        }
    }

    /**
     * The wait window is shown before the request and hidden on both result and error.
     */
    private void salvestaSissetulek(Sissetulek sissetulek) {
        if (salvestaServer != null) {
            salvestaServer.setListener(null);
        }
        salvestaServer = getUusLaomeesServer();
        salvestaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                peidaOotamiseAken();
                String dokumendiID = (String) result;
                // A null or empty id counts as failure: a message is shown and the dialog stays
                // open.
                if (dokumendiID != null && dokumendiID.length() > 0) {
                    Sissetulek uusSissetulek = new Sissetulek();
                    uusSissetulek.id = dokumendiID;
                    // The default-return flag is set only for liik 1 and only when the checkbox is
                    // ticked; the new object carries just the id and this flag.
                    uusSissetulek.kasTarnijaleTagastusVaikimisi = sissetulek.liik == 1 && checkTagastusVaikimisi.isChecked();
                    EventBus.getDefault().post(new BusEvent(BusEvent.SISSETULEKU_AVAMINE, uusSissetulek));
                    dismiss();
                } else {
                    teade(getString(R.string.teade_dokumentPuudub));
                }
            }

            @Override
            public void onError(Exception e) {
                peidaOotamiseAken();
                exception(e);
            }
        });
        näitaOotamiseAkent();
        salvestaServer.salvestaSissetulek(sissetulek);
    }

    /**
     * Kui skänniti joonkood, siis otsitakse sellele vastav klient; tellimuse kood või
     * fookuses nimetuse lahtri puhul skännitud tekst lisatakse nimetuse lõppu.
     *
     * @param joonkood skännitud koodi andmed
     */
    public void onSkänn(Joonkood joonkood) {
        // If the scan yields an object for kind 5, its ID is used as a client code, and the
        // matching supplier is then selected.
        LaoObjekt laoObjekt = joonkood.getLaoObjekt(5);
        if (laoObjekt != null) {
            getKliendidAsync(null, laoObjekt.ID);
        }
        String kood = "";
        // For the text appended to the name, an object for kind 10 takes precedence over raw
        // scanned text, and raw text is used only while the name field has focus. The unknown-code
        // message appears only when neither object was found and the field is not focused.
        LaoObjekt tellimus = joonkood.getLaoObjekt(10);
        if (tellimus != null) {
            kood = tellimus.ID;
        } else if (editNimetus.isFocused()) {
            kood = joonkood.tekst;
        } else if (laoObjekt == null) {
            teade(getString(R.string.teade_tundmatuKood));
        }
        // The code is appended with a comma separator, so a name "A" and a code "B" give "A,B",
        // and an empty name gives just "B".
        if (kood != null && kood.length() > 0) {
            String nimetus = editNimetus.getText().toString().trim();
            if (nimetus.length() > 0) {
                nimetus += ",";
            }
            nimetus += kood;
            editNimetus.setText(nimetus);
        }

    }

    /**
     * Kodupaberi kasutaja puhul pannakse skännitud tekst uue sissetuleku nimetuseks
     *
     * @param joonkood skännitud koodi andmed
     * @return true, kui tekst pandi nimetuseks
     */
    public boolean onPreSkänn(Joonkood joonkood) {
        if (Seaded.kasutaja.kasKodupaber()) {
            // Replaces the whole name, unlike onSkänn, which appends to it.
            editNimetus.setText(joonkood.tekst);
            return true;
        }
        return false;
    }
}
