/*
 * Shows one LaoObjekt filter as a Material chip whose label depends on the filter's liik code. The
 * close icon asks the FilterListener to remove the filter. A date filter (1012) built with
 * kpvMuudetav becomes tappable: it opens the Kuupue4evaValik picker, writes the chosen date into
 * the same filter object, redraws the label and reports onFilterChange. The public fragmentManager
 * has to be set before such a chip is tapped, because the picker receives it. The chip itself
 * becomes the rootView of BaseViewMVC.
 */
package ee.jalbenia.laomees.controls;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.chip.Chip;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.data.LaoObjekt;

import java.util.Calendar;
import java.util.Date;

public class FilterView extends BaseViewMVC {
    public interface FilterListener {
        void onFilterRemove(FilterView view);

        void onFilterChange(FilterView view);
    }

    Chip chip;
    Context context;

    LaoObjekt filter;

    FilterListener filterListener;

    /**
     * When true, a date chip gets a click handler and the accent text colour.
     */
    boolean kpvMuudetav = false;
    private Kuupue4evaValik kpvValik = new Kuupue4evaValik();

    public FragmentManager fragmentManager;

    public FilterView(LaoObjekt filter, FilterListener filterListener, Context context) {
        this(filter, filterListener, context, false);
    }

    /**
     * filter must not be null here, because liik is read before setFilter runs.
     */
    public FilterView(LaoObjekt filter, FilterListener filterListener, Context context,
                      boolean kpvMuudetav) {
        this.context = context;
        this.kpvMuudetav = kpvMuudetav;
        chip = new Chip(context);
        chip.setCloseIconVisible(true);
        chip.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT ));

        // SET DELETE BUTTON
        chip.setOnCloseIconClickListener((v) -> {
            if (this.filterListener != null) {
                this.filterListener.onFilterRemove(this);
            }
        });
        // 1012: date filter
        if (filter.liik == 1012 && kpvMuudetav) {
            chip.setOnClickListener((v) -> {
                näitaKpvValikut();
            });
        }
        setFilter(filter);
        setFilterListener(filterListener);
        // Makes the chip the view that BaseViewMVC exposes.
        rootView = chip;
    }

    /**
     * The picker opens at the filter's current date, or at the present moment when there is none.
     * Each call installs a new listener, replacing the one from the previous opening. Cancelling
     * leaves the filter untouched.
     */
    private void näitaKpvValikut() {
        Calendar cal = Calendar.getInstance();
        if (filter.kpv != null) {
            cal.setTime(filter.kpv);
        }
        kpvValik.setListener(new Kuupue4evaValik.Kuupue4evaValikListener() {
            @Override
            public void valitud(Date kpv) {
                // Changes the shared LaoObjekt in place, so whoever passed it in sees the new
                // date.
                filter.kpv = kpv;
                kuvaFilter();
                filterListener.onFilterChange(FilterView.this);
            }

            @Override
            public void katkesta() {

            }
        });
        kpvValik.näitaKpvValikut(context, fragmentManager, cal);
    }

    public void setFilter(LaoObjekt filter) {
        this.filter = filter;
        kuvaFilter();
    }

    public LaoObjekt getFilter() {
        return filter;
    }

    /**
     * Builds the label from liik. An unknown code or a null filter leaves the chip text empty. For
     * code 8 the label uses partii, then ID, and falls back to joonkood when that text is empty;
     * for example, partii null, ID "" and joonkood "X" gives "Partii: X". Code 1013 shows joonkood
     * with no prefix.
     */
    private void kuvaFilter() {
        String filterTekst = "";
        if (filter != null) {
            if (filter.liik == 1) {
                filterTekst = "Kaup: " + filter.ID;
            } else if (filter.liik == 2) {
                filterTekst = "Aadress: " + filter.ID;
            } else if (filter.liik == 8) {
                String partiiTekst = filter.partii != null ?
                        filter.partii.toString() : filter.ID;
                if (partiiTekst.length() == 0) {
                    partiiTekst = filter.joonkood;
                }
                filterTekst = "Partii: " + partiiTekst;
            } else if (filter.liik == 3) {
                filterTekst = "Alus: " + filter.ID;
            } else if (filter.liik == 1012) {
                // A missing date shows the "puudub" string upper-cased, and a set date shows as
                // day.month.year.
                filterTekst = "Kpv: " + (filter.kpv != null ?
                        DateFormat.format("dd.MM.yyyy",
                        filter.kpv.getTime()).toString() :
                        context.getString(R.string.puudub).toUpperCase());
                if (kpvMuudetav) {
                    chip.setTextColor(context.getResources().getColor(R.color.accent1));
                }
            } else if (filter.liik == 1013) {
                filterTekst = filter.joonkood;
            }
        }
        chip.setText(filterTekst);
    }

    public void setFilterListener(FilterListener filterListener) {
        this.filterListener = filterListener;
    }
}
