/*
 * Inflates the control screen and shows a total quantity above a list of pallets drawn by
 * AlusAdapter. Tapping a row hands that pallet to the listener when one is set. bind replaces the
 * quantity text and all rows at once.
 */
package ee.jalbenia.laomees.paigutamine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.data.Alus;

import java.util.ArrayList;

public class PaigutusKontrollView extends BaseViewMVC {
    TextView textKogus;
    /**
     * Public so the fragment can show a waiting state on the list.
     */
    public ListView listAlused;

    PaigutusKontrollViewListener listener;

    AlusAdapter adapter;

    public PaigutusKontrollView(LayoutInflater inflater, ViewGroup parent) {
        rootView = inflater.inflate(R.layout.view_paigutuskontroll, parent, false);
        findviews(rootView);
        adapter = new AlusAdapter(inflater.getContext());
        listAlused.setAdapter(adapter);
        // Taps are ignored while no listener is set, which is the case between the fragment's
        // onStop and onStart.
        listAlused.setOnItemClickListener((parent1, view, position, id) -> {
            if (listener != null) listener.alusValitud((Alus) parent1.getItemAtPosition(position));
        });
    }

    private void findviews(View view) {
        textKogus = view.findViewById(R.id.textKogus);
        listAlused = view.findViewById(R.id.listAlused);
    }

    public void setListener(PaigutusKontrollViewListener listener) {
        this.listener = listener;
    }

    ////////////////////
    // data binding   //
    ////////////////////

    public void bind(ArrayList<Alus> alused, double kogus) {
        // A null list leaves the adapter empty, and the quantity is still shown.
        textKogus.setText(Util.numberKogusFormat.format(kogus));
        adapter.clear();
        if (alused != null)
            adapter.addAll(alused);
        adapter.notifyDataSetChanged();
    }

    public class AlusAdapter extends ArrayAdapter<Alus> {
        public AlusAdapter(Context context) {
            // Resource id 0 is passed because getView inflates each row itself.
            super(context, 0);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows are reused, and a new row is inflated only when none is supplied.
            if (view == null)
                view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_alus, null);

            Alus alus = getItem(position);

            if (alus != null) {
                TextView thomID = view.findViewById(R.id.textAadress);
                TextView thomKogus = view.findViewById(R.id.textKogus);
                TextView thomStatus = view.findViewById(R.id.textVajabKleebistamist);

                thomID.setText(alus.ID);
                thomKogus.setText(Util.numberKogusFormat.format(alus.kogus));

                // The label is shown only when vajabKleebistamist is positive, so for example 0
                // hides it.
                thomStatus.setVisibility(alus.vajabKleebistamist > 0 ? View.VISIBLE : View.GONE);
            }

            return view;
        }
    }

    public interface PaigutusKontrollViewListener {
        void alusValitud(Alus alus);
    }
}
