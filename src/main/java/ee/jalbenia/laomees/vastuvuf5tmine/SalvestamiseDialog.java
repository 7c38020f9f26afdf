/*
 * Asks for a barcode, and optionally a measure and a taara picked from spinners, then hands the
 * choice to SalvestamiseDialogListener.salvesta and dismisses. näita shows the dialog and stores
 * the item data. onCreateView restores that data from saved state, shows or hides the measure and
 * taara sections by Seaded flags and starts a separate LaomeesServer load for each visible list.
 * The host can push a scanned code through kuvaJoonkood, which may save right away. The last
 * chosen measure and taara are static, so the next dialog instance preselects them.
 */
package ee.jalbenia.laomees.vastuvuf5tmine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseDialogFragment;
import ee.jalbenia.laomees.common.Muf5uf5tAdapter;
import ee.jalbenia.laomees.common.TaaraAdapter;
import ee.jalbenia.laomees.data.DokumendiRida;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Muf5uf5t;
import ee.jalbenia.laomees.data.Taara;

import java.util.ArrayList;

public class SalvestamiseDialog extends BaseDialogFragment {
    public static final String TAG = "salvestamiseaken";

    SalvestamiseDialogListener listener;
    public interface SalvestamiseDialogListener {
        void salvesta(String joonkood, int mõõdu, String taara, int veelSalvestada);
    }

    LaomeesServer mõõtudeServer;
    LaomeesServer taaraServer;
    Muf5uf5tAdapter mõõtAdapter;
    TaaraAdapter taaraAdapter;
    /**
     * Defaults to empty so the code field starts blank; it is saved with the instance state, so a
     * code pushed before the view exists is still shown.
     */
    String alusekood = "";
    /**
     * Static, so the last choice carries over between dialog instances in the same process.
     */
    static Muf5uf5t viimaneMõõt;
    static Taara viimaneTaara;
    /**
     * Kept so that a newly scanned code can close a confirmation that is still open.
     */
    AlertDialog joonkoodiKinnituseDialog;

    TextView textJoonkood;
    View viewMõõt;
    Spinner listMõõdud;
    View viewTaara;
    Spinner listTaara;
    Button buttonKatkesta;
    Button buttonSalvesta;

