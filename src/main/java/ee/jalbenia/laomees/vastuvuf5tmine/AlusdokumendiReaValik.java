/*
 * Shows the rows of a source document in a list dialog and reports the tapped row to a listener.
 * The caller builds it with the rows and a context, optionally sets a title and listener through
 * the chained setters, then calls kuva. Each row shows its name, and shows best-before date and
 * batch on a second line when either is present.
 */
package ee.jalbenia.laomees.vastuvuf5tmine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.data.DokumendiRida;

import java.util.ArrayList;

// Kuvab alusdokumendi ridade valiku dialoogi
public class AlusdokumendiReaValik {
    Context context;
    String pealkiri = "";
    ArrayList<DokumendiRida> read;

    public AlusdokumendiReaValik(ArrayList<DokumendiRida> read, Context context) {
        this.read = read;
        this.context = context;
    }

    /**
     * A new adapter and dialog are built on every call, filled from the current row list.
     */
    public void kuva() {
        RidaAdapter adapter = new RidaAdapter(context);
        adapter.addAll(read);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The adapter was filled from the same list in the same order, so the tapped index picks
        // the matching row.
        builder.setAdapter(adapter, (dialog, which)->{ // Dialog items
            if (listener != null)
                listener.valitud(read.get(which));
        });
        // Cancelling does nothing and the listener is not called.
        builder.setOnCancelListener(dialog -> { });
        // The title is set only when non-empty, so the default empty title leaves the dialog
        // without one.
        if (pealkiri != null && pealkiri.length() > 0)
            builder.setTitle(pealkiri);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    AlusdokumendiReaValikListener listener;

    public AlusdokumendiReaValik setListener(AlusdokumendiReaValikListener listener) {
        this.listener = listener;
        return this;
    }

    public AlusdokumendiReaValik setPealkiri(String pealkiri) {
        this.pealkiri = pealkiri;
        return this;
    }

    public interface AlusdokumendiReaValikListener {
        void valitud(DokumendiRida rida);
    }

    public class RidaAdapter extends ArrayAdapter<DokumendiRida> { // Kasutab item_tekst2 vaadet
        public RidaAdapter(Context context) {
            super(context, 0);
        }

        /**
         * Views are recycled through convertView; the text is rewritten on each call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_tekst2, null);
            }
            DokumendiRida rida = getItem(position);
            TextView textTekst = convertView.findViewById(R.id.textTekst);
            if (rida != null && textTekst != null) {
                // The name is converted from HTML to plain text before the extra line is added.
                String s = Util.fromHtml(rida.nimetus).toString();
                // Both best-before and batch must be non-null here. With "01.05" and an empty
                // batch, the second line is "01.05 " with a trailing space.
                if (rida.parimEnne.length() > 0 || rida.partii.length() > 0) // Parim enne või partii olemasolul lisa need teisele reale
                    s += "\r\n" + rida.parimEnne + " " + rida.partii;
                textTekst.setText(s);
            }
            return convertView;
        }
    }
}
