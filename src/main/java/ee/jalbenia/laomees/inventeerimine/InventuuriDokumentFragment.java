/*
 * Runs the screen for one inventory-count document. It loads the document's rows from
 * LaomeesServer into InventuurModel and shows them through InventuuriDokumentView. It then reacts
 * to barcode scans, list taps, search and filter changes, fragment results and back presses. Each
 * server request follows the same pattern: clear the listener of the previous request of that
 * kind, create a new server object, attach callbacks, show a wait indicator and send the call.
 * Most successful results end in getDokumendiReadAsync, which reloads the list with the model's
 * current search and filters.
 */
package ee.jalbenia.laomees.inventeerimine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.common.LaoObjektiFiltriAbi;
import ee.jalbenia.laomees.controls.LaoObjektiValikDialog;
import ee.jalbenia.laomees.data.DokumendiRida;
import ee.jalbenia.laomees.data.InventuuriDokumendiRida;
import ee.jalbenia.laomees.data.InventuuriDokument;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the listener for the view's callbacks and for fragment results keyed by
 * InventuuriKaupFragment's class name.
 */
public class InventuuriDokumentFragment extends BaseFragment implements FragmentResultListener, InventuuriDokumentView.InventuuriDokumentViewListener {

    /**
     * Argument key under which newInstance stores the document id; onCreate copies it back into
     * the model.
     */
    public static final String PARAM_DOKID = "dokid";

    InventuuriDokumentView inventuuriDokumentView;
    /**
     * There is one server object per request kind, and each is replaced on every new request of
     * that kind after its old listener is cleared. onStop clears the listeners of all six, so
     * their callbacks are no longer wired to a stopped fragment.
     */
    LaomeesServer readServer;
    LaomeesServer kustutaServer;
    LaomeesServer kiirInventuurReadServer;
    LaomeesServer lugemisedServer;
    LaomeesServer salvestaServer;
    LaomeesServer lõpetaServer;
    /**
     * Holds all of the screen's state and is created together with the fragment. Because of that,
     * both the document set by newInstance and the id read in onCreate are already in it when
     * onCreateView binds the view.
     */
    InventuurModel model = new InventuurModel();
    /**
     * Kept so that onPreSkänn can give an open new-row dialog the first look at a scanned code.
     */
    UusInventuuriRidaDialog uusInventuuriRidaDialog;
    /**
     * Set once leaving is confirmed; while it is true, onBackPressed lets one back press through
     * and then clears it.
     */
    boolean väljuDokumendist = false;

    public InventuuriDokumentFragment() {
    }

    /**
     * Only the id goes into the arguments Bundle, while the whole document is set directly on the
     * model, so onCreate can restore only the id from arguments.
     */
    public static Fragment newInstance(InventuuriDokument dokument) {

        Fragment fragment = new InventuuriDokumentFragment();
        Bundle bundle = new Bundle();
        bundle.putString(InventuuriDokumentFragment.PARAM_DOKID, dokument.id);
        ((InventuuriDokumentFragment) fragment).setDokument(dokument);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            // If no id is given, dokID stays null, and the read requests then send an empty string
            // instead.
            model.setDokID(args.getString(InventuuriDokumentFragment.PARAM_DOKID));
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view gets the parent fragment manager and is bound to the shared model before its
        // root view is returned.
        inventuuriDokumentView = new InventuuriDokumentView(inflater, container);
        inventuuriDokumentView.fragmentManager = getParentFragmentManager();
        inventuuriDokumentView.bind(model);

        return inventuuriDokumentView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // liitutakse EventBus'iga skänneri teadete saamiseks
        EventBus.getDefault().register(this);
        // Set here and cleared in onStop, so view callbacks arrive only while the fragment is
        // started; EventBus rejects a second registration of the same subscriber, so this pairing
        // with onStop matters.
        inventuuriDokumentView.setListener(this);

        // InventuuriKaupFragment'i tulemuse kuulamine
        getActivity().getSupportFragmentManager().setFragmentResultListener(InventuuriKaupFragment.class.getName(), this, this);

        // Rows are reloaded on every start without opening a single row automatically, so coming
        // back to this screen shows the server's current rows.
        getDokumendiReadAsync(false);
    }

