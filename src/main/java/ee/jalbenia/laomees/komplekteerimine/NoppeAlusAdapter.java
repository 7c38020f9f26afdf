/*
 * RecyclerView adapter for Alus rows, each with a checkbox, an HTML description and a content
 * button. It reports row taps, content requests and marking to one NoppeAlusAdapterListener. A
 * checkbox tap writes märgitud straight into the bound Alus, so the marked state lives in the data
 * list and alusMärgitud carries no item.
 */
package ee.jalbenia.laomees.komplekteerimine;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.data.Alus;

public class NoppeAlusAdapter extends BaseRecyclerAdapter<Alus, NoppeAlusAdapter.ViewHolder> {
    public interface NoppeAlusAdapterListener{
        void alusValitud(Alus alus);
        void aluseSisu(Alus alus);
        void alusMärgitud();
    }

    NoppeAlusAdapterListener listener;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_noppealus, parent, false);

        return new ViewHolder(view);
    }

    public void setListener(NoppeAlusAdapterListener listener) {
        this.listener = listener;
    }

    public class ViewHolder extends BaseViewHolder<Alus>{
        View view;
        Alus alus;

        CheckBox checkBox;
        TextView kirjeldus;
        ImageButton buttonSisu;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            view=itemView;
            checkBox=view.findViewById(R.id.checkBox);
            kirjeldus=view.findViewById(R.id.textKirjeldus);
            buttonSisu=view.findViewById(R.id.buttonSisu);

            // Read once for each created holder, so a setting change only affects holders made
            // afterwards.
            if (Seaded.kasutaja.kasEstover())
                checkBox.setVisibility(View.VISIBLE);
            else
                checkBox.setVisibility(View.GONE);

            // A click listener rather than a checked-change listener, so the setChecked call in
            // bind never writes back or notifies.
            checkBox.setOnClickListener(v -> {
                alus.märgitud=checkBox.isChecked();
                if (listener != null)
                    listener.alusMärgitud();
            });

            buttonSisu.setOnClickListener(v -> {
                if (listener != null)
                    listener.aluseSisu(alus);
            });

            view.setOnClickListener(v -> {
                if (listener != null)
                    listener.alusValitud(alus);
            });
        }

        @Override
        public void bind(Alus alus) {
            this.alus=alus;
            checkBox.setChecked(alus.märgitud);
            // Example: ID 12 with info "<b>A1</b>" gives "12 <b>A1</b>", shown with A1 in bold.
            String s=alus.ID + " " + alus.info;
            kirjeldus.setText(Html.fromHtml(s));
        }
    }
}
