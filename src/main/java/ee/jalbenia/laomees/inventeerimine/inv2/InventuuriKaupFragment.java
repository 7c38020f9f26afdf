/*
 * Edits one inventory line for a product and batch. It loads the row from the server, then the
 * product's units, lets the user fill in address, pallet code and quantity, and sends the line to
 * the server to be saved. Document, product, batch and address IDs come through the arguments
 * Bundle, while the first barcode is handed over as a field. Barcode scans arrive over EventBus
 * between onStart and onStop and fill the address, pallet or quantity. Each kind of request has
 * its own LaomeesServer whose listener is replaced on restart, and save results arriving while
 * stopped wait in ootelSalvestus until onStart.
 */
package ee.jalbenia.laomees.inventeerimine.inv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.common.Seadistused;
import ee.jalbenia.laomees.controls.LaoObjektiValikDialog;
import ee.jalbenia.laomees.controls.TaaraKaaluDialog;
import ee.jalbenia.laomees.data.InventuuriDokumendiRida;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InventuuriKaupFragment extends BaseFragment implements InventuuriKaupView.InventuuriKaupViewListener {
    public static final String PARAM_DOKID = "dokid";
    public static final String PARAM_KAUP = "kaup";
    public static final String PARAM_PARTII = "partii";
    public static final String PARAM_AADRESS = "aadress";
    LaomeesServer ridaServer;
    InventuuriKaupView inventuuriKaupView;
    InventuuriKaupModel model;
    LaomeesServer salvestaServer;
    LaomeesServer ühikudServer;
    /**
     * Mirrors the stored setting: read in onCreate and re-read whenever the menu item is toggled.
     */
    private boolean salvestamineSulgeb;
    /**
     * Assigned only by newInstance and handed to the model in onCreate; it is not part of the
     * Bundle.
     */
    private Joonkood paramJoonkood;
    /**
     * True from the end of onStart until onStop; lükkaEdasi reads it to decide whether a save
     * result must wait.
     */
    private boolean käivitatud;
    /**
     * Holds at most one deferred save callback; a second deferral overwrites the first.
     */
    private Runnable ootelSalvestus;

    /**
     * While the fragment is not started, stores the callback and returns true so the caller
     * returns at once; while started, returns false and the caller carries on.
     */
    private boolean lükkaEdasi(Runnable tulemus) {
        if (käivitatud) return false;
        ootelSalvestus = tulemus;
        return true;
    }

    public static Fragment newInstance(InventuuriKaupModel model) {
        InventuuriKaupFragment fragment = new InventuuriKaupFragment();
        fragment.paramJoonkood = model.paramJoonkood;
        Bundle args = new Bundle();
        args.putString(PARAM_DOKID, model.dokID);
        args.putString(PARAM_KAUP, model.paramKaubaID);
        args.putString(PARAM_PARTII, model.paramPartiiID);
        args.putString(PARAM_AADRESS, model.paramAadress);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true); /// menüü
        // A fresh model is built on every onCreate, so product, batch and units are fetched again
        // in onStart.
        model = new InventuuriKaupModel();
        /// SEADED
        salvestamineSulgeb = Seadistused.getInventuuriSalvestamineSulgeb(getContext());
        /// ARGUMENTS
        Bundle arguments = getArguments();
        // Without arguments the model's IDs stay unset. paramJoonkood is null unless newInstance
        // set it.
        if (arguments != null) {
            model.dokID = arguments.getString(PARAM_DOKID);
            model.paramKaubaID = arguments.getString(PARAM_KAUP);
            model.paramPartiiID = arguments.getString(PARAM_PARTII);
            model.paramAadress = arguments.getString(PARAM_AADRESS);
            model.uusJoonkoodiSkänn(paramJoonkood);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inventuuriKaupView = new InventuuriKaupView(inflater, container);
        return inventuuriKaupView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // A missing product or batch loads the whole row, which then loads the units itself.
        // Otherwise units are requested again only if ühikudServer is still set. Its listeners
        // clear it on completion, so a set value means a request was cut off by onStop.
        if (model.kaup == null || model.partii == null) getInventuuriKaupAsync();
        else if (ühikudServer != null) getÜhikudAsync(model);
        inventuuriKaupView.setListener(this);
        käivitatud = true;
        // The pending callback is cleared before it runs; it calls lükkaEdasi again, now sees
        // käivitatud true, and goes ahead instead of deferring again.
        if (ootelSalvestus != null) {
            Runnable tulemus = ootelSalvestus;
            ootelSalvestus = null;
            tulemus.run();
        }
    }

    @Override
    public void onStop() {
        // Listeners are detached so results arriving while stopped never touch the view. A unit
        // request still running at this point is made again on start; a save result waits for start.
        käivitatud = false;
        EventBus.getDefault().unregister(this);
        inventuuriKaupView.setListener(null);
        if (ühikudServer != null) ühikudServer.setListener(null);
        if (ridaServer != null) ridaServer.setListener(null);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unlike the other servers, salvestaServer keeps its listener through onStop so save
        // results can be deferred. It is detached only here, and any parked result is dropped.
        if (salvestaServer != null) salvestaServer.setListener(null);
        ootelSalvestus = null;
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Shows the item on every menu build and checks it from the stored setting.
        MenuItem menuItemSalvestamineSulgeb = menu.findItem(R.id.action_salvestamine_sulgeb);
        menuItemSalvestamineSulgeb.setVisible(true);
        menuItemSalvestamineSulgeb.setChecked(Seadistused.getInventuuriSalvestamineSulgeb(getContext()));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_salvestamine_sulgeb) {
            // Flips the check, stores it, and reads it back into salvestamineSulgeb so the next
            // save uses the new choice.
            item.setChecked(!item.isChecked());
            Seadistused.setInventuuriSalvestamineSulgeb(item.isChecked(), getContext());
            salvestamineSulgeb = Seadistused.getInventuuriSalvestamineSulgeb(getContext());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    // skänn
    public void onMessageEvent(BusEvent event) {
        // Only SKÄNN events are handled, with data cast to Joonkood; other kinds are ignored.
        switch (event.liik) {
            case BusEvent.SKÄNN:
                onSkänn((Joonkood) event.data);
                break;
        }
    }

    //region asynkroonsed laadimised
    private void getInventuuriKaupAsync() {
        // Detaching the previous listener keeps a late reply to an earlier request from updating
        // the view; each call gets a new server object.
        if (ridaServer != null) ridaServer.setListener(null);
        ridaServer = getUusLaomeesServer();
        ridaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                inventuuriKaupView.lõpetaOotamine();
                // When inventory is not possible, one toast is shown per missing part, so an
                // unknown product and batch give two toasts, and the fragment then closes.
                if (model.kasSaabInventeerida()) {
                    inventuuriKaupView.kuvaKaup(model);
                    getÜhikudAsync(model);
                } else { // inventuuri ei saa teha
                    if (model.kaup == null)
                        toast(getString(R.string.teade_tundmatuKaup) + " " + model.paramKaubaID);
                    if (model.partii == null)
                        toast(getString(R.string.teade_tundmatuPartii) + " " + model.paramPartiiID);
                    katkesta();
                }
            }

            @Override
            public void onError(Exception e) {
                inventuuriKaupView.lõpetaOotamine();
                exception(e);
            }
        });
        inventuuriKaupView.alustaOotamist();
        ridaServer.getInventuuriKaup(model);
    }

    /**
     * The parameter shadows the model field; both callers pass the fragment's own model.
     */
    private void getÜhikudAsync(InventuuriKaupModel model) {
        if (ühikudServer != null) ühikudServer.setListener(null);
        ühikudServer = getUusLaomeesServer();
        ühikudServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                // Clearing the field on completion lets onStart tell that no unit request is left
                // unfinished.
                ühikudServer = null;
                lõpetaOotamine(inventuuriKaupView.ühikuValik.spinnerÜhikud);
                // Data that is not an ArrayList is ignored, leaving the unit list empty as cleared
                // before the request.
                if (data instanceof ArrayList) {
                    model.kaubaÜhikud = (ArrayList<Kaubaudchik>) data;
                    inventuuriKaupView.kuvaÜhikud();
                }
            }

            @Override
            public void onError(Exception e) {
                ühikudServer = null;
                lõpetaOotamine(inventuuriKaupView.ühikuValik.spinnerÜhikud);
                exception(e);
            }
        });
        alustaOotamist(inventuuriKaupView.ühikuValik.spinnerÜhikud);
        // The unit list is emptied and the spinner shows waiting before the request starts; both
        // result paths end the wait.
        inventuuriKaupView.ühikuValik.kuvaÜhikud(null, null);
        ühikudServer.getKaubaÜhikud(model.kaup.id);
    }

    private void salvestaAsync(InventuuriDokumendiRida rida) {
        if (salvestaServer != null) salvestaServer.setListener(null);
        salvestaServer = getUusLaomeesServer();
        salvestaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                // The deferred runnable calls the same onResult with the captured data, so a
                // replay in onStart goes through this same code with käivitatud now true.
                if (lükkaEdasi(() -> onResult(data))) return;
                peidaOotamiseAken();
                String teade = getString(R.string.salvestatud) + "\n";
                teade += getString(R.string.aadress) + ": " + rida.aadress;

                String teadeKogusega = teade + "\n" + getString(R.string.kogus) + ": " + Util.numberKogusFormat.format(rida.kogusLoetud);

                toast(teadeKogusega);
                // Depending on the setting, a successful save closes the fragment or redisplays
                // the product for the next entry.
                if (salvestamineSulgeb) {
                    katkesta();
                } else {
                    inventuuriKaupView.kuvaKaup(model);
                }
            }

            @Override
            public void onError(Exception e) {
                if (lükkaEdasi(() -> onError(e))) return;
                peidaOotamiseAken();
                exception(e);
            }
        });
        // Shows a wait dialog that both the result path and the error path hide.
        näitaOotamiseAkent();
        salvestaServer.salvestaInventuuriKaup(rida, getContext());
    }

    /**
     * True means the scan was handled here in pinned mode. Example: pinned, same product, weight 0
     * and count 2, field "3": the field becomes 5 and a toast shows 2. An empty field counts as 0,
     * while a parse error or a non-positive amount only beeps. A different product beeps and shows
     * a toast.
     */
    public boolean onPreSkänn(Joonkood joonkood) {
        // kinnitatud kauba puhul liidetakse skännitud kaal või kogus sisestatud kogusele
        if (inventuuriKaupView.buttonPin.kasPin()) {
            if (joonkood.kasSamaKaup(model.kaup.joonkood, model.kaup.id)) {
                double kogus = joonkood.getKaal();
                if (kogus == 0) kogus = joonkood.getKogus();
                if (kogus > 0) {
                    try {
                        double k = inventuuriKaupView.editKogus.getText().toString().trim().length() > 0 ? Util.parseKogus(inventuuriKaupView.editKogus.getText().toString().trim()) : 0;
                        inventuuriKaupView.editKogus.setText(Util.numberKogusFormat.format(k + kogus));
                        toast(Util.numberKogusFormat.format(kogus));
                    } catch (Exception ex) {
                        Util.hoiatusHeli();
                    }
                } else {
                    Util.hoiatusHeli();
                }
            } else {
                Util.hoiatusHeli();
                toast(getContext().getString(R.string.teade_erinevKaup));
            }
            return true;
        }
        return false;
    }

    /**
     * Checks run in order and the first match returns: quantity from a scale, then a level-3
     * object when the admin setting is on, then several level-2 objects (a choice dialog), then a
     * single address.
     */
    public void onSkänn(Joonkood joonkood) {
        if (joonkood == null) return;
        // The model takes in the scan before branching, so every branch below works with it
        // applied.
        model.uusJoonkoodiSkänn(joonkood);
        if (joonkood.kasKaaluAparaadiltSkännitudKogus()) {
            inventuuriKaupView.editKogus.setText(Util.numberKogusFormat.format(joonkood.päringuVäärtused.kogus));
            return;
        }
        LaoObjekt alus = joonkood.getLaoObjekt(3);
        if (Seaded.admin.inventuuriAluseSisestus && alus != null) {
            inventuuriKaupView.editAlus.setText(alus.ID);
            return;
        }
        if (joonkood.getLaoObjektid(2).size() > 1) {
            kuvaLaoaadressiValik(joonkood);
            return;
        }
        LaoObjekt aadress = joonkood.getLaoObjekt(2);
        if (aadress != null) {
            // A different address with the user's detection setting on needs confirmation first;
            // otherwise it is applied at once. Either way, saving follows only if the save button
            // is enabled.
            if (!aadress.ID.equalsIgnoreCase(inventuuriKaupView.getAadress()) && Seaded.kasutaja.inventuuriAadressiTuvastus) {
                Util.küsiKinnitust(getString(R.string.teade_uusAadress) + " " + aadress.ID + "?", getString(R.string.jah), new Util.LihtneDialogListener() {
                    @Override
                    public void jah() {
                        inventuuriKaupView.kuvaSkännitudAadress(joonkood.getLaoObjekt(2));
                        if (inventuuriKaupView.buttonSalvesta.isEnabled()) salvesta();
                    }
                });
            } else {
                inventuuriKaupView.kuvaSkännitudAadress(aadress);
                if (inventuuriKaupView.buttonSalvesta.isEnabled()) salvesta();
            }
        }
        // Runs right away, including when the scan has no address and before any confirmation
        // answer arrives.
        inventuuriKaupView.kuvaSkännitudKogus();
    }

    private void kuvaLaoaadressiValik(Joonkood joonkood) {
        LaoObjektiValikDialog valikDialog = new LaoObjektiValikDialog(joonkood, 2);
        valikDialog.setItemLayout(Seaded.kasutaja.kasKaupmees() ? R.layout.item_laoobjekt_h : 0); // horisontaalne paigutus kaupmehele
        // The chosen barcode goes through onSkänn again.
        valikDialog.setListener((Joonkood valitudLaoAadress) -> {
            onSkänn(valitudLaoAadress);
        });
        valikDialog.show(getChildFragmentManager(), "laoobjektivalik");
    }

    @Override
    public void katkesta() {
        getActivity().onBackPressed();
    }

    @Override
    public void salvesta() {
        // With no unit selected, nothing is saved and no message is shown.
        Kaubaudchik valitudÜhik = inventuuriKaupView.ühikuValik.getValitudÜhik();
        if (valitudÜhik == null) return;
        try {
            InventuuriDokumendiRida rida = new InventuuriDokumendiRida();
            rida.dokID = model.dokID;
            rida.kaubaID = model.kaup.id;
            rida.partiiID = model.partii.id;
            rida.aadress = inventuuriKaupView.getAadress();
            rida.alusekood = inventuuriKaupView.editAlus.getText().toString().trim();
            // Quantity is the parsed field times the entered multiplier when multiplier entry is
            // on, otherwise times the unit's kogus; for example, field "3" with unit kogus 10
            // gives 30. A parse failure reaches the catch below.
            rida.kogusLoetud = Util.parseKogus(inventuuriKaupView.editKogus.getText().toString()) * (inventuuriKaupView.kasKordajaSisestus() ? inventuuriKaupView.getKordaja() : valitudÜhik.kogus);
            // taara kaalud
            if (Seaded.admin.inventuuri_taara_kaal && valitudÜhik.kasKaalutaaraÜhik()) {
                TaaraKaaluDialog taaraKaaluDialog = null;
                taaraKaaluDialog = new TaaraKaaluDialog(
                        rida.kogusLoetud,
                        rida.kaubaID,
                        "",
                        model.alusObjekt != null ? model.alusObjekt.ID : null,
                        (kaubaKogus, taaraRead) -> {
                            rida.kogusLoetud = kaubaKogus;
                            salvestaAsync(rida);
                        });
                taaraKaaluDialog.show(getChildFragmentManager(), "kaalutaara");
            } else {
                salvestaAsync(rida);
            }
        } catch (Exception e) {
            exception(e);
        }
    }
}
