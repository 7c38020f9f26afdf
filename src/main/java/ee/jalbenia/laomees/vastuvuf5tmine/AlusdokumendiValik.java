/*
 * A spinner that shows source documents filtered by a search text and reports selection changes to
 * a listener. The full list and the search text are kept separately; each change of either one
 * refills the adapter with the matching documents plus any document with an empty ID, then selects
 * the remembered document ID again. While refilling, the item-selected listener is removed so the
 * refill itself does not report a change. In the closed spinner, rows are short; in the dropdown
 * they show full text, date and client.
 */
package ee.jalbenia.laomees.vastuvuf5tmine;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.LaomeesTheme;
import ee.jalbenia.laomees.data.Dokument;

import java.util.ArrayList;

// Alusdokumendi valimine spinneriga
public class AlusdokumendiValik extends RelativeLayout {
    public interface AlusdokumendiValikListener {
        void muutus(Dokument dokument);
    }

    /**
     * The unfiltered list; the adapter holds only the filtered copy.
     */
    ArrayList<Dokument> dokumendid = new ArrayList<>();
    Spinner spinnerDokumendid;
    DokumentAdapter adapter;
    /**
     * Remembered document ID, kept across refilters so the same document stays selected when it
     * still matches.
     */
    String valitudDokID;
    private String otsing = "";
    AlusdokumendiValikListener listener;

    public AlusdokumendiValik(Context context) {
        super(context);

        init(context);
    }

    public AlusdokumendiValik(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    /**
     * Inflates the layout into this view itself and gives the spinner an empty adapter; no
     * selection listener is set until the first refill.
     */
    private void init(Context context) {
        // kuva layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.view_alusdokumendivalik, this);
        spinnerDokumendid = v.findViewById(R.id.spinnerDokumendid);
        adapter = new DokumentAdapter(getContext());
        spinnerDokumendid.setAdapter(adapter);
    }

    // Valik spinneris on muutunud
    private void valikMuutus() {
        // Stores the new ID, or null when nothing is selected, before telling the listener, so a
        // later refilter restores this choice.
        Dokument dokument = (Dokument) spinnerDokumendid.getSelectedItem();
        valitudDokID = dokument != null ? dokument.id : null;
        if (listener != null)
            listener.muutus((Dokument) spinnerDokumendid.getSelectedItem());
    }

    public void setListener(AlusdokumendiValikListener listener) {
        this.listener = listener;
    }

    // Kuva otsingule vastavad dokumendid (tühja ID-ga rida jääb alati alles)
    private void kuvaDokumendid() {
        // The listener is detached first, because clear and setSelection below would otherwise
        // report the refill as a user choice.
        setSpinnerListener(false);
        adapter.clear();
        if (dokumendid != null) {
            ArrayList<Dokument> suodetud = new ArrayList<>();
            for (Dokument dokument : dokumendid) {
                // Rows with an empty ID pass every search, so the no-document entry stays
                // available. For example, with search "ABC" only documents whose kasSisaldabTeksti
                // returns true, plus the empty row, are shown.
                if (dokument.kasSisaldabTeksti(otsing) || dokument.id.length() == 0)
                    suodetud.add(dokument);
            }
            adapter.addAll(suodetud);
        }
        adapter.notifyDataSetChanged();
        // Restores the remembered selection in the new, filtered list.
        setValitudDokument(valitudDokID);
        // The listener is attached through a post, so it is only set after the current message has
        // been processed.
        setSpinnerListener(true);
    }

    private void setSpinnerListener(boolean enable) {
        if (!enable) {
            spinnerDokumendid.setOnItemSelectedListener(null);
            return;
        }
        spinnerDokumendid.post(() -> spinnerDokumendid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {

                valikMuutus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        }));
    }

    // Valitud dokument
    public Dokument getValitudDokument() {
        return (Dokument) spinnerDokumendid.getSelectedItem();
    }

    /**
     * A null or empty ID selects the first row. Any other ID is searched in the filtered adapter;
     * if it is not found there, the selection is left as it was but the ID is still remembered for
     * later refilters.
     */
    public void setValitudDokument(String dokumendiID) {
        valitudDokID = dokumendiID;
        if (dokumendiID == null || dokumendiID.length() == 0) {
            spinnerDokumendid.setSelection(0, false); // esimene
            return;
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            Dokument dokument = adapter.getItem(i);
            // Each shown document must have a non-null ID.
            if (dokument.id.equals(dokumendiID)) {
                spinnerDokumendid.setSelection(adapter.getPosition(dokument), false);
                break;
            }
        }
    }

    // Määra dokumendid
    public void setDokumendid(ArrayList<Dokument> dokumendid) {
        // A null list is allowed and leaves the spinner empty.
        this.dokumendid = dokumendid;
        kuvaDokumendid();
    }

    // Muuda otsingutingimust
    public void setOtsing(String otsing) {
        // The search text is handed as it is to each document's kasSisaldabTeksti; an empty text
        // is also passed.
        this.otsing = otsing;
        kuvaDokumendid();
    }

    public class DokumentAdapter extends ArrayAdapter<Dokument> {
        public DokumentAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent, false);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent, true); // Täispikk
        }

        /**
         * The same item layout serves both modes. The closed spinner uses single-line short text,
         * and the dropdown uses full multi-line text with the date and client.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent, boolean täispikk) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_dokument, null);
            }
            Dokument dokument = getItem(position);
            if (dokument != null) {
                TextView textNimetus = convertView.findViewById(R.id.textNimetus);
                if (textNimetus != null) {
                    textNimetus.setSingleLine(!täispikk); // Täispikk tekst mitmel real
                    // For an empty-ID row, the closed spinner shows the source-document label and
                    // the dropdown shows the none label; real rows always show their info text.
                    textNimetus.setText(!dokument.id.isEmpty() ? dokument.dokInfo : täispikk ? getContext().getString(R.string.puudub): getContext().getString(R.string.alusdokument));
                    // The typeface is set on both branches, so a recycled view that was italic is
                    // reset for a real document.
                    if (!dokument.kasOnDokument()) // Mitte-dokument kursiivis
                        textNimetus.setTypeface(null, Typeface.ITALIC);
                    else
                        LaomeesTheme.setText1(textNimetus);
                }
                TextView textLubatudKpv = convertView.findViewById(R.id.textLubatudKpv);
                if (textLubatudKpv != null) {
                    // The date is shown only in the dropdown, only for real documents, and only
                    // when the date is non-empty; the text is set even when hidden.
                    textLubatudKpv.setVisibility(täispikk && dokument.kasOnDokument() && dokument.lubatudKpv.length() > 0 ? VISIBLE : GONE);
                    textLubatudKpv.setText(dokument.lubatudKpv);
                }
                TextView textKlient = convertView.findViewById(R.id.textKlient);
                if (textKlient != null) {
                    // Same rule as the date: the client name is hidden in the closed spinner, for
                    // non-documents, and when the name is empty.
                    textKlient.setVisibility(!täispikk || !dokument.kasOnDokument() || dokument.kliendinimi.length() <= 0 ? GONE : VISIBLE);
                    textKlient.setText(dokument.kliendinimi);
                }
            }
            return convertView;
        }
    }
}
