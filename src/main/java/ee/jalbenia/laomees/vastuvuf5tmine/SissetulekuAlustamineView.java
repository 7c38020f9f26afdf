/*
 * Builds the screen for starting a goods receipt: it inflates the layout, routes taps on two start
 * buttons, edits in the search box and taps on list rows to one listener, and shows a spinner when
 * asked. The first button asks the listener for type 1 and the second for type 2. The owner sets
 * the listener, enables the start buttons when ready and passes documents in through
 * bindDokumendid. Every callback checks the listener for null, so events that arrive before
 * setListener, or after it is cleared, are dropped.
 */
package ee.jalbenia.laomees.vastuvuf5tmine;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.controls.OtsinguLahter;
import ee.jalbenia.laomees.data.Sissetulek;

import java.util.ArrayList;

public class SissetulekuAlustamineView extends BaseViewMVC {
    Button buttonSissetulek, buttonTagastus;
    public OtsinguLahter otsinguLahter;
    RecyclerView listViewSissetulekud;
    ProgressBar progressBar;

    /**
     * Callbacks are raised only from this view's widgets and rows; none of them runs unless a
     * listener has been set.
     */
    interface SissetulekuAlustamineViewListener {
        void uusSissetulek(int tüüp);
        void otsingMuutus();
        void avaSissetulek(Sissetulek sissetulek);
    }

    SissetulekuAlustamineViewListener listener;
    SissetulekAdapter adapter;

    /**
     * findViews must run before any listener is attached, because the widget fields stay null
     * until it does.
     */
    public SissetulekuAlustamineView(LayoutInflater inflater, ViewGroup parent)  {
        rootView = inflater.inflate(R.layout.fragment_sissetuleku_alustamine, parent, false);

        findViews(rootView);

        // Määra event listenerid
        buttonSissetulek.setOnClickListener(view -> {
            if (listener != null)
                listener.uusSissetulek(1);
        } );

        buttonTagastus.setOnClickListener(view -> {
            if (listener != null)
                listener.uusSissetulek(2);
        });

        // The search text is not passed on, only the fact that it changed; otsinguLahter is
        // public, so its contents can be read from outside.
        otsinguLahter.setListener(otsing -> {
            if (listener != null)
                listener.otsingMuutus();
        } );

        // Adapter sissetulekute ribade indikaatoris
        adapter = new SissetulekAdapter();
        listViewSissetulekud.setAdapter(adapter);
        listViewSissetulekud.setLayoutManager(
                new LinearLayoutManager(inflater.getContext() ));
        listViewSissetulekud.addItemDecoration(
                new DividerItemDecoration(inflater.getContext(), DividerItemDecoration.VERTICAL));
        // MULTIPLY blends the olek colour with the spinner's own drawable colour rather than
        // replacing it.
        progressBar.getIndeterminateDrawable().setColorFilter(
                inflater.getContext().getResources().getColor(R.color.olek),
                        PorterDuff.Mode.MULTIPLY);

        // The buttons stay disabled until the owner calls setAlustamiseNupudEnabled(true).
        setAlustamiseNupudEnabled(false);   // Nupud on alguses keelatud
    }

    public void setAlustamiseNupudEnabled(boolean enabled) {
        buttonSissetulek.setEnabled(enabled);
        buttonTagastus.setEnabled(enabled);
    }

    private void findViews(View view) {
        buttonSissetulek = view.findViewById(R.id.buttonSissetulek);
        buttonTagastus = view.findViewById(R.id.buttonTagastus);
        otsinguLahter = view.findViewById(R.id.otsinguLahter);
        listViewSissetulekud = view.findViewById(R.id.listViewSissetulekud);
        progressBar = view.findViewById(R.id.progress);
    }

    public void setListener(SissetulekuAlustamineViewListener listener) {
        this.listener = listener;
    }

    /**
     * The list is handed straight to the adapter, which produces the rows.
     */
    public void bindDokumendid(ArrayList<Sissetulek> dokumendid) {
        adapter.bind(dokumendid);
    }

    public void kuvaProgress(boolean visible) {
        // INVISIBLE keeps the spinner's space in the layout, so the list does not jump when the
        // spinner is shown or hidden.
        progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Inner (non-static) class, so its view holders can reach the outer view's listener field.
     */
    public class SissetulekAdapter extends BaseRecyclerAdapter<Sissetulek, SissetulekAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create new views (invoked by the layout manager)
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_sissetulek, parent, false);

            return new ViewHolder(view);
        }

            /*
                Viewholder kuvab sissetuleku kliendi, nimetuse, sisestaja ja kuupäeva.
                Rea taust värvitakse dokumendi värvi järgi.
                 */

        public class ViewHolder extends BaseViewHolder<Sissetulek> {
            // Defineerime kõigepealt allpool mainitavad vaated
            TextView klient, nimetus, sisestaja, kpv;
            /**
             * Set on each bind and read by the click handler, so a recycled row reports the
             * document it currently shows, not the one it was created for.
             */
            Sissetulek sissetulek;
            View view;

            public ViewHolder(View view) {
                super(view);

                view.setOnClickListener( view1 -> {
                    if (listener != null)
                        listener.avaSissetulek(sissetulek );
                });

                // Leia vastavad vaated
                this.view = view;
                klient = view.findViewById(R.id.textKlient );
                nimetus = view.findViewById(R.id.textNimetus );
                sisestaja = view.findViewById(R.id.textSisestaja );
                kpv = view.findViewById(R.id.textKpv );
            }

            @Override
            public void bind(Sissetulek sissetulek ) {
                this.sissetulek = sissetulek;
                klient.setText(sissetulek.tarnijaNimetus);
                nimetus.setText(sissetulek.nimetus);
                sisestaja.setText(sissetulek.sisestaja);
                kpv.setText(sissetulek.kpv);

                // An empty värv leaves the row transparent, "#FF0000" gives red, and a string that
                // Color.parseColor rejects throws, is caught, and also leaves the row transparent.
                int backgroundColor = Color.TRANSPARENT;
                if (sissetulek.värv.length() > 0) {
                    try {
                        backgroundColor = Color.parseColor(sissetulek.värv);
                    } catch (Exception ex) {
                        // Vigase värvi korral jääb taust läbipaistvaks
                    }
                }

                // The background is set every time, even when transparent, so a recycled row does
                // not keep the previous document's colour.
                view.setBackgroundColor(backgroundColor);
            }
        }
    }
}
