/*
 * Loads the contents of one Alus from the server and lists them, split by two radio buttons into
 * non-tare rows and tare rows. onCreateView wires the views and the adapter. onStart then calls
 * getAluseSisuAsync, which clears the list, shows the waiting state and asks the server by
 * alus.ID. The result replaces aluseSisu, and kuvaAluseSisu filters it into the adapter. Radio
 * clicks only refilter the loaded list, and onStop detaches the server listener so a late reply
 * cannot touch the views.
 */
package ee.jalbenia.laomees.komplekteerimine;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseDialogFragment;
import ee.jalbenia.laomees.data.Alus;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.NoppeDokumendiRida;

import java.util.ArrayList;

public class NoppeAluseSisuDialog extends BaseDialogFragment  {
    public static final String TAG = "noppealusesisu";
    LaomeesServer sisuServer;
    Alus alus;
    ArrayList<NoppeDokumendiRida> aluseSisu = new ArrayList<>();
    RadioButton radioKaup;
    RadioButton radioTaara;
    ListView listKaubad;
    TextView textKirjeldus;
    NoppeAluseSisuAdapter adapter;

    public NoppeAluseSisuDialog(Alus alus) {
        this.alus = alus;
    }

    /**
     * No-argument constructor, used when Android recreates the fragment; alus stays null, so the
     * request goes out with a null ID and the description is empty.
     */
    public NoppeAluseSisuDialog() {
        suletakseTaastamisel = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_noppealusesisu, container);
        findViews(view);

        getDialog().setTitle(R.string.pakkeüksus);

        // nupud
        View.OnClickListener click = v -> kuvaAluseSisu();
        // Both radios share one listener, so a toggle just reruns the filter over rows already
        // loaded, with no new request.
        radioKaup.setOnClickListener(click);
        radioTaara.setOnClickListener(click);

        adapter = new NoppeAluseSisuAdapter(inflater.getContext());
        listKaubad.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the contents are reloaded each time the dialog becomes visible
        // again.
        getAluseSisuAsync();
    }

    @Override
    public void onStop() {

        // Detaching the listener means a reply arriving after stop does not update views that may
        // be gone.
        if(sisuServer != null)
            sisuServer.setListener(null);
        super.onStop();
    }

    private void getAluseSisuAsync() {
        // Drops the previous request's listener so an older reply cannot overwrite the result of
        // this newer one.
        if(sisuServer != null)
            sisuServer.setListener(null);

        sisuServer = getUusLaomeesServer();
        sisuServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object data) {
                // data on ArrayList kui OK
                Util.lõpetaOotamine(listKaubad);
                // Any non-ArrayList result leaves aluseSisu as the list cleared before the
                // request, so the dialog shows no rows.
                if(data instanceof ArrayList)
                    aluseSisu = (ArrayList)data;

                kuvaAluseSisu();
            }

            @Override
            public void onError(Exception ex) {
                Util.lõpetaOotamine(listKaubad);
                exception(ex);
            }
        });
        // tühjendame ja kuvame laadimise
        aluseSisu.clear();
        // Redraws with the emptied list before the wait starts, so stale rows are not shown during
        // loading.
        kuvaAluseSisu();
        Util.alustaOotamist(listKaubad);
        sisuServer.getNoppeDokumendiAluseSisu(alus != null ? alus.ID : null);
    }

    private void kuvaAluseSisu() {

        // kirjeldus
        textKirjeldus.setText(alus != null ? Html.fromHtml(alus.ID + " " + alus.info) : "");

        // valitud read
        ArrayList<NoppeDokumendiRida> valitudRead = new ArrayList<>();
        if(aluseSisu != null) {
            for (NoppeDokumendiRida rida : aluseSisu) {
                // Only rows with an empty joonkood are shown, split by taara. For example, with
                // rows (taara false, ""), (taara true, "") and (taara false, "123"), radioKaup
                // shows only the first row and radioTaara only the second. With neither radio
                // checked, nothing is shown.
                if (radioKaup.isChecked() && !rida.taara && rida.joonkood.length() == 0)
                    valitudRead.add(rida);
                else if (radioTaara.isChecked() && rida.taara && rida.joonkood.length() == 0)
                    valitudRead.add(rida);
            }
        }
        // The adapter is fully replaced each time, so repeated calls never accumulate rows.
        adapter.clear();
        adapter.addAll(valitudRead);
        adapter.notifyDataSetChanged();
    }

    private void findViews(View view) {
        radioKaup = view.findViewById(R.id.radioKaup);
        radioTaara = view.findViewById(R.id.radioTaara);
        listKaubad = view.findViewById(R.id.listKaubad);
        textKirjeldus = view.findViewById(R.id.textKirjeldus);
    }
}
