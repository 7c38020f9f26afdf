/*
 * Edits one goods-receipt line and saves it to the server. The model comes in through newInstance
 * and is shown in SissetulekuKaupEditView. Scans arriving on the event bus set the pallet code,
 * while the date picker sets the best-before date. The view listener, the bus registration and the
 * pending save listener are connected in onStart and cut in onStop, so callbacks reach the
 * fragment only while it is started. Saving copies the edit fields into model.sissetulekuRida,
 * sends that row, and leaves the screen once the server answers.
 */
package ee.jalbenia.laomees.vastuvuf5tmine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.controls.Kuupue4evaValik;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.ServeriVastus;

import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SissetulekuKaupEditFragment
        extends BaseFragment
        implements SissetulekuKaupEditView.SissetulekuKaupEditViewListener {

    SissetulekuKaupEditView kaupView;
    SissetulekuKaupViewModel model;

    /**
     * The model is placed straight in a field rather than in the fragment arguments.
     */
    public static Fragment newInstance(SissetulekuKaupViewModel model) {
        SissetulekuKaupEditFragment result = new SissetulekuKaupEditFragment();
        result.model = model;
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        kaupView = new SissetulekuKaupEditView(inflater, container);

        // Without a model or row, nothing is bound and the view keeps its own default model.
        if (model != null && model.sissetulekuRida != null) {
            kaupView.bindModel(model);
        }

        return kaupView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        kaupView.setListener(this);
    }

    @Override
    public void onStop() {
        // The view listener is cleared before unregistering, and the save listener is detached, so
        // a server reply that comes after stop does not call this fragment.
        kaupView.setListener(null);

        EventBus.getDefault().unregister(this);
        if(salvestaServer != null)
            salvestaServer.setListener(null);
        super.onStop();
    }

    @Override
    @Subscribe(priority = 1, threadMode = ThreadMode.POSTING)
    public void onMessageEvent(BusEvent e) {
        super.onMessageEvent(e );

        // Skänni sündmus töödeldakse siin ja edasi seda ei saadeta
        if (e.liik == BusEvent.SKÄNN) {
            EventBus.getDefault().cancelEventDelivery(e);

            onSkänn((Joonkood ) e.data );
        }
    }

    @Override
    public void salvesta() {
        try {
            // partiiInfo and alusekood are written to the model before the quantity is parsed; if
            // Util.parseKogus throws, the catch reports it and no request is sent, but those two
            // fields are already changed.
            model.sissetulekuRida.partiiInfo = kaupView.editPartii.getText().toString().trim();
            model.sissetulekuRida.alusekood = kaupView.editAlusekood.getText().toString().trim();
            model.sissetulekuRida.kogus = Util.parseKogus(kaupView.editKogus.getText().toString() );

            salvestaSissetulekuRidaAsync(model);

            // The keyboard is hidden only after the request has started, and not at all if parsing
            // failed.
            Util.peidaKlaviatuur(kaupView.editPartii.getWindowToken(), getActivity());
        }
        catch (Exception ex) {
            exception(ex);
        }
    }

    @Override
    public void katkesta() {
        // Used both by the cancel button and after a successful save, so both go back the same
        // way.
        getActivity().onBackPressed();
    }

    @Override
    public void näitaKpvValikut() {
        // The picker opens on the row's current best-before date, or on the present day when there
        // is none.
        Calendar calendar = Calendar.getInstance();
        if (model.sissetulekuRida.parimEnneDate != null)
            calendar.setTime(model.sissetulekuRida.parimEnneDate );

        Kuupue4evaValik val = new Kuupue4evaValik();
        val.setListener(new Kuupue4evaValik.Kuupue4evaValikListener() {
            @Override
            public void valitud(Date date ) {
                model.sissetulekuRida.parimEnneDate = date;
                kaupView.kuvaParimEnne();
            }

            @Override
            public void katkesta() {
            }
        } );

        val.näitaKpvValikut(getContext(), getChildFragmentManager(), calendar);
    }

    /**
     * Returns whether the scan was used. If a scan carries a date and a batch, both fields are
     * filled and the toast shows the parimEnne and partii texts on two lines. If it carries
     * neither, a non-kaupmees user gets the scanned text as the pallet code and the method returns
     * true, while a kaupmees user gets false.
     */
    public boolean onPreSkänn(Joonkood scan) {
        boolean kasTöödeldud = false;
        String teade = "";
        if (scan.getKpv() != null) {
            kasTöödeldud = true;

            model.sissetulekuRida.parimEnneDate=scan.getKpv();
            kaupView.kuvaParimEnne();

            teade += getString(R.string.parimEnne);
        }

        if (scan.partiiNr != null) {
            kasTöödeldud = true;

            kaupView.editPartii.setText(scan.partiiNr );

            if (teade.length() > 0)
                teade += "\r\n";
            teade += getString(R.string.partii);
        }

        // A weight only fills the quantity and does not set kasTöödeldud, so a scan carrying just
        // a weight still reaches the fallback below.
        if (scan.getKaal() > 0d) {
            kaupView.editKogus.setText(Util.numberKogusFormat.format(scan.getKaal()));
        }

        if (! kasTöödeldud) {
            if (! Seaded.kasutaja.kasKaupmees()) {
                kaupView.kuvaAlusekood(scan.tekst);
                toast(getString(R.string.alus));
            }
            return ! Seaded.kasutaja.kasKaupmees();
        }
        else
            toast(teade);

        return kasTöödeldud;
    }

    public void onSkänn(Joonkood scan) {
        // Stored even when null, so a null scan clears the previous one in the static field.
        SissetulekuKaupViewModel.viimaneJoonkood = scan;
        if (scan == null)
            return;

        // For kaupmees users, the pallet code is replaced by the temporary code only when
        // getLaoObjekt(3) finds an object; if that object already has an alus, the user must
        // confirm first, and if nothing is found the field is left as is. Other users always get
        // the temporary code.
        if (Seaded.kasutaja.kasKaupmees()) {
            LaoObjekt laoVõi3Objekt = scan.getLaoObjekt(3);
            if (laoVõi3Objekt != null) {
                if (laoVõi3Objekt.alus != null ) {
                    Util.küsiKinnitust(getContext().getString(R.string.teade_aluseKoodKasutusel) + "\r\n" + laoVõi3Objekt.info,
                            getContext().getString(R.string.jah),
                            () -> {
                                kaupView.kuvaAlusekood(model.getAjutineAluseJoonkood()) ;
                            }
                    );
                }
                else
                    kaupView.kuvaAlusekood(model.getAjutineAluseJoonkood());
            }
        }
        else
            kaupView.kuvaAlusekood(model.getAjutineAluseJoonkood());
    }

    /**** Sissetuleku rea salvestamine serverisse *******************************************/
    private LaomeesServer salvestaServer;
    private void salvestaSissetulekuRidaAsync(final SissetulekuKaupViewModel model) {

        // Detaching the previous server's listener means a reply to an earlier save that is still
        // pending is ignored.
        if (salvestaServer != null)
            salvestaServer.setListener(null);

        salvestaServer = getUusLaomeesServer();
        final SissetulekuKaupEditFragment fragment = this;
        salvestaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                ServeriVastus vastus = (ServeriVastus) result;

                // The waiting window is closed on both success and error before any message is
                // shown.
                fragment.peidaOotamiseAken();

                if (vastus != null && vastus.tekst.length() > 0)
                    fragment.teade(vastus.tekst);

                // The pallet code is confirmed only when one was entered.
                if (model.sissetulekuRida.alusekood != null && model.sissetulekuRida.alusekood.length() > 0)
                    fragment.toast(fragment.getString(R.string.aluseID) + " " + model.sissetulekuRida.alusekood + " " +
                        fragment.getString(R.string.salvestatud).toLowerCase() );

                // Sibeme edasi
                fragment.katkesta();
            }

            @Override
            public void onError(Exception ex) {
                fragment.peidaOotamiseAken();
                fragment.exception(ex);
            }
        });

        // The waiting window opens before the request starts, so a fast reply cannot close it
        // before it appears.
        näitaOotamiseAkent();
        salvestaServer.muudaSissetulekuRida(model.sissetulekuRida);
    }
}
