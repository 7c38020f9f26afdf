/*
 * Turns a list of catalogue goods into rows showing name, barcode, stock level and price, each
 * with an add button. The adapter holds one listener shared by all rows. Each row remembers the
 * item it was last bound to and passes that item to the listener when its add button is pressed.
 */
package ee.jalbenia.laomees.ostumees;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.data.Kaup;

public class KataloogiKaupAdapter extends BaseRecyclerAdapter<Kaup, KataloogiKaupAdapter.ViewHolder> {

    public class ViewHolder extends BaseViewHolder<Kaup> {
        Kaup kaup;
        // UI
        public TextView textNimetus;
        public TextView textJoonkood;
        public TextView textHetkeseis;
        public TextView textHind;
        public ImageButton buttonLisa;

        /**
         * The click handler is set once here and reads kaup at tap time, so a recycled row reports
         * the item it shows now.
         */
        public ViewHolder(final View itemView) {
            super(itemView);
            // UI siia
            textNimetus = itemView.findViewById(R.id.textNimetus);
            textJoonkood = itemView.findViewById(R.id.textJoonkood);
            textHetkeseis = itemView.findViewById(R.id.textHetkeseis);
            textHind = itemView.findViewById(R.id.textHind);
            buttonLisa = itemView.findViewById(R.id.buttonLisa);
            buttonLisa.setOnClickListener(view -> {
                // Ignores taps before the row is bound or while no listener is set.
                if (kaup != null && listener != null)
                    listener.lisaKaup(kaup);
            });
        }

        @Override
        public void bind(Kaup kaup) {
            this.kaup = kaup;
            // The name is parsed as HTML, so markup in it is rendered instead of being shown as
            // text.
            textNimetus.setText(Html.fromHtml(kaup.nimetus));
            textJoonkood.setText(kaup.joonkood);
            // Stock and price go through the shared number formats in Util.
            textHetkeseis.setText(Util.numberKogusFormat.format(kaup.hetkeseis));
            textHind.setText(Util.numberHindFormat.format(kaup.hind));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_kataloogi_kaup, parent, false);
        return new ViewHolder(view);
    }

    public interface KataloogiKaupAdapterListener { void lisaKaup(Kaup kaup); }

    private KataloogiKaupAdapterListener listener;

    public void setListener(KataloogiKaupAdapterListener listener) {
        this.listener = listener;
    }

}
