/*
 * Inflates the combining screen and shows the active object's header, action buttons and a
 * filtered contents list. bindPakkeüksus sets the header and button visibility, while bindSisu
 * stores the full row list. Three radio buttons choose which subset kuvaSisu pushes into the row
 * adapter. Button clicks, including per-row taara and delete buttons, are forwarded to the
 * listener only when one is set.
 */
package ee.jalbenia.laomees.koondamine;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.NoppeDokumendiRida;

import java.util.ArrayList;

public class KoondamineView extends BaseViewMVC {

    Context context;
    KoondamineViewListener listener;
    TextView textPakkeüksus;
    Button buttonUus;
    Button buttonLõpeta;
    RadioButton radioPakkeüksus;
    RadioButton radioKaup;
    RadioButton radioTaara;
    /**
     * Unfiltered copy of the rows last passed to bindSisu; switching the radio filter re-filters
     * this list without a new server request.
     */
    ArrayList<NoppeDokumendiRida> kõikRead = new ArrayList<>();
    ListView listSisu;
    PakkeufcksuseSisuAdapter adapter;

    public interface KoondamineViewListener {
        void uusPakkeüksus();
        void lõpetaPakkeüksus();
        void kustuta(NoppeDokumendiRida joonkoduRida);
        void seotudTaara(NoppeDokumendiRida joonkoduRida);
    }

    /**
     * Null is allowed, and the fragment sets it on stop; every click handler checks for it.
     */
    public void setListener(KoondamineViewListener listener) {
        this.listener = listener;
    }

    public KoondamineView(LayoutInflater inflater, ViewGroup container) {
        this.context = inflater.getContext();
        this.rootView = inflater.inflate(R.layout.view_koondamine, container, false);
        findviews(rootView);
        buttonUus.setOnClickListener(view -> {
            if (listener != null) listener.uusPakkeüksus();
        });
        buttonLõpeta.setOnClickListener(view -> {
            if (listener != null) listener.lõpetaPakkeüksus();
        });
        // All three radio buttons share this handler, which re-filters kõikRead.
        View.OnClickListener changeFilterListener = view -> {
            kuvaSisu();
        };
        radioPakkeüksus.setOnClickListener(changeFilterListener);
        radioKaup.setOnClickListener(changeFilterListener);
        radioTaara.setOnClickListener(changeFilterListener);

        adapter = new PakkeufcksuseSisuAdapter(inflater.getContext());
        listSisu.setAdapter(adapter);
    }

    private void findviews(View root) {
        textPakkeüksus = root.findViewById(R.id.textPakkeüksus);
        buttonUus = root.findViewById(R.id.buttonUus);
        buttonLõpeta = root.findViewById(R.id.buttonLõpeta);
        radioPakkeüksus = root.findViewById(R.id.radioPakkeüksus);
        radioKaup = root.findViewById(R.id.radioKaup);
        radioTaara = root.findViewById(R.id.radioTaara);
        listSisu = root.findViewById(R.id.listAlused);
    }

    public void bindPakkeüksus(LaoObjekt aktiivPakkeüksus) {
        // The header shows the barcode, or the ID when the barcode is empty, and empty text when
        // nothing is active. The new and finish buttons are mutually exclusive, so finish can be
        // pressed only with an object set.
        textPakkeüksus.setText(aktiivPakkeüksus != null ? (aktiivPakkeüksus.joonkood.length() > 0 ? aktiivPakkeüksus.joonkood : aktiivPakkeüksus.ID) : "");
        buttonUus.setVisibility(aktiivPakkeüksus != null ? View.GONE : View.VISIBLE);
        buttonLõpeta.setVisibility(aktiivPakkeüksus != null ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.viewFiltrid).setVisibility(aktiivPakkeüksus != null ? View.VISIBLE : View.GONE);
    }

    public void bindSisu(ArrayList<NoppeDokumendiRida> aluseseRead) {
        // A null list is treated as empty.
        kõikRead.clear();
        if (aluseseRead != null) kõikRead.addAll(aluseseRead);
        kuvaSisu();
    }

    // Näitab ainult valitud filtrile (kaup, taara või pakkeüksus) vastavaid ridu
    private void kuvaSisu() {
        // Example: for rows A (not taara, no barcode), B (taara, no barcode) and C (barcode
        // "123"), radioKaup shows only A, radioTaara only B, and radioPakkeüksus only C whatever
        // its taara flag. With no radio checked, the list is empty.
        ArrayList<NoppeDokumendiRida> read = new ArrayList<>();
        for (NoppeDokumendiRida rida : kõikRead) {
            if (radioKaup.isChecked() && !rida.taara && rida.joonkood.length() == 0) {
                read.add(rida);
            } else if (radioTaara.isChecked() && rida.taara && rida.joonkood.length() == 0){
                read.add(rida);
            } else if (radioPakkeüksus.isChecked() && rida.joonkood.length() > 0) {
                read.add(rida);
            }
        }
        adapter.clear();
        adapter.addAll(read);
        adapter.notifyDataSetChanged();
    }

    /**
     * Built with no layout resource, so getView inflates each row itself.
     */
    public class PakkeufcksuseSisuAdapter extends ArrayAdapter<NoppeDokumendiRida> {
        public PakkeufcksuseSisuAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View vi, ViewGroup parent) {

            View v = vi;
            // Recycled row views are reused; a row is inflated only when none is passed in.
            if (vi == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.item_pakkeuksuse_sisu, null);
            }

            final NoppeDokumendiRida joonkoduRida = getItem(position);

            if (joonkoduRida != null) {
                TextView textNimetus = v.findViewById(R.id.textNimetus);
                TextView textKogus = v.findViewById(R.id.textKogus);
                ImageButton buttonTaara = v.findViewById(R.id.buttonTaara);
                ImageButton buttonKustuta = v.findViewById(R.id.buttonKustuta);

                if (textNimetus != null) {
                    // The name is rendered as HTML markup.
                    textNimetus.setText(Html.fromHtml(joonkoduRida.nimetus));
                }
                if (textKogus != null) {
                    textKogus.setText(Util.numberKogusFormat.format(joonkoduRida.kogusKomplekteeritud));
                }
                // Rows with a barcode hide the quantity and show the taara and delete buttons;
                // other rows show only the quantity.
                textKogus.setVisibility(joonkoduRida.joonkood.length() > 0 ? View.GONE : View.VISIBLE);
                buttonTaara.setVisibility(joonkoduRida.joonkood.length() > 0 ? View.VISIBLE : View.GONE);
                // Handlers are set on every call because a recycled view would otherwise still
                // point at the row it showed before.
                buttonTaara.setOnClickListener(view -> {
                    if (listener != null) listener.seotudTaara(joonkoduRida);
                });
                buttonKustuta.setVisibility(joonkoduRida.joonkood.length() > 0 ? View.VISIBLE : View.GONE);
                buttonKustuta.setOnClickListener(view -> {
                    if (listener != null) listener.kustuta(joonkoduRida);
                });
            }
            return v;
        }
    }
}
