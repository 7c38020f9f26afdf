/*
 * Runs a picking screen for one order line. It shows the ordered, picked and still-needed
 * quantities, lets the user choose a stock batch in a spinner and a unit, and takes a typed or
 * scanned quantity. Scans reaching onSkänn are matched against the line's product, the selected
 * batch's address, a batch id or a best-before date, and set the recognition fields that
 * sisestusMuutus reads to enable saving. komplekteeri builds a NoppePartii from the selection,
 * asks for confirmations, demands a serial number when needed and hands the result to the
 * listener. kuvaUusRida must run with a non-null row before bindPartiid and bindÜhikud, because
 * both dereference valitudRida.
 */
package ee.jalbenia.laomees.tootmine;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ee.jalbenia.laomees.Olekud;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.Viga;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.controls.FotodView;
import ee.jalbenia.laomees.controls.KaubaudchikuValik;
import ee.jalbenia.laomees.controls.PrinteriValik;
import ee.jalbenia.laomees.controls.ProbleemiValik;
import ee.jalbenia.laomees.controls.TextDialog;
import ee.jalbenia.laomees.data.Aadress;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.NoppeDokumendiRida;
import ee.jalbenia.laomees.data.NoppePartii;
import ee.jalbenia.laomees.data.PrintInfo;
import ee.jalbenia.laomees.komplekteerimine.NoppePartiiAdapter;

import java.util.ArrayList;
import java.util.Date;

public class NoppeKaupView extends BaseViewMVC {
    public NoppeDokumendiRida valitudRida = null;
    /**
     * Product id confirmed by a scan. sisestusMuutus compares it case-insensitively with the row's
     * kaubaID to highlight the name, and exactly with the selected batch's kaubaID in the save
     * check.
     */
    private String tuvastatudKaup = ""; //laoobjekt.id
    /**
     * Address confirmed by a scan. kasAadressTuvastatud compares it with the selected batch, and
     * sisestusMuutus flags every batch whose address equals it.
     */
    private String tuvastatudAadress = ""; //laoobjekt.id
    /**
     * When true, kuvaNoppeReaPartiid reselects the same batch after the list reloads, and onSkänn
     * may save straight after a product scan.
     */
    private boolean lukustatud = false; //nopped lukus konkreetsel aadressil
    /**
     * Set from a scan or from the serial dialog and cleared for each new line. Copied into the
     * saved batch only when the row requires a serial number.
     */
    LaoObjekt seeriaNr = null;
    /**
     * Label-reading mode. It disables the unit and batch pickers and shows the printer button.
     * Only in this mode is a printer passed to the listener.
     */
    public boolean etiketileLugemine = false;

    /**
     * Kept across confirmation dialogs, so a re-entry into komplekteeri after "yes" reuses the
     * same object and its confirmed flags instead of rebuilding it. Every fresh save path sets it
     * to null first.
     */
    NoppePartii salvestatavNoppePartii = null; //salvestamiseks komplekteeritud, aga serverisse minemata genereeritud partii
    NoppePartiiAdapter partiidAdapter;
    private Joonkood joonkood = null; //viimane skännitud

    private TextView textNimetus, textJoonkood, textSeeriaNr, textKogusTellitud, textKogusKomplekteeritud, textKogusVeelVaja, textTellitudÜhik, textKomplekteeritudÜhik;
    public Spinner spinnerNoppePartiid;
    public EditText editKogus;
    public KaubaudchikuValik ühikuValik;
    private FotodView fotodView;
    private ProbleemiValik probleemiValik;

    private ImageButton
        buttonAsenda, //asenduspartiide valik
        buttonLukusta, //partii valiku lukustamine
        buttonEtikett, //etiketile lugemise režiim
        buttonPrinter; //printeri valiku kuvamine

    private Button
        buttonKatkesta, //kinni panna
        buttonKomplekteeri; //komplekteeritu kirja panna
    public PrinteriValik printeriValik;

    Context context;

    /**
     * Calls from this class always pass null as the address argument. The printer is null unless
     * label mode chose one.
     */
    public interface NoppeKaupViewListener {
        void komplekteeri(NoppePartii noppePartii, String aadress, String printer);
        void katkesta();
        void asendusPartiid();
    }
    private NoppeKaupViewListener listener = null;

    public NoppeKaupView(LayoutInflater inflater, ViewGroup parent) {
        super();

        context = inflater.getContext();
        rootView = inflater.inflate(R.layout.view_noppekaup_tootmine, parent, false);

        findViews(rootView);

        editKogus.addTextChangedListener(textWatcher);
        // Only the Enter key release is consumed, whether or not the save runs. Saving also
        // requires the button to be enabled, so Enter obeys the same validation as a tap.
        editKogus.setOnKeyListener((v, keyCode, event) -> {
            if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                if(buttonKomplekteeri.isEnabled()) {
                    salvestatavNoppePartii = null;
                    komplekteeri(null);
                }
                return true;
            }

            return false;
        });

