/*
 * Runs the screen for picking one document row: it loads the row, its batches, problem reasons,
 * units and (under kasEstover()) printers from separate LaomeesServer instances, binds the results
 * into NoppeKaupViewModel and NoppeKaupView, and reacts to barcode scans arriving over EventBus.
 * Saving goes through komplekteeri, which builds one NoppePartii, asks for each missing
 * confirmation or value through dialogs, re-enters itself from each dialog callback, and finally
 * posts the batch with komplekteeriAsync. A shared pallet state lives in dokModel, which is either
 * the static NoppeDokumentFragment.model or a private copy. Each server field holds only the
 * latest request, and its listener is cleared before a replacement is made and again in onStop.
 */
package ee.jalbenia.laomees.komplekteerimine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.Olekud;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.controls.TaaraKaaluDialog;
import ee.jalbenia.laomees.controls.TextDialog;
import ee.jalbenia.laomees.data.Aadress;
import ee.jalbenia.laomees.data.Alus;
import ee.jalbenia.laomees.data.Foto;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.NoppePartii;
import ee.jalbenia.laomees.data.Paigutus;
import ee.jalbenia.laomees.data.PrintInfo;
import ee.jalbenia.laomees.data.Probleem;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NoppeKaupFragment
        extends BaseFragment
        implements NoppeKaupView.NoppeKaupViewListener
{
    private static final String PARAM_DOKID = "dokid";
    private static final String PARAM_REAID = "reaid";
    private static final String PARAM_KLIENT = "klient";

    /**
     * Built at construction so newInstance can fill it before the fragment is attached; onCreate
     * then overwrites the IDs and client code from the arguments.
     */
    NoppeKaupViewModel model = new NoppeKaupViewModel();
    NoppeKaupView noppeKaupView;

    NoppeAlusController noppeAlusController;
    NoppedokumentViewModel dokModel;

    LaomeesServer noppeKaupServer;
    LaomeesServer partiidServer;
    LaomeesServer komplekteerimiseServer;
    LaomeesServer probleemidServer;
    LaomeesServer printeridServer;
    LaomeesServer ühikudServer;

    /**
     * Only the document ID, row ID and client code go into the arguments bundle; rida, joonkood
     * and dokNimetus are set on the model directly and are not stored in the bundle.
     */
    public static Fragment newInstance(NoppeKaupViewModel viewModel) {
        NoppeKaupFragment fragment = new NoppeKaupFragment();
        Bundle arguments = new Bundle();
        arguments.putString(PARAM_DOKID, viewModel.dokID);
        arguments.putString(PARAM_REAID, viewModel.rida.id);
        arguments.putString(PARAM_KLIENT, viewModel.kliendikood);
        if (viewModel.joonkood != null) {
            fragment.model.setJoonkood(viewModel.joonkood);
        }
        if (viewModel.rida.dokNimetus != null) {
            fragment.model.dokNimetus = viewModel.rida.dokNimetus;
        }
        fragment.setArguments(arguments);
        fragment.model.dokID = viewModel.dokID;
        fragment.model.reaID = viewModel.rida.id;
        fragment.model.setRida(viewModel.rida);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        if (arguments != null) {
            model.dokID = arguments.getString(PARAM_DOKID);
            model.reaID = arguments.getString(PARAM_REAID);
            model.kliendikood = arguments.getString(PARAM_KLIENT);
            // With several documents open, a fresh document model for this row's document is used;
            // otherwise the pallet state is shared with the document screen's static model.
            if (NoppeDokumentFragment.model.kasMituDokumenti()) {
                dokModel = new NoppedokumentViewModel();
                dokModel.setDokID(model.dokID);
            } else {
                dokModel = NoppeDokumentFragment.model;
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is bound before the requests start, so the screen shows the model filled by
        // newInstance while the row loads.
        noppeKaupView = new NoppeKaupView(inflater, container);
        noppeKaupView.bindViewModel(model);
        getNoppeKaupAsync(false, false);
        getNoppeProbleemidAsync();
        if (Seaded.kasutaja.kasEstover()) {
            getPrinteridAsync();
        }
        return noppeKaupView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        noppeKaupView.setListener(this);
    }

    @Override
    public void onStop() {
        // Every server listener set here is cleared, so a response arriving after stop does not
        // call back into this fragment; the view listener is cleared too.
        EventBus.getDefault().unregister(this);
        noppeKaupView.setListener(null);
        if (noppeKaupServer != null) {
            noppeKaupServer.setListener(null);
        }
        if (partiidServer != null) {
            partiidServer.setListener(null);
        }
        if (komplekteerimiseServer != null) {
            komplekteerimiseServer.setListener(null);
        }
        if (probleemidServer != null) {
            probleemidServer.setListener(null);
        }
        if (printeridServer != null) {
            printeridServer.setListener(null);
        }
        if (noppeAlusController != null) {
            noppeAlusController.onStop();
        }
        if (ühikudServer != null) {
            ühikudServer.setListener(null);
        }
        super.onStop();
    }

    /**
     * Priority 1 runs this before lower-priority subscribers, and POSTING mode lets
     * cancelEventDelivery stop a scan from also reaching them.
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.POSTING)
    @Override
    public void onMessageEvent(BusEvent busEvent) {
        super.onMessageEvent(busEvent);
        if (busEvent.liik == BusEvent.SKÄNN) {
            EventBus.getDefault().cancelEventDelivery(busEvent);
            onSkänn((Joonkood) busEvent.data);
        } else if (busEvent.liik == BusEvent.UUED_FOTOD) {
            // Each new photo is tagged with the client and the row's product (null when no row is
            // loaded), reposted as SAADA_FOTO, and then shown in the photo view.
            ArrayList<Foto> fotod = (ArrayList<Foto>) busEvent.data;
            for (Foto foto : fotod) {
                foto.klient = model.kliendikood;
                foto.kaup = model.rida != null ? model.rida.kaubaID : null;
                EventBus.getDefault().post(new BusEvent(BusEvent.SAADA_FOTO, foto));
            }
            noppeKaupView.fotodView.uuedKaameraFotod(fotod);
        } else if (busEvent.liik == BusEvent.UUENDA) {
            getNoppeKaupAsync(true, false);
        } else if (busEvent.liik == BusEvent.NOPPEPAKKEÜKSUS) {
            uusPakkeüksus((String) busEvent.data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The pallet action shows only when the user setting allows it and a document model
        // exists; its icon changes once dokModel holds a pallet.
        menu.findItem(R.id.action_pakkeüksus).setVisible(Seaded.kasutaja.noppePakkeüksus && dokModel != null);
        menu.findItem(R.id.action_pakkeüksus).setIcon(Seaded.kasutaja.noppePakkeüksus
            && dokModel != null && dokModel.noppeAlus != null
            ? R.drawable.ic_alus_laadimisel
            : R.drawable.ic_alus);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_pakkeüksus) {
            kuvaNoppealuseValik();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void kuvaNoppealuseValik() {
        // The previous controller is stopped first so only one pallet chooser is active and
        // receiving scans through onPreSkänn.
        if (noppeAlusController != null) {
            noppeAlusController.onStop();
        }
        noppeAlusController = new NoppeAlusController(dokModel, this);
        noppeAlusController.kuvaAluseValik();
    }

    private void uusPakkeüksus(String alusHK) {
        // A null or empty code is ignored, so a cancelled chooser leaves the current pallet
        // unchanged.
        if (alusHK != null && alusHK.length() > 0) {
            dokModel.setNoppeAlus(new Alus(alusHK));
            toast(getContext().getString(R.string.teade_pakkeüksusAlustatud));
        }
    }

    /**
     * uuendus marks a reload of an already shown row; kontrolliPiisavust closes the screen after a
     * save when the row is already picked enough.
     */
    private void getNoppeKaupAsync(boolean uuendus, boolean kontrolliPiisavust) {
        if (noppeKaupServer != null) {
            noppeKaupServer.setListener(null);
        }
        noppeKaupServer = getUusLaomeesServer();
        noppeKaupServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                lõpetaOotamine(noppeKaupView.viewRoot);
                // With no row in the model after loading, there is nothing to pick and the screen
                // is closed.
                if (model.rida == null) {
                    katkesta();
                    return;
                }
                if (Seaded.kasutaja.kasEstover()) {
                    // Under kasEstover() the screen is locked for every row except taara rows.
                    setLukustatud(!model.rida.taara);
                }
                // kontrolliPiisavust is only passed after a successful save; the kasFrank()
                // profile stays on the screen even when the row is complete.
                if (kontrolliPiisavust && model.rida.piisavaltKomplekteeritud() && !Seaded.kasutaja.kasFrank()) {
                    katkesta();
                    return;
                }
                noppeKaupView.bindViewModel(model);
                // Posted to the root view so the batch and unit selection is read after the view
                // has processed the new binding.
                noppeKaupView.getRootView().post(() -> {
                    // The default batch is chosen only on the first load, so later reloads keep
                    // the user's own batch choice.
                    if (model.esmaneKuvamine) {
                        model.esmaneKuvamine = false;
                        noppeKaupView.valiPartii(model.getVaikimisiPartii());
                    }
                    NoppePartii partii = noppeKaupView.getValitudPartii();
                    Kaubaudchik vaikimisiÜhik = model.getVaikimisiÜhik();
                    if (vaikimisiÜhik != null && partii != null) {
                        double vaikimisiKogus = model.getVaikimisiKogus(partii, vaikimisiÜhik);
                        // For non-weighed goods a default quantity below one default unit switches
                        // to the small unit; for example, 0.5 of a box becomes the small unit so
                        // the count is whole.
                        if (!model.rida.kasKaalukaup() && Math.abs(vaikimisiKogus) < 1.0) {
                            vaikimisiÜhik = model.getVäikeÜhik();
                        }
                    }
                    // On reload the user's unit is kept (vaikimisiÜhik cleared) when it gives at
                    // least one unit or is a weight unit; otherwise the default unit replaces it.
                    if (uuendus) {
                        Kaubaudchik valitudÜhik = noppeKaupView.ühikuValik.getValitudÜhik();
                        if (valitudÜhik != null && partii != null) {
                            double kogus = model.getVaikimisiKogus(partii, valitudÜhik);
                            if (kogus >= 1.0 || valitudÜhik.kasKaaluÜhik()) {
                                vaikimisiÜhik = null;
                            }
                        }
                    }
                    if (vaikimisiÜhik != null) {
                        noppeKaupView.ühikuValik.valiÜhik(vaikimisiÜhik);
                    }
                    // Called with the batch now selected so units are reloaded when that batch is
                    // for a different product than the row.
                    partiiMuutus(noppeKaupView.getValitudPartii());
                });
            }

            @Override
            public void onError(Exception e) {
                exception(e);
                katkesta();
            }
        });
        // The second argument is true only on first load and false on a reload.
        alustaOotamist(noppeKaupView.viewRoot, !uuendus);
        noppeKaupServer.getNoppeKaup(model, false, null, uuendus);
    }

    private void getNoppePartiidAsync(boolean asendus) {
        if (partiidServer != null) partiidServer.setListener(null);
        partiidServer = getUusLaomeesServer();
        partiidServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                // Loading substitute batches clears the row's product-identification requirement
                // before the list is shown.
                if (asendus) {
                    model.rida.kaubaTuvastusNõutud = false;
                }
                model.setNoppePartiid((ArrayList) result);
                noppeKaupView.kuvaNoppePartiid(asendus);
                // Posted so the unit check sees the batch selected after the new list has been
                // shown.
                noppeKaupView.getRootView().post(() -> {
                    partiiMuutus(noppeKaupView.getValitudPartii());
                });
            }

            @Override
            public void onError(Exception e) {
                exception(e);
            }
        });
        partiidServer.getNoppePartiid(model.reaID, asendus, null);
    }

    private void getNoppeProbleemidAsync() {
        if (probleemidServer != null) {
            probleemidServer.setListener(null);
        }
        probleemidServer = getUusLaomeesServer();
        probleemidServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                // The received list fills the problem selector; on error only the exception is
                // reported.
                noppeKaupView.probleemiValik.setProbleemid((ArrayList) result);
            }
            @Override
            public void onError(Exception e) {
                exception(e);
            }
        });
        probleemidServer.getNoppeProbleemid();
    }

    private void getPrinteridAsync() {
        if (printeridServer != null) {
            printeridServer.setListener(null);
        }
        printeridServer = getUusLaomeesServer();
        printeridServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                // The received list fills the printer selector used when saving with label
                // reading.
                noppeKaupView.printeriValik.bindPrinterid((ArrayList) result);
            }
            @Override
            public void onError(Exception e) {
                exception(e);
            }
        });
        printeridServer.getPrinterid();
    }

    private void komplekteeri(String probleemID) {
        // A null probleemID means a normal save; a non-null one (possibly empty) saves with a
        // problem reason.
        NoppePartii partii = noppeKaupView.getValitudPartii();
        Kaubaudchik ühik = noppeKaupView.ühikuValik.getValitudÜhik();

        // salvestatav partii luuakse esimesel kutsel; dialoogidest tulevad korduskutsed jätkavad sama partiiga
        if (model.salvestatavNoppePartii == null) {
            // Without a selected batch and unit nothing is saved and no message is shown.
            if (partii == null || ühik == null) {
                return;
            }
            // getKogus can throw when the entered quantity is not a valid number; the error is
            // reported and the save stops before any dialog.
            try {
                model.salvestatavNoppePartii = new NoppePartii();
                model.salvestatavNoppePartii.noppeReaID = model.rida.id;
                model.salvestatavNoppePartii.partiiID = partii.partiiID;
                model.salvestatavNoppePartii.aadress = partii.aadress;
                // The entered count is converted to base units, e.g. 3 entered with a unit of 12
                // gives kogus 36.
                model.salvestatavNoppePartii.kogus = noppeKaupView.getKogus() * ühik.kogus;
                model.salvestatavNoppePartii.vajabKleebistamist = noppeKaupView.checkKleebitamisele.isChecked();
                model.salvestatavNoppePartii.alus = partii.alus;
            } catch (Exception e) {
                exception(e);
                return;
            }
        }
        // Each check below either passes or opens a dialog whose callback stores its answer in the
        // model or the pending batch and calls komplekteeri again; the stored answer lets the
        // rerun skip that step, so the steps run in this fixed order.
        if (model.kasTaaraKaalugaÜhik() && model.salvestatavNoppePartii.kaaluTaarad == null) {
            new TaaraKaaluDialog(model.salvestatavNoppePartii.kogus, model.rida.kaubaID,
                    model.dokID, model.getSkännitudAlus(),
                    (dialog, kaaluTaarad) -> {
                model.salvestatavNoppePartii.kaaluTaarad = kaaluTaarad;
                komplekteeri(probleemID);
            })
                    .show(getChildFragmentManager(), "kaalutaara");
            return;
        }
        // Once the over-delivery is confirmed, ületarneKinnitatud makes later reruns pass this
        // check.
        if (model.kasÜletarne(partii) && !model.ületarneKinnitatud) {
            Util.küsiKinnitust(
                    getString(R.string.teade_kogusSuuremKogusest),
                    getString(R.string.komplekteeri),
                    () -> {
                        model.ületarneKinnitatud = true;
                        komplekteeri(probleemID);
                    });
            return;
        }
        // Same pattern for a quantity above the stock level, recorded in laomiinusKinnitatud.
        if (model.kasÜletabLaoseisu(partii) && !model.laomiinusKinnitatud) {
            Util.küsiKinnitust(
                    getString(R.string.teade_kogusSuuremLaoseisust),
                    getString(R.string.komplekteeri),
                    () -> {
                        model.laomiinusKinnitatud = true;
                        komplekteeri(probleemID);
                    });
            return;
        }
        if (model.rida.kasErimõõt() && !model.salvestatavNoppePartii.mõõdudKüsitud
                && probleemID == null) { // probleemi salvestamisel mõõte ei küsita
            // The dialog returns length, width and height; mõõdudKüsitud stops reruns from asking
            // again.
            Muf5uf5dudDialog mõõdudDialog = new Muf5uf5dudDialog();
            mõõdudDialog.setListener((pikkus, laius, kõrgus) -> {
                model.salvestatavNoppePartii.pikkus = pikkus;
                model.salvestatavNoppePartii.laius = laius;
                model.salvestatavNoppePartii.kõrgus = kõrgus;
                model.salvestatavNoppePartii.mõõdudKüsitud = true;
                komplekteeri(probleemID);
            });
            mõõdudDialog.show(getChildFragmentManager(), null);
            return;
        }
        if (model.rida.kasSeeriaNrVajalik()) {
            // The serial number comes from an earlier scan stored in model.seeriaNr; without one
            // the save stops with a message and the pending batch stays in the model.
            model.salvestatavNoppePartii.seeriaNr = model.seeriaNr != null ? model.seeriaNr.ID : "";
            if (model.salvestatavNoppePartii.seeriaNr.length() == 0) {
                teade(getResources().getString(R.string.teade_seeriaNrPuudub));
                return;
            }
        }
        LaoObjekt selectedPrinter = noppeKaupView.printeriValik.getValitudPrinter();
        String selectedPrinterID = null;
        // A printer ID is sent only when kasEstover(), label reading and a chosen printer all
        // hold; the chosen printer is then remembered as the last one used for the "etikett"
        // object.
        if (Seaded.kasutaja.kasEstover() && model.etiketileLugemine && selectedPrinter != null) {
            selectedPrinterID = selectedPrinter.ID;
        }
        if (selectedPrinterID != null) {
            PrintInfo printInfo = new PrintInfo();
            printInfo.objektID = "etikett";
            Olekud.setViimatiKasutatudPrinter(selectedPrinter, printInfo, getContext());
        }
        komplekteeriAsync(model.salvestatavNoppePartii, probleemID, selectedPrinterID);
        // The keyboard is hidden right after the request is started.
        Util.peidaKlaviatuur(noppeKaupView.getRootView().getWindowToken(), getContext());
    }

    private void komplekteeriAsync(NoppePartii noppePartii, String probleemID, String printeriID) {
        if (komplekteerimiseServer != null) {
            komplekteerimiseServer.setListener(null);
        }
        komplekteerimiseServer = getUusLaomeesServer();
        komplekteerimiseServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                // The message always has the saved line and quantity; batch info and address lines
                // are added only when non-empty.
                peidaOotamiseAken();
                String teade;
                teade = getString(R.string.salvestatud);
                if (noppePartii.partiiInfo.length() > 0) {
                    teade += "\n" + getString(R.string.partii) + ": " + noppePartii.partiiInfo;
                }
                if (noppePartii.aadress.length() > 0) {
                    teade += "\n" + getString(R.string.aadress) + ": " + noppePartii.aadress;
                }
                teade += "\n" + getString(R.string.kogus) + ": " + noppePartii.kogus;
                toast(teade);
                // A locked screen reloads the row and stays open for the next pick unless the row
                // is now picked enough; an unlocked screen closes after each save.
                if (model.lukustatud) {
                    getNoppeKaupAsync(true, true);
                } else {
                    katkesta();
                }
                Paigutus paigutus = new Paigutus();
                paigutus.partiiID = noppePartii.partiiID;
                paigutus.aadress = noppePartii.aadress;
                // A placement check for the saved batch and address is posted to other subscribers
                // after the screen has been reloaded or closed.
                EventBus.getDefault().post(new BusEvent(BusEvent.PAIGUTUSKONTROLL, paigutus));
            }

            @Override
            public void onError(Exception e) {
                peidaOotamiseAken();
                exception(e);
            }
        });
        // An empty alusHK means no pallet is open in the document model.
        String alusHK = dokModel.noppeAlus != null ? dokModel.noppeAlus.ID : "";
        // A new packing unit is requested only when the admin setting is on, no pallet is open and
        // this is not a problem save.
        boolean pakkeüksuseLoomised = Seaded.admin.komplekteerimiselPakkeüksuseLoomine
                && (alusHK.length() == 0) && (probleemID == null);
        // The server call runs from the waiting dialog's callback, so the request starts once the
        // dialog is shown; both result paths hide it.
        näitaOotamiseAkent(dialog -> komplekteerimiseServer.komplekteeri(
                model.dokID, noppePartii,
                probleemID, alusHK,
                printeriID, pakkeüksuseLoomised, model.kommentaar));
    }

    /**
     * Requests the units of the given product for this document row; on success the units replace
     * those in the model and the view is rebound.
     */
    private void getÜhikudAsync(String kaubaKood) {
        if (ühikudServer != null) {
            ühikudServer.setListener(null);
        }
        ühikudServer = getUusLaomeesServer();
        ühikudServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                model.setKaubaÜhikud((ArrayList) result);
                noppeKaupView.bindViewModel(model);
            }
            @Override
            public void onError(Exception e) {
                exception(e);
            }
        });
        ühikudServer.getKaubaÜhikud(kaubaKood, model.dokID, model.reaID);
    }

    // skänni eeltöötlus: alusevalik, etiketilugemine ja omakaaluga koodid; true, kui skänn on käsitletud
    public boolean onPreSkänn(Joonkood joonkood) {
        if (noppeAlusController != null) {
            if (noppeAlusController.onPreSkänn(joonkood)) {
                return true;
            }
        }
        // etiketilugemisel liidetakse skännitud kogus sisestatud kogusele
        if (Seaded.kasutaja.kasEstover() && model.etiketileLugemine) {
            if (model.kasSamaKaup(joonkood)) {
                // A positive weight from the code is preferred over its count.
                double lisatavKogus = (joonkood.getKaal() > 0 ? joonkood.getKaal() : joonkood.getKogus());
                if (lisatavKogus > 0) {
                    double kogus = 0;
                    // An unreadable entered quantity counts as 0, so the scan starts a new total.
                    try {
                        kogus = noppeKaupView.getKogus();
                    } catch (Exception ignored) {
                    }
                    double algKogus = kogus;
                    double uusKogus = kogus + lisatavKogus;
                    try {
                        // The remaining quantity is kogusVaja minus kogusKomplekteeritud, with
                        // 0.00001 tolerance; e.g. need 10, picked 4, entered 5, scanned 2 gives 7
                        // > 6.00001, so a warning sound and confirmation come first and the
                        // quantity is only updated on yes.
                        if (uusKogus > model.rida.kogusVaja - model.rida.kogusKomplekteeritud + 0.00001) {
                            Util.hoiatusHeli();
                            Util.küsiKinnitust(
                                    getContext().getString(R.string.teade_kogusSuuremKogusest)
                                            + "\r\n" + getContext().getString(R.string.kasSalvestada),
                                    getResources().getString(R.string.jah),
                                    () -> {
                                        noppeKaupView.kuvaKogus(algKogus + lisatavKogus);
                                        toast(Util.numberKogusFormat.format(lisatavKogus));
                                    });
                        } else {
                            noppeKaupView.kuvaKogus(uusKogus);
                            toast(Util.numberKogusFormat.format(lisatavKogus));
                        }
                    } catch (Exception e) {
                        teade(getContext().getString(R.string.viga_andmeformaat));
                    }
                }
            } else {
                // A code for another product only warns; the branch still returns true, so during
                // label reading the scan never reaches onSkänn.
                Util.hoiatusHeli();
                teade(getContext().getString(R.string.teade_erinevKaup));
            }
            return true;
        }
        // Codes carrying their own weight fill the quantity with that weight; a faulty weight
        // unlocks the quantity field for manual entry instead.
        if (joonkood.kasOmaKaal()) {
            if (joonkood.getKaal() > 0) {
                noppeKaupView.kuvaKogus(joonkood.getKaal());
            } else if (joonkood.kasViganeOmaKaal()) {
                if (!noppeKaupView.editKogus.isEnabled()) {
                    noppeKaupView.editKogus.setEnabled(true);
                    noppeKaupView.editKogus.selectAll();
                    noppeKaupView.editKogus.requestFocus();
                }
            }
            return true;
        }
        return false;
    }

    public void onSkänn(Joonkood joonkood) {
        // The scan is stored in the model before any branch, so model methods such as
        // getSkännitudAluseleVastavPartii and kasSamaKaup can read it.
        model.setJoonkood(joonkood);
        if (joonkood == null) {
            return;
        }
        // While a save is in progress the scan is dropped with a wait message.
        if (ootamiseDialog != null) {
            toast(getString(R.string.oota));
            return;
        }
        // Object kind 4 is taken as a pallet code and starts a new packing unit; an open chooser
        // is told about it.
        LaoObjekt alusObjekt = joonkood.getLaoObjekt(4);
        if (alusObjekt != null) {
            uusPakkeüksus(alusObjekt.ID);
            if (noppeAlusController != null) {
                noppeAlusController.setNoppeAlus();
            }
            return;
        }

        // For object kind 2 the ID is compared with the selected batch's address; a match marks
        // the address identified and, unless kasWexl(), saves at once when the save button is
        // enabled.
        LaoObjekt aadressObjekt = joonkood.getLaoObjekt(2);
        if (aadressObjekt != null) {
            NoppePartii valitudPartii = noppeKaupView.getValitudPartii();
            if (valitudPartii != null && Aadress.equals(valitudPartii.aadress, aadressObjekt.ID)) {
                model.tuvastatudAadress = aadressObjekt.ID;
                noppeKaupView.sisestusMuutus();
                if (!Seaded.kasutaja.kasWexl() && noppeKaupView.buttonKomplekteeri.isEnabled()) {
                    salvesta();
                    return;
                }
            } else {
                // Otherwise the first batch at the scanned address is selected, or a message says
                // the address has no goods.
                ArrayList<NoppePartii> aadressileVastavadPartiid
                        = model.getAadressileVastavadPartiid(aadressObjekt.ID, model.getNoppePartiid());
                if (aadressileVastavadPartiid.size() > 0) {
                    noppeKaupView.valiPartii(aadressileVastavadPartiid.get(0));
                } else {
                    teade(getResources().getString(R.string.teade_aadressilPoleKaupa));
                }
            }
            // Under kasWexl() the lock follows whether the selected batch's address is identified,
            // checked after the view has handled the address change.
            if (Seaded.kasutaja.kasWexl()) {
                // pärast aadressimuutuse käitlemist
                noppeKaupView.getRootView().post(() -> {
                    setLukustatud(model.kasAadressTuvastatud(noppeKaupView.getValitudPartii()));
                });
            }
            return;
        }

        LaoObjekt partiiObjekt = joonkood.getLaoObjekt(3);
        // The batch is chosen from the stored scan, not from partiiObjekt itself.
        if (partiiObjekt != null) {
            NoppePartii partii = model.getSkännitudAluseleVastavPartii();
            if (partii != null) {
                noppeKaupView.valiPartii(partii);
            } else {
                teade(getResources().getString(R.string.teade_aadressilPoleKaupa));
            }
            return;
        }

        // seerianumber
        LaoObjekt seeriaNrObjekt = joonkood.getLaoObjekt(11);
        if (seeriaNrObjekt != null) {
            // A serial-number scan is kept only for rows that need one and is ignored otherwise;
            // it is read by komplekteeri when saving.
            if (model.rida.kasSeeriaNrVajalik()) {
                model.seeriaNr = seeriaNrObjekt;
                noppeKaupView.kuvaSeeriaNr(model.seeriaNr);
                toast(getResources().getString(R.string.teade_seeriaNrLisatud) + "\r\n" + seeriaNrObjekt.ID);
            }
            return;
        }

        // kaaluaparaadilt sisestatud kogus
        if (joonkood.kasKaaluAparaadiltSkännitudKogus()) {
            noppeKaupView.kuvaKogus(joonkood.päringuVäärtused.kogus);
            if (noppeKaupView.buttonKomplekteeri.isEnabled()) {
                salvesta();
            }
            return;
        }

        // The scan is accepted when it matches the row's product or the user's own identification;
        // otherwise a warning is given, the quantity cleared, and kasWexl() unlocks the screen.
        if (!model.kasSamaKaup(joonkood) && !model.kasutajaEndaTuvastus(joonkood)) {
            Util.hoiatusHeli();
            teade(getContext().getString(R.string.teade_erinevKaup));
            noppeKaupView.kuvaKogus(null);
            if (Seaded.kasutaja.kasWexl()) {
                setLukustatud(false);
            }
        } else {
            model.tuvastaKaup(joonkood, noppeKaupView.getValitudPartii());
            // For non-weighed goods the unit is taken from the scanned code.
            if (!model.rida.kasKaalukaup()) {
                noppeKaupView.ühikuValik.valiÜhik(joonkood);
            }
            if (joonkood.getKaal() > 0 || model.rida.kasKaalukaup()) {
                // The scanned weight is shown only if a weight unit could be selected; otherwise
                // the quantity is cleared.
                noppeKaupView.kuvaKogus(noppeKaupView.ühikuValik.valiKaaluÜhik() ? Double.valueOf(joonkood.getKaal()) : null);
            }
            noppeKaupView.valiPartii(model.getVaikimisiPartii());
            noppeKaupView.sisestusMuutus();
            // Automatic saving applies only to a locked screen or the kasKaarli() profile.
            if (model.lukustatud || Seaded.kasutaja.kasKaarli()) {
                // Estoveri ja Wexli tükikauba skänn tähendab ühte tükki
                boolean salvestada;
                if ((Seaded.kasutaja.kasEstover() || Seaded.kasutaja.kasWexl()) && !model.rida.kasKaalukaup()) {
                    noppeKaupView.kuvaKogus(1.0);
                    salvestada = true;
                } else {
                    // Elsewhere a scan saves only when it carries a positive weight.
                    salvestada = joonkood.getKaal() > 0;
                }
                if (salvestada && noppeKaupView.buttonKomplekteeri.isEnabled()) {
                    // Under kasWexl() nothing is saved once the remaining quantity is zero or
                    // less; a warning is given instead.
                    if (Seaded.kasutaja.kasWexl() && model.rida.kogusVaja - model.rida.kogusKomplekteeritud <= 0.0) {
                        Util.hoiatusHeli();
                        toast(getContext().getString(R.string.teade_kogusSuuremKogusest));
                    } else {
                        salvesta();
                    }
                }
            }
        }
    }

    @Override
    public void noppeProbleemValitud(Probleem probleem) {
        double kogus = 0;
        try {
            kogus = noppeKaupView.getKogus();
        } catch (Exception ignored) {
        }
        String probleemID = probleem != null ? probleem.id : "";
        // With a quantity entered the normal save path runs with the problem attached, starting a
        // new pending batch; the selector is reset to the row's stored problem.
        if (kogus != 0) {
            noppeKaupView.probleemiValik.setProbleem(model.rida.probleem);
            model.salvestatavNoppePartii = null;
            komplekteeri(probleemID);
        } else {
            // With no quantity (or an unreadable one) only the row ID is sent with the problem,
            // skipping all checks and dialogs.
            try {
                NoppePartii partii = new NoppePartii();
                partii.noppeReaID = model.rida.id;
                komplekteeriAsync(partii, probleemID, null);
            } catch (Exception e) {
                exception(e);
            }
        }
    }

    @Override
    public void asendusPartiid() {
        // Loads substitute batches through the same batch request as getNoppePartiidAsync with
        // asendus set.
        getNoppePartiidAsync(true);
    }

    @Override
    public void setLukustatud(boolean lukustatud) {
        // The buttons are redrawn because their state depends on the lock.
        model.lukustatud = lukustatud;
        noppeKaupView.kuvaNupud();
    }

    @Override
    public void katkesta() {
        Util.peidaKlaviatuur(noppeKaupView.getRootView().getWindowToken(), getContext());
        // Leaves the screen through the activity's back handling, after hiding the keyboard.
        getActivity().onBackPressed();
    }

    @Override
    public void salvesta() {
        // Clearing the pending batch makes komplekteeri rebuild it from the current view values.
        model.salvestatavNoppePartii = null; // partii salvestamist alustame algusest
        komplekteeri(null);
    }

    @Override
    public void partiiMuutus(NoppePartii partii) {
        // Ignored unless resumed, so the early view callbacks during setup do not start unit
        // requests.
        if (!isResumed()) {
            return;
        }
        // Units are reloaded only when the batch belongs to another product than the row, compared
        // ignoring case.
        if (partii != null && !partii.kaubaID.equalsIgnoreCase(model.rida.kaubaID)) {
            getÜhikudAsync(partii.kaubaID);
        }
    }

    @Override
    public void kommentaar() {
        TextDialog dialog = new TextDialog(getContext(), getString(R.string.kommentaar));
        // The dialog opens with the current comment, and the entered text is stored in the model,
        // sent with the next save, and shown on the screen.
        dialog.setListener(kommentaar -> {
            model.kommentaar = kommentaar;
            noppeKaupView.kuvaKommentaar();
        });
        dialog.näita(model.kommentaar, true);
    }
}