    String pealkiri;
    String kaup;
    double kogus;
    int veelSalvestada;
    boolean kasAlus = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.dialog_joonkood, container);

        findViews(result);

        // The values set by näita are plain fields, so they are read back here when the fragment
        // is recreated.
        if(savedInstanceState != null) {
            pealkiri = savedInstanceState.getString("pealkiri");
            kaup = savedInstanceState.getString("kaup");
            kogus = savedInstanceState.getDouble("kogus");
            veelSalvestada = savedInstanceState.getInt("veelSalvestada");
            kasAlus = savedInstanceState.getBoolean("kasAlus");
            alusekood = savedInstanceState.getString("alusekood", "");
        }

        getDialog().setTitle(pealkiri);

        textJoonkood.setText(alusekood);

        mõõtAdapter = new Muf5uf5tAdapter(getContext());
        listMõõdud.setAdapter(mõõtAdapter);
        viewMõõt.setVisibility(Seaded.admin.sissetulekuKaubaMõõt ? View.VISIBLE : View.GONE);

        taaraAdapter = new TaaraAdapter(getContext());
        listTaara.setAdapter(taaraAdapter);
        // Evaluated again in onCreateView, so a recreated dialog uses the current settings.
        viewTaara.setVisibility(kasTaarad() ? View.VISIBLE : View.GONE);

        buttonKatkesta.setOnClickListener((view) -> dismiss());

        buttonSalvesta.setOnClickListener((view) -> salvesta());

        kuvaSalvestamiseNupp();

        // Lists are requested each time the view is created.
        if(Seaded.admin.sissetulekuKaubaMõõt)
            getMõõdudAsync();

        // Both lists are fetched from the server again every time the view is created.
        if(kasTaarad())
            getTaaraAsync();
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pealkiri", pealkiri);
        outState.putString("kaup", kaup);
        outState.putDouble("kogus", kogus);
        outState.putInt("veelSalvestada", veelSalvestada);
        outState.putBoolean("kasAlus", kasAlus);
        outState.putString("alusekood", alusekood);
    }

    /**
     * Set in onStop. onStart then reloads any list whose load was started but is still empty,
     * because its callbacks were detached while stopped. A failed load also leaves an empty list,
     * so it is retried on the next start.
     */
    boolean peatatud = false;

    @Override
    public void onStart() {
        super.onStart();
        if(peatatud) {
            peatatud = false;
            if(mõõtudeServer != null && mõõtAdapter.getCount() == 0)
                getMõõdudAsync();

            if(taaraServer != null && taaraAdapter.getCount() == 0)
                getTaaraAsync();
        }
    }

    @Override
    public void onStop() {
        peatatud = true;
        if(mõõtudeServer != null)
            mõõtudeServer.setListener(null);

        if(taaraServer != null)
            taaraServer.setListener(null);

        super.onStop();
    }

    private void findViews(View result) {
        textJoonkood = result.findViewById(R.id.textJoonkood);
        listMõõdud = result.findViewById(R.id.listMõõdud);
        viewMõõt = result.findViewById(R.id.viewMõõt);
        listTaara = result.findViewById(R.id.listTaara);
        viewTaara = result.findViewById(R.id.viewTaara);
        buttonKatkesta = result.findViewById(R.id.buttonKatkesta);
        buttonSalvesta = result.findViewById(R.id.buttonSalvesta);
    }

    public void setListener(SalvestamiseDialogListener listener) {
        this.listener = listener;
    }


    public void näita(FragmentManager fm, String kaup, double kogus, int veelSalvestada, String pealkiri, boolean kasAlus) {
        // show commits its transaction asynchronously, so onCreateView runs later and still sees
        // the fields assigned below.
        show(fm, TAG);

        this.kaup = kaup;
        this.kogus = kogus;
        this.veelSalvestada = veelSalvestada;
        this.pealkiri = pealkiri;
        this.kasAlus = kasAlus;
    }


    private boolean kasTaarad() {
        // Example: taara enabled, kasAlus false and kasEstover true give false, and the taara
        // section stays hidden.
        return Seaded.admin.sissetulekuKaubaTaara && (kasAlus || !Seaded.kasutaja.kasEstover());
    }

    private void salvesta() {
        if(listener != null) {
            // The selection is null when a spinner is empty (section hidden or load failed); it is
            // then sent as measure 0 and taara "".
            Muf5uf5t mõõt = (Muf5uf5t) listMõõdud.getSelectedItem();
            Taara taara = (Taara) listTaara.getSelectedItem();
            // Remembered before any confirmation, so the next dialog preselects these choices even
            // if the confirmation is declined.
            viimaneMõõt = mõõt;
            viimaneTaara = taara;
            String joonkood = textJoonkood.getText().toString().trim();

            // Only for kasMobec does an empty code need confirming; other users save it directly.
            if (Seaded.kasutaja.kasMobec() && joonkood.length() == 0) {
                // tühja joonkoodi korral küsi kinnitust
                String m = getString(R.string.joonkood) + " " + getString(R.string.puudub).toLowerCase();
                joonkoodiKinnituseDialog = Util.küsiKinnitust(getContext(), m, () -> {
                    listener.salvesta(joonkood, mõõt != null ? mõõt.id : 0, taara != null ? taara.id : "", veelSalvestada);
                    // Allows dismissing after the state is saved, since salvesta can also be
                    // reached through kuvaJoonkood.
                    dismissAllowingStateLoss();
                });
            } else {
                listener.salvesta(joonkood, mõõt != null ? mõõt.id : 0, taara != null ? taara.id : "", veelSalvestada);
                dismissAllowingStateLoss();
            }
        }
    }

    private void getMõõdudAsync() {
        if(mõõtudeServer != null)
            mõõtudeServer.setListener(null);

        mõõtudeServer = getUusLaomeesServer();
        mõõtudeServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                ArrayList<Muf5uf5t> mõõdud = (ArrayList<Muf5uf5t>)result;
                // lisan mõõtude ette puudub
                mõõdud.add(0, new Muf5uf5t(0, getString(R.string.puudub)));
                kuvaMõõdud(mõõdud);
            }

            @Override
            public void onError(final Exception e) {
                final ArrayList<Muf5uf5t> mõõdud = new ArrayList<>();
                kuvaMõõdud(mõõdud);
            }
        });

        mõõtudeServer.getMõõdud(kaup, kogus);
    }

    private void kuvaMõõdud(ArrayList<Muf5uf5t> list) {
        mõõtAdapter.clear();
        mõõtAdapter.addAll(list);
        mõõtAdapter.notifyDataSetChanged();

        // Picks the remembered measure by id, otherwise the first one flagged vaikimisi, otherwise
        // leaves the spinner's first entry selected.
        boolean valitud = false;
        if(viimaneMõõt != null) {
            for(Muf5uf5t mõõt : list) {
                if(viimaneMõõt.id == mõõt.id) {
                    listMõõdud.setSelection(list.indexOf(mõõt), false);
                    valitud = true;
                    break;
                }
            }
        }

        if(!valitud) {
            // vaikimisi mõõt
            for (Muf5uf5t mõõt : list) {
                if(mõõt.vaikimisi) {
                    listMõõdud.setSelection(list.indexOf(mõõt), false);
                    break;
                }
            }
        }
    }

    private void getTaaraAsync() {
        if(taaraServer != null)
            taaraServer.setListener(null);

        taaraServer = getUusLaomeesServer();
        taaraServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                ArrayList<DokumendiRida> statusedAlusdokud = (ArrayList<DokumendiRida>)result;
                ArrayList<Taara> list = new ArrayList<>();
                if(statusedAlusdokud != null) {
                    for (DokumendiRida rida : statusedAlusdokud)
                        list.add(new Taara(rida.id, rida.nimetus));
                }
                // lisan taara ette puudub
                list.add(0, new Taara("", getString(R.string.puudub)));
                kuvaTaara(list);
            }

            @Override
            public void onError(final Exception e) {
                final ArrayList<Taara> list = new ArrayList<>();
                kuvaTaara(list);
            }
        });

        taaraServer.getAlusdokumendiRead("-4", 0, "", "");
    }

    private void kuvaTaara(ArrayList<Taara> list) {
        taaraAdapter.clear();
        taaraAdapter.addAll(list);
        taaraAdapter.notifyDataSetChanged();

        boolean valitud = false;
        // A remembered placeholder (id "") matches the placeholder again, so a deliberate "none"
        // choice is kept.
        if(viimaneTaara != null) {
            for(Taara taara : list) {
                if(viimaneTaara.id.equals(taara.id)) {
                    listTaara.setSelection(list.indexOf(taara), false);
                    valitud = true;
                    break;
                }
            }
        }

        // Without a remembered match, the first real entry is chosen. Example: [placeholder, A, B]
        // selects A. A failed load gives an empty list and no selection.
        if(!valitud && list.size() >= 2) {
            // vaikimisi ei saa jätta puudub, st 2. element
            listTaara.setSelection(1, false);
        }
    }

    /**
     * Can be called before the view exists; the code is then only stored and shown in
     * onCreateView. With a view present, it fills the field and, unless kasHorticom, saves at
     * once.
     */
    public void kuvaJoonkood(String alusekood) {
        if(joonkoodiKinnituseDialog != null && joonkoodiKinnituseDialog.isShowing())
            joonkoodiKinnituseDialog.dismiss();

        this.alusekood = alusekood;
        if(textJoonkood != null) {
            textJoonkood.setText(alusekood);
            // automaatne salvestamine, v.a Horticom
            if (!Seaded.kasutaja.kasHorticom())
                salvesta();
            kuvaSalvestamiseNupp();
        }
    }

    private void kuvaSalvestamiseNupp() {
        // Enabled when a code is entered, or always for users who are not kasKaupmees.
        buttonSalvesta.setEnabled(textJoonkood.getText().toString().trim().length() > 0 || !Seaded.kasutaja.kasKaupmees());
    }

}
