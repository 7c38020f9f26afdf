/*
 * Builds the basket screen from view_ostukorv: a vertical item list, a description, a note field,
 * a total and the action buttons. Every button press, and every delete request from
 * OstukorviKaupAdapter, goes to a single OstukorviSisuViewListener and is ignored while no
 * listener is set. bind pushes a basket into the adapter and recomputes the total shown in
 * textSumma.
 */
package ee.jalbenia.laomees.ostumees;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.data.Ostukorv;
import ee.jalbenia.laomees.data.OstukorviKaup;

public class OstukorviSisuView extends BaseViewMVC {
    RecyclerView cardList;
    TextView textKirjeldus;
    EditText editLisainfo;
    ImageButton buttonDokLisad;
    TextView textSumma;
    Button buttonTühista;
    Button buttonLõpeta;

    OstukorviSisuViewListener listener = null;
    OstukorviKaupAdapter adapter;

    public OstukorviSisuView(LayoutInflater inflater, ViewGroup container) {
        super();
        rootView = inflater.inflate(R.layout.view_ostukorv, container, false);
        findViews(rootView);

        // setHasFixedSize tells RecyclerView that changes to its items do not change the size of
        // the list view itself.
        cardList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(inflater.getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        cardList.setLayoutManager(layoutManager);

        adapter = new OstukorviKaupAdapter();
        // Delete requests from an item row are forwarded unchanged to the screen listener.
        adapter.setListener(ostukorviKaup -> {
            if (listener != null) {
                listener.kustuta(ostukorviKaup);
            }
        });
        cardList.setAdapter(adapter);

        buttonTühista.setOnClickListener(view -> {
            // The note is cleared as soon as cancel is pressed, before the listener asks for any
            // confirmation.
            editLisainfo.setText("");
            if (listener != null) {
                listener.tühista();
            }
        });

        buttonLõpeta.setOnClickListener(view -> {
            if (listener != null) {
                listener.lõpeta();
            }
        });

        buttonDokLisad.setOnClickListener(view -> {
            if (listener != null) {
                listener.dokLisad();
            }
        });

        // The button stays hidden until the fragment finds at least one attachment.
        buttonDokLisad.setVisibility(View.GONE);

        // Seaded.kasutaja must already be set here. The note block is hidden when kasEstover()
        // returns true.
        rootView.findViewById(R.id.viewLisainfo).setVisibility(Seaded.kasutaja.kasEstover() ? View.GONE : View.VISIBLE);
    }

    private void findViews(View rootView) {
        cardList = rootView.findViewById(R.id.cardList);
        textKirjeldus = rootView.findViewById(R.id.textKirjeldus);
        editLisainfo = rootView.findViewById(R.id.editLisainfo);
        buttonDokLisad = rootView.findViewById(R.id.buttonDokLisad);
        textSumma = rootView.findViewById(R.id.textSumma);
        buttonTühista = rootView.findViewById(R.id.buttonTühista);
        buttonLõpeta = rootView.findViewById(R.id.buttonLõpeta);
    }

    public void setListener(OstukorviSisuViewListener listener) {
        this.listener = listener;
    }

    public void bind(Ostukorv ostukorv) {
        adapter.bind(ostukorv.ostukorviKaubad);
        // The total is the sum of hind times kogus over the items that have a kaup; an item with a
        // null kaup adds nothing. Example: items at 2.50 × 3 and 1.00 × 2 give 9.50, which is then
        // formatted with Util.numberHindFormat.
        double summa = 0;
        for (OstukorviKaup ostukorviKaup : ostukorv.ostukorviKaubad) {
            if (ostukorviKaup.kaup != null) {
                summa += ostukorviKaup.kaup.hind * ostukorviKaup.kogus;
            }
        }
        textSumma.setText(Util.numberHindFormat.format(summa));
        textKirjeldus.setText(ostukorv.kirjeldus);
    }

    public interface OstukorviSisuViewListener {
        void tühista();

        void lõpeta();

        void kustuta(OstukorviKaup ostukorviKaup);

        void dokLisad();
    }
}