    @Override
    public void onStop() {

        // lõpetame EventBus
        EventBus.getDefault().unregister(this);

        // serverikutsete kuulajad eemaldatakse
        if (readServer != null)
            readServer.setListener(null);
        if (kustutaServer != null)
            kustutaServer.setListener(null);
        if (kiirInventuurReadServer != null)
            kiirInventuurReadServer.setListener(null);
        if (salvestaServer != null)
            salvestaServer.setListener(null);
        if (lugemisedServer != null)
            lugemisedServer.setListener(null);
        if (lõpetaServer != null)
            lõpetaServer.setListener(null);
        inventuuriDokumentView.setListener(null);

        // InventuuriKaupFragment'i tulemuse kuulamise lõpetamine
        getActivity().getSupportFragmentManager().setFragmentResultListener(InventuuriKaupFragment.class.getName(), this, null);

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The add action is shown only when the filters contain a kind-1 object; lisaUusRida
        // additionally requires the new row's kaubaID to be non-empty.
        menu.findItem(R.id.action_lisa).setVisible(LaoObjektiFiltriAbi.getFilter(1, model.filtrid) != null);
        menu.findItem(R.id.action_kiire_inventuur).setVisible(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_lisa) {
            lisaUusRida();
            return true;
        }
        if (item.getItemId() == R.id.action_kiire_inventuur) {
            inventuuriDokumentView.kuvaKiireInventuur(true,true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // EventBus - skännitud joonkood või uuendamise teade
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        // The two checks are independent of each other, and events of any other kind are ignored.
        if (event.liik == BusEvent.SKÄNN) {
            // The data is cast without a check, so a SKÄNN event must carry a Joonkood or null;
            // onSkänn returns early on null.
            onSkänn((Joonkood) event.data);
        }
        if (event.liik == BusEvent.UUENDA) {
            uuenda();
        }
    }

    public void setDokument(InventuuriDokument dokument) {
        model.setDokument(dokument);
    }

    /**
     * Opens a row by posting an INVENTUURI_DOKUMENDI_RIDA event with a new InventuuriKaupModel,
     * and the receiver of that event does the navigation. The address and the code may be null, as
     * when a scanned reaID is opened directly.
     */
    private void kuvaRida(String reaID, String aadress, Joonkood joonkood) {

        InventuuriKaupModel inventuuriKaupModel = new InventuuriKaupModel();
        inventuuriKaupModel.reaID = reaID;
        inventuuriKaupModel.dokID = model.dokID;
        inventuuriKaupModel.paramJoonkood = joonkood;
        inventuuriKaupModel.aadress = aadress;

        EventBus.getDefault().post(new BusEvent(BusEvent.INVENTUURI_DOKUMENDI_RIDA, inventuuriKaupModel));
    }

    /**
     * Stores and shows the rows, then opens the only row when asked to and it is not a summary
     * row, passing on the remembered code. For example, a scan-driven search that returns one
     * plain row opens it, while two rows, or one summary row, leave the list shown and clear
     * model.joonkood so a later reload does not reuse that code.
     */
    private void kuvaDokumendiRead(ArrayList<InventuuriDokumendiRida> read, boolean avaÜksikRida) {

        model.read = read;
        inventuuriDokumentView.kuvaRead();

        if (avaÜksikRida && read.size() == 1 && !read.get(0).koondrida) {
            // ainult üks rida - see avatakse kohe
            kuvaRida(read.get(0).id, read.get(0).aadress, model.joonkood);
        } else
            model.joonkood = null;
    }

    /**
     * Reloads the list using the model's document id, search text and filters. avaÜksikRida is
     * passed through to kuvaDokumendiRead, which decides whether a single result opens
     * automatically.
     */
    private void getDokumendiReadAsync(boolean avaÜksikRida) {

        if (readServer != null)
            readServer.setListener(null);

        readServer = getUusLaomeesServer();
        readServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                // asünkroonse servicekutse õnnestumisel töö lõpetamine
                lõpetaOotamine(inventuuriDokumentView.listKaubad);

                // ressursi saamine õnnestus
                kuvaDokumendiRead((ArrayList<InventuuriDokumendiRida>) result, avaÜksikRida);
            }

            @Override
            public void onError(Exception error) {
                // asünkroonse servicekutse veaga lõpetamine
                lõpetaOotamine(inventuuriDokumentView.listKaubad);

                // ressursi saamisel esinenud vea kuvamine
                exception(error);
            }
        });

