/*
 * Fragment that loads two things from LaomeesServer and hands them to KomplekteerimineView: an
 * info object for the text and start button, and the list of NoppeDokument rows. Both loads run
 * when the view is created, and together again on a UUENDA bus event or on a restart after onStop.
 * Each can also run alone on its own bus event. EventBus registration and server listeners are
 * active only between onStart and onStop, and peatatud records that a stop happened so the next
 * start refreshes.
 */
package ee.jalbenia.laomees.komplekteerimine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.NoppeDokument;
import ee.jalbenia.laomees.data.Pue4ringuVue4ue4rtused;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KomplekteerimineFragment extends BaseFragment {

    KomplekteerimineView komplekteerimineView;
    LaomeesServer dokumendidServer;
    LaomeesServer infoServer;
    /**
     * Set in onStop and cleared by uuenda, so the first onStart does not repeat the load that
     * onCreateView already started.
     */
    private boolean peatatud;

    public static Fragment newInstance(){
        KomplekteerimineFragment komplekteerimineFragment=new KomplekteerimineFragment();
        return komplekteerimineFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        komplekteerimineView=new KomplekteerimineView(inflater, container, getContext());
        uuenda();


        return komplekteerimineView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        if (peatatud && komplekteerimineView != null)
            uuenda();
    }

    @Override
    public void onStop() {
        // Pairs with the register in onStart; EventBus rejects registering the same subscriber
        // twice.
        EventBus.getDefault().unregister(this);
        if (infoServer != null)
            infoServer.setListener(null);
        if (dokumendidServer != null)
            dokumendidServer.setListener(null);
        peatatud = true;
        super.onStop();
    }



    /**
     * Delivered on the main thread, so the loaders may touch views; the three checks are
     * independent of each other.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onMessageEvent(BusEvent event) {
        if (event.liik == BusEvent.UUENDA) {
            uuenda();
        }
        if (event.liik == BusEvent.NOPPEDOKUMENTIDE_LAADIMINE){
            getNoppeDokumendidAsync();
        }
        if (event.liik == BusEvent.NOPPEINFO_LAADIMINE){
            getNoppeInfoAsync();
        }
    }

    private void uuenda(){

        peatatud = false;
        getNoppeInfoAsync();
        getNoppeDokumendidAsync();

    }

    /**
     * Replaces any pending info request by detaching its listener; unlike the document list, this
     * load shows no waiting state.
     */
    private void getNoppeInfoAsync(){
        if (infoServer != null)
            infoServer.setListener(null);

        infoServer = getUusLaomeesServer();
        infoServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                Pue4ringuVue4ue4rtused noppeInfo = (Pue4ringuVue4ue4rtused) result;
                komplekteerimineView.bindNoppeInfo(noppeInfo);
            }

            @Override
            public void onError(Exception ex) {
                exception(ex);
            }
        });
        infoServer.getNoppeInfo();

    }

    private void getNoppeDokumendidAsync(){
        if (dokumendidServer != null)
            dokumendidServer.setListener(null);

        dokumendidServer=getUusLaomeesServer();
        dokumendidServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                // The waiting state started below is ended on both the success and the error path.
                lõpetaOotamine(komplekteerimineView.listDokumendid);
                ArrayList<NoppeDokument> dokumendid = (ArrayList<NoppeDokument>) result;
                komplekteerimineView.bindNoppeDokumendid(dokumendid);
            }

            @Override
            public void onError(Exception ex) {
                lõpetaOotamine(komplekteerimineView.listDokumendid);
                exception(ex);
            }
        });
        alustaOotamist(komplekteerimineView.listDokumendid);
        // Requests the documents for the logged-in user's ladu.
        dokumendidServer.getNoppeDokumendid(2, Seaded.kasutaja.ladu, null);
    }
}
