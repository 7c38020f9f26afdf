/*
 * Lists receipt rows in a RecyclerView, each row drawn by a SissetulekuRidaView. kuvaRead rebuilds
 * the whole list from the bound SissetulekViewModel. In comparison mode each document row becomes
 * a Rida grouping the incoming rows that match it; otherwise each incoming row becomes a Rida
 * grouping the document rows of the same product. Rida objects read the outer model directly, so
 * bindModel must run before kuvaRead or setLugemataFilter with a new value. The listener given to
 * setListener is passed to each item view when its holder is created.
 */
package ee.jalbenia.laomees.vastuvuf5tmine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.data.DokumendiRida;
import ee.jalbenia.laomees.data.SissetulekuRida;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class SissetulekuRidadeNimekiri extends FrameLayout {

    RidaAdapter adapter;
    SissetulekViewModel model;
    private RecyclerView listRead;
    private SissetulekuRidadeNimekiriListener listener;
    /**
     * When true, rows whose read quantity already reaches the required quantity are left out by
     * kuvaRead.
     */
    private boolean lugemataFilter = false;

    public SissetulekuRidadeNimekiri(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.view_sissetulekuread, this);
        listRead = layout.findViewById(R.id.listSissetulekuRead);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        listRead.setLayoutManager(layoutManager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.list_divider));
        listRead.addItemDecoration(itemDecoration);

        adapter = new RidaAdapter();
        listRead.setAdapter(adapter);
    }

    public void setListener(SissetulekuRidadeNimekiriListener listener) {
        this.listener = listener;
    }

    public void bindModel(SissetulekViewModel model) {
        this.model = model;
    }

    /**
     * Returns early when the value is unchanged, avoiding a rebuild; otherwise it rebuilds at
     * once.
     */
    public void setLugemataFilter(boolean lugemataFilter) {
        if (this.lugemataFilter == lugemataFilter) return;
        this.lugemataFilter = lugemataFilter;
        kuvaRead();
    }

    public void kuvaRead() {
        ArrayList<Rida> read = new ArrayList<>();
        // The model decides which side drives the list: document rows here, incoming rows in the
        // else branch.
        if (model.kasVõrdlusridadegaKuva()) {
            for (DokumendiRida rida : model.võrdlusRead) {
                Rida ridaItem = new Rida(rida, model.sissetulekuRead, model.võrdlusValik);
                ridaItem.koguseHoiatus = model.kasKoguseHoiatus(ridaItem);
                // Uses non-short-circuit &, so both checks always run. A row is kept when the
                // unread filter is off or the row is still short, and also when the filter manager
                // accepts its filtreering or võrdlusValik is not 1. Example: filter on, 4 read of
                // 10 needed, võrdlusValik 2 keeps the row whatever the filter says.
                if (!(lugemataFilter & ridaItem.piisavaltVastuvõetud())
                        & (model.filtriHaldur.kasSobibFiltriga(rida.filtreering) || model.võrdlusValik != 1))
                    read.add(ridaItem);
            }
        } else {
            for (SissetulekuRida rida : model.sissetulekuRead) {
                Rida ridaItem = new Rida(rida, model.võrdlusRead, model.võrdlusValik);
                ridaItem.koguseHoiatus = model.kasKoguseHoiatus(ridaItem);
                // Incoming-row mode applies only the unread filter, never the filter manager.
                if (!lugemataFilter || !ridaItem.piisavaltVastuvõetud())
                    read.add(ridaItem);
            }
        }
        // Replaces the adapter's whole data set with the freshly built list.
        adapter.bind(read);
    }

    public class RidaAdapter extends BaseRecyclerAdapter<Rida, RidaAdapter.ViewHolder> {

        public class ViewHolder extends BaseViewHolder<Rida> {

            Rida rida;
            SissetulekuRidaView ridaView;

            public ViewHolder(View itemView) {
                super(itemView);
                ridaView = (SissetulekuRidaView) itemView;
            }

            @Override
            public void bind(Rida rida) {
                this.rida = rida;
                // Passes the model's current large-unit flag on each bind.
                ridaView.setRida(rida,model.suuresÜhikuskuva);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view is built in code rather than inflated from a parent, so layout params are
            // set here to fill the list's width.
            SissetulekuRidaView itemView = new SissetulekuRidaView(getContext(), listener);
            itemView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new ViewHolder(itemView);
        }
    }

    /**
     * Groups one driving row with its matched rows from the other side. The DokumendiRida
     * constructor puts that row alone in võrdlusRead; the other puts its SissetulekuRida alone in
     * sissetulekuRead. Getters read index 0 of whichever list kasVõrdlusReaKuva selects.
     */
    public class Rida {

        ArrayList<DokumendiRida> võrdlusRead = new ArrayList<>();
        ArrayList<SissetulekuRida> sissetulekuRead = new ArrayList<>();
        public boolean koguseHoiatus = false;
        private int võrdlusValik = 0;

        /**
         * An incoming row with a dokReaID matches only the document row of that id. Without one it
         * matches on kaubaID, and an empty document partii or parimEnne accepts any value, so a
         * document row with no batch gathers every incoming row of that product.
         */
        public Rida(DokumendiRida dokumendiRida, ArrayList<SissetulekuRida> sissetulekuRead, int valik) {
            this.võrdlusValik = valik;
            this.võrdlusRead.add(dokumendiRida);
            this.sissetulekuRead.clear();
            for (SissetulekuRida rida : sissetulekuRead) {
                if (rida.dokReaID.length() > 0) {
                    if (rida.dokReaID.equals(dokumendiRida.id))
                        this.sissetulekuRead.add(rida);
                } else {
                    if (rida.kaubaID.equals(dokumendiRida.kaubaID)
                            && (rida.partiiInfo.equals(dokumendiRida.partii) || dokumendiRida.partii.length() == 0)
                            && (rida.parimEnne.equals(dokumendiRida.parimEnne) || dokumendiRida.parimEnne.length() == 0)) {
                        this.sissetulekuRead.add(rida);
                    }
                }
            }
        }

        /**
         * Matches document rows by kaubaID alone, so several document rows of one product can all
         * be gathered.
         */
        public Rida(SissetulekuRida sissetulekuRida, ArrayList<DokumendiRida> dokumendiRead, int valik) {
            this.võrdlusValik = valik;
            this.sissetulekuRead.add(sissetulekuRida);
            this.võrdlusRead.clear();
            for (DokumendiRida rida : dokumendiRead) {
                if (rida.kaubaID.equals(sissetulekuRida.kaubaID)) {
                    this.võrdlusRead.add(rida);
                }
            }
        }

        /**
         * Any positive võrdlusValik means comparison display; value 1 also enables the document's
         * own loetudkogus and the filter check.
         */
        public boolean kasVõrdlusReaKuva() {
            return võrdlusValik > 0;
        }

        public String getKaubaID() {
            return kasVõrdlusReaKuva() ? võrdlusRead.get(0).kaubaID : sissetulekuRead.get(0).kaubaID;
        }

        public String getNimetus() {
            return kasVõrdlusReaKuva() ? võrdlusRead.get(0).nimetus : sissetulekuRead.get(0).nimetus;
        }

        public String getPartiiInfo() {
            return kasVõrdlusReaKuva() ? võrdlusRead.get(0).partii : sissetulekuRead.get(0).partiiInfo;
        }

        public String getParimEnne() {
            return kasVõrdlusReaKuva() ? võrdlusRead.get(0).parimEnne : sissetulekuRead.get(0).parimEnne;
        }

        /**
         * With võrdlusValik 1 and a document loetudkogus present, that value wins; otherwise
         * incoming quantities are summed. In large-unit display it is divided by the document
         * factor, for example 24 read with factor 12 gives 2.
         */
        public double getLoetudKogus() {
            double koguseRidadelt = kasVõrdlusReaKuva() ?
                    (võrdlusValik == 1 && võrdlusRead.get(0).loetudkogus != null
                            ? võrdlusRead.get(0).loetudkogus : getSissetulekuKogus()
                    ) : sissetulekuRead.get(0).kogus;
            return kasSuuresÜhikusKuva() ? koguseRidadelt / võrdlusRead.get(0).suurÜhikKordaja : koguseRidadelt;
        }

        /**
         * Outside comparison the requirement is the sum of all gathered document rows, for example
         * two rows of 6 and 4 give 10.
         */
        public double getVajalikKogus() {
            double koguseRidadelt = kasVõrdlusReaKuva() ? võrdlusRead.get(0).kogus : getAlusdokumendiKogus();
            return kasSuuresÜhikusKuva() ? koguseRidadelt / võrdlusRead.get(0).suurÜhikKordaja : koguseRidadelt;
        }

        private double getAlusdokumendiKogus() {
            double kogus = 0;
            for (DokumendiRida rida : võrdlusRead)
                kogus = kogus + rida.kogus;
            return kogus;
        }

        private double getSissetulekuKogus() {
            double kogus = 0;
            for (SissetulekuRida rida : sissetulekuRead) {
                kogus = kogus + rida.kogus;
            }
            return kogus;
        }

        public String getVärv() {
            return kasVõrdlusReaKuva() ? võrdlusRead.get(0).värv : sissetulekuRead.get(0).värv;
        }

        /**
         * In comparison display the batch is shown as extra info unless the admin batch-number
         * setting is on.
         */
        public String getLisainfo() {
            if (kasVõrdlusReaKuva())
                return Seaded.admin.sissetulekuReaPartiiNr ? "" : võrdlusRead.get(0).partii;
            else
                return sissetulekuRead.get(0).lisainfo;
        }

        /**
         * Zero read against zero required counts as received, since 0 >= 0.
         */
        public boolean piisavaltVastuvõetud() {
            return getLoetudKogus() >= getVajalikKogus();
        }

        /**
         * In comparison display rejects are summed over all matched incoming rows.
         */
        public double getPraak() {
            return kasVõrdlusReaKuva() ? getSissetulekuPraak() : sissetulekuRead.get(0).praak;
        }

        private double getSissetulekuPraak() {
            double kogus = 0;
            for (SissetulekuRida rida : sissetulekuRead) {
                kogus = kogus + rida.praak;
            }
            return kogus;
        }

        public double getMaha() {
            return kasVõrdlusReaKuva() ? getSissetulekuMaha() : sissetulekuRead.get(0).maha;
        }

        private double getSissetulekuMaha() {
            double kogus = 0;
            for (SissetulekuRida rida : sissetulekuRead) {
                kogus = kogus + rida.maha;
            }
            return kogus;
        }

        public int getKleebistatav() {
            return kasVõrdlusReaKuva() ? võrdlusRead.get(0).kleebistatav : sissetulekuRead.get(0).kleebistatav;
        }

        public int getPartiiArvestus() {
            return kasVõrdlusReaKuva() ? võrdlusRead.get(0).partiiArvestus : sissetulekuRead.get(0).partiiArvestus;
        }

        public String getHtmlInfo() {
            return kasVõrdlusReaKuva() ? võrdlusRead.get(0).htmlInfo : sissetulekuRead.get(0).htmlInfo;
        }

        /**
         * Empty outside comparison display, so a new row built then carries no document row link.
         */
        public String getDokReaID() {
            return kasVõrdlusReaKuva() ? võrdlusRead.get(0).id : "";
        }

        public DokumendiRida getDokRida() {
            return kasVõrdlusReaKuva() ? võrdlusRead.get(0) : null;
        }

        /**
         * The size check guarantees the index 0 access and the division by suurÜhikKordaja
         * elsewhere only happen when a document row exists.
         */
        private boolean kasSuuresÜhikusKuva() {
            return model.suuresÜhikuskuva && võrdlusRead.size() > 0 && võrdlusRead.get(0).kasSuuremÜhikOlemas();
        }

        public String getSuurÜhik() {
            return kasSuuresÜhikusKuva() ? võrdlusRead.get(0).suurÜhik : "";
        }

        /**
         * Builds a new incoming row prefilled from this group, with its default address chosen by
         * the receipt from the kleebistatav value, and wraps it in a view model for the item
         * screen.
         */
        public SissetulekuKaupViewModel getUusSissetulekuRida() {
            SissetulekuRida uusRida = new SissetulekuRida();
            uusRida.dokID = model.sissetulek.id;
            uusRida.aadress = model.sissetulek.getVaikimisiAadress(getKleebistatav());
            uusRida.kaubaID = getKaubaID();
            uusRida.dokReaID = getDokReaID();
            uusRida.parimEnne = getParimEnne();
            uusRida.nimetus = getNimetus();
            uusRida.lisainfo = getLisainfo();
            uusRida.partiiInfo = getPartiiInfo();
            uusRida.kleebistatav = getKleebistatav();
            uusRida.partiiArvestus = getPartiiArvestus();
            try {
                // Expects day.month.year text; when parsing fails parimEnneDate is left as the new
                // row had it.
                uusRida.parimEnneDate = new SimpleDateFormat("dd.MM.yyyy").parse(uusRida.parimEnne);
            } catch (Exception ignored) {}
            uusRida.htmlInfo = getHtmlInfo();

            SissetulekuKaupViewModel viewModel = new SissetulekuKaupViewModel(model.sissetulek, uusRida);
            // getDokRida returns null outside comparison display, so the view model then has no
            // base document row.
            viewModel.setAlusdokumendiRida(getDokRida());
            return viewModel;
        }
    }

    /**
     * Callbacks the host screen implements; the row views and their menus forward every user
     * action through it.
     */
    public interface SissetulekuRidadeNimekiriListener {

        void ridaValitud(SissetulekuKaupViewModel viewModel);
        void ridaLongClick(View view);
        void kustutaSissetulekuRida(SissetulekuRida rida);
        void muudaSissetulekuRida(SissetulekuRida rida);
        void printSissetulekuRida(SissetulekuRida sissetulekuRida);

    }

}