        // Shows the wait indicator on the goods list; both callbacks end it before doing anything
        // else.
        alustaOotamist(inventuuriDokumentView.listKaubad);
        // If no document id is set, an empty id is sent.
        readServer.getInventuuriDokumendiRead(
                model.dokID != null ? model.dokID : "",
                model.otsing,
                model.filtrid,
                null);
    }

    /**
     * Quick-inventory lookup that asks for the document's rows filtered only by the code's kind-1
     * object, with no search text. Exactly one matching row is counted at once. Zero or several
     * rows play a warning, narrow the list to that item and reload it; for example, an item held
     * at two addresses returns two rows, so nothing is saved and both rows are listed.
     */
    private void getKiirInventuurReadAsync(Joonkood joonkood) {

        LaoObjekt kaupFilter = joonkood.getLaoObjekt(1);
        // Returns without doing anything when the code has no kind-1 object; onSkänn calls this
        // only after finding exactly one.
        if (kaupFilter == null)
            return;

        if (kiirInventuurReadServer != null)
            kiirInventuurReadServer.setListener(null);

        kiirInventuurReadServer = getUusLaomeesServer();
        kiirInventuurReadServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {

                ArrayList<InventuuriDokumendiRida> read = (ArrayList<InventuuriDokumendiRida>) result;

                boolean leiti = false;
                // A null result is handled like a result with no matching row.
                if (read != null && read.size() == 1) {
                    leiti = true;
                    // on täpselt üks rida, mille aadressile salvestada
                    salvestaKiirInventuurAsync(read.get(0), kaupFilter); // kaupFilter seatakse pärast salvestamist filtriks
                }

                if (!leiti) {
                    // ei leidnud ühtegi rida või leiti mitu

                    Util.hoiatusHeli();

                    // filtreerime dokumendi readest välja täpselt selle kauba, mida skännisime
                    setFilter(kaupFilter);

                    // tühistame kiirinventuuri teate
                    inventuuriDokumentView.bindKiirInventuuriInfo(null);

                    getDokumendiReadAsync(false);
                }
            }

            @Override
            public void onError(Exception error) {
                // asünkroonse servicekutse veaga lõpetamine
                lõpetaOotamine(inventuuriDokumentView.listKaubad);

                // ressursi saamisel esinenud vea kuvamine
                exception(error);
            }
        });

        alustaOotamist(inventuuriDokumentView.listKaubad);

        ArrayList<LaoObjekt> filter = new ArrayList<>();
        filter.add(kaupFilter);
        kiirInventuurReadServer.getInventuuriDokumendiRead(
                model.dokID != null ? model.dokID : "",
                null,
                filter,
                null);
    }

    /**
     * Saves a count for one row. On success it shows a message made from string resources, the
     * counted quantity and the row's address, then sets the filter to the scanned item and reloads
     * the list.
     */
    private void salvestaKiirInventuurAsync(InventuuriDokumendiRida rida, LaoObjekt filter) {

        if (salvestaServer != null)
            salvestaServer.setListener(null);

        salvestaServer = getUusLaomeesServer();
        salvestaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {

                String teade = getString(R.string.salvestatud) + " " + Util.numberKogusFormat.format(rida.kogusLoetud);
                teade += "\n" + getString(R.string.aadress) + ": " + rida.aadress;
                inventuuriDokumentView.bindKiirInventuuriInfo(teade);

                setFilter(filter);
                getDokumendiReadAsync(false);
            }

            @Override
            public void onError(Exception error) {
                // asünkroonse servicekutse veaga lõpetamine
                lõpetaOotamine(inventuuriDokumentView.listKaubad);

                // ressursi saamisel esinenud vea kuvamine
                exception(error);
            }
        });

        // Every quick-inventory scan sets the row's counted quantity to 1 before sending, and the
        // success message formats this same value.
        rida.kogusLoetud = 1;

        salvestaServer.salvestaInventeerimine(rida, getContext());
    }

    /**
     * Passes the single object to model.setFilter, whereas lisaFilter adds to model.filtrid
     * through LaoObjektiFiltriAbi; both then redraw the filter strip.
     */
    private void setFilter(LaoObjekt laoObjekt) {

        model.setFilter(laoObjekt);
        inventuuriDokumentView.kuvaFiltrid();
    }

    private void lisaFilter(LaoObjekt laoObjekt) {

        LaoObjektiFiltriAbi.lisa(laoObjekt, model.filtrid);

        inventuuriDokumentView.kuvaFiltrid();
    }

    // --- callbackid listenerid --------------------------------------------------------

    /**
     * InventuuriDokumentView
     */

    // rea valimine nimekirjast
    @Override
    public void ridaValitud(InventuuriDokumendiRida rida) {

        // Tapping a summary row adds a kind-1 filter with that row's kaubaID and barcode. The
        // reload then opens the result directly if it narrows to one row that is not a summary
        // row.
        if (rida.koondrida) {
            // koondread - lisatakse filter
            LaoObjekt kaup = new LaoObjekt(1, rida.kaubaID);
            kaup.joonkood = rida.joonkood;
            lisaFilter(kaup);
            getDokumendiReadAsync(true);
        } else {
            kuvaRida(rida.id, rida.aadress, null);
        }
    }

    @Override
    public void kustutaLugemine(DokumendiRida rida) {

        // The reading is deleted only from the confirmation callback; the prompt shows its address
        // and formatted quantity, separated from the question by blank lines.
        Util.küsiKinnitust(
                rida.aadress + " " + Util.numberKogusFormat.format(rida.kogus) + "\r\n\r\n" + getString(R.string.kasKustutada),
                getString(R.string.kustuta),
                () -> {
                    if (kustutaServer != null)
                        kustutaServer.setListener(null);

                    kustutaServer = getUusLaomeesServer();
                    kustutaServer.setListener(new LaomeesServer.LaomeesServerListener() {
                        @Override
                        public void onResult(Object result) {

                            peidaOotamiseAken();
                            getDokumendiReadAsync(false);
                        }

                        @Override
                        public void onError(Exception error) {
                            peidaOotamiseAken();
                            exception(error);
                        }
                    });

                    // This request uses the modal wait dialog rather than the list indicator, and
                    // both callbacks hide it again.
                    näitaOotamiseAkent();
                    kustutaServer.kustutaInventuuriLugemine(rida.id);
                });
    }

    @Override
    public void otsingMuutus(String otsing) {
        // mittetühja otsingu korral avatakse üksik leitud rida
        getDokumendiReadAsync(model.otsing.length() > 0);
    }

    @Override
    public void filterMuutus() {
        // filtri muutmisel loetakse read uuesti
        getDokumendiReadAsync(false);
    }

    @Override
    public void filterRemove(LaoObjekt filter) {

        // Filters of kind 1012 stay in the list with their date cleared; every other filter is
        // removed from model.filtrid.
        if (filter != null && filter.liik == 1012)
            filter.kpv = null;  // kuupäevafiltrit ei eemaldata, vaid tühjendatakse kuupäev
        else
            model.filtrid.remove(filter);

        // filtrite infoosa ümber joonistamine
        inventuuriDokumentView.kuvaFiltrid();

        // kiirinventuuri teate tühistamine
        inventuuriDokumentView.bindKiirInventuuriInfo(null);

        // Any removal also clears the quick-inventory message and reloads the list without opening
        // a single row automatically.
        getDokumendiReadAsync(false);
    }

    /**
     * ReadAdapter
     */

    @Override
    public void lugemised(InventuuriDokumendiRida rida) {

        if (lugemisedServer != null)
            lugemisedServer.setListener(null);

        lugemisedServer = getUusLaomeesServer();
        lugemisedServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                // ressursi saamine õnnestus
                rida.lugemised = (ArrayList) result;
                inventuuriDokumentView.readAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Exception error) {
                // ressursi saamisel esinenud vea kuvamine
                exception(error);
            }
        });
        lugemisedServer.getInventuuriLugemised(rida);
    }

    /**
     * UusInventuuriRidaDialog
     */

    public void lisaUusRida() {
        // The dialog opens only when the model produces a row with a non-empty kaubaID; otherwise
        // the menu action does nothing. The list is reloaded when the dialog's listener fires.
        InventuuriDokumendiRida uusRida = model.getUusRida();
        if (uusRida.kaubaID.length() > 0) {
            uusInventuuriRidaDialog = new UusInventuuriRidaDialog();
            uusInventuuriRidaDialog.setRida(uusRida, model.dokID);
            uusInventuuriRidaDialog.setListener(() -> {
                getDokumendiReadAsync(false);
            });
            uusInventuuriRidaDialog.show(getChildFragmentManager(), "uusinventuuririda");
        }
    }

    // tagasi nupu käsitlemine
    public boolean onBackPressed() {
        // When the fragment is not visible, it leaves back handling to others.
        if (!isVisible()) return false;

        if (väljuDokumendist) {
            // väljumine on juba kinnitatud, tagasi nupp lastakse edasi
            väljuDokumendist = false;
            return false;
        }

        if (model.dokument != null && model.dokument.task) {
            // ülesande puhul pakutakse ka inventuuri lõpetamist
            Util.jahJahKatkestaKüsimus(
                    getContext(),
                    getString(R.string.kasVäljuda),
                    getString(R.string.välja),
                    getString(R.string.valmis),
                    getString(R.string.katkesta),
                    new Util.JahJahDialogListener() {
                        // The first yes leaves without finishing. The second yes finishes the
                        // inventory on the server and leaves only if that succeeds. Cancel keeps
                        // the document open.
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
                        }
                    });
        } else
            Util.küsiKinnitust(
                    getResources().getString(R.string.kasVäljuda),
                    getResources().getString(R.string.jah),
                    () -> väljuDokumendist());

        // küsimus on kuvatud, tagasi nupp on käsitletud
        return true;
    }

    /**
     * On error the wait dialog closes and the user stays in the document, because väljuDokumendist
     * is called only from onResult.
     */
    private void lõpetaAsync() {

        if (lõpetaServer != null)
            lõpetaServer.setListener(null);

        lõpetaServer = getUusLaomeesServer();
        lõpetaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                peidaOotamiseAken();

                // edukal lõpetamisel väljutakse dokumendist
                väljuDokumendist();
            }

            @Override
            public void onError(Exception error) {
                peidaOotamiseAken();
                exception(error);
            }
        });

        näitaOotamiseAkent();
        lõpetaServer.lõpetaInventuur(model.dokID);
    }

    /**
     * The flag is set before activity.onBackPressed so that, if the back press it triggers reaches
     * onBackPressed here, it is passed on instead of asking again. The model is reset and rebound
     * first, so the screen shows the reset model if this fragment is shown again.
     */
    private void väljuDokumendist() {

        väljuDokumendist = true;
        model.reset();
        inventuuriDokumentView.bind(model);

        // otsingulahter tühjendatakse
        inventuuriDokumentView.otsinguLahter.setText("");

        // mindakse tagasi
        getActivity().onBackPressed();
    }

    public void uuenda() {
        getDokumendiReadAsync(false);
    }

    // skänni eeltöötlus: avatud uue rea dialoog saab koodi esimesena
    public boolean onPreSkänn(Joonkood joonkood) {
        // Returns whatever the visible dialog's onPreSkänn returns, or false when no such dialog
        // is visible.
        if (uusInventuuriRidaDialog != null && uusInventuuriRidaDialog.isVisible()) {
            return uusInventuuriRidaDialog.onPreSkänn(joonkood);
        }

        return false;
    }

    // --- koodi töötlemise meetodid ---------------------------------------------------

    public void onSkänn(Joonkood joonkood) {

        // The code is stored before the null check, so a null scan also clears the remembered
        // code; kuvaDokumendiRead later passes this code to a single opened row or clears it.
        model.joonkood = joonkood;

        if (joonkood == null)
            return;

        // In quick-inventory mode the number of kind-1 objects decides the path. One object is
        // saved directly, several open a choice dialog that comes back here, and none filters the
        // list by the code text.
        if (model.kiirInventuurSees) {

            if (joonkood.getLaoObjektid(1).size() == 1) {
                // leitud täpselt üks kaup
                getKiirInventuurReadAsync(joonkood);
            } else if (joonkood.getLaoObjektid(1).size() > 1) {
                // mitu erinevat kaupa korraga
                kuvaKaubaValik(joonkood);
            } else {
                // ei leidnud ühtegi kaupa
                Util.hoiatusHeli();

                // joonkoodi filter
                LaoObjekt veaObjekt = new LaoObjekt(1013, joonkood.tekst);
                veaObjekt.joonkood = joonkood.tekst;

                setFilter(veaObjekt);

                setFilter(new LaoObjekt(1013, joonkood.tekst));

                // tühistame ka kiirinventuuri teate
                inventuuriDokumentView.bindKiirInventuuriInfo(null);

                getDokumendiReadAsync(false);
            }
        } else {
            // Outside quick inventory, a row id carried in the code takes priority over every
            // filter.
            if (joonkood.päringuVäärtused.reaID != null) {
                // koodis olev reaID avatakse otse
                kuvaRida(joonkood.päringuVäärtused.reaID, null, joonkood);
            } else {
                // koodi info lisamine filtrisse ja otsingu teostamine

                // mitme laoaadressi korral tuleb valida üks
                if (joonkood.getLaoObjektid(2).size() > 1) {
                    kuvaLaoaadressiValik(joonkood);
                    return;
                }

                // koodis olev kuupäev lisatakse filtriks
                if (joonkood.getKpv() != null) {
                    // The date filter is an object of kind 1012, the same kind that filterRemove
                    // clears rather than removes.
                    LaoObjekt kpvFilter = new LaoObjekt(1012);
                    kpvFilter.kpv = joonkood.getKpv();
                    lisaFilter(kpvFilter);
                }

                // joonkoodist leitud filtrite lisamine
                for (LaoObjekt lo : LaoObjektiFiltriAbi.getFiltrid(joonkood)) {
                    lisaFilter(lo);
                }

                // Passing true means that a result narrowed to one row that is not a summary row
                // opens at once, with this code.
                getDokumendiReadAsync(true);
            }
        }
    }

    /**
     * After the choice, all kind-2 objects are removed and only the chosen one is added back, so
     * the repeated onSkänn sees exactly one and gets past the several-address check. The item
     * layout depends on the user's kasKaupmees setting, and 0 is passed otherwise.
     */
    private void kuvaLaoaadressiValik(Joonkood joonkood) {

        LaoObjektiValikDialog dialog = new LaoObjektiValikDialog(joonkood, 2);
        dialog.setItemLayout(Seaded.kasutaja.kasKaupmees() ? R.layout.item_laoobjekt_h : 0);
        dialog.setLaoObjektiListener(laoObjekt -> {
            // valitud aadress jääb koodile ainsaks ja kood töödeldakse uuesti
            joonkood.kustutaLaoObjektid(2);
            joonkood.getLaoObjektid().add(laoObjekt);
            onSkänn(joonkood);
        });
        dialog.show(getChildFragmentManager(), "laoobjektivalik");
    }

    /**
     * The dialog returns a code and processing starts again in onSkänn; if that code still holds
     * several kind-1 objects, the choice is shown again.
     */
    private void kuvaKaubaValik(Joonkood joonkood) {

        LaoObjektiValikDialog dialog = new LaoObjektiValikDialog(joonkood, 1);
        dialog.setListener(joonkood1 -> {
            onSkänn(joonkood1);
        });
        dialog.show(getChildFragmentManager(), "laoobjektivalik");
    }

    /**
     * Handles the result from InventuuriKaupFragment. A non-null "kaup" string becomes an added
     * kind-1 filter followed by a reload, while a missing key does nothing.
     */
    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {

        // inventuuri kaubad
        if (requestKey.equals(InventuuriKaupFragment.class.getName())) {
            String kaup = result.getString("kaup", null);
            if (kaup != null) {
                lisaFilter(new LaoObjekt(1, kaup));
                getDokumendiReadAsync(false);
            }
        }
    }
}
