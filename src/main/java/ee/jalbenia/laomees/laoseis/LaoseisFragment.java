/*
 * Fragment that lists Paigutus rows matching a set of LaoObjekt filters, which are shown as chips.
 * Filters come from the newInstance argument and from scans received over EventBus, and they are
 * removed through chip actions or a back press. Each change redraws the chips through kuvaFiltrid
 * and reloads through uuenda, which replaces paigutusedServer and calls getPaigutused with one ID
 * per filter liik. Picking a row, adding from the menu, or scanning an alus that matches exactly
 * one row posts a LAOSEISU_SISESTUS event with the Paigutus and a quantity.
 */
package ee.jalbenia.laomees.laoseis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.chip.ChipGroup;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.common.LaoObjektiFiltriAbi;
import ee.jalbenia.laomees.controls.FilterView;
import ee.jalbenia.laomees.controls.LaoObjektiValikDialog;
import ee.jalbenia.laomees.controls.PrintDialog;
import ee.jalbenia.laomees.data.Aadress;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Paigutus;
import ee.jalbenia.laomees.data.PrintInfo;
import ee.jalbenia.laomees.kliendieri.Bambona;
import ee.jalbenia.laomees.paigutamine.PaigutusteNimekiri;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LaoseisFragment extends BaseFragment implements FilterView.FilterListener {

    /**
     * Bundle key for the LaoObjekt passed to newInstance.
     */
    private static final String PARAM_LAOOBJEKT = "laoobjekt";

    private ChipGroup viewFiltrid;
    private PaigutusteNimekiri paigutusteNimekiri;

    /**
     * Active filters; the chips are rebuilt from this list after every change.
     */
    ArrayList<LaoObjekt> filtrid = new ArrayList<>();
    /**
     * Result of the last load; it starts empty so kasSaabLisada can run before the first load.
     */
    ArrayList<Paigutus> paigutused = new ArrayList<>();
    /**
     * Pending load request; onStop sets it to null so that onStart knows to reload.
     */
    LaomeesServer paigutusedServer;
    /**
     * Scanned liik-3 filter that carries an alus. It is kept until the next load result so
     * kuvaAinukeSobivPaigutus can look for a single match, and it is cleared after that one check.
     */
    LaoObjekt alusLaoObjekt;

    public static Fragment newInstance(LaoObjekt laoobjekt) {
        Fragment fragment = new LaoseisFragment();
        Bundle args = new Bundle();
        args.putParcelable(PARAM_LAOOBJEKT, laoobjekt);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            alusLaoObjekt = args.getParcelable(PARAM_LAOOBJEKT);

            // The argument becomes the only filter and stays in alusLaoObjekt for the first load
            // result.
            if(alusLaoObjekt != null) {
                filtrid.clear();
                filtrid.add(alusLaoObjekt);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_laoseis, container, false);
        findViews(view);
        paigutusteNimekiri.setListener(new PaigutusteNimekiri.PaigutusteNimekiriListener() {
            @Override
            public void paigutusValitud(Paigutus paigutus) {
                kuvaPaigutus(paigutus, paigutus.kogus);
            }

            @Override
            public void print(Paigutus paigutus) {
                // Each print object gets this row's partii and aadress before the dialog opens.
                ArrayList<PrintInfo> printObjektid = Bambona.getSissetulekuKaubaPrintObjektid(getContext());
                for (PrintInfo printObjekt : printObjektid) {
                    printObjekt.partii = paigutus.partiiID;
                    printObjekt.aadress = paigutus.aadress;
                }
                PrintDialog dialog = new PrintDialog(null, printObjektid);
                dialog.show(getChildFragmentManager(),"printdialog");
            }
        });
        // Loads as soon as the view exists; onStart then skips its own load because
        // paigutusedServer is already set.
        kuvaFiltrid();
        uuenda();
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        // Reloads only after onStop has cleared the request, for example when the user returns to
        // the fragment.
        if(paigutusedServer == null)
            uuenda();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        // Abandons the pending load and ends the list's waiting state, because the detached
        // listener will not do it.
        if(paigutusedServer != null) {
            paigutusedServer.setListener(null);
            paigutusedServer = null;
            lõpetaOotamine(paigutusteNimekiri);
        }

        super.onStop();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        // UUENDA events reload with the current filters.
        if(event.liik == BusEvent.SKÄNN)
            onSkänn((Joonkood) event.data);
        else if(event.liik == BusEvent.UUENDA)
            uuenda();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Visibility follows kasSaabLisada; invalidateOptionsMenu after each load runs this again.
        menu.findItem(R.id.action_lisa).setVisible(kasSaabLisada());

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.action_lisa) {
            lisa();

            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    private void findViews(View view) {
        viewFiltrid = view.findViewById(R.id.viewFiltrid);
        paigutusteNimekiri = view.findViewById(R.id.paigutusteNimekiri);
    }

    public void uuenda() {
        getPaigutusedAsync();
    }

    /**
     * Each call detaches the previous request's listener, so only the newest result fills the
     * list.
     */
    private void getPaigutusedAsync() {
        if(paigutusedServer != null)
            paigutusedServer.setListener(null);

        paigutusedServer = getUusLaomeesServer();
        paigutusedServer.setListener(new LaomeesServer.LaomeesServerListener() {

            @Override
            public void onResult(Object result) {
                lõpetaOotamine(paigutusteNimekiri);

                // Replaces paigutused before kuvaAinukeSobivPaigutus and the menu rebuild read it.
                paigutused = (ArrayList<Paigutus>) result;

                paigutusteNimekiri.setPaigutused(paigutused);

                kuvaAinukeSobivPaigutus();
                invalidateOptionsMenu();
            }

            @Override
            public void onError(Exception e) {
                lõpetaOotamine(paigutusteNimekiri);
                exception(e);
            }
        });

        try {
            String kaubaID = "";
            String aadressID = "";
            String alusekoodID = "";
            String partiiID = "";
            String paigutusteIDd = "";

            String joonkood = "";

            // Each mapped liik fills one query parameter, and other liik values are ignored. If
            // two filters share a liik, the later one in the list wins, and liik 8 also supplies
            // the joonkood.
            for (LaoObjekt filter : filtrid) {
                if(filter.liik == 1)
                    kaubaID = filter.ID;

                if(filter.liik == 2)
                    aadressID = filter.ID;

                if(filter.liik == 8) {
                    alusekoodID = filter.ID;
                    joonkood = filter.joonkood;
                }

                if(filter.liik == 3)
                    partiiID = filter.ID;

                if(filter.liik == 1013)
                    paigutusteIDd = filter.ID;
            }

            // With no usable filter, nothing is requested and the list is cleared; for example, a
            // list holding only a filter of an unmapped liik ends here.
            if(kaubaID.length() > 0 || aadressID.length() > 0 || alusekoodID.length() > 0 || partiiID.length() > 0 || paigutusteIDd.length() > 0 || joonkood.length() > 0) {
                alustaOotamist(paigutusteNimekiri);
                paigutusedServer.getPaigutused(kaubaID, aadressID, alusekoodID, partiiID, paigutusteIDd, joonkood);
            }
            else
                paigutusteNimekiri.setPaigutused(null);
        }
        catch (Exception e) {
            exception(e);
        }
    }

    // Kui skännitud alusele vastab täpselt üks paigutus, kuvatakse see kohe
    private void kuvaAinukeSobivPaigutus() {
        // Looks for rows whose partiiID equals the alus partiiID, ignoring case, and whose aadress
        // matches through Aadress.equals. A second match resets the result to null and stops, so
        // two matches show nothing. The alus kogus is posted, not the row's kogus.
        if(alusLaoObjekt == null || alusLaoObjekt.liik != 3 || alusLaoObjekt.alus == null)
            return;

        Paigutus paigutus = null;

        for (Paigutus paigutusKandidaat : paigutused) {
            if(paigutusKandidaat.partiiID.equalsIgnoreCase(alusLaoObjekt.alus.partiiID) && Aadress.equals(paigutusKandidaat.aadress, alusLaoObjekt.alus.aadress)) {
                if(paigutus == null)
                    paigutus = paigutusKandidaat;
                else {
                    paigutus = null;
                    break;
                }
            }
        }

        if(paigutus != null)
            kuvaPaigutus(paigutus, alusLaoObjekt.alus.kogus);

        // Cleared in every case past the guard, so later reloads do not reopen the row.
        alusLaoObjekt = null;
    }


    public void onSkänn(Joonkood joonkood) {
        if(joonkood == null)
            return;

        // A scan with more than one liik-2 object asks the user to pick one first; the pick
        // re-enters onSkänn with a single address.
        ArrayList<LaoObjekt> laoaadressobjektid = joonkood.getLaoObjektid(2);
        if(laoaadressobjektid.size() > 1) {
            kuvaLaoaadressiValik(joonkood);
            return;
        }

        ArrayList<LaoObjekt> uuedfiltrid = LaoObjektiFiltriAbi.getFiltrid(joonkood);

        for(LaoObjekt filter : uuedfiltrid) {
            LaoObjektiFiltriAbi.lisa(filter, filtrid);
            kuvaFiltrid();

            // A liik-3 filter with an alus is remembered for the single-match check after the
            // reload below; if there are several, the last one counts.
            if(filter.liik == 3 && filter.alus != null)
                alusLaoObjekt = filter;
        }

        uuenda();
    }

    private void kuvaLaoaadressiValik(Joonkood joonkood) {
        LaoObjektiValikDialog laoObjektiValikDialog = new LaoObjektiValikDialog(joonkood.getLaoObjektid(2));
        laoObjektiValikDialog.setLaoObjektiListener(laoobjekt -> {
            // Replaces all liik-2 objects with the chosen one, so the recursive onSkänn no longer
            // sees several.
            joonkood.kustutaLaoObjektid(2);
            joonkood.getLaoObjektid().add(laoobjekt);
            onSkänn(joonkood);
        });

        laoObjektiValikDialog.show(getChildFragmentManager(), "laoobjektivalik");
    }

    private void kuvaFiltrid() {
        // Rebuilds every chip from filtrid, and each FilterView reports back to this fragment.
        viewFiltrid.removeAllViews();

        for(LaoObjekt filter : filtrid) {
            viewFiltrid.addView(new FilterView(filter, this, getActivity()).getRootView());
        }
    }

    private void kuvaPaigutus(Paigutus paigutus, double kogus) {
        // Receivers get the row and the quantity, boxed as a Double, in one event.
        EventBus.getDefault().post(new BusEvent(BusEvent.LAOSEISU_SISESTUS, paigutus, Double.valueOf(kogus)));
    }

    @Override
    public void onFilterRemove(FilterView filter) {

        // The FilterView returns its LaoObjekt, which is removed from filtrid by equality.
        filtrid.remove(filter.getFilter());

        kuvaFiltrid();
        uuenda();
    }

    @Override
    public void onFilterChange(FilterView filter) {

        kuvaFiltrid();
        uuenda();
    }

    /**
     * Returns true when it handles the back press by clearing all filters; if the fragment is not
     * visible or the list is empty, it returns false.
     */
    public boolean onBackPressed() {
        // Kasutaja on vajutanud tagasinuppu

        if(isVisible() && filtrid.size() > 0) {
            filtrid.clear();
            kuvaFiltrid();
            uuenda();

            return true;
        }
        else
            return false;
    }

    public boolean kasSaabLisada() {
        // Needs a liik-1 and a liik-2 filter and an empty last result, so adding is offered only
        // when the current query found nothing.
        return LaoObjektiFiltriAbi.getFilter(1, filtrid) != null && LaoObjektiFiltriAbi.getFilter(2, filtrid) != null && paigutused.size() == 0;
    }

    /**
     * Builds a new Paigutus from the liik-1 filter's ID and info and the liik-2 filter's ID, then
     * posts it with quantity 0. Callers check kasSaabLisada first, because a missing filter would
     * be null here.
     */
    public void lisa() {
        LaoObjekt filterKaup = LaoObjektiFiltriAbi.getFilter(1, filtrid);
        LaoObjekt filterAadress = LaoObjektiFiltriAbi.getFilter(2, filtrid);

        Paigutus paigutus = new Paigutus();
        paigutus.kaubaID = filterKaup.ID;
        paigutus.aadress = filterAadress.ID;
        paigutus.kirjeldus = filterKaup.info;

        kuvaPaigutus(paigutus, 0);
    }
}
