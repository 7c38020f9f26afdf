/*
 * Drives the entry and saving of one SissetulekuRida against a header SissetulekViewModel.
 * onCreateView may first match the row to a base-document row, then kuvaRida binds the view and
 * starts three independent server lookups (units, return batches, item data). Scanner input
 * arrives over EventBus and goes through onSkänn, which picks a field or dialog by what the
 * Joonkood contains. A save runs salvesta (checks and optional dialogs), then salvestaKogus (copy
 * view fields into the row), then salvestaSissetulekuRidaAsync, whose reply decides between
 * picking commands, print, refresh or closing the fragment. Each LaomeesServer field holds the
 * latest request of its kind, and onStop detaches all of them.
 */
package ee.jalbenia.laomees.vastuvuf5tmine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.common.Laomees;
import ee.jalbenia.laomees.controls.Kuupue4evaValik;
import ee.jalbenia.laomees.controls.LaoObjektiValikDialog;
import ee.jalbenia.laomees.controls.PrintDialog;
import ee.jalbenia.laomees.controls.TaaraKaaluDialog;
import ee.jalbenia.laomees.controls.WebViewDialog;
import ee.jalbenia.laomees.data.DokumendiRida;
import ee.jalbenia.laomees.data.Foto;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.Kaup;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.NoppeDokumendiRida;
import ee.jalbenia.laomees.data.Partii;
import ee.jalbenia.laomees.data.ServeriVastus;
import ee.jalbenia.laomees.data.SissetulekuRida;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the view's listener, so the view's save, date, address, info and substitute actions call
 * back into the methods at the end of this class.
 */
public class SissetulekuKaupFragment extends BaseFragment implements SissetulekuKaupView.SissetulekuKaupViewListener{

    private SissetulekuKaupView kaupView;
    /**
     * Both models are default instances that newInstance replaces with the caller's objects.
     */
    SissetulekViewModel sissetulekModel = new SissetulekViewModel();
    SissetulekuKaupViewModel model = new SissetulekuKaupViewModel();
    /**
     * Each server field keeps only the newest request of its kind: a new request first detaches
     * the previous listener, so a late reply from a superseded call is not delivered to this
     * fragment.
     */
    private LaomeesServer salvestaKaupServer;
    private LaomeesServer kaupServer;
    private LaomeesServer sisuServer;
    private LaomeesServer asendusedServer;
    private LaomeesServer asendusKaupServer;
    private LaomeesServer ühikudServer;
    private LaomeesServer aadressidServer;
    private LaomeesServer partiidServer;
    public boolean kasTarnijaleTagastusVaikimisi = false;

    /**
     * Assigns the models straight to the fields instead of passing them through a Bundle.
     */
    public static Fragment newInstance(SissetulekViewModel sissetulekModel, SissetulekuKaupViewModel model){
        SissetulekuKaupFragment f = new SissetulekuKaupFragment();
        f.model = model;
        f.sissetulekModel = sissetulekModel;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        kaupView = new SissetulekuKaupView(inflater, container);
        kaupView.bindSissetulekModel(sissetulekModel);
        // A base-document row is looked up only when none is set yet and the row lacks a
        // best-before date or lisainfo, or the admin setting forces it. With one matching row it
        // is taken automatically. With several, a chooser opens and kuvaRida waits for the pick,
        // so the view stays unbound until then. With none, the row is shown as it is.
        if (model.alusdokumendiRida == null) {
            if (model.getParimEnne() == null || model.sissetulekuRida.lisainfo.length()==0
                            || Seaded.admin.sissetulekuKaubaAndmedAlusdokumendilt) {
                ArrayList<DokumendiRida> read = sissetulekModel.getAlusdokumendiKaubaReadMillelPartii(model.sissetulekuRida.kaubaID);
                if (read.size()== 1){
                    model.setAlusdokumendiRida(read.get(0));
                    kuvaRida();
                }
                else if (read.size()> 1){
                    final AlusdokumendiReaValik valik = new AlusdokumendiReaValik(read,getContext());
                    valik.setListener(new AlusdokumendiReaValik.AlusdokumendiReaValikListener() {
                        @Override
                        public void valitud(DokumendiRida kaup) {
                            model.setAlusdokumendiRida(kaup);
                            kuvaRida();
                        }
                    }).setPealkiri(getString(R.string.alusdokument)).kuva();
                }
                else {
                    kuvaRida();
                }
            }
            else{
                kuvaRida();
            }
        }
        else{
            kuvaRida();
        }
        return kaupView.getRootView();
    }

