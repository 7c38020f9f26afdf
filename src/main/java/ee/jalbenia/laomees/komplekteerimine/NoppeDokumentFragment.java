/*
 * Runs a screen for picking one document, loaded by its id, or several documents handed in as a
 * list. It loads the document and its rows and opens a row editor through the event bus when a row
 * is tapped or scanned. It also saves the document with a chosen state and then leaves the screen.
 * All state lives in the static `model`, which the view and `NoppeAlusController` also use, so it
 * outlives any one fragment instance. Each kind of server request has its own field; a new request
 * first detaches the old listener, and `onStop` detaches them all so late replies never reach a
 * stopped fragment.
 */
package ee.jalbenia.laomees.komplekteerimine;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.Veebiserver;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.common.FilterAdapter;
import ee.jalbenia.laomees.common.dokumendilisad.DokLisadModel;
import ee.jalbenia.laomees.controls.PrintDialog;
import ee.jalbenia.laomees.data.Alus;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.NoppeDokumendiRida;
import ee.jalbenia.laomees.data.NoppeDokument;
import ee.jalbenia.laomees.data.Noppimine;
import ee.jalbenia.laomees.data.PrintInfo;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NoppeDokumentFragment extends BaseFragment implements NoppeDokumentView.NoppeDokumentViewListener,
    FilterAdapter.FilterAdapterListener {
    private static final String PARAM_DOKID = "dokid";
    /**
     * Static, so every instance shares it and it survives the fragment being recreated; only the
     * list factory resets it, while the id factory just sets `dokID` later in `onCreate`.
     */
    public static NoppedokumentViewModel model = new NoppedokumentViewModel();

    /**
     * Bound to `model` in `onCreateView`; listeners are attached in `onStart` and removed in
     * `onStop`.
     */
    NoppeDokumentView noppeDokumentView;
    /**
     * One server per request kind; each field is replaced per request, and clearing the old
     * listener drops any reply still pending from the earlier request.
     */
    LaomeesServer dokumentServer;
    LaomeesServer dokumendiSalvestusServer;
    LaomeesServer dokumendiReadServer;
    LaomeesServer kustutamineServer;
    LaomeesServer noppimisedServer;
    LaomeesServer alustamineServer;
    LaomeesServer dokLisadServer;
    NoppeAlusController noppeAlusController;
    /**
     * One-shot flag set by `väljuDokumendist`, so the back press it triggers returns false and the
     * activity pops the screen instead of showing the exit dialog again.
     */
    boolean väljuDokumendist = false;

    /**
     * The id goes into the arguments and reaches the model in `onCreate`, also on recreation; the
     * shared model is not reset here.
     */
    public static NoppeDokumentFragment newInstance(String dokID) {
        NoppeDokumentFragment fragment = new NoppeDokumentFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_DOKID,dokID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No arguments are set, so `onCreate` leaves `dokID` alone; the model is reset and filled
     * before the fragment is attached.
     */
    public static NoppeDokumentFragment newInstance(ArrayList<NoppeDokument> dokumendid) {
        NoppeDokumentFragment fragment = new NoppeDokumentFragment();
        model.reset();
        model.setDokumendid(dokumendid);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed for `onCreateOptionsMenu` and `onOptionsItemSelected` to be called.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args!=null) {
            model.setDokID(args.getString(PARAM_DOKID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        noppeDokumentView=new NoppeDokumentView(inflater, container);
        noppeDokumentView.bindViewModel(model);
        // Applied only on a fresh start, so a restored screen keeps whatever warehouse filter the
        // model already holds.
        if (savedInstanceState == null && Seaded.filterLadu) model.filterLadu = Seaded.kasutaja.ladu;
        // With one document, the document is fetched first and its rows follow on success; with
        // several, the documents are already in the model, so they are shown and their rows
        // fetched at once.
        if (!model.kasMituDokumenti()) {
            getDokumentAsync();
        } else {
            kuvaDokument();
            getDokumendiReadAsync();
        }
        return noppeDokumentView.getRootView();
    }

    /**
     * Only one picks request is live at a time, so opening a second row's picks drops the first
     * row's reply.
     */
    private void getNoppimisedAsync(final NoppeRidaView ridaView) {

        if (noppimisedServer!=null) noppimisedServer.setListener(null);
        // The row is captured now, so the reply is bound under the id of the row that asked, even
        // if the view is later rebound to another row.
        final NoppeDokumendiRida rida = ridaView.rida;
        noppimisedServer=getUusLaomeesServer();
        noppimisedServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                // The row id is taken when the request is made; null is passed on
                // error instead of a list.
                ridaView.bindNoppimised(rida.id,(ArrayList)result);
            }

            @Override
            public void onError(Exception e) {
                ridaView.bindNoppimised(rida.id,null);
                exception(e);
            }
        });
        // The row view enters its loading state before the request; the reply or the error then
        // ends it through `bindNoppimised`.
        ridaView.noppimistaLaadimiseAlustamine();
        noppimisedServer.getNoppimised(ridaView.rida.id);
    }

    /**
     * Rows are reloaded after both success and failure, so the list always shows the server's
     * current picks.
     */
    private void kustutaNoppimineAsync(String noppimineID) {

        if (kustutamineServer!=null) kustutamineServer.setListener(null);
        kustutamineServer=getUusLaomeesServer();
        kustutamineServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                peidaOotamiseAken();
                getDokumendiReadAsync();
            }

            @Override
            public void onError(Exception e) {
                getDokumendiReadAsync();
                peidaOotamiseAken();
                exception(e);
            }
        });
        näitaOotamiseAkent();
        kustutamineServer.kustutaNoppimine(noppimineID);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bus events reach this fragment only between `onStart` and `onStop`.
        EventBus.getDefault().register(this);
        noppeDokumentView.setListener(this);
        invalidateOptionsMenu();

        // `kasAlustatud` lives in the static model, so the start request is sent once per model
        // state, not on every `onStart`.
        if (!model.kasAlustatud) {
            dokumendiAlustamineAsync();
            model.kasAlustatud=true;
        }

        noppeDokumentView.kaubaFiltridAdapter.setListener(this);

        // Reloaded on each start; the reply refreshes the menu, because the attachments item's
        // visibility depends on it.
        getDokLisadAsync();
    }

    @Override
    public void onStop() {

        // Undoes everything `onStart` set up and silences every pending request.
        EventBus.getDefault().unregister(this);
        noppeDokumentView.setListener(null);
        noppeDokumentView.kaubaFiltridAdapter.setListener(null);

        if (dokumentServer!=null) dokumentServer.setListener(null);
        if (dokumendiSalvestusServer!=null) dokumendiSalvestusServer.setListener(null);
        if (dokumendiReadServer!=null) dokumendiReadServer.setListener(null);
        if (kustutamineServer!=null) kustutamineServer.setListener(null);
        if (noppimisedServer!=null) noppimisedServer.setListener(null);
        if (alustamineServer!=null) alustamineServer.setListener(null);
        if (dokLisadServer!=null) dokLisadServer.setListener(null);

        if (noppeAlusController !=null) noppeAlusController.onStop();
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Redraws the rows for the new configuration without reloading them.
        noppeDokumentView.listKaubad.getAdapter().notifyDataSetChanged();
    }

    /**
     * Priority 1 with `POSTING` delivery runs this ahead of lower-priority subscribers on the
     * posting thread; EventBus allows cancelling delivery only in that mode, so a scan stops here
     * and goes no further.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.POSTING, priority = 1)
    public void onMessageEvent(BusEvent event) {
        super.onMessageEvent(event);
        if (event.liik==BusEvent.SKÄNN) {
            EventBus.getDefault().cancelEventDelivery(event);
            onSkänn((Joonkood)event.data);
        } else if (event.liik==BusEvent.UUENDA) {
            uuenda();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The `action_pakkeüksus` item is shown only when the model allows it, and its icon
        // changes once a `noppeAlus` is set.
        menu.findItem(R.id.action_pakkeüksus).setVisible(model.kasSaabNoppeAlustKasutada());
        menu.findItem(R.id.action_pakkeüksus).setIcon(model.kasSaabNoppeAlustKasutada() && model.noppeAlus!=null?
                R.drawable.ic_alus_laadimisel:R.drawable.ic_alus);
        menu.findItem(R.id.action_ühik).setVisible(true);
        menu.findItem(R.id.action_ühik).setChecked(Seaded.suurÜhik);
        menu.findItem(R.id.action_print).setVisible(model.kasSaabDokumentiPrintida());
        menu.findItem(R.id.action_doklisad).setVisible(model.kasSaabDokLisasidKasutada());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Each branch checks the same model rule as the menu, so a stale menu cannot open a
        // disabled action.
        if (id==R.id.action_pakkeüksus && model.kasSaabNoppeAlustKasutada()) {
            kuvaNoppealuseValik(null);
        } else if (id==R.id.action_ühik) {
            // The checkable item is toggled by hand and the event is consumed here.
            item.setChecked(!item.isChecked());
            muudaÜhikut(item.isChecked());
            return true;
        } else if (id==R.id.action_print && model.kasSaabDokumentiPrintida()) {
            kuvaPrintDialog();
        } else if (id==R.id.action_doklisad) {
            // The local variable shadows the static field, so the field is reached through the
            // class name.
            DokLisadModel model = new DokLisadModel(NoppeDokumentFragment.model.dokID, NoppeDokumentFragment.model.getDokument().klient, NoppeDokumentFragment.model.getDokument().lisainfo);
            EventBus.getDefault().post(new BusEvent(BusEvent.DOK_LISAD, model));
        }
        return super.onOptionsItemSelected(item);
    }

    private void kuvaDokument() {
        noppeDokumentView.kuvaDokument();
        // Redrawing the menu lets the items follow the newly loaded document.
        invalidateOptionsMenu();
    }

    private void kuvaDokumendiRead() {
        noppeDokumentView.kuvaDokumendiRead();
        if (model.kasAlustamiselKuvadaNoppeAluseValik()) kuvaNoppealuseValik(null);
    }

    /**
     * Any earlier controller is stopped before being replaced, so only one is active.
     */
    private void kuvaNoppealuseValik(NoppeAlusController.NoppeAlusControllerListener listener) {
        if (noppeAlusController !=null) noppeAlusController.onStop();
        noppeAlusController =new NoppeAlusController(model, this, listener);
        noppeAlusController.kuvaAluseValik();
    }

    /**
     * Same replacement as above, but the controller starts finishing `noppeAlus`; the listener
     * passed in is handed to the controller.
     */
    private void kuvaNoppealuseLõpetamine(NoppeAlusController.NoppeAlusControllerListener listener) {
        if (noppeAlusController !=null) noppeAlusController.onStop();
        noppeAlusController =new NoppeAlusController(model, this, listener);
        noppeAlusController.lõpetaPakkeüksusAsync();
    }

    /**
     * Loads rows for every document in multi mode, or for the single document by its id; with no
     * document loaded yet, it shows an empty list at once.
     */
    private void getDokumendiReadAsync() {

        if (dokumendiReadServer!=null) dokumendiReadServer.setListener(null);
        dokumendiReadServer=getUusLaomeesServer();
        dokumendiReadServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                lõpetaOotamine(noppeDokumentView.listKaubad);
                // Rows are stored before the filters are rebound, because the filter list comes
                // from the model's `filtriHaldur`.
                model.setRead((ArrayList<NoppeDokumendiRida>)result);
                kuvaDokumendiRead();
                noppeDokumentView.kaubaFiltridAdapter.bind(model.filtriHaldur.getFiltrid());

                if (model.kasAlustamiselKuvadaNoppeAluseValik()) kuvaNoppealuseValik(null);
            }

            @Override
            public void onError(Exception e) {
                // On error the rows stay null from the clear below, so an empty list is drawn.
                kuvaDokumendiRead();
                lõpetaOotamine(noppeDokumentView.listKaubad);
                exception(e);
            }
        });
        // Clearing the rows first means the list is empty while the request is running.
        model.setRead(null);
        alustaOotamist(noppeDokumentView.listKaubad);
        if (model. kasMituDokumenti()) {
            dokumendiReadServer.getNoppeDokumentideRead(model.dokumendid);
        } else if (model.getDokument()!=null) dokumendiReadServer.getNoppeDokumendiRead(model.getDokument().id);
        else {
            lõpetaOotamine(noppeDokumentView.listKaubad);
            kuvaDokumendiRead();
        }


    }

    /**
     * Builds a fresh `NoppeKaupViewModel` for the row and posts it as `NOPPEKAUP`; the customer
     * code comes from the document.
     */
    private void kuvaUusRida(NoppeDokumendiRida rida, Joonkood joonkood) {
        // rida= valitud rida, joonKood=skännitud viivkood v null

        NoppeKaupViewModel model = new NoppeKaupViewModel();
        model.dokID=rida.dokID;
        model.rida=rida;
        model.setJoonkood(joonkood);

        NoppeDokument dokument = NoppeDokumentFragment.model.getDokument();
        // When `getDokument()` returns null, the row's own `dokID` is used to find its document.
        if (dokument==null) dokument = NoppeDokumentFragment.model.getDokument(rida.dokID);
        if (dokument!=null) model.kliendikood = dokument.kliendikood;

        EventBus.getDefault().post(new BusEvent(BusEvent.NOPPEKAUP, model));
    }

    /**
     * Returns true when it consumes the back press by showing the exit dialog; otherwise it
     * returns false and the activity handles it.
     */
    public boolean onBackPressed() {

        if (isVisible()) {
            if (väljuDokumendist) {
                väljuDokumendist=false;
                return false;
            }
            if (model.kasSaabVäljumisDialogiNäidata()) {
                kuvaVäljumiseDialog(model.getDokument());
                return true;
            }
        }
        return false;
    }

    /**
     * The dialog is told whether the document may be finished, and it reports the chosen state
     * back through `salvesta`.
     */
    private void kuvaVäljumiseDialog(final NoppeDokument dokument) {

        NoppeDokumentDialog dialog=new NoppeDokumentDialog(dokument, model.kasSaabDokumentiLõpetada(dokument));
        dialog.setListener(new NoppeDokumentDialog.NoppeDokumentDialogListener() {
            @Override
            public void salvesta(int olek) {
                // For state 9 with automatic printing on, a print request with no toast is started
                // before the save.
                if (olek==9 && Seaded.kasutaja.automaatneNoppePrint) printDokumentAsync(false);
                salvestaDokumentAsync(dokument, olek);
            }
        });
        dialog.show(getChildFragmentManager(), "noppedokumentdialog");
    }

    /**
     * A null document is ignored. The state is set on the object returned by `copy()`, and that
     * object is what gets sent.
     */
    private void salvestaDokumentAsync(final NoppeDokument dokument, final int olek) {

        if (dokument==null) return;
        NoppeDokument salvestusDokument = dokument.copy();

        salvestusDokument.olek = olek;
        if (dokumendiSalvestusServer!=null) dokumendiSalvestusServer.setListener(null);
        dokumendiSalvestusServer=getUusLaomeesServer();
        dokumendiSalvestusServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                peidaOotamiseAken();
                // The original document is removed from the list by reference; for state 9 it is
                // also dropped from the static `märgistatudDokumendid`.
                NoppeDokumentFragment.model.dokumendid.remove(dokument);
                if (olek==9) NoppeDokumendidViewModel.märgistatudDokumendid.remove(dokument);

                noppeDokumentView.bindViewModel(model);
                noppeDokumentView.kuvaDokument();

                // After a save, one of three things happens: finish `noppeAlus` and then leave,
                // leave when no documents remain, or reload the rows of the documents still open.
                if (model.kasSaabNoppeAlustKasutada() && model.noppeAlus!=null && !Seaded.kasutaja.kasKaupmees() && !Seaded.kasutaja.kasMobec())
                    kuvaNoppealuseLõpetamine(() -> väljuDokumendist());
                else if (model.dokumendid.size()==0) väljuDokumendist();
                else getDokumendiReadAsync();
            }

            @Override
            public void onError(Exception e) {
                peidaOotamiseAken();
                exception(e);
            }
        });

        näitaOotamiseAkent();
        dokumendiSalvestusServer.salvestaNoppeDokument(salvestusDokument);

    }

    /**
     * Returns true when it consumes the scan. The controller gets the first chance; then rows
     * matched by `otsiAlusegaRida` are shown after the current event finishes, because the call is
     * posted to the view's queue.
     */
    public boolean onPreSkänn(Joonkood joonkood) {

        if (noppeAlusController !=null && model.getDokument()!=null && noppeAlusController.onPreSkänn(joonkood)) return true;

        ArrayList<NoppeDokumendiRida> read
                =model.otsiAlusegaRida(joonkood, model.read);
        if (read.size()>0) {
            try {
                noppeDokumentView.getRootView().post(() -> kuvaRead(read, joonkood));
            } catch (Exception ex) {
                exception(ex);
            }
            return true;
        }
        return false;
    }

    /**
     * A code carrying a `LaoObjekt` of type 4 becomes the new `noppeAlus` and ends the handling.
     * Otherwise up to four searches run: flag false on filtered rows, then on all rows, then flag
     * true on filtered rows, then on all rows. The first non-empty result wins.
     */
    public void onSkänn(Joonkood joonkood) {

        if (joonkood==null) return;

        LaoObjekt alus = joonkood.getLaoObjekt(4);

        if (alus!=null && NoppeDokumentFragment.model.getDokument()!=null) {
            NoppeDokumentFragment.model.setNoppeAlus(new Alus(alus.ID));
            if (noppeAlusController !=null) noppeAlusController.setNoppeAlus();
            toast(getString(R.string.teade_pakkeüksusAlustatud));
            invalidateOptionsMenu();
            return;
        }

        ArrayList<NoppeDokumendiRida> read
                =model.otsiRida(joonkood, model.filtreeritudRead, false);
        if (read.size()==0) read
                =model.otsiRida(joonkood, model.read, false);
        if (read.size()==0) read
                =model.otsiRida(joonkood, model.filtreeritudRead, true);
        if (read.size()==0) read
                =model.otsiRida(joonkood, model.read, true);
        // When no pass finds a row, a toast shows the scanned text.
        if (read.size()==0) toast(getString(R.string.teade_puudubDokumendilt)+" "+joonkood.tekst);
        else {
            kuvaRead(read, joonkood);
        }
    }

    private void kuvaRead(ArrayList<NoppeDokumendiRida> read, Joonkood joonkood) {
        // With one match, or for the two user kinds checked here, the first row opens straight
        // away; otherwise the user picks a row.
        if (read.size()==1 || Seaded.kasutaja.kasBambona() || Seaded.kasutaja.kasSvensky())
            kuvaUusRida(read.get(0), joonkood);
        else kuvaRidadeValik(read, joonkood);
    }

    /**
     * Each option is built as HTML with line breaks and turned into plain text; the clicked index
     * maps back to the same position in `read`.
     */
    private void kuvaRidadeValik(final ArrayList<NoppeDokumendiRida> read, final Joonkood joonkood) {
        final ArrayList<String> textOptions=new ArrayList<>();

        for (NoppeDokumendiRida rida : read) {
            String s = "<br>"+rida.nimetus + "<br>";
            if (rida.partiiInfo!=null && rida.partiiInfo.length()>0) s+=rida.partiiInfo+"<br>";
            textOptions.add(Util.fromHtml(s).toString());
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setItems(textOptions.toArray(new CharSequence[textOptions.size()]),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int val) {
                        kuvaUusRida(read.get(val), joonkood);
                    }
                });
        builder.setTitle(R.string.valik);
        builder.create().show();
    }

    public void uuenda() {
        getDokumendiReadAsync();
    }

    private void kuvaPrintDialog() {

        if (model.kasSaabDokumentiPrintida()) {
            // When any picks are marked in the adapter, a label is printed with their ids;
            // otherwise the document is printed, with the `noppeAlus` id when one is set.
            String noppimiseIDd = noppeDokumentView.readAdapter.getMärgitudNoppimisedString();

            if (noppimiseIDd.length()>0) {
                PrintInfo info = new PrintInfo();
                info.objektID = "etikett";
                info.andmed = noppimiseIDd;
                info.nimetus = getString(R.string.etikett);
                new PrintDialog(model.getDokument().id, info).show(getChildFragmentManager(), "printdialog");
            }
            else new PrintDialog(model.getDokument().id, model.noppeAlus!=null?model.noppeAlus.ID:null).show(getChildFragmentManager(), "printdialog");
        }
    }

    /**
     * The request runs on a new thread, away from the UI; failures are only logged, and the toast
     * is posted back to the view's thread.
     */
    private void printDokumentAsync(boolean naitaTeade) {

        if (!model.kasSaabDokumentiPrintida()) return;

        new Thread(() -> {
            try {
                if (model.getDokument()!=null) {
                    Veebiserver s = new Veebiserver(getContext());
                    s.printNoppedokument(model.getDokument().id);
                    if (naitaTeade) noppeDokumentView.getRootView().post(() -> toast(getString(R.string.printimiseleSaadetud)));
                }
            } catch (Exception e) {
                Util.log(e.getMessage());
            }
        }).start();
    }

    /**
     * Setting the flag before the back press makes `onBackPressed` return false once, so the
     * screen closes without the dialog.
     */
    private void väljuDokumendist() {
        väljuDokumendist=true;
        getActivity().onBackPressed();
    }

    /**
     * Stores the setting globally and redraws the rows with it.
     */
    public void muudaÜhikut(boolean kuva) {
        Seaded.suurÜhik =kuva;
        noppeDokumentView.kuvaDokumendiRead();
    }

    /**
     * Only a reply holding exactly one document is accepted. An empty or null list, or a list of
     * several, shows a toast and leaves the screen; with three documents the message gets " 3"
     * appended.
     */
    private void getDokumentAsync() {

        if (dokumentServer!=null) dokumentServer.setListener(null);
        dokumentServer=getUusLaomeesServer();
        dokumentServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                NoppeDokument dokument = null;
                lõpetaOotamine(noppeDokumentView.viewRoot);
                ArrayList<NoppeDokument> dokumendid = (ArrayList<NoppeDokument>)result;
                if (dokumendid!=null && dokumendid.size()==1) dokument = dokumendid.get(0);
                model.setDokument(dokument);
                if (dokument!=null) {
                    kuvaDokument();
                    getDokumendiReadAsync();
                } else {
                    String teade = getString(R.string.teade_dokumentPuudub);
                    if (dokumendid!=null && dokumendid.size()>1) teade+=" "+dokumendid.size();
                    toast(teade);
                    väljuDokumendist();
                }
            }

            @Override
            public void onError(Exception e) {
                lõpetaOotamine(noppeDokumentView.viewRoot);
                exception(e);
                väljuDokumendist();
            }
        });
        // The whole view is put in a waiting state until the document reply arrives.
        alustaOotamist(noppeDokumentView.viewRoot, true);
        dokumentServer.getNoppeDokumendid(-1, null, model.dokID);
    }

    /**
     * Skipped in multi mode. A non-blank reply string is shown to the user, and errors are
     * ignored.
     */
    private void dokumendiAlustamineAsync() {
        if (model.kasMituDokumenti()) return;

        if (alustamineServer!=null) alustamineServer.setListener(null);
        alustamineServer=getUusLaomeesServer();
        alustamineServer.setListener(new LaomeesServer.LaomeesServerListener() {

            @Override
            public void onResult(Object result) {
                String s = (String)result;
                if (s!=null && s.trim().length()>0) teade(s);
            }

            @Override
            public void onError(Exception e) {}
        });
        alustamineServer.noppimiseAlustamine(model.dokID);
    }

    private void getDokLisadAsync() {
        if (dokLisadServer!=null) dokLisadServer.setListener(null);
        dokLisadServer = getUusLaomeesServer();
        dokLisadServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                // The raw list is stored without checks; errors leave the previous value in place.
                model.dokLisad = (ArrayList) result;
                invalidateOptionsMenu();
            }

            @Override
            public void onError(Exception e) {
            }
        });
        dokLisadServer.getDokLisad(model.dokID, false);
    }

    /**
     * The dialog cannot be cancelled, so a warehouse must be picked; the choice updates the user's
     * warehouse and the checkbox label, then redraws the rows.
     */
    private void kuvaLaoValik() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle(R.string.ladu)
                .setItems(Seaded.kasutaja.laod.toArray(new CharSequence[Seaded.kasutaja.laod.size()]),
                        (dialog, which) -> {
                            Seaded.kasutaja.ladu =Seaded.kasutaja.laod.get(which);
                            noppeDokumentView.checkLadu.setText(Seaded.kasutaja.ladu);
                            noppeDokumentView.kuvaDokumendiRead();
                        });
        builder.create().show();
    }

    /**
     * Checking the box filters by the user's warehouse and may open the warehouse choice;
     * unchecking sets the filter to an empty string.
     */
    @Override
    public void laduValitud(boolean checked) {
        Seaded.filterLadu=checked;
        NoppeDokumentFragment.model.filterLadu=checked?Seaded.kasutaja.ladu:"";
        if (checked && Seaded.kasutaja.kasLaoValik()) kuvaLaoValik();
        else noppeDokumentView.kuvaDokumendiRead();
    }

    @Override
    public void ridaValitud(NoppeDokumendiRida rida) {
        kuvaUusRida(rida, null);
    }

    @Override
    public void printRida(NoppeDokumendiRida rida) {
        // The needed quantity is rounded to an int for the dialog, so 2.5 becomes 3.
        new PrintDialog(rida.dokID, rida.id, null, (int)Math.round(rida.kogusVaja)).show(getChildFragmentManager(), "printdialog");
    }

    /**
     * When the row shows the large unit, the quantity is divided by its factor: 24 with
     * `suurÜhikKordaja` 12 is shown as 2. Deletion runs only after the user confirms.
     */
    @Override
    public void kustutaNoppimine(NoppeDokumendiRida rida, Noppimine noppimine) {
        double laoseis = noppimine.kogus;
        String ühik = rida.ühik;
        if (rida.kasKuvaSuurÜhik()) {
            laoseis /= rida.suurÜhikKordaja;
            ühik = rida.suurÜhik;
        }
        Util.küsiKinnitust(
                noppimine.aadress+" "
                        +Util.numberKogusFormat.format(laoseis)+" "+ ühik +"\r\n\r\n"+
                        getString(R.string.kasKustutada),
                getString(R.string.kustuta), () -> kustutaNoppimineAsync(noppimine.id));
    }

    @Override
    public void getNoppimised(NoppeRidaView noppeRidaView) {
        getNoppimisedAsync(noppeRidaView);
    }

    @Override
    public void lõpetaDokument(NoppeDokument dokument) {
        // The same exit dialog as the back button, but for the document the view passes in.
        kuvaVäljumiseDialog(dokument);
    }

    @Override
    public void filterMuutus() {
        // A filter change only redraws the loaded rows; nothing is fetched again.
        kuvaDokumendiRead();
    }

}
