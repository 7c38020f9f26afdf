/*
 * Dialog for choosing one partii of the item kaubaID, optionally limited by a date. On each start
 * it asks LaomeesServer.getPartiid2 for the list and shows it in PartiiValikView. It then reports
 * the user's pick, or a request for a new partii, to PartiiValikDialogListener and dismisses. The
 * view calls back into this class through PartiiValikViewListener for row taps, search text and
 * the new-partii button. The first load of each start is exact, so a single result is chosen
 * without user input; searches are not exact. Listeners on the view and on the current server
 * object are cleared in onStop, so late results go nowhere.
 */
package ee.jalbenia.laomees.inventeerimine.inv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseDialogFragment;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Partii;

import java.util.ArrayList;
import java.util.Date;

public class PartiiValikDialog extends BaseDialogFragment implements PartiiValikView.PartiiValikViewListener {
    public static final String TAG="partiivalik";
    public interface PartiiValikDialogListener{
        void valitud (String partiiID);
        void uusPartii();
    }

    private static final String PARAM_KAUP="kaup";
    private static final String PARAM_KPV="kpv";

    String kaubaID;
    java.util.Date kpvFilter;

    PartiiValikView partiiValikView;

    LaomeesServer partiidServer;

    PartiiValikDialogListener listener;

    /**
     * The date travels as epoch milliseconds and is written only when non-null, so onCreate can
     * use the key's presence to tell a null filter from a real date.
     */
    public static PartiiValikDialog newInstance(String kaubaID, java.util.Date kpvFilter){
        PartiiValikDialog partiiValikDialog = new PartiiValikDialog();

        Bundle args=new Bundle();
        args.putString(PARAM_KAUP, kaubaID);
        if (kpvFilter != null)
            args.putLong(PARAM_KPV, kpvFilter.getTime());
        partiiValikDialog.setArguments(args);

        return partiiValikDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Bundle args=getArguments();
        if (args != null){
            // A missing PARAM_KPV leaves kpvFilter null, and that null is then passed as the date
            // to getPartiid2.
            kaubaID=args.getString(PARAM_KAUP);
            if (args.containsKey(PARAM_KPV))
                kpvFilter=new Date(args.getLong(PARAM_KPV));
        }

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        partiiValikView=new PartiiValikView(inflater, container);
        getDialog().setTitle(R.string.partii);

        return partiiValikView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        partiiValikView.setListener(this);
        // Runs on every start, so a dialog coming back from the background reloads with no search
        // text and with auto-selection enabled.
        getPartiidAsync(null, true);
    }

    @Override
    public void onStop() {
        partiiValikView.setListener(null);
        if (partiidServer != null)
            partiidServer.setListener(null);
        super.onStop();
    }


    public void setListener(PartiiValikDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Each call supersedes the previous request: its listener is detached so only the newest
     * result reaches the list, the list shows a waiting state, and the query uses kaubaID,
     * kpvFilter and the typed jupinimi.
     */
    private void getPartiidAsync(String jupinimi, final boolean kasTäpne){
        if (partiidServer != null)
            partiidServer.setListener(null);

        partiidServer = getUusLaomeesServer();
        partiidServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                Util.lõpetaOotamine(partiiValikView.listPartiid);
                ArrayList<Partii> alus = (ArrayList<Partii>) result;

                partiiValikView.adapter.bind(alus);

                if (alus == null)
                    return;

                // Example: the start-up load returns exactly one partii, so its id goes to the
                // listener and the dialog closes; one result from a search, or no listener, just
                // shows the row.
                if (alus.size() == 1 && kasTäpne){
                    if (listener != null){
                        listener.valitud(alus.get(0).id);
                        dismiss();
                    }

                }

            }

            @Override
            public void onError(Exception ex) {
                Util.lõpetaOotamine(partiiValikView.listPartiid);
                exception(ex);
            }
        });
        Util.alustaOotamist(partiiValikView.listPartiid);

        partiidServer.getPartiid2(kaubaID, null, kpvFilter, null, jupinimi);
    }

    @Override
    public void valitud(Partii partii) {
        if (listener != null && partii != null)
            listener.valitud(partii.id);
        // Dismisses even when nothing was reported, so a tap that carries no partii still closes
        // the dialog.
        dismiss();
    }

    @Override
    public void otsing(String otsitav) {
        getPartiidAsync(otsitav, false);
    }

    @Override
    public void uusPartii() {
        // Without a listener the dialog stays open here, unlike valitud, which always dismisses.
        if (listener != null){
            listener.uusPartii();
            dismiss();
        }
    }

}
