/*
 * Shows each Filter as a checkable chip; toggling a chip writes the new state back into that
 * Filter and notifies an optional listener, which can then read the updated list.
 */
package ee.jalbenia.laomees.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.chip.Chip;

import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.data.Filter;

public class FilterAdapter extends BaseRecyclerAdapter<Filter, FilterAdapter.ViewHolder>{

    private FilterAdapterListener listener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The chip is built in code rather than inflated; it gets a margin of 4 through
        // Util.getMargin on top, right and bottom, and none on the left.
        Chip chip = new Chip(parent.getContext());
        chip.setCheckable(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0,
                Util.getMargin(parent.getContext(), 4),
                Util.getMargin(parent.getContext(), 4),
                Util.getMargin(parent.getContext(), 4)
        );
        chip.setLayoutParams(params);
        return new ViewHolder(chip);
    }

    @Override
    public void onBindViewHolder(FilterAdapter.ViewHolder holder, int position) {
        holder.bind(read.get(position));
    }


    public class ViewHolder extends BaseViewHolder<Filter> {
        Chip chip;

        Filter filter;

        public ViewHolder(View itemView) {
            super(itemView);
            chip = (Chip) itemView;
            chip.setOnCheckedChangeListener((compoundButton, b) -> {
                filter.valitud = chip.isChecked();
                if (listener != null) listener.filterMuutus();
            });
        }

        @Override
        public void bind(Filter t) {
            // filter is assigned before setChecked because setChecked can fire the checked-change
            // listener, which writes into filter; in the reverse order a recycled holder would
            // write into the previous row's Filter.
            this.filter = t;
            chip.setText(t.tekst);
            chip.setChecked(t.valitud);
        }
    }

    /**
     * May stay null; chip changes are then only stored in the Filter objects.
     */
    public void setListener(FilterAdapterListener listener) {
        this.listener = listener;
    }

    public interface FilterAdapterListener {
        void filterMuutus();
    }
}
