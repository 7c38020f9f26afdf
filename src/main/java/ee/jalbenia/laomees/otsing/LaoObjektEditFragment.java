/*
 * Hosts the edit form for one LaoObjekt: it builds a LaoObjektEditView, loads the object's
 * editable fields from the server and saves them back on request. onStart registers with the
 * EventBus, attaches itself as the view's listener and fetches the fields if the view has none.
 * onStop undoes these steps and detaches both server listeners, so late replies are dropped.
 * Cancel and a successful save both post a TAGASI event. A save of an object with an empty ID also
 * posts a sticky LAOOBJEKT_LISATUD carrying the server's result.
 */
package ee.jalbenia.laomees.otsing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaoObjektiVue4li;
import ee.jalbenia.laomees.data.LaomeesServer;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LaoObjektEditFragment extends BaseFragment implements LaoObjektEditView.LaoObjektEditListener {
    private static final String PARAM_LAOOBJEKT = "laoobjekt";
    LaoObjektEditView editView;
    LaoObjekt laoObjekt;
    LaomeesServer laoObjektServer, salvestaServer;

    public static Fragment newInstance(LaoObjekt laoObjekt) {
        Fragment fragment = new LaoObjektEditFragment();
        Bundle args = new Bundle();
        args.putParcelable(PARAM_LAOOBJEKT, laoObjekt);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The instance survives configuration changes, but onCreateView still builds a new view
        // whose field list is empty, so onStart fetches the fields again.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            laoObjekt = args.getParcelable(PARAM_LAOOBJEKT);
        }
        // Without an argument, a new LaoObjekt(1) is edited, so laoObjekt is never null after
        // onCreate.
        if(laoObjekt == null)
            laoObjekt = new LaoObjekt(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        editView = new LaoObjektEditView(inflater, container);
        return editView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        editView.setListener(this);
        editView.bindLaoObjekt(laoObjekt);
        // Skipped only when the same view restarts with its fields already bound.
        if(editView.getVäljad().size() == 0)
            getVäljadAsync();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        editView.setListener(null);
        if(laoObjektServer != null) laoObjektServer.setListener(null);
        if(salvestaServer != null) salvestaServer.setListener(null);
        super.onStop();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        // Reloading rebinds the form from the server's list, which discards edits not yet saved.
        if(event.liik == BusEvent.UUENDA)
            getVäljadAsync();
    }

    private void getVäljadAsync() {
        // Detaching the previous server's listener makes any reply to an earlier request be
        // ignored, so only the newest request fills the view.
        if(laoObjektServer != null)
            laoObjektServer.setListener(null);
        laoObjektServer = getUusLaomeesServer();
        laoObjektServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                lõpetaOotamine(editView.viewVäljad);
                // The result is cast unchecked to a list of fields.
                editView.bindLaoObjektiVäljad((ArrayList<LaoObjektiVue4li>) result);
            }

            @Override
            public void onError(Exception e) {
                lõpetaOotamine(editView.viewVäljad);
                exception(e);
            }
        });
        alustaOotamist(editView.viewVäljad);
        laoObjektServer.getLaoObjektiVäljad(laoObjekt.ID, laoObjekt.liik);
    }

    private void salvestaVäljadAsync() {
        if(salvestaServer != null)
            salvestaServer.setListener(null);
        salvestaServer = getUusLaomeesServer();
        salvestaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                peidaOotamiseAken();
                toast(getString(R.string.salvestatud));
                // TAGASI is posted first. postSticky keeps the event, so a subscriber that
                // registers later can still receive the new object.
                EventBus.getDefault().post(new BusEvent(BusEvent.TAGASI));
                // a newly created object is reported back to the search
                if(laoObjekt.ID.length() == 0) {
                    LaoObjekt uusObjekt = (LaoObjekt) result;
                    if(uusObjekt != null)
                        EventBus.getDefault().postSticky(new BusEvent(BusEvent.LAOOBJEKT_LISATUD, uusObjekt));
                }
            }

            @Override
            public void onError(Exception e) {
                peidaOotamiseAken();
                exception(e);
            }
        });
        näitaOotamiseAkent();
        // Sends the view's own field objects, whose väärtus values the form's listeners have kept
        // up to date.
        salvestaServer.salvestaLaoObjektiVäljad(editView.getVäljad());
    }

    public boolean onPreSkänn(Joonkood joonkood) {
        // Returns whatever the view returns, which is always true.
        return editView.onPreSkänn(joonkood);
    }

    @Override
    public void onKatkesta() {
        EventBus.getDefault().post(new BusEvent(BusEvent.TAGASI));
    }

    @Override
    public void salvesta() {
        salvestaVäljadAsync();
    }
}
