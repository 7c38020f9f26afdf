/*
 * A collapsible form for adding a product variant: a button reveals an entry area with two
 * spinners, filled from the product's two variant lists, plus cancel and save buttons. bindKaup
 * loads the spinners, and the listener, when told to save, reads the choices through getVariant1
 * and getVariant2. Cancel collapses the form back to the button.
 */
package ee.jalbenia.laomees.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.data.Kaup;

public class VariantkaubaLisamineView extends LinearLayout {

    Button buttonUus;
    View viewSisestus;
    TextView textJoonkood;
    Spinner listAasta;
    Spinner listKangus;
    Button buttonKatkesta;
    Button buttonSalvesta;
    ArrayAdapter<String> adapterAasta;
    ArrayAdapter<String> adapterKangus;
    VariantkaubaLisamineViewListener listener;

    public VariantkaubaLisamineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public interface VariantkaubaLisamineViewListener {
        void salvesta();
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.view_variantkaup, this);

        findViews(view);

        // Starts collapsed, with only the button showing until it is pressed.
        buttonUus.setVisibility(VISIBLE);
        viewSisestus.setVisibility(GONE);
        buttonUus.setOnClickListener(v -> {
            buttonUus.setVisibility(GONE);
            viewSisestus.setVisibility(VISIBLE);
        });

        // Both adapters start empty until bindKaup fills them.
        adapterAasta = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item);
        listAasta.setAdapter(adapterAasta);
        adapterKangus = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item);
        listKangus.setAdapter(adapterKangus);

        buttonKatkesta.setOnClickListener(v -> peidaSisestus());
        // Saving only notifies the listener and leaves the form open; it collapses only when
        // peidaSisestus is called.
        buttonSalvesta.setOnClickListener(v -> {
            if (listener != null)
                listener.salvesta();
        });
    }

    private void findViews(View view) {
        buttonUus = view.findViewById(R.id.buttonUus);

        viewSisestus = view.findViewById(R.id.viewSisestus);
        textJoonkood = view.findViewById(R.id.textJoonkood);
        listAasta = view.findViewById(R.id.listAasta);
        listKangus = view.findViewById(R.id.listKangus);
        buttonKatkesta = view.findViewById(R.id.buttonKatkesta);
        buttonSalvesta = view.findViewById(R.id.buttonSalvesta);
    }

    public void setListener(VariantkaubaLisamineViewListener listener) {
        this.listener = listener;
    }


    /**
     * Clears both spinners before loading, so a null product or a null variant list leaves that
     * spinner empty.
     */
    public void bindKaup(Kaup kaup) {
        adapterAasta.clear();
        adapterKangus.clear();

        if (kaup != null) {
            if (kaup.variandid1 != null)
                adapterAasta.addAll(kaup.variandid1);

            if (kaup.variandid2 != null)
                adapterKangus.addAll(kaup.variandid2);
        }

        adapterAasta.notifyDataSetChanged();
        adapterKangus.notifyDataSetChanged();
    }

    /**
     * getSelectedItem returns null on an empty spinner, so this needs at least one entry from
     * variandid1.
     */
    public String getVariant1() {
        return listAasta.getSelectedItem().toString();
    }

    /**
     * Likewise needs at least one entry from variandid2.
     */
    public String getVariant2() {
        return listKangus.getSelectedItem().toString();
    }

    public void peidaSisestus() {
        viewSisestus.setVisibility(GONE);
        buttonUus.setVisibility(VISIBLE);
    }
}
