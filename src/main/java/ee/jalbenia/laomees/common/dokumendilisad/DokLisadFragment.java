/*
 * Shows and saves the extra fields of one document: the document id, title and info come from the
 * fragment arguments into the model, and a DokLisadView displays them. On every start the view is
 * hidden and two requests run in a chain: first the field definitions, then the previous answers.
 * Only after both arrive is the view bound and shown. The model is shared with the view after
 * bind. Saving sends the model's answers and closes the screen on success. In onStop the fragment
 * detaches itself from the event bus, the view and every server it created.
 */
package ee.jalbenia.laomees.common.dokumendilisad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.data.DokLisaVue4li;
import ee.jalbenia.laomees.data.LaomeesServer;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DokLisadFragment extends BaseFragment implements DokLisadView.DokLisadViewListener {

    /**
     * newInstance writes these three argument keys and onCreate reads the same three.
     */
    public static final String PARAM_DOKID = "dokid"; //id dokumendi kannas
    public static final String PARAM_PEALKIRI = "pealkiri"; //kirjange siia dokumendi tähis, nt. 2004-12
    public static final String PARAM_LISAINFO = "lisainfo"; //kirjange siia tarnija nimi ja veel midagi

    /**
     * The loads write väljad and eelVastused into this object, and after bind the view writes
     * answers into the same instance, which later comes back through salvesta.
     */
    DokLisadModel model = new DokLisadModel();

    LaomeesServer vormServer;
    LaomeesServer vormiVastusedServer;
    LaomeesServer salvestaServer;
    DokLisadView dokLisadView;

    /**
     * Only dokID, pealkiri and lisainfo travel in the arguments; the field and answer lists are
     * always fetched again from the server.
     */
    public static Fragment newInstance(DokLisadModel model) {
        DokLisadFragment fragment = new DokLisadFragment();

        Bundle args = new Bundle();
        args.putString(PARAM_DOKID, model.dokID);
        args.putString(PARAM_PEALKIRI, model.pealkiri);
        args.putString(PARAM_LISAINFO, model.lisainfo);

        fragment.setArguments(args);
        return fragment;
    }

    //public empty constructor needed
    public DokLisadFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing id stays null, and getVormAsync then loads nothing, so the view stays
            // invisible. A missing title or info becomes empty text.
            model.dokID = arguments.getString(PARAM_DOKID, null);
            model.pealkiri = arguments.getString(PARAM_PEALKIRI, "");
            model.lisainfo = arguments.getString(PARAM_LISAINFO, "");
        }
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dokLisadView = new DokLisadView(inflater, container);
        return dokLisadView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is paired with unregister in onStop, so UUENDA events only reach a
        // started fragment.
        EventBus.getDefault().register(this);
        dokLisadView.setListener(this);

        //peidetud, kuni vorm ja vastused on laetud
        dokLisadView.getRootView().setVisibility(View.INVISIBLE);

        // Each start refetches the fields and previous answers, for example after coming back to
        // this screen.
        getVormAsync();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        dokLisadView.setListener(null);
        // Null checks cover servers that were never created; clearing the listeners detaches the
        // callbacks that use dokLisadView and the model.
        if (vormServer != null) vormServer.setListener(null);
        if (vormiVastusedServer != null) vormiVastusedServer.setListener(null);
        if (salvestaServer != null) salvestaServer.setListener(null);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        // Other event kinds are ignored.
        if (event.liik == BusEvent.UUENDA) {
            getVormAsync();
        }
    }

    @Override
    public void katkesta() {
        // Cancel goes through the activity's back handling; a successful save ends the same way.
        getActivity().onBackPressed();
    }

    @Override
    public void salvesta(DokLisadModel dokLisadModel) {
        salvestaAsync(dokLisadModel);
    }

    private void getVormAsync() {
        if (model.dokID == null) return;
        // The old request's listener is cleared before it is replaced, so only the newest
        // request's result reaches the model.
        if (vormServer != null) vormServer.setListener(null);
        vormServer = getUusLaomeesServer();
        vormServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                // getDokLisad with false supplies the field definitions; the cast is unchecked.
                model.väljad = (ArrayList<DokLisaVue4li>) result;

                // Answers are fetched only after the fields arrive, so an error here stops the
                // chain.
                getVormiVastusedAsync();
            }

            @Override
            public void onError(Exception e) {
                lõpetaOotamine(dokLisadView.viewScroll);
                exception(e);
            }
        });
        // The waiting indicator started here is ended either by an error in either request or by
        // the answers callback.
        alustaOotamist(dokLisadView.viewScroll);
        vormServer.getDokLisad(model.dokID, false);
    }

    private void getVormiVastusedAsync() {
        if (vormiVastusedServer != null)  vormiVastusedServer.setListener(null);
        vormiVastusedServer = getUusLaomeesServer();
        vormiVastusedServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                model.setEelvastused((ArrayList<DokLisaVue4li>) result);
                // Bind runs after eelVastused is filled, so each input can be prefilled from a
                // previous answer.
                dokLisadView.bind(model);
                dokLisadView.getRootView().setVisibility(View.VISIBLE);
                lõpetaOotamine(dokLisadView.viewScroll);
            }

            @Override
            public void onError(Exception e) {
                lõpetaOotamine(dokLisadView.viewScroll);
                exception(e);
            }
        });
        //ei tee siin alustaOotamist, sest toimub see andmekogumine esimese GetVormAsync järel
        vormiVastusedServer.getDokLisad(model.dokID, true);
    }

    private void salvestaAsync(DokLisadModel dokLisadModel) {
        // Nothing is sent when no input has been touched, because vastused only gains entries
        // through the salvestaVastus methods.
        if (dokLisadModel.vastused.size() == 0) return;
        if (salvestaServer != null) salvestaServer.setListener(null);
        salvestaServer = getUusLaomeesServer();
        salvestaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                peidaOotamiseAken();
                katkesta();
            }

            @Override
            public void onError(Exception e) {
                peidaOotamiseAken();
                exception(e);
            }
        });
        // Saving uses a separate waiting window; loading marks only viewScroll.
        näitaOotamiseAkent();
        salvestaServer.salvestaDokLisad(dokLisadModel);
    }
}
