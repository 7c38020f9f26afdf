package ee.jalbenia.laomees.tuf6uf6aeg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Pue4ringuVue4ue4rtused;

// Töökoha tööaeg
public class Tuf6uf6aegFragment extends BaseFragment {
    /**
     * Drives both the request flow and the delayed fallback. While it is non-null, new scans are
     * ignored and the general working time is requested again after the delay.
     */
    Tuf6uf6aegView tööaegView;
    String skännitudJoonkood = null; // Viimasena kontrollitud joonkood
    LaomeesServer tööaegServer;
    boolean stopped = false;
    boolean ootel = false; // Päring on pooleli

    // Loo fragmendi objekt
    public static Fragment newInstance() {
        return new Tuf6uf6aegFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup parent, Bundle savedInstanceState) {
        tööaegView = new Tuf6uf6aegView(layoutInflater, parent);

        // Every view creation starts with the general request, not a scanned one.
        getTööaegAsync(null);
        return tööaegView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();

        boolean katkestatud = stopped && ootel;
        // Seadista aktiivsus
        stopped = false;
        // Handles returning from onStop. A request detached by onStop is started again; otherwise,
        // if the last request was for a scanned barcode, the view reverts to the general working
        // time 3 s later.
        if (katkestatud)
            getTööaegAsync(skännitudJoonkood);
        else
            viivitusegaAlgväärtustamine();
    }

    @Override
    public void onStop() {
        // Results that arrive after stop must not touch the view. The stopped flag keeps pending
        // delayed callbacks from starting new requests.
        if (tööaegServer != null)
            tööaegServer.setListener(null);
        stopped = true;

        super.onStop();
    }

    /**
     * Always returns true. A scan only triggers a request while no scanned request is active, so
     * repeated scans are ignored until the view reverts.
     */
    public boolean onPreSkänn(Joonkood joonkood) {
        if (skännitudJoonkood == null && joonkood != null) // Kasuta alguses saadud skänni
            // Küsi tööaeg skännitud joonkoodi järgi
            getTööaegAsync(joonkood.tekst);

        return true; // OK
    }

    // Api request
    private void getTööaegAsync(final String skännitudJoonkood) {
        // Detaches the previous server so a superseded request can no longer update the view.
        if (tööaegServer != null)
            tööaegServer.setListener(null);
        tööaegServer = getUusLaomeesServer();
        tööaegServer.setListener(new LaomeesServer.LaomeesServerListener(){
            @Override public void onResult(Object data) {
                // Tööaeg
                ootel = false;

                lõpetaOotamine(tööaegView.textTööaeg);

                Pue4ringuVue4ue4rtused tööaeg = (Pue4ringuVue4ue4rtused)data;

                tööaegView.kuvaTööaeg(tööaeg.info); // See on juba HTML
                viivitusegaAlgväärtustamine();
            }

            @Override public void onError(Exception error) {
                ootel = false;
                lõpetaOotamine(tööaegView.textTööaeg);

                viivitusegaAlgväärtustamine();

                exception(error);
            }
        });
        // Set before the request starts, so onPreSkänn and the delayed callback see the new state
        // at once.
        this.skännitudJoonkood = skännitudJoonkood;
        tööaegView.kuvaTööaeg("");
        alustaOotamist(tööaegView.textTööaeg);
        ootel = true;
        tööaegServer.getTööaeg(skännitudJoonkood);
    }

    // Jätka tööaja küsimisega
    private void viivitusegaAlgväärtustamine() {
        // Runs after every result and every error, so a scanned result stays visible for about 3
        // s.
        final LaomeesServer server = tööaegServer;
        tööaegView.getRootView().postDelayed(()->{
            if(!stopped && skännitudJoonkood != null && tööaegServer == server) // Pärast skännitud joonkoodi küsi uuesti üldine tööaeg
                // Api request
                getTööaegAsync(null);
        }, 3000); // 3 sekundi järel
    }
}
