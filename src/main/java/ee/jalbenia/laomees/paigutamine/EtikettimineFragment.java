/*
 * Drives a labelling screen: it picks a labelling job, loads the placements waiting at the user's
 * labelling address, and lets the user select one, fill in quantity, multiplier, barcode,
 * dimension and tare, and then save or write it off. Each kind of server request has its own
 * LaomeesServer field; a new request first clears the old one's listener so late replies are
 * dropped, and onStop clears all of them. Scans arrive over EventBus: with no placement selected a
 * scan grabs a pallet to the address, otherwise it fills the barcode field. EtikettimineModel
 * holds the chosen job, the cached lists and the active item shared by all callbacks.
 */
package ee.jalbenia.laomees.paigutamine;

import android.os.Bundle;
import android.text.InputType;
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
import ee.jalbenia.laomees.controls.KaubaOtsingDialog;
import ee.jalbenia.laomees.controls.PrintDialog;
import ee.jalbenia.laomees.controls.TaaraKaaluDialog;
import ee.jalbenia.laomees.controls.TextDialog;
import ee.jalbenia.laomees.data.DokumendiRida;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaup;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Muf5uf5t;
import ee.jalbenia.laomees.data.Paigutus;
import ee.jalbenia.laomees.data.PrintInfo;
import ee.jalbenia.laomees.data.Taara;
import ee.jalbenia.laomees.kliendieri.Bambona;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EtikettimineFragment extends BaseFragment implements EtikettimineView.EtikettimineViewListener {
    EtikettimineModel model = new EtikettimineModel();
    EtikettimineView etikettimineView;
    /**
     * One server object per request type; each get/save method replaces only its own field, so at
     * most one reply of each type is listened to at a time.
     */
    LaomeesServer paigutusedServer,mõõtudeServer, lõpetamiseServer, salvestaServer,haaraServer,taaraServer,alusServer,kaupServer,tootmisServer;

    public EtikettimineFragment() {
    }

    public static Fragment newInstance() {
        return new EtikettimineFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and the split action can be shown or hidden.
        this.setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        etikettimineView = new EtikettimineView(inflater, container);

        // Starts with nothing selected; this also fetches the dimension and tare lists if the
        // model has none cached yet.
        kuvaPaigutus(null);
        etikettimineView.bindAadress(model.getKleepimiseAadress());



        // With jobs available but none chosen (the model preselects when there is exactly one),
        // placements wait for the picker; otherwise they load at once. With zero jobs etikettimine
        // stays null and the address falls back to the "KLEEPIJA_" prefix.
        if (model.etikettimine == null && Seaded.kasutaja.etikettimised.size()>0)
            kuvaEtikettimisteValik();
            else
            getPaigutusedAsync();

        return etikettimineView.getRootView();
    }

    /**
     * Passing null clears the selection and is done after every reload and save. Lists already
     * cached in the model are rebound instead of fetched again.
     */
    private void kuvaPaigutus(Paigutus paigutus) {
        model.paigutus = paigutus;

        // The multiplier input stays hidden until getAktiivneKaupAsync finds that the item is not
        // weighed.
        etikettimineView.kuvaKordaja(false);
        etikettimineView.bindPaigutus(paigutus);
        if (model.mõõdud.size()>0)
            etikettimineView.bindMõõdud(model.mõõdud);
            else
        getMõõdudAsync();
        if (model.taara.size()>0)
            etikettimineView.bindTaara(model.taara);
            else
        getTaaraAsync();

        // Split menu visibility depends on model.paigutus, so the menu is rebuilt whenever the
        // selection changes.
        invalidateOptionsMenu();
    }

    @Override
    public void onStart() {
        // Paired with unregister in onStop, so scans and refresh events only arrive while the
        // screen is started.
        EventBus.getDefault().register(this);
        etikettimineView.setListener(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        // Detaching every listener keeps replies that arrive after onStop from touching the view
        // or opening dialogs.
        EventBus.getDefault().unregister(this);
        if (paigutusedServer != null)
            paigutusedServer.setListener(null);
        if (mõõtudeServer != null)
            mõõtudeServer.setListener(null);
        if (taaraServer != null)
            taaraServer.setListener(null);
        if (haaraServer != null)
            haaraServer.setListener(null);
        if (salvestaServer != null)
            salvestaServer.setListener(null);
        if (lõpetamiseServer != null)
            lõpetamiseServer.setListener(null);
        if (alusServer != null)
            alusServer.setListener(null);
        if (kaupServer != null)
            kaupServer.setListener(null);
        if (tootmisServer != null)
            tootmisServer.setListener(null);
        etikettimineView.setListener(null);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Splitting is offered only with a placement selected and when the user is in kasBambona
        // or kasKMA mode.
        menu.findItem(R.id.action_poolitamine).setVisible(
                model.paigutus!=null && (Seaded.kasutaja.kasBambona() ||
                        Seaded.kasutaja.kasKMA()));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_poolitamine) {
            kuvaKaubaValik();
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onMessageEvent(BusEvent e) {
        if (e.liik == BusEvent.SKÄNN)
            onSkänn((Joonkood) e.data);
        // Reloads all three lists; the dimension and tare loads return early in kasBambona mode.
        if (e.liik == BusEvent.UUENDA) {
            getPaigutusedAsync();
            getMõõdudAsync();
            getTaaraAsync();
        }
    }

    /**
     * Not cancelable, so the user must pick a job before working. Descriptions are mapped back to
     * entries by value, so with duplicate descriptions the first matching entry wins.
     */
    private void kuvaEtikettimisteValik() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);

        final String[] etikettimised = model.getEtikettimisteKirjeldused();

        // Choosing a job changes the labelling address, so the address label and the placement
        // list must both be refreshed.
        builder.setTitle(R.string.töötlemine).setItems(etikettimised, (d, i) -> {
            model.etikettimine = model.getEtikettimine(etikettimised[i]);
            etikettimineView.bindAadress(model.getKleepimiseAadress());
            getPaigutusedAsync();
            getActivity().invalidateOptionsMenu();
        });
        builder.create().show();
    }

    /**
     * For weighed items the tare/weight dialog runs first and the quantity it returns replaces k
     * before printing and production.
     */
    private void kuvaKaubaValik() {
        KaubaOtsingDialog dialog = new KaubaOtsingDialog(getString(R.string.uus_kaup));
        dialog.setListener((kaup, k) -> {
            model.aktiivneKaup = kaup;
            if (model.kasKaalukaup())
                new TaaraKaaluDialog(k, model.aktiivneKaup.id, null, null, (k1, t) -> tooda(kaup, k1)).show(getChildFragmentManager(), null);
            else
                tooda(kaup, k);
        });
        dialog.show(getChildFragmentManager(), "kaubaotsing");
    }

    private void tooda(Kaup kaup, double kogus) {
        PrintDialog printDialog = new PrintDialog(null, Bambona.getEtikettimisePrintObjektid(getContext()));
        printDialog.setListener(printInfo -> toodaAsync(kaup, kogus, printInfo));
        printDialog.show(getChildFragmentManager(), "printdialog");
    }

    /**
     * Creates a new placement for the chosen item in the selected placement's batch;
     * model.paigutus must be non-null, which the menu visibility ensures. On success the placement
     * list reloads.
     */
    private void toodaAsync(Kaup kaup, Double kogus, PrintInfo printInfo) {
        if (tootmisServer != null)
            tootmisServer.setListener(null);

        tootmisServer = getUusLaomeesServer();
        tootmisServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                peidaOotamiseAken();
                getPaigutusedAsync();
            }

            @Override
            public void onError(Exception ex) {
                peidaOotamiseAken();
                exception(ex);
            }
        });
        näitaOotamiseAkent();
        Paigutus paigutus = new Paigutus();
        paigutus.kaubaID = kaup.id;
        paigutus.partiiID = model.paigutus.partiiID;
        paigutus.kogus = kogus;
        tootmisServer.salvestaTöötlusPaigutus(paigutus, printInfo);
    }

    private void onSkänn(Joonkood kood) {
        // A code that does not resolve to a warehouse object is reported and ignored.
        LaoObjekt objekt = kood.getLaoObjekt(3);
        if (objekt == null)
            toast(getString(R.string.teade_tundmatuKood));
            else {
            // With a placement open the scan becomes the label barcode; otherwise it is treated as
            // a pallet to pick up.
            if (model.paigutus != null)
                etikettimineView.bindJoonkood(kood.tekst);
                else
                getAlusAsync(objekt);
        }
    }

    /**
     * Looks up placements on the scanned object; only the first result is used for the quantity
     * prompt, and an empty result just closes the wait window.
     */
    private void getAlusAsync(final LaoObjekt alus) {
        if (alusServer!=null)
        alusServer.setListener(null);
        alusServer = getUusLaomeesServer();
        alusServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                peidaOotamiseAken();
                ArrayList<Paigutus> alused = (ArrayList<Paigutus>) data;
                if (alused != null && alused.size()>0)
                    haara(alus, alused.get(0));
            }

            @Override
            public void onError(Exception ex) {
                peidaOotamiseAken();
                EtikettimineFragment.this.exception(ex);
            }
        });
        näitaOotamiseAkent();
        alusServer.getPaigutused(null, null, null, alus.ID, null, null);
    }

    /**
     * Starts the item lookup alongside the quantity prompt; model.kasKaalukaup() is read only when
     * the user confirms, so if the lookup has not returned by then the item counts as not weighed.
     */
    private void haara(
            final LaoObjekt objekt,
            Paigutus paigutus) {

        if (paigutus!=null)
            getAktiivneKaupAsync(paigutus.kaubaID);

        TextDialog textDialog = new TextDialog(getContext(), getContext().getString(R.string.kogus));
        textDialog.setListener(kogus -> {
            // Any exception from parsing the entered text or opening the weight dialog is shown
            // through exception() instead of escaping the listener.
            try {
                if (Seaded.kasutaja.kasBambona() && model.kasKaalukaup())
                    new TaaraKaaluDialog(
                            Util.parseKogus(kogus),
                            model.aktiivneKaup.id,
                            null, null,
                            (k, t) -> haaraAsync(objekt, k)
                    ).show(getChildFragmentManager(), null);
                    else
                    haaraAsync(objekt, Util.parseKogus(kogus));
            } catch (Exception ex) {
                exception(ex);
            }
        });
        textDialog.setPealkiri(paigutus!=null?paigutus.kirjeldus:"");
        textDialog.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // Prefilled with the placement's current quantity, so confirming unchanged grabs all of
        // it.
        textDialog.näita(paigutus!=null?Util.numberKogusFormat.format(paigutus.kogus):"");
    }

    /**
     * Only kasBambona mode tracks the active item. It is reset to null first so a stale item
     * cannot decide weighing while the request runs. On reply the multiplier shows only for
     * non-weighed items, which includes the case where no item came back.
     */
    private void getAktiivneKaupAsync(String kaubaID) {
        if (!Seaded.kasutaja.kasBambona())
            return;
        model.aktiivneKaup = null;
        if (kaupServer != null)
            kaupServer.setListener(null);

        kaupServer = getUusLaomeesServer();
        kaupServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                ArrayList<Kaup> kaubad = (ArrayList<Kaup>) data;
                if (kaubad != null && kaubad.size()>0)
                    model.aktiivneKaup = kaubad.get(0);
                etikettimineView.kuvaKordaja(!model.kasKaalukaup());
            }

            @Override
            public void onError(Exception ex) {
                exception(ex);
            }
        });

        kaupServer.getKaubad(kaubaID, null);
    }

    /**
     * Moves the scanned object to the labelling address with the given quantity; a null object
     * leaves pakkeüksus unset.
     */
    private void haaraAsync(LaoObjekt objekt, double kogus) {
        if (haaraServer!=null)
            haaraServer.setListener(null);

        haaraServer = getUusLaomeesServer();
        haaraServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                peidaOotamiseAken();
                getPaigutusedAsync();
            }

            @Override
            public void onError(Exception ex) {
                peidaOotamiseAken();
                exception(ex);
            }
        });
        näitaOotamiseAkent();
        Paigutus paigutus = new Paigutus();
        if (objekt != null)
            paigutus.pakkeüksus = objekt.ID;
        paigutus.sihtAadress = model.getKleepimiseAadress();
        paigutus.kogus = kogus;
        haaraServer.salvestaPaigutus(paigutus, getContext());
    }

    /**
     * Lists the placements at the labelling address; success replaces the model list and clears
     * the selection. Progress is shown on the list itself rather than in the wait window.
     */
    private void getPaigutusedAsync() {
        if (paigutusedServer != null)
            paigutusedServer.setListener(null);
        paigutusedServer = getUusLaomeesServer();
        paigutusedServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                lõpetaOotamine(etikettimineView.listPaigutused);
                model.setEndaPaigutused((ArrayList<Paigutus>) data);
                etikettimineView.bindPaigutused(model.endaPaigutused);
                kuvaPaigutus(null);
            }

            @Override
            public void onError(Exception ex) {
                lõpetaOotamine(etikettimineView.listPaigutused);
                exception(ex);
            }
        });
        alustaOotamist(etikettimineView.listPaigutused);
        paigutusedServer.getPaigutused(null, model.getKleepimiseAadress(),null,null,null,null);
    }

    /**
     * Dimensions and tare are not used in kasBambona mode.
     */
    private void getMõõdudAsync() {
        if (Seaded.kasutaja.kasBambona())
            return;

        if (mõõtudeServer != null)
            mõõtudeServer.setListener(null);

        mõõtudeServer = getUusLaomeesServer();
        mõõtudeServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                ArrayList<Muf5uf5t> mõõdud = (ArrayList<Muf5uf5t>) data;
                if (mõõdud == null)
                    mõõdud = new ArrayList<>();
                // An id 0 "none" entry goes first so no dimension can be chosen; on error the list
                // is bound empty, without that entry.
                mõõdud.add(0, new Muf5uf5t(0, getString(R.string.puudub)));
                model.setMõõdud(mõõdud);
                etikettimineView.bindMõõdud(model.mõõdud);
            }

            @Override
            public void onError(Exception ex) {
                etikettimineView.bindMõõdud(new ArrayList<>());
            }
        });
        mõõtudeServer.getMõõdud("",0d);
    }

    private void getTaaraAsync() {
        if (Seaded.kasutaja.kasBambona())
            return;

        if (taaraServer != null)
            taaraServer.setListener(null);

        taaraServer = getUusLaomeesServer();
        taaraServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                ArrayList<Taara> taara = new ArrayList<>();
                ArrayList<DokumendiRida> read = (ArrayList<DokumendiRida>) data;
                if (read != null)
                    for (DokumendiRida rida : read)
                        taara.add(new Taara(rida.id, rida.nimetus));
                // Tare rows become (id, name) entries, with an empty-id "none" entry first; on
                // error the list is bound empty.
                taara.add(0, new Taara("", getString(R.string.puudub)));
                model.setTaara(taara);
                etikettimineView.bindTaara(model.taara);
            }

            @Override
            public void onError(Exception ex) {
                etikettimineView.bindTaara(new ArrayList<>());
            }
        });
        taaraServer.getAlusdokumendiRead("-1",0,"","");
    }

    /**
     * Saves labelling for the selected placement's batch, reading barcode, dimension and tare ids
     * from the view at call time. The selection is cleared right away, before the reload returns.
     * In kasBambona mode the reply is a label id, and a non-empty one opens the print dialog.
     */
    private void salvestaKleepimineAsync(double kogus, double kordaja, ArrayList< Taara> taara, boolean mahakandmine) {
        if (salvestaServer != null)
            salvestaServer.setListener(null);

        salvestaServer = getUusLaomeesServer();
        salvestaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                peidaOotamiseAken();
                getPaigutusedAsync();
                kuvaPaigutus(null);
                if (Seaded.kasutaja.kasBambona()) {
                    String labelID = (String) data;
                    if (labelID != null && labelID.length()>0)
                        new PrintDialog(labelID, Bambona.getEtikettimisePrintObjektid(getContext())).
                                show(getChildFragmentManager(), "printdialog");
                }
            }

            @Override
            public void onError(Exception ex) {
                peidaOotamiseAken();
                exception(ex);
            }
        });
        näitaOotamiseAkent();
        salvestaServer.salvestaKleepimine(
                model.paigutus.partiiID,
                kogus,
                kordaja,
                etikettimineView.getJoonkood(),
                etikettimineView.getMõõtID(),
                etikettimineView.getTaaraID(),taara,
                mahakandmine,
                model.getKleepimiseAadress());
    }

    private void valmisAsync() {
        if (lõpetamiseServer != null)
            lõpetamiseServer.setListener(null);

        lõpetamiseServer = getUusLaomeesServer();
        lõpetamiseServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                peidaOotamiseAken();
                getPaigutusedAsync();
            }

            @Override
            public void onError(Exception ex) {
                peidaOotamiseAken();
                exception(ex);
            }
        });
        näitaOotamiseAkent();
        lõpetamiseServer.etikettimiseLõpetamine(model.getKleepimiseAadress());
    }

    @Override
    public void paigutusValitud(Paigutus paigutus) {
        kuvaPaigutus(paigutus);
        getAktiivneKaupAsync(paigutus.kaubaID);
    }

    @Override
    public void katkesta() {
        kuvaPaigutus(null);
    }

    /**
     * Three paths: write-off asks for confirmation and skips weighing; weighed items in kasBambona
     * mode go through the tare/weight dialog, whose quantity and tare list are saved; anything
     * else is saved directly. Quantity and multiplier are read again when the confirmation or
     * dialog completes.
     */
    @Override
    public void salvesta() {
        if (etikettimineView.kasMahakandmine())
            Util.küsiKinnitust(getContext(),
                    getString(R.string.kannaMaha) + "?",
                    () -> salvestaKleepimineAsync(getKogus(), etikettimineView.getKordaja(), null, etikettimineView.kasMahakandmine()));
            else
        if (Seaded.kasutaja.kasBambona() && model.kasKaalukaup())
            new TaaraKaaluDialog(
                    getKogus(),
                    model.aktiivneKaup.id,
                    null,null,
                    (k,t) -> salvestaKleepimineAsync(k, etikettimineView.getKordaja(), t, etikettimineView.kasMahakandmine())
            ).show(getChildFragmentManager(),null);
            else
            salvestaKleepimineAsync(getKogus(), etikettimineView.getKordaja(), null, etikettimineView.kasMahakandmine());
    }

    /**
     * The multiplier applies only to non-weighed items and only when non-zero: quantity 4 with
     * multiplier 6 gives 24, while multiplier 0 leaves 4.
     */
    private double getKogus() {
        if (etikettimineView.getKordaja() != 0 && !model.kasKaalukaup())
            return etikettimineView.getKogus() * etikettimineView.getKordaja();
        return etikettimineView.getKogus();
    }

    /**
     * Only after confirmation does it close labelling at the address and reload the list.
     */
    @Override
    public void valmis() {
        Util.küsiKinnitust(getContext(), getString(R.string.teade_etikettimiseMahakandmine), () -> valmisAsync());
    }

    /**
     * Shows the chosen job's description, or the generic title when no job is chosen.
     */
    public String getPealkiri() {
        if (model.etikettimine != null)
            return model.etikettimine.getValue();
            else
            return "" + getContext().getString(R.string.etikettimine);
    }
}
