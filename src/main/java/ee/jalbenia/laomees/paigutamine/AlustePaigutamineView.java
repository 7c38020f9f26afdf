/*
 * Inflates a screen that shows the current user's address, a list of Paigutus rows and one action
 * button, and hides the viewTõstuk and viewKorraldused panels at start. Each row carries a
 * märgistatud flag. Tapping the row or its checkbox toggles that flag, and getMärgistatudAlused
 * reads the flagged rows back. kuvaHaaramine switches the adapter between a mode without
 * checkboxes and one with them. The button only forwards clicks to the registered listener, and
 * bindSihtaadress disables it while a target address is shown.
 */
package ee.jalbenia.laomees.paigutamine;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.data.Paigutus;

import java.util.ArrayList;

public class AlustePaigutamineView extends BaseViewMVC {

    public View viewTõstuk;
    View viewSihtaadress;
    TextView textAadress, textSihtaadress;
    Button buttonPaigutamine;
    PaigutusAdapter adapter;
    Context context;
    ListView listPaigutused;
    AlustePaigutamineViewListener listener;
    public View viewKorraldused;

    /**
     * findviews must run before any field is touched, since every widget reference is null until
     * then; Seaded.kasutaja must already be set for the address line.
     */
    public AlustePaigutamineView(LayoutInflater inflater, ViewGroup parent) {
        context = inflater.getContext();
        rootView = inflater.inflate(R.layout.view_aluste_paigutamine, parent, false);
        findviews(rootView);

        textAadress.setText(Seaded.kasutaja.getAadress());

        adapter = new PaigutusAdapter(inflater.getContext());
        listPaigutused.setAdapter(adapter);
        // Flips the item's flag directly, then redraws so the row's checkbox reflects the new
        // state.
        listPaigutused.setOnItemClickListener((parent1, view, position, id) -> {
            adapter.getItem(position).märgistatud = !adapter.getItem(position).märgistatud;
            adapter.notifyDataSetChanged();
        });

        viewTõstuk.setVisibility(View.GONE);
        viewKorraldused.setVisibility(View.GONE);

        buttonPaigutamine.setOnClickListener(view -> {
            // Clicks made before setListener is called are dropped.
            if (listener != null) listener.olekuVahetamine();
        });
    }

    private void findviews(View rootView) {
        viewTõstuk = rootView.findViewById(R.id.viewTõstuk);
        textAadress = rootView.findViewById(R.id.textAadress);
        listPaigutused = rootView.findViewById(R.id.listPaigutused);
        buttonPaigutamine = rootView.findViewById(R.id.buttonPaigutamine);
        viewSihtaadress = rootView.findViewById(R.id.viewSihtaadress);
        textSihtaadress = rootView.findViewById(R.id.textSihtaadress);
        viewKorraldused = rootView.findViewById(R.id.viewKorraldused);
    }

    public void setListener(AlustePaigutamineViewListener listener) {
        this.listener = listener;
    }

    public interface AlustePaigutamineViewListener {
        void olekuVahetamine();
    }

    /**
     * A null list just empties the adapter; either way the list scrolls back to its first row.
     */
    public void bindPaigutused(ArrayList<Paigutus> paigutused) {
        adapter.clear();
        if (paigutused != null) adapter.addAll(paigutused);
        adapter.notifyDataSetChanged();
        listPaigutused.smoothScrollToPosition(0);
    }

    /**
     * Returns a new list on each call, in adapter order, holding the same Paigutus objects rather
     * than copies.
     */
    public ArrayList<Paigutus> getMärgistatudAlused() {
        ArrayList<Paigutus> märgistatud = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if(adapter.getItem(i).märgistatud) märgistatud.add(adapter.getItem(i));
        }
        return märgistatud;
    }

    /**
     * With kas false every row is pre-marked and checkboxes become visible, so the user unticks
     * rows to leave out; with kas true the checkboxes are hidden but existing flags are left as
     * they are.
     */
    public void kuvaHaaramine(boolean kas) {
        if(!kas) for (int i = 0; i < adapter.getCount(); i++) {
            adapter.getItem(i).märgistatud = true;
        }
        adapter.setHaaramine(kas);
        adapter.notifyDataSetChanged();
        buttonPaigutamine.setText(context.getString(kas ? R.string.haaramine : R.string.paigutamine));
    }

    public void bindSihtaadress(String aadress) {
        textSihtaadress.setText(aadress);
        // An empty string hides the panel and enables the button; a non-empty one such as "A1"
        // shows the panel and disables the button. A null address throws.
        viewSihtaadress.setVisibility(aadress.length() > 0 ? View.VISIBLE : View.GONE);
        buttonPaigutamine.setEnabled(aadress.length() == 0);
    }

    public class PaigutusAdapter extends ArrayAdapter<Paigutus> {
        /**
         * Starts true, so checkboxes stay hidden until kuvaHaaramine(false) is called.
         */
        private boolean kasHaaramine = true;

        public PaigutusAdapter(Context context) {
            // Resource id 0 is never used because getView inflates its own row layout.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_paigutusalus, null);
            }

            TextView textNimetus = convertView.findViewById(R.id.textNimetus);
            CheckBox checkMärgistatud = convertView.findViewById(R.id.checkMärgistatud);
            Paigutus paigutus = getItem(position);

            textNimetus.setText(paigutus!=null?Html.fromHtml(paigutus.kirjeldus):"");
            checkMärgistatud.setVisibility(kasHaaramine ? View.GONE : View.VISIBLE);
            checkMärgistatud.setChecked(paigutus!=null?paigutus.märgistatud:false);

            // Reassigned on every bind so that a recycled row writes to the item it currently
            // shows, not to an earlier one.
            checkMärgistatud.setOnClickListener(view -> paigutus.märgistatud = checkMärgistatud.isChecked());

            // Without a valid colour the background is reset to transparent, also for recycled views
            int värv = 0;
            if(paigutus!=null) {
                if(paigutus.värv.length()>0) {
                    try {
                        värv = Color.parseColor(paigutus.värv);
                    } catch (Exception ignored) {}
                }
                convertView.setBackgroundColor(värv);
            }
            return convertView;
        }

        public void setHaaramine(boolean kasHaaramine) {
            this.kasHaaramine = kasHaaramine;
        }
    }
}
