/*
 * Android fragment that lists an inventory document's rows and turns barcode scans into filters,
 * row openings or quick saves. onCreate rebuilds the document from its arguments into an
 * InventuurModel shared with InventuuriDokumentView. onStart registers on the EventBus and loads
 * rows. Scans arrive as BusEvents and go through onSkänn, which narrows the filters, reloads, or
 * opens a row by posting a BusEvent carrying an InventuuriKaupModel. Each kind of server request
 * has its own LaomeesServer field; a new request detaches the previous listener of that kind, and
 * onStop detaches all of them together with the bus registration. Back presses ask for
 * confirmation and, for task documents, also offer to finish the inventory on the server.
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
import ee.jalbenia.laomees.common.LaoObjektiFiltriAbi;
import ee.jalbenia.laomees.common.PartiiSalvestusDialog;
import ee.jalbenia.laomees.controls.LaoObjektiValikDialog;
import ee.jalbenia.laomees.data.InventuuriDokumendiRida;
import ee.jalbenia.laomees.data.InventuuriDokument;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InventuuriDokumentFragment extends BaseFragment implements InventuuriDokumentView.InventuuriDokumentViewListener {

    public static final String PARAM_DOKID = "dokid";
    public static final String PARAM_DOK_NIMETUS = "doknimetus";
    public static final String PARAM_DOK_TASK = "doktask";

    InventuuriDokumentView inventuuriDokumentView;
    InventuurModel model = new InventuurModel();

    /**
     * One server object per request kind. Replacing one first clears its old listener, so a late
     * reply from an earlier request of the same kind is dropped.
     */
    LaomeesServer readServer, kiirInventuurReadServer, partiidServer, salvestaServer, lõpetaServer;

    /**
     * Set just before the activity's back press is triggered, so the next onBackPressed here
     * returns false once and does not ask again.
     */
    boolean väljuDokumendist = false;

    PartiiSalvestusDialog uusPartiiDialog;

    /**
     * Only id, nimetus and task travel through the arguments; no other field of the document
     * reaches the rebuilt copy in onCreate.
     */
    public static Fragment newInstance(InventuuriDokument dokument) {
        InventuuriDokumentFragment fragment = new InventuuriDokumentFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_DOKID, dokument.id);
        args.putString(PARAM_DOK_NIMETUS, dokument.nimetus);
        args.putBoolean(PARAM_DOK_TASK, dokument.task);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Without arguments model.dokument stays null, while later requests read
        // model.dokument.id, so arguments from newInstance are expected.
        Bundle args = getArguments();
        if (args != null) {
            InventuuriDokument dokument = new InventuuriDokument();
            dokument.id = args.getString(PARAM_DOKID);
            dokument.nimetus = args.getString(PARAM_DOK_NIMETUS);
            dokument.task = args.getBoolean(PARAM_DOK_TASK);
            model.setDokument(dokument);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inventuuriDokumentView = new InventuuriDokumentView(inflater, container);
        inventuuriDokumentView.fragmentManager = getParentFragmentManager();
        inventuuriDokumentView.bind(model);
        return inventuuriDokumentView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so scan and refresh events reach the fragment
        // only while it is started.
        EventBus.getDefault().register(this);
        inventuuriDokumentView.setListener(this);
        getDokumendiReadAsync();
    }

    @Override
    public void onStop() {
        // After this, server replies that arrive while stopped reach no listener; the next onStart
        // reloads the rows anyway.
        EventBus.getDefault().unregister(this);
        if (readServer != null) readServer.setListener(null);
        if (kiirInventuurReadServer != null) kiirInventuurReadServer.setListener(null);
        if (partiidServer != null) partiidServer.setListener(null);
        if (salvestaServer != null) salvestaServer.setListener(null);
        if (lõpetaServer != null) lõpetaServer.setListener(null);
        inventuuriDokumentView.setListener(null);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.findItem(R.id.action_kiire_inventuur).setVisible(true);
        // The add action needs a kind-1 filter's ID in onOptionsItemSelected, so it is shown only
        // when such a filter exists.
        menu.findItem(R.id.action_lisa).setVisible(LaoObjektiFiltriAbi.getFilter(1, model.filtrid) != null);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_kiire_inventuur) {
            inventuuriDokumentView.kuvaKiireInventuur(true, true);
            return true;
        } else if (item.getItemId() == R.id.action_lisa) {
            LaoObjekt kaup = LaoObjektiFiltriAbi.getFilter(1, model.filtrid);
            if (kaup != null)
                kuvaPartiiValik(kaup.ID, null);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        if (event.liik == BusEvent.SKÄNN) {
            onSkänn((Joonkood) event.data);
        }
        if (event.liik == BusEvent.UUENDA) {
            uuenda();
        }
    }

    /**
     * The address passed on is the ID of the kind-2 filter, or null when there is none.
     */
    private void kuvaInventuuriKaup(String kaubaID, String partiiID, Joonkood skanitudJoonkood) {
        LaoObjekt aadress = LaoObjektiFiltriAbi.getFilter(2, model.filtrid);
        kuvaInventuuriKaup(kaubaID, partiiID, aadress != null ? aadress.ID : null, skanitudJoonkood);
    }

    /**
     * Opens the row screen indirectly by posting an INVENTUURI_DOKUMENDI_RIDA_2 event with the
     * parameters, instead of showing it from here.
     */
    private void kuvaInventuuriKaup(String kaubaID, String partiiID, String aadressID, Joonkood skanitudJoonkood) {
        InventuuriKaupModel model = new InventuuriKaupModel();
        model.dokID = this.model.dokument.id;
        model.paramKaubaID = kaubaID;
        model.paramPartiiID = partiiID;
        model.paramJoonkood = skanitudJoonkood;
        model.paramAadress = aadressID;
        EventBus.getDefault().post(new BusEvent(BusEvent.INVENTUURI_DOKUMENDI_RIDA_2, model));
    }

    private void getDokumendiReadAsync() {
        getDokumendiReadAsync(false, null);
    }

    /**
     * After loading, a scanned code takes precedence over avaÜksikRida. Example: skanitudJoonkood
     * null, avaÜksikRida true and exactly one row loaded opens that row.
     */
    private void getDokumendiReadAsync(boolean avaÜksikRida, final Joonkood skanitudJoonkood) {
        if (readServer != null) readServer.setListener(null);
        readServer = getUusLaomeesServer();
        readServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                lõpetaOotamine(inventuuriDokumentView.listKaubad);
                model.setRead((ArrayList<InventuuriDokumendiRida>) result);
                inventuuriDokumentView.kuvaRead();
                if (skanitudJoonkood != null) {
                    kuvaSkännitudKaup(skanitudJoonkood);
                } else if (avaÜksikRida && model.read.size() == 1) {
                    ridaValitud(model.read.get(0));
                }
            }

            @Override
            public void onError(Exception e) {
                lõpetaOotamine(inventuuriDokumentView.listKaubad);
                exception(e);
            }
        });
        alustaOotamist(inventuuriDokumentView.listKaubad);
        // Sends the current search text and all filters, so each reload reflects the latest model
        // state.
        readServer.getInventuuriDokumendiRead_2(model.dokument.id, model.otsing, model.filtrid, null);
    }

    /**
     * Asks for rows matching only the scanned product, ignoring the search text and the other
     * filters, through getInventuuriDokumendiRead rather than the _2 call.
     */
    private void getKiirInventuurReadAsync(final Joonkood skanitudJoonkood) {
        // A code without any kind-1 object starts no request.
        final LaoObjekt kaup = skanitudJoonkood.getLaoObjekt(1);
        if (kaup == null)
            return;

        if (kiirInventuurReadServer != null) kiirInventuurReadServer.setListener(null);
        kiirInventuurReadServer = getUusLaomeesServer();
        kiirInventuurReadServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                // lõpetaOotamine is not called on this path; getDokumendiReadAsync, reached on
                // both branches, ends its own waiting in its callbacks.
                ArrayList<InventuuriDokumendiRida> read = (ArrayList<InventuuriDokumendiRida>) result;
                boolean salvestatud = false;
                // Exactly one matching row is saved directly. Zero or several rows play a warning
                // sound, narrow the filters to the product and reload so the user can choose.
                if (read != null && read.size() == 1) {
                    salvestaKiirInventuurAsync(read.get(0), kaup);
                    salvestatud = true;
                }
                if (!salvestatud) {
                    Util.hoiatusHeli();
                    setFilter(kaup);
                    inventuuriDokumentView.bindKiirInventuuriInfo(null);
                    getDokumendiReadAsync();
                }
            }

            @Override
            public void onError(Exception e) {
                lõpetaOotamine(inventuuriDokumentView.listKaubad);
                exception(e);
            }
        });
        alustaOotamist(inventuuriDokumentView.listKaubad);
        ArrayList<LaoObjekt> filter = new ArrayList<>();
        filter.add(kaup);
        kiirInventuurReadServer.getInventuuriDokumendiRead(model.dokument.id, null, filter, null);
    }

    private void salvestaKiirInventuurAsync(final InventuuriDokumendiRida rida, final LaoObjekt kaup) {
        if (salvestaServer != null) salvestaServer.setListener(null);
        salvestaServer = getUusLaomeesServer();
        salvestaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                String info = getString(R.string.salvestatud) + " " + Util.numberKogusFormat.format(rida.kogusLoetud);
                info += "\n" + getString(R.string.aadress) + ": " + rida.aadress;
                inventuuriDokumentView.bindKiirInventuuriInfo(info);
                // After a save the filters become the product alone and the list reloads, so the
                // updated row is shown.
                setFilter(kaup);
                getDokumendiReadAsync();
            }

            @Override
            public void onError(Exception e) {
                lõpetaOotamine(inventuuriDokumentView.listKaubad);
                exception(e);
            }
        });
        // Each quick scan records a count of 1 for the row. The info text built in onResult
        // formats this same value.
        rida.kogusLoetud = 1;
        salvestaServer.salvestaInventeerimine(rida, getContext());
    }

    /**
     * Replaces all filters through model.setFilter, whereas lisaFilter below adds one through
     * LaoObjektiFiltriAbi.lisa. Both redraw the filter view.
     */
    private void setFilter(LaoObjekt filter) {
        model.setFilter(filter);
        inventuuriDokumentView.kuvaFiltrid();
    }

    private void lisaFilter(LaoObjekt filter) {
        LaoObjektiFiltriAbi.lisa(filter, model.filtrid);
        inventuuriDokumentView.kuvaFiltrid();
    }

    @Override
    public void ridaValitud(InventuuriDokumendiRida rida) {
        kuvaInventuuriKaup(rida.kaubaID, rida.partiiID, rida.aadress, null);
    }

    @Override
    public void otsingMuutus(String otsing) {
        // The argument is not read; the reload sends model.otsing.
        getDokumendiReadAsync();
    }

    @Override
    public void filterMuutus() {
        getDokumendiReadAsync();
    }

    @Override
    public void filterRemove(LaoObjekt filter) {
        // The kind-1012 filter is never removed. Its kpv is cleared instead, so it stays in the
        // list as the default entry.
        if (filter != null && filter.liik == 1012)
            filter.kpv = null;
        else
            model.filtrid.remove(filter);
        inventuuriDokumentView.kuvaFiltrid();
        inventuuriDokumentView.bindKiirInventuuriInfo(null);
        getDokumendiReadAsync();
    }

    @Override
    public void lugemised(InventuuriDokumendiRida filterParam) {
        // This local model shadows the field, so the document is taken through this.model.
        InventuuriLugemisedModel model = new InventuuriLugemisedModel();
        model.dokument = this.model.dokument;
        model.filterParam = filterParam;
        EventBus.getDefault().post(new BusEvent(BusEvent.INVENTUURI_DOKUMENDI_LUGEMISED, model));
    }

    /**
     * Returns true when the fragment handled the back press itself. A hidden fragment, or one
     * whose exit flag is set, returns false and clears the flag.
     */
    public boolean onBackPressed() {
        if (!isVisible())
            return false;

        if (väljuDokumendist) {
            väljuDokumendist = false;
            return false;
        }

        if (!model.dokument.task) {
            // The dialogs answer later, so true is returned now and any exit happens afterwards
            // through väljuDokumendist.
            Util.küsiKinnitust(getResources().getString(R.string.kasVäljuda), getResources().getString(R.string.jah), () -> väljuDokumendist());
        } else {
            Util.jahJahKatkestaKüsimus(getContext(), getString(R.string.kasVäljuda), getString(R.string.välja), getString(R.string.valmis), getString(R.string.katkesta), new Util.JahJahDialogListener() {
                @Override
                public void jah1() {
                    väljuDokumendist();
                }
                @Override
                public void jah2() {
                    lõpetaAsync();
                }
                @Override
                public void katkesta() {
                    //ignoreeri
                }
            });
        }
        return true;
    }

    /**
     * The fragment leaves the document only after the server reports success; on error the
     * exception is shown and the document stays open.
     */
    private void lõpetaAsync() {
        if (lõpetaServer != null) lõpetaServer.setListener(null);
        lõpetaServer = getUusLaomeesServer();
        lõpetaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                peidaOotamiseAken();
                väljuDokumendist();
            }

            @Override
            public void onError(Exception e) {
                peidaOotamiseAken();
                exception(e);
            }
        });
        näitaOotamiseAkent();
        lõpetaServer.lõpetaInventuur(model.dokument.id);
    }

    /**
     * The flag is set before triggering the activity's back press so that this fragment's
     * onBackPressed lets that press through. The model is reset and rebound first, so the view is
     * emptied before leaving.
     */
    private void väljuDokumendist() {
        väljuDokumendist = true;
        model.reset();
        inventuuriDokumentView.bind(model);
        inventuuriDokumentView.otsinguLahter.setText("");
        getActivity().onBackPressed();
    }

    public void uuenda() {
        getDokumendiReadAsync();
    }

    /**
     * A visible new-batch dialog gets the scan first. Otherwise the scanned text is tried as an
     * address against the loaded rows: any match adds a kind-2 filter and reloads, exactly one
     * match also opens that row, and true is returned. No match returns false.
     */
    public boolean onPreSkänn(Joonkood skannitud) {
        if (uusPartiiDialog != null && uusPartiiDialog.isVisible()) {
            return uusPartiiDialog.onPreSkänn(skannitud);
        }

        String skanneeritudAadress = skannitud.tekst;

        ArrayList<InventuuriDokumendiRida> read = model.getAadressiRead(skanneeritudAadress);
        if (read.size() > 0) {
            if (read.size() == 1)
                kuvaInventuuriKaup(read.get(0).kaubaID, read.get(0).partiiID, skanneeritudAadress, null);
            lisaFilter(new LaoObjekt(2, skanneeritudAadress));
            getDokumendiReadAsync();
            return true;
        }

        return false;
    }

    public void onSkänn(Joonkood jk) {
        if (jk == null)
            return;

        // Quick mode: one product starts the quick save, several open a choice whose pick
        // re-enters onSkänn, and none plays a warning sound and replaces the filters with a
        // kind-1013 filter holding the raw text.
        if (this.model.kiirInventuurSees) { //kiirinventuur
            if (jk.getLaoObjektid(1).size() == 1) { //üks kaup
                getKiirInventuurReadAsync(jk);
            } else if (jk.getLaoObjektid(1).size() > 1) {
                kuvaKaubaValik(jk);
            } else {
                Util.hoiatusHeli();
                LaoObjekt filter = new LaoObjekt(1013, jk.tekst);
                filter.joonkood = jk.tekst;
                setFilter(filter);
                inventuuriDokumentView.bindKiirInventuuriInfo(null);
                getDokumendiReadAsync();
            }
            return;
        }

        //kiirinventuur välja lülitatud
        if (jk.getLaoObjektid(1).size() == 1) {
            // If the product is already the filter, its rows are loaded and the row opens at once.
            // Otherwise the filter is added and kuvaSkännitudKaup runs from the reload's callback.
            if (this.model.kasFiltriKaup(jk.getLaoObjekt(1))) { //joonkood kuulub filtri kaubale
                kuvaSkännitudKaup(jk);
            } else {
                lisaFilter(jk.getLaoObjekt(1));
                getDokumendiReadAsync(false, jk);
            }
        } else if (jk.getLaoObjektid(1).size() > 1) {
            kuvaKaubaValik(jk);
        } else if (jk.getLaoObjektid(2).size() > 1) {
            kuvaLaoaadressiValik(jk);
        } else if (jk.getLaoObjektid(2).size() == 1) {
            lisaFilter(jk.getLaoObjekt(2));
            getDokumendiReadAsync(true, null);
        }
    }

    /**
     * One row opens directly and none leads to batch selection. Several rows do nothing here,
     * leaving the filtered list for the user to choose from.
     */
    private void kuvaSkännitudKaup(Joonkood skanitudJoonkood) {
        String kaubaID = skanitudJoonkood.getLaoObjekt(1).ID;
        ArrayList<InventuuriDokumendiRida> read = model.getKaubaRead(kaubaID);
        if (read.size() == 1) {
            kuvaInventuuriKaup(read.get(0).kaubaID, read.get(0).partiiID, skanitudJoonkood);
        } else if (read.size() == 0) { //ei ole kaup dokumendis
            kuvaPartiiValik(kaubaID, skanitudJoonkood);
        }
    }

    private void kuvaPartiiValik(final String kaubaID, final Joonkood skanitudJoonkood) {
        LaoObjekt aadress = LaoObjektiFiltriAbi.getFilter(1012, model.filtrid);
        // Passes the kpv of the kind-1012 filter, or null when that filter is missing.
        PartiiValikDialog dialog = PartiiValikDialog.newInstance(kaubaID, aadress != null ? aadress.kpv : null);
        dialog.setListener(new PartiiValikDialog.PartiiValikDialogListener() {
            @Override
            public void valitud(String partiiID) {
                kuvaInventuuriKaup(kaubaID, partiiID, skanitudJoonkood);
            }

            @Override
            public void uusPartii() {
                kuvaPartiiLisamine(skanitudJoonkood);
            }
        });
        dialog.show(getChildFragmentManager(), "partiivalik");
    }

    /**
     * The batch is created for the kind-1 filter's product; without that filter nothing is shown.
     */
    private void kuvaPartiiLisamine(Joonkood skannitud) {
        LaoObjekt kaup = LaoObjektiFiltriAbi.getFilter(1, model.filtrid);
        if (kaup == null)
            return;
        uusPartiiDialog = PartiiSalvestusDialog.newInstance(kaup.ID);
        uusPartiiDialog.setListener(new PartiiSalvestusDialog.PartiiSalvestusDialogListener() {
            @Override
            public void salvestatud(String partiiID) {
                // A null or empty id shows a message and reopens batch selection, so the user can
                // pick again or create another batch.
                if (partiiID != null && partiiID.length() > 0) {
                    toast(getString(R.string.partii) + " " + getString(R.string.salvestatud).toLowerCase());
                    kuvaInventuuriKaup(kaup.ID, partiiID, skannitud);
                } else {
                    toast(getString(R.string.puudub));
                    kuvaPartiiValik(kaup.ID, skannitud);
                }
            }
        });
        uusPartiiDialog.show(getChildFragmentManager(), "partiisalvestus");
    }

    private void kuvaLaoaadressiValik(Joonkood skannitud) {
        LaoObjektiValikDialog valikDialog = new LaoObjektiValikDialog(skannitud, 2);
        valikDialog.setItemLayout(Seaded.kasutaja.kasKaupmees() ? R.layout.item_laoobjekt_h : 0);
        valikDialog.setLaoObjektiListener(objekt -> {
            // All kind-2 objects are replaced by the picked one. Since this dialog is reached only
            // when the code has no kind-1 object, the re-run of onSkänn then takes the
            // single-address branch.
            skannitud.kustutaLaoObjektid(2);
            skannitud.getLaoObjektid().add(objekt);
            onSkänn(skannitud);
        });
        valikDialog.show(getChildFragmentManager(), "laoobjektivalik");
    }

    private void kuvaKaubaValik(Joonkood skannitud) {
        LaoObjektiValikDialog valikDialog = new LaoObjektiValikDialog(skannitud, 1);
        // Whatever Joonkood the dialog returns goes back through onSkänn, so the current mode's
        // rules handle it again.
        valikDialog.setListener(joonkood -> {
            onSkänn(joonkood);
        });
        valikDialog.show(getChildFragmentManager(), "laoobjektivalik");
    }

}
