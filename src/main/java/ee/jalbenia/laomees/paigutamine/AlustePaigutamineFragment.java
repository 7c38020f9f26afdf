/*
 * Pallet placement screen that loads the placements for the user's own address and the list of
 * placement orders from LaomeesServer, and acts on barcode scans received through EventBus. In
 * grab mode (olekHaaramine) a scan grabs a pallet onto the user's address. Otherwise a scan of a
 * location places every marked pallet there, checking it against the target address of the order.
 * Each request kind has its own server field, and AlustePaigutamineModel holds the mode and the
 * lists that the scan logic and the target-address display read.
 */
package ee.jalbenia.laomees.paigutamine;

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
import ee.jalbenia.laomees.controls.LaoObjektiValikDialog;
import ee.jalbenia.laomees.data.Aadress;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Paigutus;
import ee.jalbenia.laomees.data.Paigutuskorraldus;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AlustePaigutamineFragment extends BaseFragment implements AlustePaigutamineView.AlustePaigutamineViewListener {
    /**
     * One LaomeesServer per request kind, so a new request of one kind replaces only the earlier
     * request of that same kind.
     */
    LaomeesServer paigutusedServer;
    LaomeesServer haaraServer;
    LaomeesServer paigutaServer;
    LaomeesServer valiKorraldusServer;
    LaomeesServer korraldusedServer;
    LaomeesServer tühistaServer;

    AlustePaigutamineView alustePaigutamineView;

    AlustePaigutamineModel model = new AlustePaigutamineModel();
    PaigutuskorraldusteNimekiri korraldusteNimekiri;


    public static Fragment newInstance() {
        return new AlustePaigutamineFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        alustePaigutamineView = new AlustePaigutamineView(inflater, container);

        // The orders list is inflated without a parent and then attached under
        // containerKorraldused, inside the view hierarchy of AlustePaigutamineView.
        korraldusteNimekiri = new PaigutuskorraldusteNimekiri(inflater, null);
        ViewGroup rootContainer = alustePaigutamineView.getRootView().getRootView().findViewById(R.id.containerKorraldused);
        rootContainer.addView(korraldusteNimekiri.getRootView());
        korraldusteNimekiri.setListener(new PaigutuskorraldusteNimekiri.PaigutuskorraldusteNimekiriListener() {
            @Override
            public void korraldusValitud(Paigutuskorraldus korraldus) {
                // A tap is routed through the event bus, so it reaches valiKorraldusAsync with
                // kasAsenda false by way of onMessageEvent. A null selection is ignored.
                if (korraldus != null) {
                    EventBus.getDefault().post(new BusEvent(BusEvent.PAIGUTUSKORRALDUS, korraldus));
                }
            }
            @Override
            public void korraldusPikaltValitud(Paigutuskorraldus korraldus) {
                // A long press opens a dialog with two actions, and each asks for confirmation
                // first. One cancels the pallet code through tühistaAlusekoodAsync, the other
                // grabs the pallet through haara.
                new PaigutuskorraldusDialog(new PaigutuskorraldusDialog.PaigutuskorraldusDialogListener() {
                    @Override
                    public void alusekoodiTühistamine() {
                        Util.küsiKinnitust(getContext(), getString(R.string.alusekoodiTühistamine), () -> {
                            tühistaAlusekoodAsync(korraldus);
                        });
                    }
                    @Override
                    public void jah() {
                        Util.küsiKinnitust(getContext(), getString(R.string.haaramine), () -> {
                            haara(korraldus.aluseID);
                        });
                    }
                }).show(getChildFragmentManager(), "paigutuskorraldusdialog");
            }
        });

        // Both lists are requested as soon as the view exists. Their replies are handled only if
        // they arrive before onStop clears the listeners.
        getPaigutusedAsync();
        getPaigutuskorraldusedAsync();

        return alustePaigutamineView.getRootView();
    }

    @Override
    public void onStart() {
        // The fragment is subscribed only between onStart and onStop, so scans and refresh events
        // arriving while it is stopped are not seen.
        EventBus.getDefault().register(this);
        alustePaigutamineView.setListener(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        // Clearing every server listener drops any reply still in flight. onStart does not
        // re-request, so the data is refreshed only by a later event or action.
        EventBus.getDefault().unregister(this);
        if (paigutusedServer != null) paigutusedServer.setListener(null);
        if (haaraServer != null) haaraServer.setListener(null);
        if (paigutaServer != null) paigutaServer.setListener(null);
        if (valiKorraldusServer != null) valiKorraldusServer.setListener(null);
        if (korraldusedServer != null) korraldusedServer.setListener(null);
        if (tühistaServer != null) tühistaServer.setListener(null);
        alustePaigutamineView.setListener(null);
        super.onStop();
    }

    /**
     * Runs on the main thread, so the handlers can touch views directly. The checks are
     * independent ifs, and each event runs only the branch for its liik.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        // 4: skännitud joonkood
        if (event.liik == BusEvent.SKÄNN) onSkänn((Joonkood) event.data);

        // 1: andmete värskendamine
        if (event.liik == BusEvent.UUENDA) {
            getPaigutusedAsync();
            getPaigutuskorraldusedAsync();
        }

        // 20: korraldus valitud
        if (event.liik == BusEvent.PAIGUTUSKORRALDUS) valiKorraldusAsync((Paigutuskorraldus) event.data, false);

        // 21: kuvatud korralduste nimekiri
        if (event.liik == BusEvent.PAIGUTUSKORRALDUSED_KUVATUD) {
            // This event is the only place the model's order list is replaced. Grabbing and the
            // target address both look orders up in this list, not in the reply bound by
            // getPaigutuskorraldusedAsync.
            model.setKuvatudKorraldused((ArrayList<Paigutuskorraldus>) event.data);
        }

        // 44: korralduste värskendamine
        if (event.liik == BusEvent.PAIGUTUSKORRALDUSTE_LAADIMINE) {
            getPaigutuskorraldusedAsync();
        }
    }

    /**
     * In grab mode only the object from getLaoObjekt(3) is used, and a scan without one is
     * ignored. In the other mode nothing happens unless at least one pallet is marked. When the
     * code matches more than one object of kind 2, a chooser is shown and the chosen code
     * re-enters this method. Example: with one pallet on board whose order targets A-1, scanning
     * the user's own code places the pallet at A-1. Scanning B-2 asks for confirmation, and
     * scanning A-1 places the pallet there directly.
     */
    private void onSkänn(Joonkood joonkood) {
        if (model.olekHaaramine) {
            LaoObjekt pakk = joonkood.getLaoObjekt(3);
            if (pakk != null) haara(pakk.ID);
        }
        else
        {
            ArrayList<Paigutus> paigutused = alustePaigutamineView.getMärgistatudAlused();
            if (paigutused.size() > 0) {
                if (joonkood.getLaoObjektid(2).size() > 1) kuvaLaoaadressiValik(joonkood);
                else {
                    // ainult kasutaja endale skännimine või laoaadressi riiuli korral janii valitud kohta
                    String skannitudAadress = model.getSihtaadress();
                    // An empty target address means the user does not hold exactly one pallet, or
                    // that pallet has no order in the model's list. In that case the user's own
                    // code falls through to the location lookup.
                    if (skannitudAadress.length() > 0 && joonkood.kasKasutajaEndaKood())
                        paigutaAsync(paigutused, skannitudAadress);
                    else {
                        LaoObjekt objekt = joonkood.getLaoObjekt(2);
                        if (objekt != null) {
                            if (skannitudAadress.length() > 0 && !Aadress.equals(skannitudAadress, objekt.ID))
                                Util.küsiKinnitust("Vale sihtaadress!", getString(R.string.paiguta), () -> paigutaAsync(paigutused, objekt.ID));
                            else paigutaAsync(paigutused, objekt.ID);
                        }
                        else toast("pole laoaadress");
                    }
                }
            }
        }
    }

    /**
     * If any displayed order belongs to the user, only a pallet with one of the user's own orders
     * may be grabbed. Otherwise any pallet is grabbed, and when its order belongs to another user,
     * a takeover request with kasAsenda true is sent at the same time. The two requests are not
     * ordered relative to each other.
     */
    private void haara(String pakkeüksus) {
        if (model.kasOnEndaKorraldusi()) {
            Paigutuskorraldus korraldus = model.getEndaKorraldus(pakkeüksus);
            if (korraldus != null) haaraAsync(pakkeüksus);
            else teade("pole enda korraldus");
        }
        else
        {
            Paigutuskorraldus korraldus = model.getKorraldus(pakkeüksus);
            // teise laomehe korraldus võetakse endale
            if (korraldus != null && !Seaded.kasutaja.id.equals(korraldus.laomees)) valiKorraldusAsync(korraldus, true);
            haaraAsync(pakkeüksus);
        }
    }

    private void kuvaLaoaadressiValik(Joonkood joonkood) {
        LaoObjektiValikDialog dialog = new LaoObjektiValikDialog(joonkood, 2);
        dialog.setItemLayout(Seaded.kasutaja.kasKaupmees() ? R.layout.item_laoobjekt_h : 0);
        // The chosen code goes back through onSkänn, so all the mode and target checks apply to
        // it.
        dialog.setListener(valitudKood -> onSkänn(valitudKood));
        dialog.show(getChildFragmentManager(), "laoobjektivalik");
    }

    private void paigutaAsync(ArrayList<Paigutus> paigutused, String valitudAadress) {
        // Detaching the previous listener means only the latest placement request updates the
        // screen. The other async methods follow the same pattern.
        if (paigutaServer != null) paigutaServer.setListener(null);
        paigutaServer = getUusLaomeesServer();
        paigutaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(java.lang.Object result) {
                peidaOotamiseAken();
                Util.snackbar(getContext(), alustePaigutamineView.getRootView(), getString(R.string.salvestatud) + " " + valitudAadress);
                getPaigutusedAsync();
                getPaigutuskorraldusedAsync();
            }
            @Override
            public void onError(Exception exception) {
                peidaOotamiseAken();
                exception(exception);
            }
        });
        näitaOotamiseAkent();

        // Fresh Paigutus objects carry only the pallet, its current address and the chosen target.
        // Pallets with an empty pakkeüksus are skipped, and if all of them are skipped an empty
        // list is still sent.
        ArrayList<Paigutus> uuedPaigutused = new ArrayList<>();

        for(Paigutus päig: paigutused) {
            if(päig.pakkeüksus.length() == 0) continue;
            Paigutus uusPaigutus = new Paigutus();
            uusPaigutus.pakkeüksus = päig.pakkeüksus;
            uusPaigutus.aadress = päig.aadress;
            uusPaigutus.sihtAadress =  valitudAadress;
            uuedPaigutused.add(uusPaigutus);
        }

        paigutaServer.salvestaPaigutused(uuedPaigutused);
    }

    /**
     * A grab is saved as a placement whose target is the user's own address. On success only the
     * placements are reloaded, not the orders.
     */
    private void haaraAsync(String pakkeüksus) {
        if (haaraServer != null) haaraServer.setListener(null);
        haaraServer = getUusLaomeesServer();
        haaraServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(java.lang.Object result) {
                peidaOotamiseAken();
                getPaigutusedAsync();
            }
            @Override
            public void onError(Exception exception) {
                peidaOotamiseAken();
                exception(exception);
            }
        });
        näitaOotamiseAkent();
        Paigutus paigutus = new Paigutus();
        paigutus.pakkeüksus = pakkeüksus;
        paigutus.sihtAadress = Seaded.kasutaja.getAadress();

        haaraServer.salvestaPaigutus(paigutus, getContext());
    }

    /**
     * The order's aluseID is sent for cancelling. On success only the orders list is reloaded.
     */
    private void tühistaAlusekoodAsync(Paigutuskorraldus korraldus) {
        if (tühistaServer != null) tühistaServer.setListener(null);
        tühistaServer = getUusLaomeesServer();
        tühistaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(java.lang.Object result) {
                peidaOotamiseAken();
                getPaigutuskorraldusedAsync();
            }
            @Override
            public void onError(Exception exception) {
                peidaOotamiseAken();
                exception(exception);
            }
        });
        näitaOotamiseAkent();
        tühistaServer.tühistaAlusekood(korraldus.aluseID);
    }

    /**
     * The wait indicator on the placements list brackets the request. A reply replaces the model's
     * own placements and then redraws through kuvaPaigutused.
     */
    private void getPaigutusedAsync() {
        if (paigutusedServer != null) paigutusedServer.setListener(null);
        paigutusedServer = getUusLaomeesServer();
        paigutusedServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(java.lang.Object result) {
                lõpetaOotamine(alustePaigutamineView.listPaigutused);
                model.setEndaPaigutused((ArrayList<Paigutus>) result);
                kuvaPaigutused();
            }

            @Override
            public void onError(Exception exception) {
                lõpetaOotamine(alustePaigutamineView.listPaigutused);
                exception(exception);
            }
        });
        alustaOotamist(alustePaigutamineView.listPaigutused);
        paigutusedServer.getPaigutused(null, Seaded.kasutaja.getAadress(), null, null, null, null);
    }

    private void getPaigutuskorraldusedAsync() {
        if (korraldusedServer != null) korraldusedServer.setListener(null);
        korraldusedServer = getUusLaomeesServer();
        korraldusedServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(java.lang.Object result) {
                // The target address is recomputed after the orders are bound, using the model's
                // current lists.
                korraldusteNimekiri.kuvaProgress(false);
                korraldusteNimekiri.bindKorraldused((ArrayList<Paigutuskorraldus>) result);
                setSihtaadress();
            }

            @Override
            public void onError(Exception exception) {
                korraldusteNimekiri.kuvaProgress(false);
                exception(exception);
            }
        });
        korraldusteNimekiri.kuvaProgress(true);
        korraldusedServer.getPaigutuskorraldused();
    }

    /**
     * The server returns an order or null. A null reply reloads the orders. An order held by
     * another user triggers a question: yes resends with kasAsenda true, no reloads the list. An
     * order held by the current user needs nothing more.
     */
    private void valiKorraldusAsync(Paigutuskorraldus korraldus, boolean kasAsenda) {
        if (valiKorraldusServer != null) valiKorraldusServer.setListener(null);
        valiKorraldusServer = getUusLaomeesServer();
        valiKorraldusServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(java.lang.Object result) {
                korraldusteNimekiri.kuvaProgress(false);
                if (result != null) {
                    Paigutuskorraldus vastuseKorraldus = (Paigutuskorraldus) result;

                    if (!Seaded.kasutaja.id.equals(vastuseKorraldus.laomees)) {
                        // küsitakse kinnitust
                        Util.jahEiKüsimus("teine laomees", getString(R.string.jah), getString(R.string.katkesta), new Util.JahEiDialogListener() {
                            @Override
                            public void jah() {
                                // serverisse kirjutamine
                                valiKorraldusServer.valiPaigutuKorraldus(korraldus, true);
                            }

                            @Override
                            public void ei() {
                                getPaigutuskorraldusedAsync();
                            }
                        });
                    }
                }
                else {
                    getPaigutuskorraldusedAsync();
                }
            }

            @Override
            public void onError(Exception exception) {
                korraldusteNimekiri.kuvaProgress(false);
                exception(exception);
            }
        });
        korraldusteNimekiri.kuvaProgress(true);
        valiKorraldusServer.valiPaigutuKorraldus(korraldus, kasAsenda);
    }

    /**
     * The target address is applied before the view is chosen, and a non-empty target switches
     * grab mode off. With no own placements the target is always empty, so grab mode ends up on
     * and the orders view is shown.
     */
    private void kuvaPaigutused() {
        alustePaigutamineView.bindPaigutused(model.endaPaigutused);
        setSihtaadress();

        if (model.endaPaigutused.size() > 0) kuvaTõstuk();
        else { setHaaramine(true); kuvaKorraldused(); }
    }

    private void setSihtaadress() {
        alustePaigutamineView.bindSihtaadress(model.getSihtaadress());
        // An empty target leaves the current mode unchanged.
        if (model.getSihtaadress().length() > 0) setHaaramine(false);
    }

    private void kuvaKorraldused() {
        alustePaigutamineView.viewTõstuk.setVisibility(View.GONE);
        alustePaigutamineView.viewKorraldused.setVisibility(View.VISIBLE);
    }

    private void kuvaTõstuk() {
        alustePaigutamineView.viewKorraldused.setVisibility(View.GONE);
        alustePaigutamineView.viewTõstuk.setVisibility(View.VISIBLE);
    }

    @Override
    public void olekuVahetamine() {
        // Called from AlustePaigutamineView to toggle between grabbing and placing.
        setHaaramine(! model.olekHaaramine);
    }

    private void setHaaramine(boolean olekHaaramine) {
        model.olekHaaramine = olekHaaramine;
        alustePaigutamineView.kuvaHaaramine(olekHaaramine);
    }
}
