/*
 * A button-like text that shows the chosen source document and opens a list dialog for choosing
 * another one. bindDokumendid puts a none entry with an empty ID at the front of the list and
 * fills the shared adapter; bindValitudDokumentID sets the choice without calling the listener.
 * Tapping a row in the dialog stores its ID, updates the text, closes the dialog and then calls
 * the listener. The chosen document is always looked up again by ID in the bound list.
 */
package ee.jalbenia.laomees.vastuvuf5tmine;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.LaomeesTheme;
import ee.jalbenia.laomees.data.Dokument;

import java.util.ArrayList;

// Alusdokumentide valimine
public class AlusdokumentideValik extends LinearLayout {
    public interface AlusdokumentideValikListener {
        void valikMuutus(Dokument dokument);
    }

    /**
     * Found under the button id in the layout, but used as a TextView.
     */
    TextView textValik;
    DokumentAdapter adapter;
    ArrayList<Dokument> dokumendid = new ArrayList<>();
    /**
     * May hold an ID that is not in the list; the text then shows the raw ID.
     */
    String valitudDokumentID;
    AlusdokumentideValikListener listener;

    public AlusdokumentideValik(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // kuva layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.view_alusdokumentidevalik, this);
        textValik = v.findViewById(R.id.buttonValik);
        // Before any binding the adapter is empty, so taps do nothing.
        textValik.setOnClickListener(view -> {
            if (adapter.getCount() > 0)
                kuvaValik(context);
        });
        // Until bindDokumendid is called, the document list is the empty list from the field
        // initializer, so the first text shown is the uppercase source-document label.
        adapter = new DokumentAdapter(context);

        kuvaValitudDokument();
    }

    public void setListener(AlusdokumentideValikListener listener) {
        this.listener = listener;
    }

    /**
     * The none entry is inserted into the given list itself, so the caller's list gains that row
     * too. A null list is replaced with a new one holding only that row.
     */
    public void bindDokumendid(ArrayList<Dokument> dokumendid) {
        this.dokumendid = dokumendid;

        if (dokumendid == null)
            this.dokumendid = new ArrayList<>();
        this.dokumendid.add(0, new Dokument("", getContext().getString(R.string.puudub))); // "Pole alusdokument"

        adapter.clear();
        adapter.addAll(this.dokumendid);
        adapter.notifyDataSetChanged(); // võimalik, et juba kuvatakse valikus

        kuvaValitudDokument();
    }

    /**
     * A new dialog is built on each tap, but it shares the one adapter, so a later bind also
     * updates an open dialog.
     */
    public void kuvaValik(Context context) {
        final Dialog dialog = new Dialog(context); // custom dialog
        dialog.setContentView(R.layout.view_alusdokumentide_nimekiri);
        dialog.setTitle(R.string.alusdokument);

        ListView listView = dialog.findViewById(R.id.listAlusDokumendid);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Dokument dokument = adapter.getItem(position);
            // A null item is stored as an empty ID, which matches the none entry.
            valitudDokumentID = dokument != null ? dokument.id : "";
            kuvaValitudDokument();

            dialog.dismiss();

            // The listener gets the document found again by ID. Choosing the none entry passes
            // that entry, not null.
            if (listener != null)
                listener.valikMuutus(getValitudDokument());
        });
        dialog.show();
    }

    private void kuvaValitudDokument() {
        // Chooses the text: a stored ID is shown as it is; a null or empty ID shows the uppercase
        // label. For example, ID "123" with no matching real document shows "123", while a match
        // for which kasOnDokument is true shows its dokInfo.
        String tekst = valitudDokumentID != null && valitudDokumentID.length() > 0 ? valitudDokumentID : getContext().getString(R.string.alusdokument).toUpperCase();
        // Dokumendi olemasolul kuva dokumendi info
        Dokument dokument = getValitudDokument();
        if (dokument != null && dokument.kasOnDokument())
            tekst = dokument.dokInfo;
        textValik.setText(tekst);
    }

    // Valitud dokument
    public Dokument getValitudDokument() {
        return getDokument(valitudDokumentID);
    }

    public void bindValitudDokumentID(String dokumendiID) {
        this.valitudDokumentID = dokumendiID;
        kuvaValitudDokument();
    }

    // Leia dokument ID järgi
    private Dokument getDokument(String dokumendiID) {
        // Returns the first document with an equal ID; a null ID never matches, so null is
        // returned.
        if (dokumendid != null) {
            for (Dokument dokument : dokumendid) {
                if (dokument.id.equals(dokumendiID))
                    return dokument;
            }
        }
        return null;
    }

    public class DokumentAdapter extends ArrayAdapter<Dokument> {
        public DokumentAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_dokument, null);
            }
            Dokument dokument = getItem(position);
            if (dokument != null) {
                TextView textNimetus = convertView.findViewById(R.id.textNimetus);
                if (textNimetus != null) {
                    // Unlike the spinner's adapter, this list always uses full rows: an empty-ID
                    // row shows the none label.
                    textNimetus.setText(!dokument.id.isEmpty() ? dokument.dokInfo : getContext().getString(R.string.puudub));
                    if (!dokument.kasOnDokument())
                        textNimetus.setTypeface(null, Typeface.ITALIC); // Mitte-dokument kursiivis
                    else
                        LaomeesTheme.setText1(textNimetus);
                }
                TextView textLubatudKpv = convertView.findViewById(R.id.textLubatudKpv);
                if (textLubatudKpv != null) {
                    // The date is shown only for real documents with a non-empty date; the client
                    // name follows the same rule.
                    textLubatudKpv.setVisibility(dokument.kasOnDokument() && dokument.lubatudKpv.length() > 0 ? VISIBLE : GONE);
                    textLubatudKpv.setText(dokument.lubatudKpv);
                }
                TextView textKlient = convertView.findViewById(R.id.textKlient);
                if (textKlient != null) {
                    textKlient.setVisibility(!dokument.kasOnDokument() || dokument.kliendinimi.length() <= 0 ? GONE : VISIBLE);
                    textKlient.setText(dokument.kliendinimi);
                }
            }
            return convertView;
        }
    }
}