        ühikuValik.setListener(new KaubaudchikuValik.KaubaudchikuValikListener() {
            // Recomputes the default quantity unless a scanned weight is present, because the
            // default would overwrite that weight. Validation then runs again.
            @Override public void valikMuutus() {
                Util.setKogusInputType(editKogus, ühikuValik.getValitudÜhik());
                if(joonkood == null || joonkood.getKaal() == 0)
                    uuendaKogust();
                sisestusMuutus();
            }

            // Runs after the units are shown. For weighed goods it picks a weight unit and fills
            // in the scanned weight, or clears the field if no weight unit exists. Otherwise it
            // picks the unit of the scanned code, or the row's large unit when no code was
            // scanned.
            @Override public void kuvatud(ArrayList<Kaubaudchik> kaubaÜhikud) {
                if(valitudRida != null) {
                    if(joonkood != null && (joonkood.getKaal()>0 || valitudRida.kasKaalukaup())) { //kaalukaup
                        if(ühikuValik.valiKaaluÜhik()) {
                            editKogus.setText(Util.numberKogusFormat.format(joonkood.getKaal()));
                            editKogus.selectAll();
                        } else
                            editKogus.setText("");
                    } else if(joonkood != null) //skännitud ühiku järgi
                        ühikuValik.valiÜhik(joonkood);
                    else if(valitudRida.kasKuvaSuurÜhik()) //kirjeldus eelistab suurühikut
                        ühikuValik.valiÜhik(valitudRida.suurÜhikKordaja, valitudRida.suurÜhik);
                }
            }
        });

        partiidAdapter = new NoppePartiiAdapter(context);
        spinnerNoppePartiid.setAdapter(partiidAdapter);

        buttonAsenda.setOnClickListener((v)->{ if(listener!=null) listener.asendusPartiid(); });
        buttonLukusta.setOnClickListener((v)->setLukustatud(!lukustatud));
        buttonEtikett.setOnClickListener((v) -> setEtiketileLugemine(!etiketileLugemine));
        buttonPrinter.setOnClickListener((v)->{ printeriValik.setVisibility((printeriValik.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE)); });

        //printer
        PrintInfo printInfo = new PrintInfo(); printInfo.objektID = "etikett";
        // Restores the last printer used for the "etikett" print key. komplekteeri stores the
        // chosen printer under the same key.
        printeriValik.setValitudPrinter(Olekud.getViimatiKasutatudPrinter(printInfo, context));
        printeriValik.setListener((valitud)->{ sisestusMuutus(); });

        buttonKatkesta.setOnClickListener((v)->{
            if(listener != null) listener.katkesta();
            Util.peidaKlaviatuur(editKogus.getWindowToken(), context);
        });
        buttonKomplekteeri.setOnClickListener((v)->{
            salvestatavNoppePartii = null;
            komplekteeri(null);
        });

        fotodView.setVisibility(View.GONE);