    /**
     * Registration and the view listener are set here rather than in onCreateView, so they pair
     * with onStop and are active only while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        kaupView.setListener(this);
    }

    /**
     * Listeners are cleared before super.onStop, so replies that arrive after stopping no longer
     * reach this fragment's view.
     */
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        if(salvestaKaupServer != null){salvestaKaupServer.setListener(null);}
        if(sisuServer != null){sisuServer.setListener(null);}
        if(asendusedServer != null){asendusedServer.setListener(null);}
        if(asendusKaupServer != null){asendusKaupServer.setListener(null);}
        if(partiidServer != null){partiidServer.setListener(null);}
        if(ühikudServer != null){ühikudServer.setListener(null);}
        if(aadressidServer != null){aadressidServer.setListener(null);}
        if(kaupServer != null){kaupServer.setListener(null);}
        super.onStop();
    }


    /**
     * Priority 1 on the posting thread lets this subscriber see a scan before lower-priority ones.
     * cancelEventDelivery, which EventBus allows only in POSTING mode, stops the scan from
     * reaching them.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.POSTING, priority = 1)
    public void onMessageEvent(BusEvent event){
        super.onMessageEvent(event);
        // Photos are first tagged and re-posted for sending, then added to the view.
        if (event.liik == BusEvent.UUED_FOTOD) {//Saadi uued fotod kaamerast
            ArrayList<Foto> uuedFotod = (ArrayList<Foto>)event.data;
            saadaFotod(uuedFotod);
            kaupView.uuedKaameraFotod(uuedFotod);
        }
        else if (event.liik == BusEvent.SKÄNN){//Skänner toimis
            EventBus.getDefault().cancelEventDelivery(event);
            onSkänn((Joonkood) event.data);
        }
    }

    /**
     * Mutates each Foto in place, taking the supplier and item from the row model rather than from
     * sissetulekModel, before posting it as SAADA_FOTO.
     */
    private void saadaFotod(ArrayList<Foto> uuedFotod) {
        for (Foto f: uuedFotod) {
            f.tarnija = model.sissetulek.tarnija;
            f.kaup = model.sissetulekuRida.kaubaID;
            EventBus.getDefault().post(new BusEvent(BusEvent.SAADA_FOTO, f));
        }
    }

    /**
     * Fills in a missing header reference from the header model so the server always gets the
     * document the row belongs to.
     */
    private void salvestaSissetulekuRidaAsync(final SissetulekuKaupViewModel kaupViewModel, final boolean veelSalvestada){
        if (kaupViewModel.sissetulekuRida.sissetulek == null){
            kaupViewModel.sissetulekuRida.sissetulek = sissetulekModel.sissetulek;
        }
        if (salvestaKaupServer != null) {
            salvestaKaupServer.setListener(null);
        }
        salvestaKaupServer = getUusLaomeesServer();
        salvestaKaupServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                ServeriVastus vastus = (ServeriVastus) result;
                peidaOotamiseAken();
                if (vastus.tekst.length() > 0) {
                    teade(vastus.tekst);
                }
                if (kaupViewModel.sissetulekuRida.alusekood != null && kaupViewModel.sissetulekuRida.alusekood.length()>0){
                    toast(getString(R.string.aluseID) + " " +
                            kaupViewModel.sissetulekuRida.alusekood + " " +
                            getString(R.string.salvestatud).toLowerCase());
                }
                // sulgeda starts true and is cleared by picking commands or by a refresh. Example:
                // no picking commands, kasUuendadaKuva false and veelSalvestada false, so katkesta
                // closes the fragment. With veelSalvestada true, from a repeated pallet save, the
                // fragment stays open for the next pallet.
                boolean sulgeda = true;
                if (kaupViewModel.kasNoppekäsud(vastus)) {
                    kuvaNoppekäsud((ArrayList<NoppeDokumendiRida>) (vastus.andmed), kaupViewModel);
                    sulgeda = false;
                }
                else if (kaupViewModel.kasPrintSalvestamisel()) {
                    final PrintDialog printDialog = new PrintDialog(sissetulekModel.sissetulek.id,
                            sissetulekModel.getKaubaPrintObjektid(getContext()));
                    printDialog.show(getParentFragmentManager(), "printdialog");
                }
                // A refresh is also forced when picking commands are shown, so the view reflects
                // the server's state behind the dialog.
                if (model.kasUuendadaKuva() || !sulgeda) {
                    uuendaKuvaAsync();
                    sulgeda = false;
                }
                if (sulgeda && !veelSalvestada) {
                    katkesta();
                }
            }
            @Override
            public void onError(Exception e) {
                peidaOotamiseAken();
                exception(e);}
            });
            // The save request is handed to näitaOotamiseAkent as its callback, so it is tied to
            // the waiting window that the result and error handlers both hide.
            näitaOotamiseAkent(dialog ->
                    salvestaKaupServer.salvestaSissetulekuRida(kaupViewModel.sissetulekuRida, sissetulekModel.sissetulek.liik));
        }

    /**
     * Shows the server's picking commands. Only when the user finishes them does the optional
     * print dialog appear and the fragment close.
     */
    private void kuvaNoppekäsud(final ArrayList<NoppeDokumendiRida> read, final SissetulekuKaupViewModel kaupViewModel) {
        final Noppekue4sudDialog dialog = new Noppekue4sudDialog(read);
        dialog.setListener(new Noppekue4sudDialog.Noppekue4sudDialogListener(){
            @Override
            public void valmis() {
                if (kaupViewModel.kasPrintSalvestamisel())
                {
                    PrintDialog printDialog = new PrintDialog(sissetulekModel.sissetulek.id,
                            sissetulekModel.getKaubaPrintObjektid(getContext()));
                    printDialog.show(getParentFragmentManager(), "printdialog");
                }
                katkesta();
            }
        });
        dialog.show(getParentFragmentManager(), "noppekäsud");
    }

    /**
     * The three requests run in parallel and their replies may come in any order. Each writes
     * separate state: units into the model, batches into the view and aluseKaup into the model.
     * This also runs after a refresh and after a substitute item is chosen.
     */
    private void kuvaRida(){
        kaupView.bindKaupModel(model);
        getÜhikudAsync();
        getTagastusPartiidAsync(null);
        getKaupAsync();
    }

    /**
     * Reloads the header's content rows and merges them into sissetulekModel before rebinding. The
     * wait indicator on viewSisestus is ended on both success and error.
     */
    private void uuendaKuvaAsync(){
        if (sisuServer != null) {
            sisuServer.setListener(null);
        }
        sisuServer = getUusLaomeesServer();
        sisuServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                lõpetaOotamine(kaupView.viewSisestus);
                SissetulekViewModel viewModel = (SissetulekViewModel)result;
                sissetulekModel.uuenda(viewModel);
                kuvaRida();
            };

            @Override
            public void onError(Exception e) {
                lõpetaOotamine(kaupView.viewSisestus);
                exception(e);
            }
        });
        alustaOotamist(kaupView.viewSisestus);
        sisuServer.getSissetulekuSisuRead(sissetulekModel.sissetulek, sissetulekModel.getVõrdlusID(), "");
    }

    /**
     * Errors are ignored, and an empty or null list shows nothing, so the user gets no feedback
     * when there are no substitutes.
     */
    private void getAsendusKaubadAsync(final SissetulekuRida rida){
        if (asendusedServer != null) {
            asendusedServer.setListener(null);
        }
        asendusedServer = getUusLaomeesServer();
        asendusedServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                ArrayList<LaoObjekt> objektid = (ArrayList<LaoObjekt>)result;
                if (objektid != null && objektid.size() > 0){
                    kuvaAsenduskaupadeValik(objektid, rida);
                }
            };

            @Override
            public void onError(Exception e) {}
        });
        asendusedServer.getAsendusKaubad(rida.kaubaID);
    }

    private void kuvaAsenduskaupadeValik(ArrayList<LaoObjekt> objektid, final SissetulekuRida rida) {
        final LaoObjektiValikDialog valikDialog = new LaoObjektiValikDialog(objektid);
        valikDialog.setLaoObjektiListener(new LaoObjektiValikDialog.LaoObjektiListener() {
            @Override
            public void valitud(LaoObjekt objekt) {
                getAsendusKaupAsync(objekt.ID, rida);
            }
        });
        valikDialog.show(getChildFragmentManager(), "laoobjektivalik");
    }

    /**
     * Fetches base-document rows for the chosen code and takes the first row whose kaubaID equals
     * it. If none matches or the call fails, the current row is left unchanged.
     */
    private void getAsendusKaupAsync(final String kaubakood, final SissetulekuRida rida) {
        if (asendusKaupServer != null) {
            asendusKaupServer.setListener(null);
        }
        asendusKaupServer = getUusLaomeesServer();
        asendusKaupServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                ArrayList<DokumendiRida> read = (ArrayList<DokumendiRida>)result;
                DokumendiRida asendus1 = null;
                for (DokumendiRida r : read) {
                    if (r.kaubaID.equals(kaubakood)){
                        asendus1 = r;
                        break;
                    }
                }
                if (asendus1 != null){
                    // The new row is built from the substitute's data but keeps the original row's
                    // dokReaID and the header's dokID.
                    model.sissetulekuRida = new SissetulekuRida(asendus1);
                    model.sissetulekuRida.dokReaID = rida.dokReaID;
                    model.sissetulekuRida.dokID = sissetulekModel.dokID;
                    kuvaRida();
                }
            };

            @Override
            public void onError(Exception e) {}
        });
        // Uses the request argument -3 unchanged.
        asendusKaupServer.getAlusdokumendiRead("-3", sissetulekModel.getLiik(), "", kaubakood);
    }

    /**
     * parimEnne is null on the first load. A date comes only from the date picker when return
     * batches are selectable.
     */
    private void getTagastusPartiidAsync(final Date parimEnne){
        if (partiidServer != null) {
            partiidServer.setListener(null);
        }
        partiidServer = getUusLaomeesServer();
        partiidServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                ArrayList<Partii> partiid = (ArrayList<Partii>)result;
                // An entry with an empty id goes first, so the list always offers a none option.
                // Choosing it makes salvestaKogus store an empty tagastusPartiiID.
                partiid.add(0, new Partii("", getString(R.string.puudub), "", ""));
                kaupView.bindPartiid(partiid);
            };

            @Override
            public void onError(Exception e) {}
        });
        partiidServer.getPartiid(model.sissetulekuRida.kaubaID, sissetulekModel.getTarnija(), parimEnne);
    }

    /**
     * The units stored here also feed salvesta's tare-weight check through model.kaubaÜhikud.
     */
    public void getÜhikudAsync() {
        if (ühikudServer != null) {
            ühikudServer.setListener(null);
        }
        ühikudServer = getUusLaomeesServer();
        ühikudServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                model.kaubaÜhikud = (ArrayList<Kaubaudchik>)result;
                kaupView.kuvaReaKaubaÜhikud();
            };

            @Override
            public void onError(Exception e) {
                exception(e);
            }
        });
        ühikudServer.getKaubaÜhikud(model.sissetulekuRida.kaubaID, model.sissetulekuRida.dokID,
                model.sissetulekuRida.id);
    }

    /**
     * Started from the address button, which shows the waiting state until the reply. A pick
     * writes the object's ID into editAadress, and an empty result gives a toast.
     */
    private void getAadressidAsync() {
        if (aadressidServer != null) {
            aadressidServer.setListener(null);
        }
        aadressidServer = getUusLaomeesServer();
        aadressidServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                lõpetaOotamine(kaupView.buttonAadressiValik);
                ArrayList<LaoObjekt> objektid = (ArrayList<LaoObjekt>)result;
                if (objektid != null && objektid.size() >0){
                    final LaoObjektiValikDialog valikDialog = new LaoObjektiValikDialog(objektid);
                    valikDialog.setLaoObjektiListener(new LaoObjektiValikDialog.LaoObjektiListener() {
                        @Override
                        public void valitud(LaoObjekt objekt) {
                            kaupView.editAadress.setText(objekt.ID);
                        }
                    });
                    valikDialog.show(getChildFragmentManager(), "laoobjektivalik");
                }
                else {
                    toast(getString(R.string.puudub));
                }
            };

            @Override
            public void onError(Exception e) {
                lõpetaOotamine(kaupView.buttonAadressiValik);
                exception(e);
            }
        });
        alustaOotamist(kaupView.buttonAadressiValik);
        aadressidServer.getVastuvõtuAadressid(model.sissetulek.id, model.sissetulekuRida.kaubaID);
    }

    /**
     * Only the first returned item's aluseKaup is kept. Errors and empty results leave the model
     * unchanged.
     */
    private void getKaupAsync(){
        if (kaupServer != null) {
            kaupServer.setListener(null);
        }
        kaupServer = getUusLaomeesServer();
        kaupServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                ArrayList<Kaup> kaubad = (ArrayList<Kaup>)result;
                if (kaubad != null && kaubad.size()>0) {
                    model.aluseKaup = kaubad.get(0).aluseKaup;
                }
            };

            @Override
            public void onError(Exception e) {

            }
        });
        kaupServer.getKaubad(model.sissetulekuRida.kaubaID, null);
    }

    //Skänner töötas
    public boolean onPreSkänn(Joonkood joonkood){
        SalvestamiseDialog salvestamiseDialog = (SalvestamiseDialog)Util.findVisibleFragment(getChildFragmentManager(), "salvestamiseaken");
        if (salvestamiseDialog != null) {
            if (!Seaded.kasutaja.kasKaupmees()) {
                salvestamiseDialog.kuvaJoonkood(joonkood.tekst);
            }
            return !Seaded.kasutaja.kasKaupmees();
        }
        if (kaupView.buttonPin.kasPin()){
            return false;
        }
        boolean tegevusTehtud = false;
        if (joonkood.partiiNr != null){
            if (Seaded.kasutaja.kasMobec()){
                kaupView.editPartii.setText(joonkood.partiiNr);
            }
            else{
                kaupView.editLisainfo.setText(joonkood.partiiNr);
            }
            tegevusTehtud = true;
        }
        if (joonkood.getKpv() != null){
            // eelmineRida is accessed through the class, so clearing it here affects every row
            // model, not just this one.
            SissetulekuKaupViewModel.eelmineRida = null;
            model.sissetulekuRida.parimEnneDate = joonkood.getKpv();
            kaupView.kuvaParimEnne();
            tegevusTehtud = true;
        }
        if (joonkood.getKaal() > 0){
            if (kaupView.kuvaKaalÜhikugaJoonkoodist(joonkood)){
                tegevusTehtud = true;
            }
        }
        if (joonkood.getKaubakood() != null){
            tegevusTehtud = false;
        }
        return tegevusTehtud;
    }

    //Skänneri sündmuse töötlemine
    public void onSkänn(Joonkood joonkood) {
        SissetulekuKaupViewModel viewModel = SissetulekuKaupFragment.this.model;
        viewModel.viimaneJoonkood = joonkood;
        // The barcode is stored in the model first, so a null scan still clears viimaneJoonkood
        // before returning.
        if (viewModel.viimaneJoonkood == null) {
            return;
        }
        final SalvestamiseDialog salvestamiseDialog = (SalvestamiseDialog)Util.findVisibleFragment(getChildFragmentManager(),
                "salvestamiseaken");
        // While the save dialog is visible, a scan only supplies a pallet code to it. For Kaupmees
        // users a type-3 object must be present, and when it already has a pallet (alus) the user
        // confirms first. In every path the dialog gets the model's temporary code, not the
        // scanned text.
        if (salvestamiseDialog != null && salvestamiseDialog.isVisible()) {
            LaoObjekt objekt;
            if (Seaded.kasutaja.kasKaupmees()){
                objekt = joonkood.getLaoObjekt(3);
                if (objekt != null) {
                    if (objekt.alus != null) {
                        Util.küsiKinnitust(
                                getContext().getString(R.string.teade_aluseKoodKasutusel) + "\r\n" + objekt.info,
                                getContext().getString(R.string.jah),
                                new Util.LihtneDialogListener() {
                                    @Override
                                    public void jah() {
                                        salvestamiseDialog.kuvaJoonkood(model.getAjutineAluseJoonkood());
                                    }
                                });
                    } else {
                        salvestamiseDialog.kuvaJoonkood(model.getAjutineAluseJoonkood());
                    }
                }
            }
            else {
                salvestamiseDialog.kuvaJoonkood(model.getAjutineAluseJoonkood());
            }
            return;
        }
        // A type-11 object ends processing here, even when no serial number is needed.
        LaoObjekt objekt = joonkood.getLaoObjekt(11);
        if (objekt != null){
            if (model.kasSeeriaNrVajalik()) {
                model.sissetulekuRida.seeriaNr = objekt.ID;
                kaupView.kuvaSeeriaNr();
                toast(getResources().getString(R.string.teade_seeriaNrLisatud) + "\r\n" + objekt.ID);
            }
            return;
        }
        if (joonkood.kasKaaluAparaadiltSkännitudKogus()){
            kaupView.editKogus.setText(Util.numberKogusFormat.format(joonkood.päringuVäärtused.kogus));
        }
        else {
            // The SSCC is overwritten only when the barcode has one, but kuvaSSCC runs in every
            // case so the view shows the current value.
            if (joonkood.SSCC != null) {
                model.SSCC = joonkood.SSCC;
            }
            kaupView.kuvaSSCC();
            // The filter narrows the barcode's objects in place, so it changes the count checked
            // next. Example: a barcode matching three items, one of them on the base document,
            // becomes a single match and no chooser opens.
            if (!Seaded.kasutaja.kasEstover()) {
                if (!(Seaded.kasutaja.kasKaupmees() || Seaded.kasutaja.kasMobec()) ||
                        !joonkood.kasVariantKaup()) {
                    filtreeriJoonkoodiAlusdokumendiKaubad(joonkood);
                }
            }
            // Branches are tried in order: several type-1 objects give a chooser, then pin mode
            // adds to the quantity, then several type-2 objects give a chooser, then one type-2
            // object sets the address, then an unrecognised code goes to the focused field, and
            // only then does the Wexl auto-save apply.
            if (joonkood.getLaoObjektid(1).size() > 1) {
                kuvaLaoObjektideValik(joonkood, 1);
            }
            else if (kaupView.buttonPin.kasPin()) {
                // In pin mode, scans of the same item add up. Weight is preferred over count.
                // Example: field 2, weight 0 and count 3 give 5. A different item or a zero amount
                // only beeps.
                if (joonkood.kasSamaKaup(model.sissetulekuRida.joonkood, model.sissetulekuRida.kaubaID)) {
                    double kogus = joonkood.getKaal();
                    if (kogus == 0) {
                        kogus = joonkood.getKogus();
                    }
                    if (kogus > 0) {
                        try {
                            double kogus1 = 0;
                            if (kaupView.editKogus.getText().toString().trim().length() > 0) {
                                kogus1 = Util.parseKogus(kaupView.editKogus.getText().toString().trim());
                            }
                            kaupView.editKogus.setText(Util.numberKogusFormat.format(kogus1 + kogus));
                            toast(Util.numberKogusFormat.format(kogus));
                        } catch (Exception exception) {
                            Util.hoiatusHeli();
                        }
                    } else {
                        Util.hoiatusHeli();
                    }
                } else {
                    Util.hoiatusHeli();
                    toast(getContext().getString(R.string.teade_erinevKaup));
                }
            }
            else if (joonkood.getLaoObjektid(2).size() >1){
                kuvaLaoObjektideValik(joonkood, 2);
            }
            else if ((objekt = joonkood.getLaoObjekt(2))!=null){
                kaupView.editAadress.setText(objekt.ID);
            }
            else if (joonkood.getLaoObjektid().size() == 0){
                // The raw text goes to the unknown-barcode field only when the row has no barcode
                // yet and that field is visible.
                if (model.sissetulekuRida.joonkood.length() == 0 && kaupView.editTundmatuJoonkood.getVisibility() == View.VISIBLE){
                    kaupView.editTundmatuJoonkood.setText(joonkood.tekst);
                }
                else if (kaupView.editKogus.isFocused()){
                    try {
                        // A scanned number becomes the quantity. Zero and unparsable text are
                        // ignored.
                        double kogus = Util.parseKogus(joonkood.tekst);
                        if (kogus != 0){
                            kaupView.editKogus.setText(Util.numberKogusFormat.format(kogus));
                        }
                    } catch (Exception exception){}
                }
                else if (kaupView.editLisainfo.isFocused()){
                    kaupView.editLisainfo.setText(joonkood.tekst);
                }
            }
            else if (Seaded.kasutaja.kasWexl()) {
                // Sets the quantity to 1 and saves at once, but only if the save button is
                // enabled.
                if (viewModel.viimaneJoonkood != null && model.kasSamaKaup(joonkood)){
                    kaupView.editKogus.setText("1");
                    if (kaupView.buttonSalvesta.isEnabled()) {
                        kaupView.buttonSalvesta.performClick();
                    }
                }
            }
        }
    }

    /**
     * The chosen Joonkood is passed back through onSkänn, so a pick goes through the same branches
     * as a new scan.
     */
    public void kuvaLaoObjektideValik(Joonkood joonkood, int liik){
        final LaoObjektiValikDialog valikDialog = new LaoObjektiValikDialog(joonkood, liik, joonkood.kasVariantKaup());
        valikDialog.setListener(valitudJoonkood -> onSkänn(valitudJoonkood));
        valikDialog.show(getChildFragmentManager(), "laoobjektivalik");
    }

    /**
     * The whole objektid list is replaced by the matches, in the barcode's order and each at most
     * once. When nothing matches, the list is left untouched.
     */
    private void filtreeriJoonkoodiAlusdokumendiKaubad(Joonkood joonkood){//Leitakse alusdokumendi kaupade hulgast koodile vastav kaup
        ArrayList<LaoObjekt> kaubad = joonkood.getLaoObjektid(1);
        ArrayList<LaoObjekt> leitud = new ArrayList<>();
        for (LaoObjekt k : kaubad) {
            for (DokumendiRida kaup: sissetulekModel.alusdokumendiRead){
                if (kaup.kaubaID.equals(k.ID)){
                    leitud.add(k);
                    break;
                }
            }
        }
        if (leitud.size() > 0){
            joonkood.objektid.clear();
            joonkood.objektid.addAll(leitud);
        }
    }

    /**
     * korduseIndeks counts down the pallets still to save. Each save passes veelSalvestada as
     * korduseIndeks > 0, so only the last save may close the fragment. Example: quantity 3 starts
     * at index 2. If the dialog hands back the index it received, the texts run 1/3, 2/3, 3/3 over
     * indexes 2, 1, 0.
     */
    private boolean kuvaAjutiseKoodiDialog(final int korduseIndeks) {
        SalvestamiseDialog ajutineKoodDialog = new SalvestamiseDialog();
        ajutineKoodDialog.setListener(new SalvestamiseDialog.SalvestamiseDialogListener() {
            @Override
            public void salvesta(String aluseKood, int mõõt, String taara, int järgmiseKorduseIndeks) {
                model.sissetulekuRida.alusekood = aluseKood;
                model.sissetulekuRida.mõõt = mõõt;
                model.sissetulekuRida.taara = taara;
                salvestaKogus(korduseIndeks > 0);
                if (järgmiseKorduseIndeks > 0){
                    kuvaAjutiseKoodiDialog(järgmiseKorduseIndeks-1);
                }
            }
        });
        Kaubaudchik ühik = kaupView.getÜhik();
        double kogus = model.getKogusPõhiühikus(ühik, kaupView.getKogus(), kaupView.getKordaja());
        // In repeated pallet mode the dialog gets one pallet's multiplier instead of the total in
        // the base unit.
        if (model.kasAluseKorduvSalvestus(ühik)){
            kogus = kaupView.getKordaja();
        }
        String tekst = getContext().getString(R.string.teade_skänniajutinekood);
        if (model.kasAluseKorduvSalvestus(ühik)){
            tekst += " " + (int)(kaupView.getKogus() - korduseIndeks) + "/" + (int)(kaupView.getKogus());
        }
        ajutineKoodDialog.näita(getChildFragmentManager(),
                model.sissetulekuRida.kaubaID, kogus, korduseIndeks, tekst,
                ühik != null && ühik.kasAlus());
        // Pre-fills the dialog with the last scanned SSCC. The method always returns true, so
        // salvesta stops and lets the dialog drive the saves.
        ajutineKoodDialog.kuvaJoonkood(model.SSCC);
        return true;
    }

    public void salvestaKogus(final boolean veelSalvestada){
        Kaubaudchik ühik = kaupView.getÜhik();
        double kastiKordaja = kaupView.getKordaja();
        double ühikuKogus = kaupView.getKogus();
        // In repeated pallet mode each save stores one multiplier's worth. Example: multiplier 24
        // and quantity 3 give three saves of 24. Otherwise the quantity is converted to the base
        // unit.
        double kogus = kastiKordaja;
        if (!model.kasAluseKorduvSalvestus(ühik)) {
            kogus = model.getKogusPõhiühikus(ühik, ühikuKogus, kastiKordaja);
        }
        double praak = kaupView.getPraak();
        double maha = kaupView.getMaha();
        // Nothing is saved, and nothing is reported, when quantity, tare weight, rejects and
        // write-offs are all zero.
        if ((kogus != 0 ||
                model.sissetulekuRida.getTaaraKaal() !=0 ||
                praak != 0 ||
                maha != 0)) {
            SissetulekuKaupViewModel viewModel;
            try {
                    model.sissetulekuRida.joonkood = kaupView.editTundmatuJoonkood.getText().toString().trim();
                    model.sissetulekuRida.kogus = kogus;
                    model.sissetulekuRida.kastiKordaja = kastiKordaja;
                    model.sissetulekuRida.praak = praak;
                    model.sissetulekuRida.maha = maha;
                    model.sissetulekuRida.partiiInfo = kaupView.editPartii.getText().toString().trim();
                    model.sissetulekuRida.lisainfo = kaupView.editLisainfo.getText().toString().trim();
                    model.sissetulekuRida.aadress = kaupView.editAadress.getText().toString().trim();
                    model.sissetulekuRida.kasTagastus = kaupView.checkTagastus.isChecked();
                    model.sissetulekuRida.vajabKleebistamist = kaupView.checkKleebitamisele.isChecked();
                    model.sissetulekuRida.tagastusPartiiID =
                            kaupView.getValitudPartii() != null ? kaupView.getValitudPartii().id : "";
                    model.sissetulekuRida.probleemID = kaupView.probleemiValik.getProbleemID();
                    model.sissetulekuRida.fotod = kaupView.fotodView.getFotod();
                    model.sissetulekuRida.skänn = model.viimaneJoonkood != null ? model.viimaneJoonkood.tekst : "";
                    model.sissetulekuRida.praakKogus = kaupView.checkPraak.isChecked();
                    // The new view model wraps the same SissetulekuRida object, not a copy, so the
                    // async save and this model share it.
                    viewModel = new SissetulekuKaupViewModel();
                    viewModel.sissetulekuRida = model.sissetulekuRida;
                    salvestaSissetulekuRidaAsync(viewModel, veelSalvestada);
                    Util.peidaKlaviatuur(kaupView.editKogus.getWindowToken(), getActivity());
                    // The row is kept as eelmineRida when a barcode was scanned or for the listed
                    // user types, and the address is fixed for the next row.
                    if (model.viimaneJoonkood != null || Seaded.kasutaja.kasRhumveld() ||
                            Seaded.kasutaja.kasBambona() || Seaded.kasutaja.kasFruit()) {
                        model.eelmineRida = model.sissetulekuRida;
                    }
                    model.fikseeritudSihtAadress = model.sissetulekuRida.aadress;
                }
                catch (Exception e){
                    exception(e);
                    }
            }
    }

    @Override
    public void näitaKpvValikut(SissetulekuRida rida){
        // Opens on today when the row has no best-before date.
        Calendar kuupäev = Calendar.getInstance();
        if (rida.parimEnneDate != null) {
            kuupäev.setTime(rida.parimEnneDate);
        }
        Kuupue4evaValik kuupäevaValik = new Kuupue4evaValik();
        kuupäevaValik.setListener(new Kuupue4evaValik.Kuupue4evaValikListener() {
            @Override
            public void valitud(Date kpv) {
                model.sissetulekuRida.parimEnneDate = kpv;
                kaupView.kuvaParimEnne();
                // A new date reloads return batches filtered by it, but only when batches are
                // selectable.
                if (model.kasTagastusPartiiValitav()) {
                    getTagastusPartiidAsync(kpv);
                }
            }
            @Override
            public void katkesta() {}
        });
        kuupäevaValik.näitaKpvValikut(getContext(), getChildFragmentManager(), kuupäev);
    }

    @Override
    public void kuvaKaubaInfo(String kaubakood) {
        WebViewDialog dialog = new WebViewDialog();
        dialog.näita(getChildFragmentManager(), kaubakood);
    }

    @Override
    public void aadressiValik() {
        getAadressidAsync();
    }

    /**
     * Three checks run in order, and each may stop the save. A required serial number must be
     * present. A tare-weight unit needs kaaluTaarad, and once the tare dialog sets it the dialog
     * calls salvesta again and that check passes. A temporary code hands the saving to its dialog.
     * Only then is the quantity saved directly.
     */
    @Override
    public void salvesta() {
        if (model.kasSeeriaNrVajalik() &&
                (model.sissetulekuRida.seeriaNr == null || model.sissetulekuRida.seeriaNr.length() == 0)){
            Util.Teade(getContext(), getResources().getString(R.string.teade_seeriaNrPuudub));
            return;
        }
        if (Laomees.kasTaaraKaalugaÜhik(model.kaubaÜhikud) && model.sissetulekuRida.kaaluTaarad == null) {
            double kogus = model.getKogusPõhiühikus(kaupView.getÜhik(),
                    kaupView.getKogus(), kaupView.getKordaja());
            TaaraKaaluDialog dialog = new TaaraKaaluDialog(kogus,
                    model.sissetulekuRida.kaubaID, sissetulekModel.sissetulek.id, null,
                    (kaal, taaraTyybid) -> {
                        model.sissetulekuRida.kaaluTaarad = taaraTyybid;
                        model.sissetulekuRida.taaraKaal = model.sissetulekuRida.getTaaraKaal();
                        salvesta();
                    });
            dialog.show(getChildFragmentManager(), "kaalutaara");
            return;
        }
        // Repeated pallet mode starts at index quantity minus 1. Otherwise a single save starts at
        // index 0.
        if (model.kasAjutiseJoonkoodiOmistamine() &&
                kuvaAjutiseKoodiDialog(model.kasAluseKorduvSalvestus(kaupView.getÜhik()) ?
                        (int) kaupView.getKogus() - 1 : 0)){
            return;
        }
        salvestaKogus(false);
    }

    @Override
    public void asendusKaubad(SissetulekuRida rida) {
        getAsendusKaubadAsync(rida);
    }

    /**
     * Closes through the activity's back handling. The save and picking paths use it too, once
     * they are finished.
     */
    @Override
    public void katkesta() {
        getActivity().onBackPressed();
    }
}
