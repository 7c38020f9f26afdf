/*
 * Shows a list of LaoObjekt records in a RecyclerView, one row per object, each row inflated from
 * view_laoobjekt. The adapter gives every row the same TegevusListener. onBindViewHolder passes
 * the row's object to ViewHolder.setLaoObjekt, which fills the texts and the WebView and shows
 * only the action buttons allowed by the object's liik and by the user and admin settings in
 * Seaded. A button click reports the currently bound object and an integer action code to the
 * listener. If that listener is null, clicks do nothing.
 */
package ee.jalbenia.laomees.otsing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.data.LaoObjekt;

import java.util.ArrayList;

public class LaoObjektAdapter extends RecyclerView.Adapter<LaoObjektAdapter.ViewHolder> {
    /**
     * Kept by reference, not copied, so clear and setObjektid also change the caller's list, and
     * adapter positions index straight into it.
     */
    private ArrayList<LaoObjekt> laoObjektid;
    /**
     * May be null; each click handler checks it before calling.
     */
    private LaoObjekt.TegevusListener tegevusListener;

    public LaoObjektAdapter(ArrayList<LaoObjekt> laoObjektid, LaoObjekt.TegevusListener tegevusListener) {
        this.laoObjektid = laoObjektid;
        this.tegevusListener = tegevusListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_laoobjekt, parent, false);
        return new ViewHolder(view, tegevusListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setLaoObjekt(laoObjektid.get(position));
    }

    @Override
    public int getItemCount() {
        return laoObjektid.size();
    }

