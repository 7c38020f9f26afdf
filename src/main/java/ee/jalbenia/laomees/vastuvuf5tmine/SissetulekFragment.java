/*
 * Runs the screen for one incoming-goods document. It loads the document by the id passed in its
 * arguments, then its rows, base documents and attachments. Each request has its own LaomeesServer
 * field, and each listener writes its reply into the shared SissetulekViewModel and
 * SissetulekView. Scans and other events arrive over the EventBus, and row actions arrive through
 * the view listener callbacks. A scan is narrowed to goods on the base document, resolved to one
 * item and one base row, and then posted on as a SISSETULEKU_RIDA event. Finishing goes through an
 * exit dialog and a confirmation, then a save with olek set to 1, and then leaving through the
 * activity's back handling.
 */
package ee.jalbenia.laomees.vastuvuf5tmine;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.controls.LaoObjektiValikDialog;
import ee.jalbenia.laomees.controls.PrintDialog;
import ee.jalbenia.laomees.data.DokumendiRida;
import ee.jalbenia.laomees.data.Dokument;
import ee.jalbenia.laomees.data.Foto;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaup;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.ServeriVastus;
import ee.jalbenia.laomees.data.Sissetulek;
import ee.jalbenia.laomees.data.SissetulekuRida;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements both listener interfaces so the view and its row list call back here; those listeners
 * are attached only between onStart and onStop.
 */
public class SissetulekFragment extends BaseFragment implements SissetulekuRidadeNimekiri.SissetulekuRidadeNimekiriListener, SissetulekView.SissetulekViewListener {

    /**
     * Argument key: newInstance stores the document id under it, and onCreate copies that id into
     * model.dokID.
     */
    public static final String PARAM_DOKID = "dokid";

    private SissetulekView sissetulekView;
    /**
     * Shared state for every reply handler and the view; model.sissetulek stays null until
     * getSissetulekAsync gets a non-null document.
     */
    SissetulekViewModel model = new SissetulekViewModel();
    /**
     * One-shot flag set by väljuDokumendist, so the next onBackPressed returns false and lets the
     * back press through instead of showing the exit dialog again.
     */
    boolean väljuDokumendist = false;
    /**
     * Set only in newInstance from the document; it is a plain field and is not stored in the
     * arguments bundle.
     */
    public boolean kasTarnijaleTagastusVaikimisi = false;

    /**
     * Each server field holds the latest request of its kind. Before a new request starts, the old
     * listener is set to null so its late reply is dropped.
     */
    private LaomeesServer sisuServer;
    private LaomeesServer arveleServer;
    private LaomeesServer salvestaSissetulekServer;
    private LaomeesServer kustutaRidaServer;
    private LaomeesServer sissetulekuServer;
    private LaomeesServer dokLisadServer;
    private LaomeesServer tundmatuKaupServer;
    private LaomeesServer alusdokumendidServer;

    private LaomeesServer salvestaKaupServer;
    /**
     * Set in onStop when the document request was detached before a document arrived; onStart
     * clears it and requests the document again.
     */
    private boolean sissetulekLaadimineKatkestatud = false;

    /**
     * Kept so onSkänn can check whether the finish confirmation is showing and press its positive
     * button after a matching user scan.
     */
    AlertDialog lõpetamiseKinnitusDialog;

