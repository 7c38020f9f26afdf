/*
 * A dialog fragment that lists LaoObjekt entries and lets the user pick one. The list comes either
 * from the constructor or, the first time it is shown, from the Joonkood via getLaoObjektid(liik).
 * A pick goes to LaoObjektiListener when set. Otherwise the Joonkood's objektid is replaced by
 * that single entry and passed to onValitud. The dialog closes in both cases. In add mode with a
 * Joonkood, a variant entry view sends two strings to the server; its reply replaces both the
 * Joonkood's objects and the list.
 */
package ee.jalbenia.laomees.controls;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.BaseDialogFragment;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;

import java.util.ArrayList;

public class LaoObjektiValikDialog extends BaseDialogFragment {
    Joonkood joonkood;
    int liik;
    LaoObjektiValikDialogListener listener;
    ArrayList<LaoObjekt> laoObjektid;
    ListView listView;
    LaoObjektAdapter adapter;
    LaoObjektiListener laoObjektiListener;
    VariantkaubaLisamineView viewVariantKaup;
    /**
     * Only the three-argument constructor turns add mode on.
     */
    boolean lisamine = false;
    LaomeesServer salvestaVariantServer;
    /**
     * Default row layout; setItemLayout replaces it only with a positive id, and it must be called
     * before rows are inflated to take effect.
     */
    int layoutID = R.layout.item_laoobjekt;

    public LaoObjektiValikDialog(Joonkood joonkood, int liik) {
        this.joonkood = joonkood;
        this.liik = liik;
    }

    public LaoObjektiValikDialog(ArrayList<LaoObjekt> laoObjektid) {
        this.laoObjektid = laoObjektid;
    }

    public LaoObjektiValikDialog(Joonkood joonkood, int liik, boolean lisamine) {
        this.joonkood = joonkood;
        this.liik = liik;
        this.lisamine = lisamine;
    }

    public void setItemLayout(int layoutID) {
        if (layoutID > 0) {
            this.layoutID = layoutID;
        }
    }

    public LaoObjektiValikDialog() {
        suletakseTaastamisel = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.dialog_laoobjekt, container);
        listView = view.findViewById(R.id.listObjektid);
        listView.setOnItemClickListener((adapterView, view1, i, l) -> {
            objektValitud((LaoObjekt) adapterView.getItemAtPosition(i));
        });

        adapter = new LaoObjektAdapter(getContext());
        listView.setAdapter(adapter);

        viewVariantKaup = view.findViewById(R.id.variantKaup);
        // The variant entry is visible only in add mode and only when a Joonkood exists.
        viewVariantKaup.setVisibility(lisamine && joonkood != null ? View.VISIBLE : View.GONE);
        if (joonkood != null) {
            viewVariantKaup.textJoonkood.setText(joonkood.getOtsinguKood());
            // Prefills the entry from the Joonkood's getLaoObjekt(1) when that object exists.
            if (joonkood.getLaoObjekt(1) != null) {
                viewVariantKaup.bindKaup(joonkood.getLaoObjekt(1).kaup);
            }
            viewVariantKaup.setListener(() -> salvestaVariantKaupAsync(viewVariantKaup.getVariant1(), viewVariantKaup.getVariant2()));
        }
        kuvaValikud();
        return view;
    }

    @Override
    public void onStop() {
        // Detaches from any pending save request when the dialog stops.
        if (salvestaVariantServer != null) {
            salvestaVariantServer.setListener(null);
        }
        super.onStop();
    }

    private void salvestaVariantKaupAsync(String variant1, String variant2) {
        // Detaches the previous request, so that only the newest one reports back here.
        if (salvestaVariantServer != null) {
            salvestaVariantServer.setListener(null);
        }
        salvestaVariantServer = getUusLaomeesServer();
        salvestaVariantServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object object) {
                peidaOotamiseAken();
                ArrayList<LaoObjekt> objektid = (ArrayList<LaoObjekt>) object;
                // The Joonkood is cleared before the new objects are added. On a null result it
                // ends up empty, while laoObjektid keeps its old contents, so the list stays as it
                // was.
                joonkood.objektid.clear();
                if (objektid != null) {
                    joonkood.objektid.addAll(objektid);
                    laoObjektid = objektid;
                }
                kuvaValikud();
            }

            @Override
            public void onError(Exception e) {
                peidaOotamiseAken();
                exception(e);
            }
        });
        // The waiting window opens before the call starts; both callbacks close it.
        näitaOotamiseAkent();
        salvestaVariantServer.salvestaVariantKaup(joonkood.getOtsinguKood(), variant1, variant2);
    }

    private void kuvaValikud() {
        adapter.clear();
        // The Joonkood is consulted only while laoObjektid is null. Later refreshes reuse the held
        // list unless a server result has replaced it.
        if (laoObjektid == null && joonkood != null) {
            laoObjektid = joonkood.getLaoObjektid(liik);
        }
        if (laoObjektid != null) { 
            adapter.addAll(laoObjektid);
        }
        adapter.notifyDataSetChanged();
        // Each refresh collapses the variant input again.
        viewVariantKaup.peidaSisestus();
    }

    public void setListener(LaoObjektiValikDialogListener listener) {
        this.listener = listener;
    }

    public void setLaoObjektiListener(LaoObjektiListener laoObjektiListener) {
        this.laoObjektiListener = laoObjektiListener;
    }

    private void objektValitud(LaoObjekt laoObjekt) {
        if (laoObjektiListener != null) {
            laoObjektiListener.valitud(laoObjekt);
        } else {
            joonkood.objektid.clear();
            joonkood.objektid.add(laoObjekt);
            if (listener != null) {
                listener.onValitud(joonkood);
            }
        }
        // Closes the dialog after notifying, whichever path was taken.
        dismiss();
    }

    public interface LaoObjektiListener {
        void valitud(LaoObjekt laoObjekt);
    }

    public interface LaoObjektiValikDialogListener {
        void onValitud(Joonkood joonkood);
    }

    public class LaoObjektAdapter extends ArrayAdapter<LaoObjekt> {
        public LaoObjektAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutID, null);
            }
            TextView textId = convertView.findViewById(R.id.textId);
            TextView textInfo = convertView.findViewById(R.id.textInfo);
            LaoObjekt laoObjekt = getItem(position);

            // Both ID and info are treated as HTML.
            textId.setText(laoObjekt != null ? Html.fromHtml(laoObjekt.ID) : "");
            if (laoObjekt != null && laoObjekt.info.trim().length() > 0) {
                Spanned tt = Html.fromHtml(laoObjekt.info);
                // Html.fromHtml output can end in whitespace such as newlines. It is cut to the
                // length of the text with trailing whitespace removed, keeping the spans:
                // "abc\n\n" (length 5) becomes subSequence(0, 3).
                textInfo.setText(tt.subSequence(0, tt.toString().replaceAll("\\s+$", "").length()));
            } else {
                textInfo.setText("");
            }
            // Visibility checks the untrimmed length, so info made only of spaces leaves the row
            // visible but empty.
            textInfo.setVisibility(laoObjekt != null && laoObjekt.info.length() > 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }

    }
}
