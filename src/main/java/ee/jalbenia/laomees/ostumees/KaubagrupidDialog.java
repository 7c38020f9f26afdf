/*
 * Lets the user pick a goods group from a list that can be opened level by level. Groups are
 * fetched from the server for a document id and kept in a static Kaubagrupid shared by every
 * instance, so later dialogs show the cached tree without fetching. The refresh button forces a
 * new fetch. The all button reports null, and picking a group with at most one subgroup reports a
 * group; both close the dialog first.
 */
package ee.jalbenia.laomees.ostumees;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseDialogFragment;
import ee.jalbenia.laomees.common.Kaubagrupid;
import ee.jalbenia.laomees.data.Kaubagrupp;
import ee.jalbenia.laomees.data.LaomeesServer;

import java.util.ArrayList;

public class KaubagrupidDialog extends BaseDialogFragment {

    // UI
    Button buttonKõik;
    ImageButton buttonUuenda;
    ListView listGrupid;

    ArrayAdapter<Kaubagrupp> adapter;

    // Lokaalsed andmed
    public static Kaubagrupid kaubagrupid = new Kaubagrupid();
    KaubagruppListener listener;
    private String dokID;

    // Andmed
    LaomeesServer grupidServer;

    public interface KaubagruppListener { void kaubagruppValitud(Kaubagrupp kaubagrupp); }

    /**
     * The framework uses this no-argument constructor when it recreates the dialog. It sets the
     * base-class flag and leaves listener and dokID unset.
     */
    public KaubagrupidDialog() {
        suletakseTaastamisel = true;
    }

    KaubagrupidDialog(KaubagruppListener listener, String dokID) {
        this.listener = listener;
        this.dokID = dokID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.kaubagrupid, container);
        getDialog().requestWindowFeature((Window.FEATURE_NO_TITLE));

        // Kasutajaliides
        buttonKõik = view.findViewById(R.id.buttonKõik);
        buttonKõik.setOnClickListener(view1 -> {
            dismiss();
            listener.kaubagruppValitud(null);
        });

        buttonUuenda = view.findViewById(R.id.buttonUuenda);
        buttonUuenda.setOnClickListener(view1 -> getKaubagrupidAsync());

        listGrupid = view.findViewById(R.id.listGrupid);
        // A group with more than one subgroup opens that level. Otherwise the dialog closes and
        // reports the single subgroup, or the tapped group itself if it has none. For example,
        // subgroups [A, B] show A and B, [A] reports A, and [] reports the tapped group.
        listGrupid.setOnItemClickListener((adapterView, view1, i, l) -> {
            Kaubagrupp kaubagrupp = (Kaubagrupp) adapterView.getItemAtPosition(i);
            ArrayList<Kaubagrupp> alamGrupid = kaubagrupid.getAlamGrupid(kaubagrupp);
            if (alamGrupid.size() > 1)
                kuvaKaubagrupid(kaubagrupp);
            else {
                dismiss();
                listener.kaubagruppValitud(alamGrupid.size() > 0 ? alamGrupid.get(0) : kaubagrupp);
            }
        });

        // The adapter starts empty. Cached groups are shown right away, and when the cache is
        // empty onStart fetches them instead.
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item);
        listGrupid.setAdapter(adapter);

        // Andmed (Kuvamiseks)
        if (!kaubagrupid.getAlamGrupid(null).isEmpty())
            kuvaKaubagrupid(null);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Laadi andmed
        if (kaubagrupid.getAlamGrupid(null).isEmpty())
            getKaubagrupidAsync();
    }

    @Override
    public void onStop() {
        if (grupidServer != null)
            grupidServer.setListener(null);
        super.onStop();
    }

    /**
     * A local server object is set up first and stored in the field just before the request, so
     * onStop and the next refresh can detach it. Any result that is not an ArrayList is ignored.
     */
    private void getKaubagrupidAsync() {
        if (grupidServer != null)
            grupidServer.setListener(null);

        LaomeesServer grupidServer = getUusLaomeesServer();
        grupidServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                Util.lõpetaOotamine(listGrupid);
                if (result instanceof ArrayList) {
                    kaubagrupid.set((ArrayList<Kaubagrupp>) result);
                    kuvaKaubagrupid(null);
                }
            }

            @Override
            public void onError(Exception e) {
                Util.lõpetaOotamine(listGrupid);
                exception(e);
            }
        });

        Util.alustaOotamist(listGrupid);
        this.grupidServer = grupidServer;
        grupidServer.getKaubagrupid(dokID);
    }

    /**
     * Null as the parent lists the top level.
     */
    private void kuvaKaubagrupid(Kaubagrupp isa) {
        adapter.clear();
        for (Kaubagrupp k : kaubagrupid.getAlamGrupid(isa))
            adapter.add(k);
        adapter.notifyDataSetChanged();
    }

}