        probleemiValik.setVisibility(View.GONE);
    }

    private void findViews(View rootView) {
        textNimetus = rootView.findViewById(R.id.textNimetus);
        textJoonkood = rootView.findViewById(R.id.textJoonkood);
        textSeeriaNr = rootView.findViewById(R.id.textSeeriaNr);
        textKogusTellitud = rootView.findViewById(R.id.textKogusTellitud);
        textKogusKomplekteeritud = rootView.findViewById(R.id.textKogusKomplekteeritud);
        textKogusVeelVaja = rootView.findViewById(R.id.textKogusVeelVaja);
        textTellitudÜhik = rootView.findViewById(R.id.textTellitudÜhik);
        textKomplekteeritudÜhik = rootView.findViewById(R.id.textKomplekteeritudÜhik);
        spinnerNoppePartiid = rootView.findViewById(R.id.spinnerNoppePartiid);
        ühikuValik = rootView.findViewById(R.id.ühikuValik);
        editKogus = rootView.findViewById(R.id.editKogus);
        fotodView = rootView.findViewById(R.id.fotodView);
        probleemiValik = rootView.findViewById(R.id.probleemiValik);
        buttonAsenda = rootView.findViewById(R.id.buttonAsendus);
        buttonLukusta = rootView.findViewById(R.id.buttonLukusta);
        buttonEtikett = rootView.findViewById(R.id.buttonEtikett);
        buttonPrinter = rootView.findViewById(R.id.buttonPrinter);
        buttonKatkesta = rootView.findViewById(R.id.buttonKatkesta);
        buttonKomplekteeri = rootView.findViewById(R.id.buttonKomplekteeri);
        printeriValik = rootView.findViewById(R.id.printeriValik);
    }

    public void setListener(NoppeKaupViewListener listener) {
        this.listener = listener;
    }

    /**
     * A null row is ignored and the previous state stays. Otherwise recognition, serial, pin and
     * label mode are reset before the new row is shown. A code scanned together with the row
     * counts as the product already recognised.
     */
    void kuvaUusRida(final NoppeDokumendiRida rida, Joonkood skantitudJoonkood) {
        if(rida == null) return;

        tuvastatudKaup = "";
        tuvastatudAadress = "";
        seeriaNr = null;
        setLukustatud(Seaded.kasutaja.kasKaarli());
        setEtiketileLugemine(false);
        joonkood = skantitudJoonkood;
        valitudRida = rida;

        kuvaReaAndmed(rida);
        if(joonkood != null)
            tuvastatudKaup = rida.kaubaID;

        // This overrides the pin state set a few lines above.
        if(Seaded.kasutaja.kasEstover()) // lukusta, kui rida pole veel piisavalt komplekteeritud
            setLukustatud(!valitudRida.piisavaltKomplekteeritud(valitudRida.kogusKomplekteeritud));

        uuendaNuppe();
    }

    //Vaikimisi kogus valitud partii ja ühiku järgi
    private double getVaikimisiKogus() {
        NoppePartii noppePartii = (NoppePartii) spinnerNoppePartiid.getSelectedItem();
        Kaubaudchik kaubaÜhik = (Kaubaudchik) ühikuValik.getValitudÜhik();
        double kogus = 0;

        // Weight units give 0 unless a profile flag allows them. Example: ordered 10, picked 4,
        // batch stock 5, unit size 2: min(6, 5) / 2 = 2.5 goes into the unit correction.
        if(noppePartii != null && kaubaÜhik != null && (!kaubaÜhik.kasKaaluÜhik() || Seaded.kasutaja.kasFrank()))
            kogus = Util.ühikugaKorrigeeritudKogus(
                    Math.min(valitudRida.kogusVaja - valitudRida.kogusKomplekteeritud, noppePartii.kogus) /
                            (kaubaÜhik.kogus != 0 ? kaubaÜhik.kogus : 1), kaubaÜhik);

        return kogus;
    }

    /**
     * A null row clears every field. With the large unit, ordered 24 and factor 6 show as 4. The
     * remaining amount is written in base units, without that division.
     */
    void kuvaReaAndmed(final NoppeDokumendiRida rida) {
        if(Seaded.kasutaja.kasPlaatdetail() && rida != null)
            rida.koostaVaikimisÜhik();

        double kVaja = (rida != null ? rida.kogusVaja : 0);
        double kKomp = (rida != null ? rida.kogusKomplekteeritud : 0);
        String ühik = (rida != null ? rida.ühik : "");
        if(rida != null && rida.kasKuvaSuurÜhik()) {
            kVaja = kVaja / rida.suurÜhikKordaja;
            kKomp = kKomp / rida.suurÜhikKordaja;
            ühik = rida.suurÜhik;
        }
        textJoonkood.setText(rida != null ? rida.joonkood : "");
        textKogusTellitud.setText(Util.numberKogusFormat.format(kVaja));
        textKogusKomplekteeritud.setText(Util.numberKogusFormat.format(kKomp));
        textTellitudÜhik.setText(ühik);
        textKomplekteeritudÜhik.setText(ühik);
        textKogusVeelVaja.setText(rida != null ? Util.numberKogusFormat.format(rida.kogusVaja - rida.kogusKomplekteeritud) : "");
        // Clearing the field fires the text watcher, which runs validation.
        editKogus.setText("");
        textNimetus.setText(rida != null ? Html.fromHtml(rida.nimetus) : "");
        // The pin button and the label button are shown exclusively, chosen by the same profile
        // flag.
        buttonLukusta.setVisibility(Seaded.kasutaja.kasEstover() ? View.GONE : View.VISIBLE);
        buttonEtikett.setVisibility(Seaded.kasutaja.kasEstover() ? View.VISIBLE : View.GONE);
        printeriValik.setVisibility(View.GONE);

        kuvaSeeriaNr();
    }

    /**
     * Only stores the state and swaps the icon. The pin button may be hidden while the state still
     * steers batch reselection and auto-save.
     */
    private void setLukustatud(boolean pinned) {
        this.lukustatud = pinned;
        buttonLukusta.setImageResource(this.lukustatud ? R.drawable.ic_pin : R.drawable.ic_pinoff);
    }
    private void setEtiketileLugemine(boolean lugemine) {
        etiketileLugemine = lugemine;

        ühikuValik.setEnabled(!etiketileLugemine);
        spinnerNoppePartiid.setEnabled(!etiketileLugemine);

        // Resource 0 removes the highlight when label mode is switched off.
        rootView.findViewById(R.id.viewKogus).setBackgroundResource(etiketileLugemine ? R.color.olek : 0);
        printeriValik.setVisibility(View.GONE);

        uuendaNuppe();
    }


    /**
     * The replacement button is shown only for a replaceable row outside label mode.
     */
    private void uuendaNuppe() {
        buttonEtikett.setImageResource(etiketileLugemine ? R.drawable.ic_pin : R.drawable.ic_pinoff);
        buttonPrinter.setVisibility(etiketileLugemine ? View.VISIBLE : View.GONE);
        buttonAsenda.setVisibility(valitudRida == null || !valitudRida.asendatav || etiketileLugemine ? View.GONE : View.VISIBLE);
    }


    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit of the quantity field, including programmatic setText, re-runs
            // validation.
            sisestusMuutus();
        }
    };

    private void uuendaKogust() {
        double q = getVaikimisiKogus();
        // A zero default is shown as an empty field. selectAll lets the next keystroke replace the
        // value.
        editKogus.setText("" + (q != 0 ? Util.numberKogusFormat.format(q) : ""));
        editKogus.selectAll();
        sisestusMuutus();
    }

    AdapterView.OnItemSelectedListener partiiListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
            // Picking another batch drops the pin unless a profile flag keeps pins. The quantity
            // is refilled unless a scanned weight is present.
            if(!Seaded.kasutaja.kasEstover()) setLukustatud(false);
            if(joonkood == null || !(joonkood.getKaal()>0))
                uuendaKogust();
        }

        public void onNothingSelected(final AdapterView<?> parent) {
            sisestusMuutus();
        }
    };

    /**
     * Central validation, run after every edit, unit change, printer change and scan. It decides
     * whether saving is allowed and refreshes the remaining quantity, the name highlight and the
     * batch markers.
     */
    private void sisestusMuutus() {
        boolean edSisestatud = Seaded.kasutaja.kasBambona() && (editKogus.getText().length() == 0); //Bambona puhul tühi kogus lubatud
        // Any parse failure is swallowed and simply leaves the quantity counted as not entered.
        try { Util.parseKogus(editKogus.getText().toString()); edSisestatud = true; } catch (Exception ex) { }
        buttonKomplekteeri.setText((editKogus.getText().length() != 0 || !Seaded.kasutaja.kasBambona()) ? R.string.salvesta : R.string.valiPartii);

        Kaubaudchik ühik = ühikuValik.getValitudÜhik();
        NoppePartii noppePartii = (NoppePartii) spinnerNoppePartiid.getSelectedItem();
        // The remaining amount is shown in the selected unit. Example: ordered 10, picked 4, unit
        // size 3 gives 2. A missing unit or a unit size of 0 divides by 1.
        double kogusVaja = (valitudRida != null) ?
                (valitudRida.kogusVaja - valitudRida.kogusKomplekteeritud) / ( (ühik==null || ühik.kogus==0) ? 1 : ühik.kogus) : 0;
        textKogusVeelVaja.setText(valitudRida != null ? Util.numberKogusFormat.format(kogusVaja) : "");

        if(valitudRida != null) {
            CharSequence fText = Util.fromHtml(valitudRida.nimetus, tuvastatudKaup.equalsIgnoreCase(valitudRida.kaubaID) ? context.getResources().getColor(R.color.accent1) : 0);
            textNimetus.setText(fText);

            if(valitudRida.noppePartiid != null) {
                for(NoppePartii partii: valitudRida.noppePartiid)
                    partii.tuvastatud = (partii.aadress.compareTo(tuvastatudAadress) == 0);
                // The adapter is notified so that the changed tuvastatud flags are redrawn.
                partiidAdapter.notifyDataSetChanged(); //redraw list
            }
        }

        // Saving needs a valid quantity, a row and a selected batch. When the row requires product
        // recognition, the scanned product must equal the batch's product.
        boolean komplOk = (edSisestatud && valitudRida != null && noppePartii != null &&
                (noppePartii.kaubaID.equals(tuvastatudKaup) || !valitudRida.kaubaTuvastusNõutud));

        if(valitudRida != null && noppePartii != null) //siin määrata sobivus
            komplOk = komplOk && (kasAadressTuvastatud() || !valitudRida.aadressiTuvastusNõutud);

        if(Seaded.kasutaja.kasEstover())
            komplOk = komplOk && printeriValik.getValitudPrinter() != null;

        buttonKomplekteeri.setEnabled(komplOk);

        // Focus is returned to the quantity field. The soft keyboard opens only without a hardware
        // keyboard and unless a profile flag suppresses it.
        if(!editKogus.hasFocus()) {
            editKogus.requestFocus();
            if(!Util.kasRiistvaralineKlaviatuur(context) && !Seaded.kasutaja.kasSvensky()) {
                Util.kuvaKlaviatuur(editKogus, context);
            }
        }
    }

    /**
     * Re-entrant. Confirmation and serial dialogs call it again with the same kast, and each check
     * is skipped once its flag or value is set.
     */
    private void komplekteeri(final String kast) {
        NoppePartii noppePartii = (NoppePartii) spinnerNoppePartiid.getSelectedItem();
        Kaubaudchik kaubaUhik = (Kaubaudchik) ühikuValik.getValitudÜhik();

        if(salvestatavNoppePartii == null) {
            if(valitudRida == null) return;
            if(noppePartii == null || kaubaUhik == null) return;

            try {
                salvestatavNoppePartii = new NoppePartii();
                salvestatavNoppePartii.noppeReaID = valitudRida.id;
                salvestatavNoppePartii.partiiID = noppePartii.partiiID;
                salvestatavNoppePartii.aadress = noppePartii.aadress;
                salvestatavNoppePartii.kaubaID = noppePartii.kaubaID;
                // The typed quantity is converted to base units: 3 boxes of 12 give 36. A parse
                // error is shown and the save stops.
                salvestatavNoppePartii.kogus = getKogus() * (kaubaUhik.kogus != 0 ? kaubaUhik.kogus : 1);
            } catch (Exception ex) {
                Viga.Näita(context, ex);
                return;
            }
        }

        // Over-delivery check on the net quantity (minus tare), skipped for tare rows. The dialog
        // is asynchronous, so this call returns and confirming re-enters with the flag set.
        if(!salvestatavNoppePartii.ületarneKinnitatud && !valitudRida.taara && valitudRida.kasÜletarne(salvestatavNoppePartii.kogus - salvestatavNoppePartii.getTaaraKaal())) {
            Util.küsiKinnitust(context.getResources().getString(R.string.teade_kogusSuuremKogusest), context.getResources().getString(R.string.komplekteeri), ()->{
                if(salvestatavNoppePartii != null) {
                    salvestatavNoppePartii.ületarneKinnitatud = true;
                    komplekteeri(kast);
                }
            });
            return;
        }
        // Stock check against the batch selected at the time of the call. Example: stock 5 and a
        // net quantity of 7 asks for confirmation unless already confirmed.
        if((salvestatavNoppePartii.kogus - salvestatavNoppePartii.getTaaraKaal()) > noppePartii.kogus && !salvestatavNoppePartii.laomiinusKinnitatud && !valitudRida.taara) {
            Util.küsiKinnitust(context.getResources().getString(R.string.teade_kogusSuuremLaoseisust), context.getResources().getString(R.string.komplekteeri), ()->{
                if(salvestatavNoppePartii != null) {
                    salvestatavNoppePartii.laomiinusKinnitatud = true;
                    komplekteeri(kast);
                }
            });
            return;
        }

        if(valitudRida.kasSeeriaNrVajalik()) {
            salvestatavNoppePartii.seeriaNr = seeriaNr != null ? seeriaNr.ID : "";
            // With no serial number, a profile flag opens an input dialog. Otherwise only a
            // message is shown and the save stops.
            if(salvestatavNoppePartii.seeriaNr.length() == 0) {
                if(Seaded.kasutaja.kasNicorex()) {
                    TextDialog d = new TextDialog(context, context.getString(R.string.seeriaNr));
                    d.setListener((seeriaNr)->{
                        // Empty input leaves the save stopped. A non-empty one is stored and
                        // shown, and saving is retried.
                        if(seeriaNr.length() > 0) {
                            this.seeriaNr =  new LaoObjekt(11, seeriaNr);
                            kuvaSeeriaNr();
                            komplekteeri(kast);
                        }
                    });
                    d.näita("", false);
                } else
                    Util.Teade(context, context.getResources().getString(R.string.teade_seeriaNrPuudub));
                return;
            }
        }

        if(listener != null) {
            String printer = null;
            LaoObjekt ptr = printeriValik.getValitudPrinter();
            // A printer is sent only in label mode under this profile flag. It is then remembered
            // as the last one used.
            if(Seaded.kasutaja.kasEstover() && etiketileLugemine && ptr != null) {
                printer = ptr.ID;
            }

            if(printer != null) {
                PrintInfo info = new PrintInfo(); info.objektID = "etikett";
                Olekud.setViimatiKasutatudPrinter(ptr, info, context);
            }

            listener.komplekteeri(salvestatavNoppePartii, kast, printer);
        }

        if(Seaded.kasutaja.kasEstover()) { // lukusta, kui rida jääb ka pärast seda komplekteerimist puudulikuks
            // Adds the just-saved quantity to kogusKomplekteeritud itself, so the result does not
            // depend on the row having been updated. This runs even when no listener is set.
            setLukustatud(!valitudRida.piisavaltKomplekteeritud(valitudRida.kogusKomplekteeritud + salvestatavNoppePartii.kogus));
        }

        Util.peidaKlaviatuur(editKogus.getWindowToken(), context);
    }

    /**
     * Reloads the spinner from valitudRida. The item listener is detached meanwhile, so the
     * selection changes made here do not drop the pin or reset the quantity.
     */
    private void kuvaNoppeReaPartiid() {
        NoppePartii valitudPartii = (NoppePartii) spinnerNoppePartiid.getSelectedItem();
        spinnerNoppePartiid.setOnItemSelectedListener(null);

        //otsi lukustatud partiile sama
        NoppePartii pinnedPartii = null;
        // The reloaded list holds different objects, so the pinned batch is found again by batch
        // id and address.
        if(lukustatud && valitudPartii != null && valitudRida != null && valitudRida.noppePartiid != null)
            for(NoppePartii partii: valitudRida.noppePartiid)
                if(partii.partiiID.equals(valitudPartii.partiiID) && Aadress.equals(partii.aadress, valitudPartii.aadress)) {
                    pinnedPartii = partii;
                    break;
                }

        partiidAdapter.clear();
        if(valitudRida != null && valitudRida.noppePartiid !=null) {
            partiidAdapter.addAll(valitudRida.noppePartiid);
            partiidAdapter.notifyDataSetChanged();
        }
        if(pinnedPartii != null) {
            NoppePartiiAdapter partiiAdapter = (NoppePartiiAdapter) spinnerNoppePartiid.getAdapter();
            spinnerNoppePartiid.setSelection(partiiAdapter.getPosition(pinnedPartii), false);
        }

        // A batch or date in the last scanned code may override the pinned selection.
        valiJoonkoodiNoppePartii();
        // The listener is re-attached in a posted runnable, after the selection changes made here.
        // The default quantity is then computed once.
        spinnerNoppePartiid.post(() -> {
            spinnerNoppePartiid.setOnItemSelectedListener(partiiListener);
            uuendaKogust();
        });
        if(Seaded.kasutaja.kasWexl() && !kasAadressTuvastatud())
            setLukustatud(false);
    }

    /**
     * The code is stored even when null or when no row is shown, so later unit and quantity logic
     * sees the latest scan. Checks run in order: scale quantity, address object (kind 2), serial
     * object (kind 11), then product.
     */
    public void onSkänn(final Joonkood joonkood) {
        this.joonkood = joonkood;
        if (joonkood == null) return;
        if (valitudRida == null) return;

        if(joonkood.kasKaaluAparaadiltSkännitudKogus())
            editKogus.setText(Util.numberKogusFormat.format(joonkood.päringuVäärtused.kogus));
        else {
            LaoObjekt lo = joonkood.getLaoObjekt(2);
            if(lo != null) {
                // If the scanned address equals the selected batch's address it is recognised, and
                // saving may follow at once. Otherwise the first batch at that address is selected
                // and marked recognised. If none exists an error is shown.
                if(tuvastaAadress(lo)) {
                    sisestusMuutus();
                    if(!(Seaded.kasutaja.kasWexl()) && buttonKomplekteeri.isEnabled()) {
                        salvestatavNoppePartii = null;
                        komplekteeri(null);
                    }
                } else if(valiAadressigaNoppePartii(lo))
                        tuvastatudAadress = lo.ID;
                else
                    Viga.Teade(context, context.getResources().getString(R.string.teade_aadressilPoleKaupa));
                if(Seaded.kasutaja.kasWexl())
                    spinnerNoppePartiid.post(() -> setLukustatud(kasAadressTuvastatud()));
                return;
            }
            lo = joonkood.getLaoObjekt(11);
            if(lo != null) {
                // A serial scan is stored only when the row needs one. It is ignored otherwise but
                // still ends the handling.
                if(valitudRida.kasSeeriaNrVajalik()) {
                    seeriaNr = lo; kuvaSeeriaNr();
                    Toast.makeText(context, context.getResources().getString(R.string.teade_seeriaNrLisatud)+"\r\n"+lo.ID, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // A product that differs from the row is rejected with a sound and a message unless it
            // is the user's own code. The quantity is cleared.
            if(!kasSamaKaup(joonkood) && !kasutajaEndaTuvastus(joonkood)) {
                Util.hoiatusHeli();
                Viga.Teade(context, context.getString(R.string.teade_erinevKaup));
                editKogus.setText("");
                if(Seaded.kasutaja.kasWexl()) {
                    setLukustatud(false);
                }
                return;
            }
            tuvastaKaup(joonkood);
            // Weighed goods keep their unit here, because the next block chooses the weight unit.
            if (!valitudRida.kasKaalukaup())
                ühikuValik.valiÜhik(joonkood);

            if ((joonkood.getKaal() > 0) || valitudRida.kasKaalukaup()) {
                if (ühikuValik.valiKaaluÜhik()) {
                    editKogus.setText(Util.numberKogusFormat.format(joonkood.getKaal()));
                    editKogus.selectAll();
                } else
                    editKogus.setText("");
            }

            valiJoonkoodiNoppePartii();
            sisestusMuutus();

            // Auto-save only when the quantity is known: a positive scanned weight, or quantity 1
            // forced for non-weighed goods under two profile flags. Pinning or a profile flag is
            // required.
            if (lukustatud || Seaded.kasutaja.kasKaarli()) {
                boolean kinnita = false; //kas kogus on teada ja võib kohe komplekteerida
                if (joonkood.getKaal() > 0)
                    kinnita = true;
                if ((Seaded.kasutaja.kasEstover()|| Seaded.kasutaja.kasWexl()) && !valitudRida.kasKaalukaup()) {
                    editKogus.setText("1");
                    kinnita = true;
                }
                if (kinnita && buttonKomplekteeri.isEnabled()) {
                    salvestatavNoppePartii = null;
                    // Example: ordered 5 and picked 5 leaves 0, so under this flag the save is
                    // refused with a warning instead of asking.
                    if(Seaded.kasutaja.kasWexl() && (valitudRida.kogusVaja - valitudRida.kogusKomplekteeritud)<=0) {
                        Util.hoiatusHeli();
                        Toast.makeText(context, context.getString(R.string.teade_kogusSuuremKogusest), Toast.LENGTH_LONG).show();
                    } else {
                        komplekteeri(null);
                    }
                }
            }
        }
    }

    private boolean kasAadressTuvastatud() {
        NoppePartii valitudPartii = (NoppePartii) spinnerNoppePartiid.getSelectedItem();
        return (valitudPartii != null && Aadress.equals(valitudPartii.aadress, tuvastatudAadress));
    }
    private boolean kasutajaEndaTuvastus(Joonkood joonkood) {
        // Accepts the user's own code as recognition only when the row requires product
        // recognition.
        return (valitudRida.kaubaTuvastusNõutud && joonkood.kasKasutajaEndaKood());
    }

    private void kuvaSeeriaNr() {
        String sn = (seeriaNr != null ? seeriaNr.ID : "");
        textSeeriaNr.setText(sn);
        // The serial field is hidden when there is no serial number.
        textSeeriaNr.setVisibility(sn.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Matches when any kind-1 object in the code has the row's kaubaID. It also matches when both
     * product codes are longer than 3 characters and agree fully or after their first two
     * characters, e.g. "0012345" and "9912345" both reduce to "12345".
     */
    public boolean kasSamaKaup(final Joonkood joonkood) {
        if(valitudRida == null) return false;
        boolean sama = false;
        for(LaoObjekt lo: joonkood.getLaoObjektid(1)) {
            sama |= lo.ID.equals(valitudRida.kaubaID);
        }
        if (joonkood.getKaubakood() != null && joonkood.getKaubakood().length() > 3 &&
                valitudRida.joonkood != null && valitudRida.joonkood.length() > 3)
            sama |= joonkood.getKaubakood().equals(valitudRida.joonkood) |
                    joonkood.getKaubakood().substring(2).equals(valitudRida.joonkood.substring(2));
        return sama;
    }

    /**
     * Returns true only when a scanned product equals the selected batch's product. The user's own
     * code sets recognition to the row's product but still returns false.
     */
    private boolean tuvastaKaup(final Joonkood joonkood) {
        if(valitudRida == null) return false;

        NoppePartii partii_ = (NoppePartii) spinnerNoppePartiid.getSelectedItem();
        // Any product object in the scan clears the earlier recognition, so a wrong scan cannot
        // keep an old match.
        if(joonkood.getLaoObjekt(1) != null)
            tuvastatudKaup = ""; //skännitud kauba kood, nulli eelmine tuvastus

        if (partii_ != null) {
            for (LaoObjekt kaup: joonkood.getLaoObjektid(1))
                if(kaup.ID.compareTo(partii_.kaubaID) == 0) {
                    tuvastatudKaup = kaup.ID;
                    return true;
                }
        }

        if(kasutajaEndaTuvastus(joonkood))
            tuvastatudKaup = valitudRida.kaubaID;

        return false;
    }

    private boolean tuvastaAadress(final LaoObjekt aadress) {
        if(valitudRida == null || aadress == null) return false;

        NoppePartii partii = (NoppePartii) spinnerNoppePartiid.getSelectedItem();
        // The earlier address is cleared first, so a scan that does not match leaves no address
        // recognised.
        tuvastatudAadress = "";

        if (partii != null && aadress.ID.equalsIgnoreCase(partii.aadress)) {
            tuvastatudAadress = aadress.ID;
            return true;
        }
        return false;
    }

    /**
     * The first batch whose address equals the scanned ID exactly is selected. The comparison is
     * case-sensitive, unlike tuvastaAadress. The caller sets tuvastatudAadress.
     */
    private boolean valiAadressigaNoppePartii(LaoObjekt a) {
        for(NoppePartii noppePartii: valitudRida.noppePartiid)
            if(noppePartii.aadress.compareTo(a.ID) == 0) {
                NoppePartiiAdapter partiiAdapter = (NoppePartiiAdapter) spinnerNoppePartiid.getAdapter();
                spinnerNoppePartiid.setSelection(partiiAdapter.getPosition(noppePartii), false);
                return true;
            }

        return false;
    }

    /**
     * A batch id in the code wins. Otherwise the first batch whose best-before date falls on the
     * scanned date is selected, ignoring the time of day.
     */
    private void valiJoonkoodiNoppePartii() {
        if(valiJoonkoodiPartiiNoppePartii()) return;

        NoppePartiiAdapter adapter = (NoppePartiiAdapter) spinnerNoppePartiid.getAdapter();
        if(adapter != null && joonkood != null && joonkood.getKpv() != null)
            for(int ix=0; ix<adapter.getCount(); ix++) {
                NoppePartii noppePartii = adapter.getItem(ix);
                Date dd = Util.parseKpv(noppePartii.parimEnne); //võrdle ainult kuupäeva
                if(dd != null && Util.getDateOnlyMillis(dd) == Util.getDateOnlyMillis(joonkood.getKpv())) {
                    spinnerNoppePartiid.setSelection(adapter.getPosition(noppePartii), false);
                    return;
                }
            }
    }

    /**
     * Selects the first spinner entry whose partiiID equals the code's kind-8 object, and reports
     * whether one was found.
     */
    private boolean valiJoonkoodiPartiiNoppePartii() {
        NoppePartiiAdapter partiiAdapter = (NoppePartiiAdapter) spinnerNoppePartiid.getAdapter();

        if(joonkood != null && partiiAdapter != null) {
            LaoObjekt noppePartii = joonkood.getLaoObjekt(8);
            if(noppePartii != null)
                for(int ix=0; ix<partiiAdapter.getCount(); ix++) {
                    NoppePartii note = partiiAdapter.getItem(ix);
                    if(note.partiiID.equals(noppePartii.ID)) {
                        spinnerNoppePartiid.setSelection(partiiAdapter.getPosition(note), false);
                        return true;
                    }
                }
        }

        return false;
    }

    public void bindPartiid(final ArrayList<NoppePartii> partiid) {
        // Replaces the row's batch list and rebuilds the spinner, keeping a pinned batch if it
        // still exists.
        valitudRida.noppePartiid = partiid;
        kuvaNoppeReaPartiid();
    }

    public void bindÜhikud(final ArrayList<Kaubaudchik> ühikud, Joonkood joonkood) {
        valitudRida.kaubaÜhikud = ühikud;
        // The picker reports back through kuvatud, which then chooses the unit and any weight.
        ühikuValik.kuvaÜhikud(ühikud, joonkood, valitudRida.kogusVaja, null);
    }

    public double getKogus() throws Exception {
        // A blank field gives 0. Parse errors propagate, and komplekteeri shows them.
        return (editKogus.getText().toString().trim().length() > 0) ? Util.parseKogus(editKogus.getText().toString().trim()) : 0;
    }

}
