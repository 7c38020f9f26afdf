/*
 * Shows OstukorviKaup rows in a RecyclerView: nimetus, lisainfo, joonkood, aadress, quantity, unit
 * hind and line total. A long press on a row asks the listener to remove that row's item, but only
 * when a listener is set and the item has a kaup.
 */
package ee.jalbenia.laomees.ostumees;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.data.OstukorviKaup;

//klass ostukorvi kauba detailinfo kuvamiseks
public class OstukorviKaupAdapter extends BaseRecyclerAdapter<OstukorviKaup, OstukorviKaupAdapter.ViewHolder> {

    /**
     * May be null, in which case long presses are consumed but do nothing.
     */
    OstukorviKaupAdapterListener listener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ostukorvi_kaup, parent, false);
        // ViewHolder is an inner class, so each row reads the adapter's current listener when
        // pressed. A listener set later therefore also applies to rows already created.
        return new ViewHolder(view);
    }

    //kuulaja määramine
    public void setListener(OstukorviKaupAdapterListener listener) {
        this.listener = listener;
    }

    //kuulaja liides
    public interface OstukorviKaupAdapterListener {
        //kauba kustutamise käsk ostukorvist
        void kustuta(OstukorviKaup ostukorviKaup);
    }

    //kauba detailinfo kuvamine
    public class ViewHolder extends BaseViewHolder<OstukorviKaup> {
        /**
         * Holds the item most recently bound, so a long press after recycling refers to the row's
         * current item.
         */
        OstukorviKaup ostukorviKaup;

        public TextView textNimetus;
        public TextView textLisainfo;
        public TextView textJoonkood;
        public TextView textAadress;
        public TextView textKogus;
        public TextView textHind;
        public TextView textSumma;

        public ViewHolder(View view) {
            super(view);

            textNimetus = view.findViewById(R.id.textNimetus);
            textLisainfo = view.findViewById(R.id.textLisainfo);
            textJoonkood = view.findViewById(R.id.textJoonkood);
            textAadress = view.findViewById(R.id.textAadress);
            textKogus = view.findViewById(R.id.textKogus);
            textHind = view.findViewById(R.id.textHind);
            textSumma = view.findViewById(R.id.textSumma);

            //pikk vajutus kustutab kauba
            view.setOnLongClickListener(v -> {
                //kui kuulaja on määratud
                if (listener != null)
                    //kui kaup on olemas
                    if (ostukorviKaup != null && ostukorviKaup.kaup != null)
                        //eemaldatakse ostukorvist vastav kaup
                        listener.kustuta(ostukorviKaup);
                // Returning true consumes the long press even when nothing is deleted.
                return true;
            });
        }

        //kauba andmete kuvamine
        @Override
        public void bind(OstukorviKaup ostukorviKaup) {
            // Stored before the texts are set so the long-press handler always sees the item now
            // shown.
            this.ostukorviKaup = ostukorviKaup;
            // nimetus is rendered as HTML. Without a kaup, the name, joonkood, hind and total show
            // as empty text.
            textNimetus.setText(ostukorviKaup.kaup != null ? Html.fromHtml(ostukorviKaup.kaup.nimetus) : "");
            textLisainfo.setText(ostukorviKaup.lisainfo);
            // The lisainfo line is hidden when its text is empty, so no blank line is shown.
            textLisainfo.setVisibility(ostukorviKaup.lisainfo.length() > 0 ? View.VISIBLE : View.GONE);
            textJoonkood.setText( ostukorviKaup.kaup != null ? ostukorviKaup.kaup.joonkood : "");
            textAadress.setText(ostukorviKaup.aadress);
            textKogus.setText(Util.numberKogusFormat.format(ostukorviKaup.kogus));
            textHind.setText(ostukorviKaup.kaup != null ? Util.numberHindFormat.format(ostukorviKaup.kaup.hind) : "");
            // The line total is hind times kogus. For example, hind 2.5 and kogus 4 give 10.0,
            // formatted with the same numberHindFormat as the unit price.
            textSumma.setText(ostukorviKaup.kaup != null ? Util.numberHindFormat.format(ostukorviKaup.kaup.hind * ostukorviKaup.kogus) : "");
        }
    }
}