    public void clear() {
        laoObjektid.clear();
        // A whole-set change notice, so every visible row is rebound.
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents in place and keeps the same list reference. The argument must be a
     * different list from the one held: with the same instance, clear would empty it before addAll
     * and the adapter would end up empty.
     */
    public void setObjektid(ArrayList<LaoObjekt> laoObjektid) {
        this.laoObjektid.clear();
        this.laoObjektid.addAll(laoObjektid);
        notifyDataSetChanged();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Reassigned on every bind. The click listeners are created once in the constructor and
         * read this field at click time, so they act on whichever object the row shows now.
         */
        LaoObjekt laoObjekt;
        public TextView textLiik, textJoonkood;
        WebView webView;
        ImageButton buttonEdit, buttonPrint;
        LinearLayout viewNupud;
        public Button buttonKaubaPaigutus, buttonAadressiPaigutus, buttonTrükiDokumendid, buttonAva;
        public Button buttonLaoseis, buttonKoondatudTrükiDokumendid, buttonLaostVäljastamine;
        public Button buttonAluseKoondleht, buttonTellimine;

        public ViewHolder(View view, LaoObjekt.TegevusListener laoObjektiTegevusListener) {
            super(view);
            textLiik = view.findViewById(R.id.textLiik);
            textJoonkood = view.findViewById(R.id.textKood);
            webView = view.findViewById(R.id.webViewInfo);
            buttonEdit = view.findViewById(R.id.buttonEdit);
            buttonPrint = view.findViewById(R.id.buttonPrint);
            viewNupud = view.findViewById(R.id.viewNupud);
            buttonKaubaPaigutus = view.findViewById(R.id.buttonKaubaPaigutus);
            buttonAadressiPaigutus = view.findViewById(R.id.buttonAadressiPaigutus);
            buttonTrükiDokumendid = view.findViewById(R.id.buttonTrükiDokumendid);
            buttonAva = view.findViewById(R.id.buttonAva);
            buttonLaoseis = view.findViewById(R.id.buttonLaoseis);
            buttonKoondatudTrükiDokumendid = view.findViewById(R.id.buttonKoondatudTrüki);
            buttonLaostVäljastamine = view.findViewById(R.id.buttonLaostVäljastamine);
            buttonAluseKoondleht = view.findViewById(R.id.buttonAluseKoondleht);
            buttonTellimine = view.findViewById(R.id.buttonTellimine);

            // The two image buttons send codes 15 and 17. The text buttons below send 11, 12, 13,
            // 14, 16, 1, 2 and 3.
            buttonEdit.setOnClickListener(view1 -> {
                if(laoObjektiTegevusListener != null)
                    laoObjektiTegevusListener.onLaoObjektiTegevus(laoObjekt, 15); //edit
            });
            buttonPrint.setOnClickListener(view1 -> {
                if(laoObjektiTegevusListener != null)
                    laoObjektiTegevusListener.onLaoObjektiTegevus(laoObjekt, 17); //print
            });
            // Set in code, so it overrides any orientation given in the layout.
            viewNupud.setOrientation(LinearLayout.HORIZONTAL);
            buttonKaubaPaigutus.setOnClickListener(view1 -> {
                if(laoObjektiTegevusListener != null)
                    laoObjektiTegevusListener.onLaoObjektiTegevus(laoObjekt, 11);
            });
            // Sends the same code 11 as the goods placement button. setLaoObjekt shows that button
            // only for liik 1 and this one only for liik 2, 3 or 4, so at most one of the two
            // appears in a row.
            buttonAadressiPaigutus.setOnClickListener(view1 -> {
                if(laoObjektiTegevusListener != null)
                    laoObjektiTegevusListener.onLaoObjektiTegevus(laoObjekt, 11);
            });
            buttonTrükiDokumendid.setOnClickListener(view1 -> {
                if(laoObjektiTegevusListener != null)
                    laoObjektiTegevusListener.onLaoObjektiTegevus(laoObjekt, 12);
            });
            buttonAva.setOnClickListener(view1 -> {
                if(laoObjektiTegevusListener != null)
                    laoObjektiTegevusListener.onLaoObjektiTegevus(laoObjekt, 13);
            });
            buttonLaoseis.setOnClickListener(view1 -> {
                if(laoObjektiTegevusListener != null)
                    laoObjektiTegevusListener.onLaoObjektiTegevus(laoObjekt, 14);
            });
            buttonAluseKoondleht.setOnClickListener(view1 -> {
                if(laoObjektiTegevusListener != null)
                    laoObjektiTegevusListener.onLaoObjektiTegevus(laoObjekt, 16);
            });
            buttonKoondatudTrükiDokumendid.setOnClickListener(view1 -> {
                if(laoObjektiTegevusListener != null)
                    laoObjektiTegevusListener.onLaoObjektiTegevus(laoObjekt, 1);
            });
            buttonLaostVäljastamine.setOnClickListener(view1 -> {
                if(laoObjektiTegevusListener != null)
                    laoObjektiTegevusListener.onLaoObjektiTegevus(laoObjekt, 2);
            });
            buttonTellimine.setOnClickListener(view1 -> {
                if(laoObjektiTegevusListener != null)
                    laoObjektiTegevusListener.onLaoObjektiTegevus(laoObjekt, 3);
            });
        }

        public void setLaoObjekt(LaoObjekt laoObjekt) {
            this.laoObjekt = laoObjekt;
            // ID is shown as given. info must be non-null, because its length is read below.
            textJoonkood.setText(laoObjekt.ID);
            // Cleared first so a recycled row does not keep its previous label when liik is
            // neither 1 nor 2.
            textLiik.setText("");
            if(laoObjekt.liik == 1)
                textLiik.setText(R.string.kaup);
            if(laoObjekt.liik == 2)
                textLiik.setText(R.string.aadress);
            // Loaded with a null base URL, so the HTML is rendered from the string alone. The
            // WebView is hidden when info is empty.
            webView.loadDataWithBaseURL(null, laoObjekt.info, "text/html; charset=utf-8", "utf-8", null);
            webView.setVisibility(laoObjekt.info.length() > 0 ? View.VISIBLE : View.GONE);
            // The single | and & evaluate both sides but give the same result as || and &&. For
            // example, liik 3 with kaubaMuutmine true shows the edit button, while liik 2 never
            // shows it.
            boolean muudetav = (laoObjekt.liik == 1 | laoObjekt.liik == 3 | laoObjekt.liik == 4) & Seaded.kasutaja.kaubaMuutmine;
            // Every button is set to either VISIBLE or GONE on each bind, so no visibility carries
            // over when a row is recycled.
            buttonEdit.setVisibility(muudetav ? View.VISIBLE: View.GONE);
            // Print needs both the admin flag and liik 1.
            buttonPrint.setVisibility(Seaded.admin.laoObjektiPrint & laoObjekt.liik == 1 ? View.VISIBLE: View.GONE);
            buttonKaubaPaigutus.setVisibility(laoObjekt.liik == 1 && Seaded.kasutaja.paigutamine ? View.VISIBLE: View.GONE);
            buttonAadressiPaigutus.setVisibility(Seaded.kasutaja.paigutamine && (laoObjekt.liik == 2 | laoObjekt.liik == 3|laoObjekt.liik == 4) ? View.VISIBLE: View.GONE);
            // For liik 4, kasEstover decides between this button and buttonAluseKoondleht, so
            // exactly one of the two is shown.
            buttonTrükiDokumendid.setVisibility(laoObjekt.liik == 4 && !Seaded.kasutaja.kasEstover() ? View.VISIBLE: View.GONE);
            buttonAva.setVisibility(laoObjekt.liik == 6 ? View.VISIBLE: View.GONE);
            buttonLaoseis.setVisibility(laoObjekt .liik == 1 && Seaded.kasutaja.laoseis ? View.VISIBLE : View.GONE);
            // Kinds 101, 102 and 103 each show one dedicated button, with no user setting
            // involved.
            buttonKoondatudTrükiDokumendid.setVisibility(laoObjekt.liik == 101 ? View.VISIBLE: View.GONE);
            buttonLaostVäljastamine.setVisibility(laoObjekt.liik == 102 ? View.VISIBLE: View.GONE);
            buttonAluseKoondleht.setVisibility(laoObjekt.liik == 4 && Seaded.kasutaja.kasEstover() ? View.VISIBLE: View.GONE);
            buttonTellimine.setVisibility(laoObjekt.liik == 103 ? View.VISIBLE: View.GONE);
        }
    }
}