    /**
     * Besides packing the id, this resets the static
     * SissetulekuKaupViewModel.fikseeritudSihtAadress to an empty string for every new fragment.
     */
    public static Fragment newInstance(Sissetulek dokument) {
        SissetulekFragment fragment = new SissetulekFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_DOKID, dokument.id);
        fragment.setArguments(args);
        fragment.kasTarnijaleTagastusVaikimisi = dokument.kasTarnijaleTagastusVaikimisi;
        SissetulekuKaupViewModel.fikseeritudSihtAadress = "";
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
        Bundle b = getArguments();
        if (b != null) {
            model.dokID = b.getString(PARAM_DOKID);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        sissetulekView = new SissetulekView(inflater, parent);
        // The model is bound before the document exists; getSissetulekAsync binds it again once
        // model.sissetulek is set.
        sissetulekView.bindModel(model);
        // peidame vaate ootel sisu laadimisega
        sissetulekView.getRootView().setVisibility(View.INVISIBLE);
        // The first document load starts here, not in onStart; onStart only repeats the load when
        // onStop cut off a pending one.
        getSissetulekAsync();
        return sissetulekView.getRootView();
    }
    @Override
    public void onStart() {
        super.onStart();
        // Bus registration and all listeners live only between onStart and onStop. Server
        // listeners detached in onStop are not attached again, so a reply that arrives after stop
        // is dropped; a document load cut off this way is requested again here.
        EventBus.getDefault().register(this);
        sissetulekView.setListener(this);
        sissetulekView.ridadeNimekiri.setListener(this);
        if (sissetulekLaadimineKatkestatud) {
            sissetulekLaadimineKatkestatud = false;
            getSissetulekAsync();
        }
    }
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        sissetulekView.setListener(null);
        sissetulekView.ridadeNimekiri.setListener(null);
        if (salvestaSissetulekServer  != null) salvestaSissetulekServer.setListener(null);
        if (salvestaKaupServer  != null) salvestaKaupServer.setListener(null);
        if (alusdokumendidServer != null) alusdokumendidServer.setListener(null);
        if (kustutaRidaServer != null) kustutaRidaServer.setListener(null);
        if (sissetulekuServer != null) {
            sissetulekuServer.setListener(null);
            // The flag is true only when no document had arrived yet, so a loaded document is not
            // fetched again on restart.
            sissetulekLaadimineKatkestatud = model.sissetulek == null;
        }
        if (sisuServer != null) sisuServer.setListener(null);
        if (arveleServer != null) arveleServer.setListener(null);
        if (dokLisadServer != null) dokLisadServer.setListener(null);
        if (tundmatuKaupServer != null) tundmatuKaupServer.setListener(null);
        super.onStop();
    }

    /**
     * Priority 1 lets this subscriber see events before lower-priority ones. This matters for
     * SKÄNN, whose delivery is cancelled below, and EventBus allows cancelEventDelivery only from
     * a POSTING-mode handler.
     */
    @Override
    @Subscribe(priority = 1, threadMode = ThreadMode.POSTING)
    public void onMessageEvent(BusEvent b) {
        super.onMessageEvent(b);
        if (b.liik == BusEvent.UUENDA) {
            uuenda();
        }
        else if (b.liik == BusEvent.SKÄNN) {
            // Cancelling stops subscribers of lower priority from also handling the same scan.
            EventBus.getDefault().cancelEventDelivery(b);
            onSkänn((Joonkood) b.data);
        }
        else if (b.liik == BusEvent.LAOOBJEKT_LISATUD) {
            // The event is sticky, so it is removed here; otherwise it would be delivered again
            // when the fragment registers in the next onStart.
            EventBus.getDefault().removeStickyEvent(b);
            // Builds a row view model with the added object as the goods and no row or base row,
            // then shows it without a barcode.
            kuvaRida(new SissetulekuKaupViewModel(model.sissetulek, null, (LaoObjekt) b.data, null), null);
        }
        else if (b.liik == BusEvent.UUED_FOTOD) {
            ArrayList<Foto> fotod = (ArrayList<Foto>) b.data;
            // The new photos are appended to the model list, each photo is sent with a SAADA_FOTO
            // event, and the photo view is then refreshed with the full list.
            model.fotod.addAll(fotod);
            saadaFotod(fotod);
            sissetulekView.fotodView.setFotod(model.fotod);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both items depend on isVisible(). invalidateOptionsMenu after base documents load
        // re-runs this method, so action_arvele follows the view's current state.
        menu.findItem(R.id.action_lisa).setVisible(isVisible());
        menu.findItem(R.id.action_arvele).setVisible(isVisible() && sissetulekView.kasKorragaArveleVõetav());
        menu.findItem(R.id.action_ühik).setVisible(Seaded.kasutaja.kasHorticom());
        menu.findItem(R.id.action_ühik).setChecked(model.suuresÜhikuskuva);
        super.onCreateOptionsMenu(menu, inflater);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Three branches chosen by checks on Seaded.kasutaja. The first fetches the unknown-goods
        // item with no barcode. The second posts SKÄNN_TEKST with Seaded.tundmatuKaubaJoonkood as
        // if it were scanned. The third posts LAOOBJEKT_EDIT.
        if (id == R.id.action_lisa) {
            if (Seaded.kasutaja.kasMobec())
                getTundmatuKaupAsync(null);
            else if (Seaded.kasutaja.kasSvensky())
                EventBus.getDefault().post(new BusEvent(BusEvent.SKÄNN_TEKST, Seaded.tundmatuKaubaJoonkood));
            else
                EventBus.getDefault().post(new BusEvent(BusEvent.LAOOBJEKT_EDIT));
            return true;
        }
        if (id == R.id.action_arvele) {
            // korragaArveleAsync runs only if the user confirms the question.
            Util.küsiKinnitust(getString(R.string.korragaArvele)+"?", getString(R.string.jah), () -> korragaArveleAsync());
            return true;
        }
        if (id == R.id.action_ühik) {
            // The checked state is flipped by hand and stored in model.suuresÜhikuskuva. The rows
            // are then redrawn locally, with no server request.
            item.setChecked(!item.isChecked());
            model.suuresÜhikuskuva = item.isChecked();
            sissetulekView.ridadeNimekiri.kuvaRead();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Returns true to consume the back press and show the exit dialog. After väljuDokumendist sets
     * the flag, the next call returns false once and clears it. Returns false whenever the
     * fragment is not visible.
     */
    public boolean onBackPressed() {
        if (isVisible()) {
            if (väljuDokumendist) {
                väljuDokumendist = false;
                return false;
            }
            kuvaVäljumiseDialog();
            return true;
        }
        return false;
    }
    private void kuvaVäljumiseDialog() {
        // välja leaves without saving. valmis stores the finishing comment on model.sissetulek and
        // moves on to the confirmation dialog.
        SissetulekuVue4ljumiseDialog dialog = new SissetulekuVue4ljumiseDialog(model.sissetulek.id, new SissetulekuVue4ljumiseDialog.SissetulekuVue4ljumiseDialogListener() {
            @Override
            public void välja() {
                väljuDokumendist();
            }
            @Override
            public void valmis(String lõpetamiseKommentaar) {
                model.sissetulek.lõpetamiseKommentaar = lõpetamiseKommentaar;
                kuvaLõpetamiseKinnitusDialog();
            }
        });
        dialog.show(getChildFragmentManager(), "väljumine");
    }
    private void kuvaLõpetamiseKinnitusDialog() {
        // One listener serves both buttons; only the positive button starts finishing.
        DialogInterface.OnClickListener kinnitusListener = (dialog, button) -> {
            if (button == DialogInterface.BUTTON_POSITIVE) {
                lõpetaSissetulekAsync();
            }
        };
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        String teade = getString(R.string.teade_lõpetamiseKinnitus);
        // When user identification is required, the kasutajaTuvastus prompt is appended to the
        // message after a blank line.
        alert.setMessage(model.kasLõpetamiselKasutajaTuvastusVajalik() ? teade + "\r\n\r\n" + getString(R.string.kasutajaTuvastus ) :  teade);
        alert.setPositiveButton(getString(R.string.valmis), kinnitusListener);
        alert.setNegativeButton(getString(R.string.katkesta), kinnitusListener);
        lõpetamiseKinnitusDialog = alert.show();
        // Called after show(), because AlertDialog.getButton returns null before the dialog is
        // shown. The button stays disabled while identification is required, until onSkänn sees
        // the user's own code.
        lõpetamiseKinnitusDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!model.kasLõpetamiselKasutajaTuvastusVajalik());
    }


    private void lõpetaSissetulekAsync() {
        // olek 1 is set on the object returned by copy() rather than on model.sissetulek. It is
        // saved with lõpetamine true, so a successful save leaves the document.
        Sissetulek d2 = model.sissetulek.copy();
        d2.olek = 1;
        salvestaSissetulekAsync(d2, true);

    }
    /**
     * On success this either leaves the document (when finishing) or reloads the whole document,
     * which in turn reloads the rows and base documents. On error it shows the exception.
     */
    private void salvestaSissetulekAsync(Sissetulek dokument, boolean lõpetamine) {
        näitaOotamiseAkent();
        if (salvestaSissetulekServer!=null) salvestaSissetulekServer.setListener(null);
        salvestaSissetulekServer = getUusLaomeesServer();
        salvestaSissetulekServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                peidaOotamiseAken();
                if (lõpetamine) {
                    väljuDokumendist();
                }
                else {
                    getSissetulekAsync();
                }
            }
            @Override
            public void onError(Exception vastus) {
                peidaOotamiseAken();
                exception(vastus);
            }
        });
        salvestaSissetulekServer.salvestaSissetulek(dokument);
    }
    private void salvestaSissetulekuRidaAsync(SissetulekuRida rida) {
        // A row without a document link gets the current model.sissetulek before it is sent.
        if (rida.sissetulek == null) {
            rida.sissetulek = model.sissetulek;
        }
        if (salvestaKaupServer!=null) salvestaKaupServer.setListener(null);
        salvestaKaupServer = getUusLaomeesServer();
        salvestaKaupServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                ServeriVastus vastus = (ServeriVastus) data;
                peidaOotamiseAken();
                // Server text is shown as a message only when it is non-empty.
                if (vastus.tekst.length()>0)
                    teade(vastus.tekst);
                // Confirms a saved base id with a toast: the aluseID label, the code, and the
                // lowercased salvestatud text.
                if (rida.alusekood!=null && rida.alusekood.length()>0)
                    toast(getString(R.string.aluseID) + ' ' + rida.alusekood + ' ' + getString(R.string.salvestatud).toLowerCase());
                // Only the rows are reloaded after a row save, not the document header.
                getSisuReadAsync();
            }
            @Override
            public void onError(Exception vastus) {
                peidaOotamiseAken();
                exception(vastus);
            }
        });
        // The wait window is shown before the request, and both listener branches hide it.
        näitaOotamiseAkent();
        salvestaKaupServer.salvestaSissetulekuRida(rida,  model.sissetulek.liik);
    }
    /**
     * jah1 builds an unknown-goods row from the barcode and saves it at once. jah2 fetches the
     * unknown-goods item and opens the row editor. katkesta does nothing.
     */
    private void küsiTundmatuKaubaArveleVõtmist(Joonkood vastus) {
        String küsimus = getString(R.string.teade_tundmatuKaupArvele) + "\r\n\r\n" + vastus.getOtsinguKood();
        Util.jahJahKatkestaKüsimus(getContext(), küsimus, getString(R.string.automaatseltArvele), getString(R.string.manuaalseltArvele), getString(R.string.katkesta), new Util.JahJahDialogListener() {
            @Override
            public void jah1() {
                SissetulekuRida rida = model.koostaTundmatuKaubaRida(vastus);
                salvestaSissetulekuRidaAsync(rida);
            }
            @Override
            public void jah2() {
                getTundmatuKaupAsync(vastus);
            }
            @Override
            public void katkesta() {
            }
        });
    }

    private void korragaArveleAsync() {
        if (arveleServer!=null) arveleServer.setListener(null);
        arveleServer = getUusLaomeesServer();
        arveleServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                peidaOotamiseAken();
                ServeriVastus vastus = (ServeriVastus) data;
                if (vastus.tekst.length()>0)
                    teade(vastus.tekst);
                // uuenda refreshes both the base documents and the rows after the server finishes,
                // and the base document is then shown again.
                uuenda();
                sissetulekView.kuvaAlusdokument();
            }
            @Override
            public void onError(Exception vastus) {
                peidaOotamiseAken();
                exception(vastus);
            }
        });
        näitaOotamiseAkent();
        arveleServer.sissetulekuDokumentArvele(model.sissetulek.id);
    }

    private void saadaFotod(ArrayList<Foto> fotod) {
        for (Foto foto: fotod) {
            // Each photo is stamped with the document's supplier and id before its own SAADA_FOTO
            // event is posted.
            foto.tarnija = model.sissetulek.tarnija;
            foto.dokID = model.dokID;
            EventBus.getDefault().post(new BusEvent(BusEvent.SAADA_FOTO, foto));
        }
    }
    private void väljuDokumendist() {
        // The flag must be set before the activity's back press, so that if the press reaches
        // onBackPressed here it returns false instead of reopening the exit dialog.
        väljuDokumendist = true;
        getActivity().onBackPressed();
    }


    /**
     * Stores the barcode in a static field and may reset the static eelmineRida. Because && binds
     * tighter than ||, the reset happens when the goods differ from the previous row. It also
     * happens when there is no barcode and none of the three Seaded.kasutaja checks holds.
     */
    private void kuvaRida(SissetulekuKaupViewModel viewModel, Joonkood viimaneJoonkood) {
        SissetulekuKaupViewModel.viimaneJoonkood = viimaneJoonkood;
        if (viimaneJoonkood == null && (!Seaded.kasutaja.kasRhumveld() && !Seaded.kasutaja.kasBambona() && !Seaded.kasutaja.kasFruit()) || !viewModel.kasSamaKaupMisEelmine()) {
            SissetulekuKaupViewModel.eelmineRida = null;
        }
        // The row editor gets both the document model and the row view model through the
        // SISSETULEKU_RIDA event.
        EventBus.getDefault().post(new BusEvent(BusEvent.SISSETULEKU_RIDA, this.model, viewModel));
    }

    /**
     * Starts two independent requests, so their replies may arrive in either order.
     */
    public void uuenda() {
        getAlusdokumendidAsync();
        getSisuReadAsync();
    }

    private void getAlusdokumendidAsync() {
        if (alusdokumendidServer!=null) alusdokumendidServer.setListener(null);
        alusdokumendidServer = getUusLaomeesServer();
        alusdokumendidServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                ArrayList<Dokument> vastus = (ArrayList<Dokument>) data;
                sissetulekView.bindAlusDokumendid(vastus);
                // After the list is bound, a saved base document id is preselected only when it is
                // non-empty.
                if (model.sissetulek.alusdokID.length()>0) {
                    sissetulekView.alusdokumentideValik.bindValitudDokumentID(model.sissetulek.alusdokID);
                }
                // Menu items depend on the view's base-document state, so the menu is rebuilt
                // after each reply.
                invalidateOptionsMenu();
            }
            @Override
            public void onError(Exception vastus) {
                // On error the list is bound as null and the menu is still rebuilt before the
                // exception is shown.
                sissetulekView.bindAlusDokumendid(null);
                invalidateOptionsMenu();
                exception(vastus);
            }
        });
        alusdokumendidServer.getAlusdokumendid(model.getTarnija(), model.getLiik());
    }

    private void getSisuReadAsync() {
        if (sisuServer!=null) sisuServer.setListener(null);
        sisuServer = getUusLaomeesServer();
        sisuServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                // Row loading uses a progress state on the row list instead of the wait window.
                lõpetaOotamine(sissetulekView.ridadeNimekiri);
                SissetulekViewModel m = (SissetulekViewModel) data;
                // The reply model is merged into the shared model, and only then are the filters,
                // rows and default base document refreshed from it.
                model.uuenda(m);
                sissetulekView.filtridAdapter.bind(model.filtriHaldur.getFiltrid());
                sissetulekView.ridadeNimekiri.kuvaRead();
                if (model.kasValidaVaikimisiAlusdokument()) sissetulekView.kuvaAlusdokument();
            }
            @Override
            public void onError(Exception vastus) {
                lõpetaOotamine(sissetulekView.ridadeNimekiri);
                exception(vastus);
            }
        });
        alustaOotamist(sissetulekView.ridadeNimekiri);
        // The request is keyed by the document, the comparison id and the current search text.
        sisuServer.getSissetulekuSisuRead(model.sissetulek, model.getVõrdlusID(), model.otsing);
    }

    private void getSissetulekAsync() {
        if (sissetulekuServer!=null) sissetulekuServer.setListener(null);
        sissetulekuServer = getUusLaomeesServer();
        sissetulekuServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                model.sissetulek = (Sissetulek) data;
                // A null reply means there is no document, and the fragment leaves. Otherwise it
                // rebinds the model, loads rows, base documents and attachments, and finally shows
                // the hidden root view.
                if (model.sissetulek != null) {
                    sissetulekView.bindModel(model);
                    uuenda();
                    getDokLisadAsync();
                    sissetulekView.getRootView().setVisibility(View.VISIBLE);
                }
                else
                    väljuDokumendist();
            }
            @Override
            public void onError(Exception vastus) {
                // On error the root view stays INVISIBLE, because only a successful load makes it
                // visible.
                exception(vastus);
            }
        });
        sissetulekuServer.getSissetulek(model.dokID);
    }
    private void getDokLisadAsync() {
        if (dokLisadServer!=null) dokLisadServer.setListener(null);
        dokLisadServer = getUusLaomeesServer();
        dokLisadServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                ArrayList<?> vastus = (ArrayList<?>) data;
                // The attachments button shows only for a non-empty list; errors leave it
                // unchanged.
                sissetulekView.buttonDokLisad.setVisibility(vastus!=null && vastus.size()>0 ? View.VISIBLE : View.INVISIBLE);
            }
            @Override
            public void onError(Exception vastus) {
            }
        });
        dokLisadServer.getDokLisad(model.sissetulek.id, false);
    }
    /**
     * Fetches goods by Seaded.tundmatuKaubaKood and builds an unknown-goods row from the barcode,
     * which is null when called from the menu. The name of the first item found is used, if there
     * is one, and the row is then shown with that barcode.
     */
    private void getTundmatuKaupAsync(Joonkood joonkood) {
        if (tundmatuKaupServer!=null) tundmatuKaupServer.setListener(null);
        tundmatuKaupServer = getUusLaomeesServer();
        tundmatuKaupServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                SissetulekuKaupViewModel viewModel = new SissetulekuKaupViewModel(model.sissetulek, model.koostaTundmatuKaubaRida(joonkood));
                ArrayList<Kaup> vastus = (ArrayList<Kaup>) data;
                if (vastus != null && vastus.size() > 0) {
                    viewModel.sissetulekuRida.nimetus = vastus.get(0).nimetus;
                }
                kuvaRida(viewModel, joonkood);
            }
            @Override
            public void onError(Exception vastus) {
                exception(vastus);
            }
        });
        tundmatuKaupServer.getKaubad(Seaded.tundmatuKaubaKood, "");
    }

    /**
     * The barcode is stored before the null check, so a null scan also clears the previous one.
     * While the confirmation is showing, only a type 9 object whose ID matches Seaded.kasutaja.id
     * ignoring case is used, and it enables and presses the positive button. Any other scan is
     * ignored then.
     */
    public void onSkänn(Joonkood joonkood) {
        SissetulekuKaupViewModel.viimaneJoonkood = joonkood;
        if (joonkood == null) return;
        // blokeerime joonkoodi küsid, kui lõpetamise dialog on aktiivne: peab vastama lao töötaja ID koodiga
        if (lõpetamiseKinnitusDialog != null && lõpetamiseKinnitusDialog.isShowing()) {
            if (model.kasLõpetamiselKasutajaTuvastusVajalik()) {
                LaoObjekt kasutajaKood = joonkood.getLaoObjekt(9);
                if (kasutajaKood != null && kasutajaKood.ID.compareToIgnoreCase(Seaded.kasutaja.id) == 0) {
                    lõpetamiseKinnitusDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    lõpetamiseKinnitusDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
            }
        }
        else {
            // For one Seaded.kasutaja check, a barcode with no objects leads to the unknown-goods
            // question instead of the normal lookup.
            if (Seaded.kasutaja.kasMobec() && joonkood.objektid.isEmpty()) {
                küsiTundmatuKaubaArveleVõtmist(joonkood);
            }
            else {
                // Narrowing is skipped for one check. Otherwise it runs when neither of the other
                // two checks holds, or when the barcode is not a variant item.
                if (!Seaded.kasutaja.kasEstover() && ((!Seaded.kasutaja.kasKaupmees() && !Seaded.kasutaja.kasMobec()) || !joonkood.kasVariantKaup()))
                    filtreeriJoonkoodiAlusdokumendiKaubad(joonkood);
                onSkänn(joonkood, false);
            }
        }
    }
    /**
     * Decides whether a choice of goods is needed. For a variant barcode with any type 1 object,
     * the choice is shown unless kasUusJoonkood is true. For other barcodes it is shown only when
     * there are two or more type 1 objects. Once a single item is known, the base rows for it
     * decide the next step: one row is shown directly, several open a picker, and none gives a row
     * without a base row.
     */
    public void onSkänn(Joonkood joonkood, boolean kasUusJoonkood) {
        boolean mitmeKaup = joonkood.getLaoObjektid(1).size()>1;
        boolean valikVajalik = joonkood.kasVariantKaup() ? joonkood.getLaoObjektid(1).size()>0 && !kasUusJoonkood : mitmeKaup;
        if (valikVajalik) {
            kuvaLaoObjektideValik(joonkood, 1);
            return;
        }
        LaoObjekt kaup = joonkood.getLaoObjekt(1);
        if (kaup == null)
            return;
        ArrayList<DokumendiRida> read = model.getAlusdokumendiKaubaRead(kaup.ID);
        if (read.size()==1) {
            kuvaRida(new SissetulekuKaupViewModel(model.sissetulek, read.get(0), kaup, joonkood), joonkood);
        }
        else if (read.size()>1) {
            AlusdokumendiReaValik rv = new AlusdokumendiReaValik(read, getContext())
                    .setListener(rida -> {
                        kuvaRida(new SissetulekuKaupViewModel(model.sissetulek, rida, kaup, joonkood), joonkood);
                    }).setPealkiri(getString(R.string.alusdokument));
            rv.kuva();
        }
        else {
            kuvaRida(new SissetulekuKaupViewModel(model.sissetulek, null, kaup, joonkood), joonkood);
        }
    }
    /**
     * The chosen result comes back as a Joonkood and re-enters onSkänn with kasUusJoonkood true,
     * so a variant barcode does not open the choice again.
     */
    public void kuvaLaoObjektideValik(Joonkood joonkood, int liik) {
        LaoObjektiValikDialog objektiValik = new LaoObjektiValikDialog(joonkood, liik, joonkood.kasVariantKaup());
        objektiValik.setListener(laoObjekt -> {
            onSkänn(laoObjekt, true);
        });
        objektiValik.show(getChildFragmentManager(), "laoobjektivalik");
    }
    /**
     * Keeps the type 1 objects whose ID matches kaubaID on some base document row; break keeps
     * each object from being added twice. Example: goods A and B, with base rows only for B,
     * leaves objektid as [B], so no choice is shown. With no match, the barcode is left unchanged.
     */
    private void filtreeriJoonkoodiAlusdokumendiKaubad(Joonkood joonkood) {
        ArrayList<LaoObjekt> kaubad = joonkood.getLaoObjektid(1);
        ArrayList<LaoObjekt> filtreeritud = new ArrayList();
        for (LaoObjekt ko: kaubad) {
            for (DokumendiRida di: model.alusdokumendiRead) {
                if (di.kaubaID.equals(ko.ID)) {
                    // see kaup on alusdokumendis
                    filtreeritud.add(ko);
                    break;
                }
            }
        }
        if (filtreeritud.size()>0) {
            // clear() empties the whole objektid list, not only the type 1 objects, before the
            // matches are added back.
            joonkood.objektid.clear();
            joonkood.objektid.addAll(filtreeritud);
        }
    }


    @Override
    public void ridaValitud(SissetulekuKaupViewModel viewModel) {
        // A tapped row opens without a barcode, so the stored barcode is cleared first.
        SissetulekuKaupViewModel.viimaneJoonkood = null;
        kuvaRida(viewModel, null);
    }

    @Override
    public void kustutaSissetulekuRida(SissetulekuRida rida) {
        // The previous delete listener is detached before asking; a new server is created only if
        // the user confirms.
        if (kustutaRidaServer!=null) kustutaRidaServer.setListener(null);
        // The question shows the row's parimEnne, its formatted quantity and the kasKustutada
        // text.
        Util.küsiKinnitust(rida.parimEnne + "     " + Util.numberKogusFormat.format(rida.kogus) + "\r\n\r\n" + getString(R.string.kasKustutada), getString(R.string.kustuta), () -> {
            kustutaRidaServer = getUusLaomeesServer();
            kustutaRidaServer.setListener(new LaomeesServer.LaomeesServerListener() {
                @Override
                public void onResult(Object data) {
                    peidaOotamiseAken();
                    getSisuReadAsync();
                }
                @Override
                public void onError(Exception vastus) {
                    peidaOotamiseAken();
                    exception(vastus);
                }
            });
            näitaOotamiseAkent();
            kustutaRidaServer.kustutaSissetulekuRida(rida.id, model.sissetulek.liik);
        });
    }

    @Override
    public void printSissetulekuRida(SissetulekuRida rida) {
        // The print dialog gets the document id, the row id and the model's printable goods
        // objects.
        PrintDialog pd = new PrintDialog(model.sissetulek.id, rida.id, model.getKaubaPrintObjektid(getContext()));
        pd.show(getChildFragmentManager(), "printdialog");
    }
    @Override
    public void ridaLongClick(View view) {
        // Readings are expanded only when the model shows comparison rows; the cast expects the
        // long-clicked view to be a SissetulekuRidaView.
        if (model.kasVõrdlusridadegaKuva()) {
            ((SissetulekuRidaView) view).kuvaLugemised();
        }
    }

    @Override
    public void muudaSissetulekuRida(SissetulekuRida r) {
        // Editing posts SISSETULEKU_RIDA_EDIT directly and leaves the static barcode and
        // previous-row fields as they are.
        SissetulekuKaupViewModel viewModel = new SissetulekuKaupViewModel(model.sissetulek, r);
        EventBus.getDefault().post(new BusEvent(BusEvent.SISSETULEKU_RIDA_EDIT, viewModel));
    }
    @Override
    public void näitaMuutus() {
        // Rebuilds the menu and reloads the rows from the server.
        invalidateOptionsMenu();
        getSisuReadAsync();
    }

    @Override
    public void filterMuutus() {
        // Filters are applied to the loaded rows locally, with no request.
        sissetulekView.ridadeNimekiri.kuvaRead();
    }

    @Override
    public void otsingMuutus(String otsing) {
        // Debounce: after 500 ms, the reload runs only if model.otsing still equals this text. For
        // example, typing "ab" and then "abc" within 500 ms skips the "ab" reload, because otsing
        // is then "abc".
        sissetulekView.getRootView().postDelayed(() -> {
            if (model.otsing.equals(otsing))
                getSisuReadAsync();
        }, 500);
    }

    @Override
    public void alusdokumentMuutus(Dokument doc) {
        // salvestame
        Sissetulek d2 = model.sissetulek.copy();
        // A null selection saves nothing.
        if (doc==null) {
            return;
        }
        d2.alusdokID = doc != null ? doc.id : "";
        // Saved with lõpetamine false, so success reloads the whole document with the new base
        // document.
        salvestaSissetulekAsync(d2, false);
    }

}
