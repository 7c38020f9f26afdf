/*
 * Builds and holds the production document screen: header texts, a search field, a checkbox that
 * hides fully counted rows, an attachment button and a row list. The fragment supplies the
 * document and the full row list, and kuvaRead filters that list by search text and checkbox
 * before binding the result to a RecyclerView adapter. Taps, long presses and scans that match a
 * row are reported through TootmisdokumentViewListener, while the attachment button posts its own
 * EventBus event. The fragment also uses the list and the attachment button directly, to show
 * waiting and to set visibility.
 */
package ee.jalbenia.laomees.tootmine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.common.dokumendilisad.DokLisadModel;
import ee.jalbenia.laomees.controls.OtsinguLahter;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.TootmisDokument;
import ee.jalbenia.laomees.data.TootmisRida;
import ee.jalbenia.laomees.kontroll.KontrollViewModel;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class TootmisdokumentView extends BaseViewMVC
{
    /**
     * Implemented by the owning fragment: kuvaRida opens a row, with the scanned barcode or null,
     * and kustutaRida asks for the row to be deleted.
     */
    public interface TootmisdokumentViewListener
    {
        void kuvaRida(TootmisRida rida, Joonkood joonkood);

        void kustutaRida(TootmisRida rida);
    }

    Context context;

    RecyclerView listKaubad;
    private TextView textTarnija;
    private TextView textDokInfo;

    private OtsinguLahter otsinguLahter;
    public View viewDokInfo;
    private CheckBox checkLugemata;
    public ImageButton buttonDokLisad;

    /**
     * Holds the full unfiltered rows last given to setTootmisRead; the adapter only receives the
     * filtered subset.
     */
    private ArrayList<TootmisRida> read = new ArrayList<>();
    private TootmisRidaAdapter adapter;

    TootmisdokumentViewListener listener;
    TootmisDokument dokument;

    public TootmisdokumentView(LayoutInflater inflater, ViewGroup parent)
    {
        rootView = inflater.inflate(R.layout.view_tootmisdokument, parent, false);
        context = inflater.getContext();

        findViews(rootView);
        // Typing in the search field and toggling the checkbox both re-run the filter over the
        // stored rows.
        otsinguLahter.setListener(s -> kuvaRead());

        checkLugemata.setOnClickListener(view -> kuvaRead());

        buttonDokLisad.setOnClickListener(v ->
        {
            DokLisadModel vaade = new DokLisadModel(dokument.id, dokument.kliendiNimetus, dokument.nimetus);

            // Depending on the current user check in Seaded, the button posts either a KONTROLL
            // event for this document id with section 9, or a DOK_LISAD event built from the
            // document's id, client name and name.
            if (Seaded.kasutaja.kasEstover())
            {
                KontrollViewModel kontroll = new KontrollViewModel();
                kontroll.paramDokID = dokument.id;
                kontroll.paramSektsioon = 9;

                EventBus.getDefault().post(new BusEvent(BusEvent.KONTROLL, kontroll));
            } else
                EventBus.getDefault().post(new BusEvent(BusEvent.DOK_LISAD, vaade));
        });

        // Stays hidden until the fragment learns that the document has attachments.
        buttonDokLisad.setVisibility(View.INVISIBLE);

        adapter = new TootmisRidaAdapter();
        listKaubad.setAdapter(adapter);
        listKaubad.setLayoutManager(new LinearLayoutManager(context));
        listKaubad.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
    }

    public void setListener(TootmisdokumentViewListener listener)
    {
        this.listener = listener;
    }

    private void findViews(View view)
    {
        listKaubad = view.findViewById(R.id.listKaubad);
        textTarnija = view.findViewById(R.id.textTarnija);
        textDokInfo = view.findViewById(R.id.textDokInfo);
        otsinguLahter = view.findViewById(R.id.otsinguLahter);
        viewDokInfo = view.findViewById(R.id.viewDokInfo);
        checkLugemata = view.findViewById(R.id.checkLugemata);
        buttonDokLisad = view.findViewById(R.id.buttonDokLisad);
    }

    /////////////
    // METHODS
    /////////////
    public void setDokument(TootmisDokument dokument)
    {
        this.dokument = dokument;
        // Switching documents clears the checkbox and the search text; a null document leaves both
        // header texts empty.
        checkLugemata.setChecked(false);
        otsinguLahter.setText("");
        textTarnija.setText(dokument != null ? dokument.kliendiNimetus : "");
        textDokInfo.setText(dokument != null ? dokument.nimetus : "");
    }

    public void onSkänn(Joonkood joonkood)
    {
        // A scan reaches the listener only when it resolves to a stock object that has a matching
        // row; any other scan is silently ignored.
        LaoObjekt objekt = joonkood.getLaoObjekt(1);
        if (objekt != null)
        {
            TootmisRida rida = otsiRida(objekt.ID);
            if (rida != null)
            {
                if (listener != null) listener.kuvaRida(rida, joonkood);
            }
        }
    }

    /**
     * Linear search that returns the first row whose kaubaID equals the given id, or null if none
     * does.
     */
    public TootmisRida otsiRida(String rööb)
    {
        for (TootmisRida r : read)
        {
            if (r.kaubaID.equals(rööb)) return r;
        }
        return null;
    }

    public void setTootmisRead(ArrayList<TootmisRida> read)
    {
        // A null list becomes an empty one; otherwise the caller's list object itself is kept and
        // filtered.
        this.read = (read == null ? new ArrayList<>() : read);
        kuvaRead();
    }

    private void kuvaRead()
    {
        ArrayList<TootmisRida> uued = new ArrayList<>();
        for (TootmisRida rida : read)
        {
            if (Util.otsi(rida.nimetus, otsinguLahter.getOtsing()))
            {
                // The warning flag is set on each row that matches the search whenever the counted
                // and document quantities differ: with a document quantity of 10, a count of 4 or
                // 12 both warn and a count of 10 does not.
                rida.koguseHoiatus = (rida.loetudKogus != rida.dokumendiKogus);

                // With the checkbox on, rows counted in full or beyond are hidden: a count of 12
                // of 10 is hidden even though it warns, while 4 of 10 stays.
                if (checkLugemata.isChecked() && rida.loetudKogus >= rida.dokumendiKogus) continue;

                uued.add(rida);
            }
        }
        adapter.bind(uued);
    }

    public class TootmisRidaAdapter extends BaseRecyclerAdapter<TootmisRida, TootmisRidaAdapter.ViewHolder>
    {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            TootmisRidaView view = new TootmisRidaView(context);
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new ViewHolder(view);
        }

        public class ViewHolder extends BaseViewHolder<TootmisRida>
        {
            public TootmisRidaView ridaView;

            public ViewHolder(TootmisRidaView view)
            {
                super(view);
                this.ridaView = view;
                view.setOnClickListener(viivView ->
                {
                    // A tap passes getUusRida() of the bound row and no barcode, whereas a scan
                    // passes the row itself.
                    if (listener != null) listener.kuvaRida(ridaView.rida.getUusRida(), null);
                });
                view.setOnLongClickListener(viivView ->
                {
                    // Returning true consumes the long press, so the tap handler does not also
                    // run.
                    if (listener != null) listener.kustutaRida(ridaView.rida);
                    return true;
                });
            }

            @Override
            public void bind(TootmisRida rida)
            {
                ridaView.setRida(rida);
            }
        }
    }
}
