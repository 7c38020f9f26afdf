/*
 * Lets the user choose goods to put away: with no filters and orders enabled it lists placement
 * orders, otherwise it lists placements that match the current filters. Scans arrive as EventBus
 * events and either select a matching order or become filters; any change to the filters reloads
 * placements through a LaomeesServer. Choosing a placement posts a PAIGUTUS event carrying a
 * PaigutusViewModel. All screen state lives in PaigutamineViewModel, which also builds the query.
 * Each request gets a new server and the previous one's listener is detached, so only the newest
 * reply is shown; onStop drops a pending placement reply and onStart reloads it.
 */
package ee.jalbenia.laomees.paigutamine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.common.LaoObjektiFiltriAbi;
import ee.jalbenia.laomees.common.Seadistused;
import ee.jalbenia.laomees.controls.FilterView;
import ee.jalbenia.laomees.controls.LaoObjektiValikDialog;
import ee.jalbenia.laomees.controls.PrintDialog;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Paigutus;
import ee.jalbenia.laomees.data.Paigutuskorraldus;
import ee.jalbenia.laomees.data.PrintInfo;
import ee.jalbenia.laomees.kliendieri.Bambona;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PaigutamineFragment extends BaseFragment implements FilterView.FilterListener, FragmentResultListener {
    /**
     * Created with the fragment, so newInstance can set a filter before any view exists.
     */
    PaigutamineViewModel model = new PaigutamineViewModel();

    Chip chipKorraldused;
    private ChipGroup viewFiltrid;
    public PaigutuskorraldusteNimekiri korraldusteNimekiri;
    private PaigutusteNimekiri paigutusteNimekiri;
    private View viewPaigutused;
    private FrameLayout viewKorraldused;

    LaomeesServer paigutusedServer;
    LaomeesServer korraldusedServer;
    /**
     * Set in onStop when a placement request was still pending, so that onStart knows to query
     * again.
     */
    private boolean paigutusedKatkestatud;



    /**
     * A null filter leaves the filter list empty, so the screen opens on the order list if orders
     * are enabled.
     */
    public static Fragment newInstance(LaoObjekt filter) {
        PaigutamineFragment fragment = new PaigutamineFragment();
        fragment.model.setFilter(filter);
        return fragment;
    }

    public PaigutamineFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The stored setting replaces the model's default of true.
        model.korraldusteKasutamine=Seadistused.getPaigutusKorraldusedVaikimisi(getContext());
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_paigutamine, container, false);
        findViews(view);

        // Closing the chip turns orders off and saves that as the new default.
        chipKorraldused.setOnCloseIconClickListener(v -> setKorraldusedVaikimisi(false));

        korraldusteNimekiri =new PaigutuskorraldusteNimekiri(inflater, container);
        viewKorraldused.addView(korraldusteNimekiri.getRootView());
        korraldusteNimekiri.setListener(new PaigutuskorraldusteNimekiri.PaigutuskorraldusteNimekiriListener() {
            @Override
            public void korraldusValitud(Paigutuskorraldus paigutuskorraldus) {
                if (paigutuskorraldus != null) {
                    kuvaPaigutuskorraldus(paigutuskorraldus);
                }
            }

            @Override
            public void korraldusPikaltValitud(Paigutuskorraldus paigutuskorraldus) {
            }
        });

        paigutusteNimekiri.setListener(new PaigutusteNimekiri.PaigutusteNimekiriListener() {
            @Override
            public void paigutusValitud(Paigutus paigutus) {
                double kogus = paigutus.kogus; //kui ei ole paigutuskorraldus, siis võib minna hoidu maha pandud tervest partiist

                // A placement's quantity is capped by the active order's quantity: a placement of
                // 50 under an order of 20 opens with 20, and with no active order it opens with
                // the full 50.
                if (model.aktiivnePaigutuskorraldus != null && model.aktiivnePaigutuskorraldus.kogus < kogus) {
                    //kui  on paigutuskorraldus, siis ei saa raiskata
                    kogus = model.aktiivnePaigutuskorraldus.kogus;
                }

                kuvaPaigutus(paigutus, kogus, null);
            }


            @Override
            public void print(Paigutus paigutus) {
                // Every print object gets this placement's batch and address before the dialog
                // opens.
                ArrayList<PrintInfo> printInfoArrayList = Bambona.getSissetulekuKaubaPrintObjektid(getContext());
                for (PrintInfo pi : printInfoArrayList) {
                    pi.partii = paigutus.partiiID;
                    pi.aadress = paigutus.aadress;
                }
                PrintDialog printDialog = new PrintDialog(null, printInfoArrayList);
                printDialog.show(getChildFragmentManager(), "printdialog");
            }

        });
        // kuvaFiltrid also sets which list is visible; an initial filter loads placements without
        // opening a single result automatically.
        kuvaFiltrid();
        if (model.filtrid.size() > 0) {
            getPaigutusedAsync(false);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Results from PaigutusFragment are keyed by its class name; the listener is removed again
        // in onStop.
        getActivity().getSupportFragmentManager().setFragmentResultListener(PaigutusFragment.class.getName(), this, this);
        if (model.korraldusteKasutamine) {
            getPaigutuskorraldusedAsync();
        }
        // Repeats the placement query that onStop cut off.
        if (paigutusedKatkestatud) {
            paigutusedKatkestatud = false;
            uuenda(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        // The menu item that re-enables orders is shown only while they are off; kuva invalidates
        // the menu so this runs again after each change.
        menu.findItem(R.id.action_paigutuskorraldused).setVisible(!model.korraldusteKasutamine);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_paigutuskorraldused) {
            setKorraldusedVaikimisi(true);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent e) {
        super.onMessageEvent(e);
        if (e.liik == BusEvent.SKÄNN) {
            onSkänn((Joonkood) e.data);
        } else if (e.liik == BusEvent.PAIGUTUSKORRALDUS) {
            kuvaPaigutuskorraldus((Paigutuskorraldus) e.data);
        } else if (e.liik == BusEvent.UUENDA) {
            uuenda();
        } else if (e.liik == BusEvent.PAIGUTUSKORRALDUSTE_LAADIMINE && model.korraldusteKasutamine){
            getPaigutuskorraldusedAsync();
        }
    }


    /**
     * The order replaces all filters, and the load runs with avaÜksik true, so a single matching
     * placement opens straight away.
     */
    private void kuvaPaigutuskorraldus(Paigutuskorraldus paigutuskorraldus) {
        model.setPaigutusKorraldus(paigutuskorraldus);
        kuvaFiltrid();
        getPaigutusedAsync(true);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        // Detaching the listener discards the reply when it arrives; clearing the reference and
        // setting the flag makes onStart repeat the query.
        if (paigutusedServer != null) {
            paigutusedServer.setListener(null);
            paigutusedServer = null;
            lõpetaOotamine(paigutusteNimekiri);
            paigutusedKatkestatud = true;
        }
        // Only the listener is detached here; onStart reloads orders anyway whenever they are
        // enabled.
        if (korraldusedServer != null) {
            korraldusedServer.setListener(null);
        }
        getActivity().getSupportFragmentManager().setFragmentResultListener(PaigutusFragment.class.getName(), this, null);
        super.onStop();
    }

    private void findViews(View view) {
        chipKorraldused = view.findViewById(R.id.chipKorraldused);
        viewFiltrid = view.findViewById(R.id.viewFiltrid);
        paigutusteNimekiri = view.findViewById(R.id.paigutusteNimekiri);
        viewPaigutused = view.findViewById(R.id.viewPaigutused);
        viewKorraldused = view.findViewById(R.id.containerKorraldused);
    }

    public void uuenda() {
        uuenda(false);
        if (model.korraldusteKasutamine) {
            getPaigutuskorraldusedAsync();
        }
    }

    /**
     * With no filters nothing is queried and the placement list is emptied.
     */
    public void uuenda(boolean avaÜksik) {
        if (model.filtrid.size() > 0) {
            getPaigutusedAsync(avaÜksik);
        } else {
            paigutusteNimekiri.setPaigutused(null);
        }
    }

    private void setKorraldusedVaikimisi(boolean kasKasutame) {
        model.korraldusteKasutamine = kasKasutame;
        // The choice is saved, so the next onCreate starts in the same mode.
        Seadistused.setPaigutusKorraldusedVaikimisi(getContext(), kasKasutame);
        kuva();
        if (kasKasutame) {
            getPaigutuskorraldusedAsync();
        }
    }

    private void getPaigutusedAsync(boolean avaÜksik) {
        // Detaching the older request means a slow earlier reply cannot overwrite a newer one.
        if (paigutusedServer != null) {
            paigutusedServer.setListener(null);
        }
        paigutusedServer = getUusLaomeesServer();
        paigutusedServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                // Clearing the reference before showing the result keeps onStop from treating a
                // finished request as interrupted.
                paigutusedServer = null;
                lõpetaOotamine(paigutusteNimekiri);
                kuvaPaigutused((ArrayList) result, avaÜksik);
            }

            @Override
            public void onError(Exception e) {
                paigutusedServer = null;
                lõpetaOotamine(paigutusteNimekiri);
                exception(e);
            }
        });

        alustaOotamist(paigutusteNimekiri);
        // The query takes the ID of the first filter of kinds 1, 2, 8, 3 and 1013, plus the kind-8
        // filter's joonkood; each is an empty string when that kind is absent.
        paigutusedServer.getPaigutused(model.getFilterStr(1)
                , model.getFilterStr(2)
                , model.getFilterStr(8)
                , model.getFilterStr(3)
                , model.getFilterStr(1013)
                , model.getPartiiNrFilter());
    }

    public void getPaigutuskorraldusedAsync() {
        if (korraldusedServer != null) {
            korraldusedServer.setListener(null);
        }
        korraldusedServer = getUusLaomeesServer();
        korraldusedServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                // The progress indicator is hidden on both success and error.
                korraldusteNimekiri.kuvaProgress(false);
                korraldusteNimekiri.bindKorraldused((ArrayList<Paigutuskorraldus>) result);
            }

            @Override
            public void onError(Exception e) {
                korraldusteNimekiri.kuvaProgress(false);
                exception(e);
            }
        });

        korraldusteNimekiri.kuvaProgress(true);
        korraldusedServer.getPaigutuskorraldused();


    }

    private void kuvaPaigutused(ArrayList<Paigutus> paigutused, boolean avaÜksik) {
        paigutusteNimekiri.setPaigutused(paigutused);
        // After a pallet scan, the placement with the pallet's batch and address opens with the
        // pallet's own quantity, but only when exactly one placement matches.
        if (model.alusObjekt != null) {
            ArrayList<Paigutus> aluspaigutused = model.getAlusePaigutused(paigutused);
            if (aluspaigutused.size() == 1) {
                kuvaPaigutus(aluspaigutused.get(0), model.alusObjekt.alus.kogus, model.joonkood);
            }
            // Cleared whether or not a match was found, so a pallet scan affects only the next
            // load.
            model.alusObjekt = null;
        } else if (paigutused.size() == 1 && avaÜksik) {
            kuvaPaigutus(paigutused.get(0), paigutused.get(0).kogus, model.joonkood);
        }
        // The scan is passed on only to the placement opened by this load and is then dropped.
        model.joonkood = null;
        kuva();
    }

    private void kuva() {
        chipKorraldused.setVisibility(model.kasKorraldusteKuva() ? View.VISIBLE : View.GONE);
        viewPaigutused.setVisibility(model.kasKorraldusteKuva() ? View.GONE : View.VISIBLE);
        viewKorraldused.setVisibility(model.kasKorraldusteKuva() ? View.VISIBLE : View.GONE);
        // In order view any stale placement list is emptied, and switching orders off empties the
        // order list.
        if (model.kasKorraldusteKuva()) {
            paigutusteNimekiri.setPaigutused(null);
        }
        if (!model.korraldusteKasutamine) {
            korraldusteNimekiri.bindKorraldused(null);
        }
        invalidateOptionsMenu();
    }

    public void onSkänn(Joonkood joonkood) {
        // Stored before the null check, so a null scan clears the previous one; lisaFiltrid reads
        // it to add a date filter.
        model.joonkood = joonkood;
        if (joonkood == null) {
            return;
        }
        if (model.kasKorraldusteKuva()) {
            //on kaubaID
            for (LaoObjekt kaup : joonkood.getLaoObjektid(1)) {
                for (Paigutuskorraldus korraldus : korraldusteNimekiri.korraldused) {
                    if (korraldus.kaubaID.equals(kaup.ID)) {
                        kuvaPaigutuskorraldus(korraldus);
                        return;
                    }
                }
            }
        }
        // If no order matches in order view, kasEstover users go on to filter by the scan, and all
        // other users get a toast.
        if (model.kasKorraldusteKuva() && !Seaded.kasutaja.kasEstover()) {
            toast(getString(R.string.puudub));
            return;
        }
        // A scan that resolves to several kind-2 objects asks the user to pick one before any
        // filter is added.
        if (joonkood.getLaoObjektid(2).size() > 1) {
            kuvaLaoaadressiValik(joonkood);
            return;
        }
        model.lisaFiltrid(LaoObjektiFiltriAbi.getFiltrid(joonkood));
        kuvaFiltrid();
        // avaÜksik is true, so a scan that narrows the list to one placement opens it directly.
        uuenda(true);

    }

    private void kuvaLaoaadressiValik(Joonkood joonkood) {
        LaoObjektiValikDialog laoObjektiValikDialog = new LaoObjektiValikDialog(joonkood, 2);
        laoObjektiValikDialog.setItemLayout(Seaded.kasutaja.kasKaupmees() ? R.layout.item_laoobjekt_h : 0);
        laoObjektiValikDialog.setLaoObjektiListener(valik -> {
            // Swaps the kind-2 objects for the chosen one and runs the scan handling again with
            // the changed joonkood.
            joonkood.kustutaLaoObjektid(2);
            joonkood.getLaoObjektid().add(valik);
            onSkänn(joonkood);
        });
        laoObjektiValikDialog.show(getChildFragmentManager(), "laoobjektivalik");
    }

    private void kuvaFiltrid() {
        // The filter chips are rebuilt from the list each time, so in-place edits and removals
        // both show up.
        viewFiltrid.removeAllViews();
        for (LaoObjekt filter : model.filtrid) {
            FilterView filterView = new FilterView(filter, this, getActivity());
            viewFiltrid.addView(filterView.getRootView());
        }
        kuva();
    }

    private void kuvaPaigutus(Paigutus paigutus, double originaalKogus, Joonkood joonkood) {
        PaigutusViewModel suunamisobjekt = new PaigutusViewModel();
        suunamisobjekt.paigutus = paigutus;
        suunamisobjekt.paigutuskorraldus = model.aktiivnePaigutuskorraldus;
        // Only the kind-3 filter is passed on, together with the active order, which may be null.
        suunamisobjekt.aluseFilter = LaoObjektiFiltriAbi.getFilter(3, model.filtrid);
        suunamisobjekt.sisestusKogus = originaalKogus;
        suunamisobjekt.joonkood = joonkood;
        EventBus.getDefault().post(new BusEvent(BusEvent.PAIGUTUS, suunamisobjekt));
    }


    @Override
    public void onFilterRemove(FilterView filterView) {
        // Removing the last filter switches back to the order list if orders are on, because kuva
        // checks kasKorraldusteKuva.
        model.filtrid.remove(filterView.getFilter());
        kuvaFiltrid();
        uuenda(true);
    }

    @Override
    public void onFilterChange(FilterView filterView) {
        kuvaFiltrid();
        uuenda(true);
    }

    /**
     * Returns true only when it consumed Back by clearing a non-empty filter list; otherwise the
     * caller handles Back.
     */
    public boolean onBackPressed() {
        if (isVisible()) {
            if (model.filtrid.size() > 0) {
                model.filtrid.clear();
                kuvaFiltrid();
                uuenda();
                return true;
            }
        }
        return false;
    }


    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
        if (requestKey.equals(PaigutusFragment.class.getName())) {
            // Any result from the placement screen ends the active order, and the filters are
            // cleared only when the result carried an order.
            model.aktiivnePaigutuskorraldus = null;
            String salvedData = bundle.getString("paigutuskorraldus", null);
            if (salvedData != null) {
                //olime korraldusega, tühjendame filtri, igaks juhuks
                onBackPressed();
            }


        }

    }

}
