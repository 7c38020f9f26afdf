/*
 * Shows one production row for picking and saves the picked batch. Creating the view starts
 * requests for the row's batches, its units and, for one user type, printers. Each request keeps
 * its own LaomeesServer field, and the previous server's listener is detached before a new one is
 * made, so only the latest answer updates the view. onStart fills the view, subscribes to the
 * event bus and becomes the view's listener, and onStop undoes this. Picking comes back through
 * komplekteeri, which may ask for tare weights first, and a successful save closes the screen
 * through katkesta.
 */
package ee.jalbenia.laomees.tootmine;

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
import ee.jalbenia.laomees.common.Laomees;
import ee.jalbenia.laomees.controls.TaaraKaaluDialog;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.NoppeDokumendiRida;
import ee.jalbenia.laomees.data.NoppePartii;
import ee.jalbenia.laomees.data.ServeriVastus;
import ee.jalbenia.laomees.data.TootmisRida;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NoppeKaupFragment extends BaseFragment implements NoppeKaupView.NoppeKaupViewListener
{

    NoppeKaupView noppeKaupView;
    /**
     * The row being picked; its id, kaubaID and dokID feed every request and the saved row.
     */
    TootmisRida rida;
    /**
     * The scan that opened the screen, which may be null; it is passed to the batch and unit
     * requests and supplies the serial number in onStart.
     */
    Joonkood joonkood;
    LaomeesServer noppePartiiServer;
    LaomeesServer salvestaServer;
    LaomeesServer printeridServer;
    LaomeesServer ühikudServer;

    /**
     * Used when the system recreates the screen. MainActivity then clears the restored screens in
     * onCreate, before a view is made.
     */
    public NoppeKaupFragment()
    {
    }

    /**
     * rida must not be null, because onCreateView and onStart read it without a check.
     */
    public NoppeKaupFragment(TootmisRida rida, Joonkood joonkood)
    {
        this.rida = rida;
        this.joonkood = joonkood;
    }

    public static Fragment newInstance(TootmisRida rida, Joonkood joonkood)
    {
        return new NoppeKaupFragment(rida, joonkood);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        noppeKaupView = new NoppeKaupView(inflater, container);
        // Runs once per created view, not on every start, with asendus false for the normal
        // batches.
        getNoppepartiidAsync(rida.id, false, joonkood);
        getÜhikudAsync(rida.kaubaID, joonkood);
        if (Seaded.kasutaja.kasEstover()) getPrinteridAsync();
        return noppeKaupView.getRootView();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        EventBus.getDefault().register(this);
        NoppeDokumendiRida dokumendiRida = rida.getNoppeDokumendiRida();
        // Reset on every start so a serial from an earlier start is not kept; it is set again only
        // when a scan is present and the row asks for a serial number.
        noppeKaupView.seeriaNr = null;
        if (joonkood != null && dokumendiRida.kasSeeriaNrVajalik())
            noppeKaupView.seeriaNr = joonkood.getLaoObjekt(11);

        noppeKaupView.kuvaUusRida(dokumendiRida, joonkood);
        noppeKaupView.setListener(this);
    }

    @Override
    public void onStop()
    {
        EventBus.getDefault().unregister(this);
        noppeKaupView.setListener(null);
        // salvestaServer is left attached here and detached in onDestroyView, so a save that
        // finishes while the screen is stopped still hides the wait window and closes the screen.
        if (noppePartiiServer != null) noppePartiiServer.setListener(null);
        if (printeridServer != null) printeridServer.setListener(null);
        if (ühikudServer != null) ühikudServer.setListener(null);
        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        if (salvestaServer != null) salvestaServer.setListener(null);
        super.onDestroyView();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event)
    {
        if (event.liik == BusEvent.SKÄNN) noppeKaupView.onSkänn(joonkood);
    }

    /**
     * Returns true when it has handled the scan itself. In label-reading mode for the checked user
     * type every scan is handled; otherwise only a code that carries its own weight is handled,
     * and its weight goes straight into the quantity field.
     */
    public boolean onPreSkänn(Joonkood joonkood)
    {
        if (Seaded.kasutaja.kasEstover() && noppeKaupView.etiketileLugemine)
        {
            if (noppeKaupView.kasSamaKaup(joonkood))
            {
                // Weight wins over quantity: a code with weight 0 and quantity 2 adds 2, and one
                // with weight 1.5 adds 1.5. When both are 0 nothing is added, but the scan still
                // counts as handled.
                double lisatav = joonkood.getKaal() > 0 ? joonkood.getKaal() : joonkood.getKogus();
                if (lisatav > 0)
                    try
                    {
                        double kogus = noppeKaupView.getKogus();
                        double uusKogus = kogus + lisatav;

                        // The limit is what is still to be picked. Example: kogusVaja 10 and
                        // kogusKomplekteeritud 6 leave 4; with 3 entered and 2 scanned, the new 5
                        // exceeds it, so a warning sound plays and the quantity is set to 5 only
                        // if the user confirms.
                        if (uusKogus > noppeKaupView.valitudRida.kogusVaja - noppeKaupView.valitudRida.kogusKomplekteeritud)
                        {
                            Util.hoiatusHeli();
                            Util.küsiKinnitust(getContext().getString(R.string.teade_kogusSuuremKogusest) + "\r\n" + getContext().getString(R.string.kasSalvestada), getContext().getResources().getString(R.string.jah), () ->
                            {
                                noppeKaupView.editKogus.setText(Util.numberKogusFormat.format(kogus + lisatav));
                                toast(Util.numberKogusFormat.format(lisatav));
                            });
                        } else
                        {
                            noppeKaupView.editKogus.setText(Util.numberKogusFormat.format(uusKogus));
                            toast(Util.numberKogusFormat.format(lisatav));
                        }
                    } catch (Exception e)
                    {
                        // Any failure while reading the current quantity or formatting the sum
                        // leaves the field unchanged and shows the data-format message.
                        teade(getContext().getString(R.string.viga_andmeformaat));
                    }
            } else
            {
                Util.hoiatusHeli();
                teade(getContext().getString(R.string.teade_erinevKaup));
            }
            return true;
        } else if (joonkood.kasOmaKaal())
        {
            noppeKaupView.editKogus.setText(Util.numberKogusFormat.format(joonkood.getKaal()));
            return true;
        } else return false;
    }

    /**
     * asendus true asks for replacement batches, as asendusPartiid does; the scan text is sent
     * only when a scan is present.
     */
    public void getNoppepartiidAsync(String noppeReaID, boolean asendus, Joonkood joonkood)
    {
        if (noppePartiiServer != null) noppePartiiServer.setListener(null);
        noppePartiiServer = getUusLaomeesServer();
        noppePartiiServer.setListener(new LaomeesServer.LaomeesServerListener()
        {
            @Override
            public void onResult(Object result)
            {
                // The spinner wait is ended on both the result and the error path.
                lõpetaOotamine(noppeKaupView.spinnerNoppePartiid);
                noppeKaupView.bindPartiid((ArrayList<NoppePartii>) result);
            }

            @Override
            public void onError(Exception e)
            {
                lõpetaOotamine(noppeKaupView.spinnerNoppePartiid);
                exception(e);
            }
        });

        alustaOotamist(noppeKaupView.spinnerNoppePartiid);
        noppePartiiServer.getNoppePartiid(noppeReaID, asendus, joonkood != null ? joonkood.tekst : null);
    }

    public void getPrinteridAsync()
    {
        if (printeridServer != null) printeridServer.setListener(null);
        printeridServer = getUusLaomeesServer();
        printeridServer.setListener(new LaomeesServer.LaomeesServerListener()
        {
            @Override
            public void onResult(Object result)
            {
                // Errors from the printer request are ignored, with no message shown.
                noppeKaupView.printeriValik.bindPrinterid((ArrayList) result);
            }

            @Override
            public void onError(Exception e)
            {
            }
        });

        printeridServer.getPrinterid();
    }

    public void getÜhikudAsync(String kaubaID, Joonkood joonkood)
    {
        if (ühikudServer != null) ühikudServer.setListener(null);
        ühikudServer = getUusLaomeesServer();
        ühikudServer.setListener(new LaomeesServer.LaomeesServerListener()
        {
            @Override
            public void onResult(Object result)
            {
                lõpetaOotamine(noppeKaupView.ühikuValik.spinnerÜhikud);
                noppeKaupView.bindÜhikud((ArrayList) result, joonkood);
            }

            @Override
            public void onError(Exception e)
            {
                lõpetaOotamine(noppeKaupView.ühikuValik.spinnerÜhikud);
            }
        });

        noppeKaupView.ühikuValik.kuvaÜhikud(null, null);
        alustaOotamist(noppeKaupView.ühikuValik.spinnerÜhikud);
        ühikudServer.getKaubaÜhikud(kaubaID, rida.dokID, rida.id);
    }

    private void salvestaTootmisRidaAsync(TootmisRida rida)
    {
        if (salvestaServer != null) salvestaServer.setListener(null);
        salvestaServer = getUusLaomeesServer();
        salvestaServer.setListener(new LaomeesServer.LaomeesServerListener()
        {
            @Override
            public void onResult(Object result)
            {
                peidaOotamiseAken();
                ServeriVastus serverivastus = (ServeriVastus) result;
                // The server's text is shown only when it is non-empty; the screen closes either
                // way.
                if (serverivastus.tekst.length() > 0) teade(serverivastus.tekst);
                // The qualified call reaches the fragment's katkesta from inside the anonymous
                // listener, which hides the keyboard and goes back.
                NoppeKaupFragment.this.katkesta();
            }

            @Override
            public void onError(Exception e)
            {
                peidaOotamiseAken();
                exception(e);
            }
        });

        näitaOotamiseAkent();
        salvestaServer.salvestaTootmisRida(rida);
    }

    @Override
    public void komplekteeri(NoppePartii partii, String printerID, String taaraID)
    {
        // A new row built from the chosen batch and given this row's document id, so the save
        // targets the same document.
        TootmisRida salvestamisRida = new TootmisRida(partii);
        salvestamisRida.dokID = this.rida.dokID;
        // For the checked user type, and only when the units include one with tare weight, saving
        // waits for the tare dialog and sends the row with the list the dialog returns.
        if (Seaded.kasutaja.kasFrank() && Laomees.kasTaaraKaalugaÜhik(noppeKaupView.ühikuValik.ühikud))
            new TaaraKaaluDialog(salvestamisRida.loetudKogus, salvestamisRida.kaubaID, salvestamisRida.dokID, null, (dialog, list) ->
            {
                salvestamisRida.kaaluTaarad = list;
                salvestaTootmisRidaAsync(salvestamisRida);
            }).show(getChildFragmentManager(), "kaalutaara");
        else
            // salvestan dokumendi rea
            salvestaTootmisRidaAsync(salvestamisRida);
    }

    @Override
    public void katkesta()
    {
        Util.peidaKlaviatuur(noppeKaupView.getRootView().getWindowToken(), getContext());
        // Closes the screen through the activity's back handling.
        getActivity().onBackPressed();
    }

    @Override
    public void asendusPartiid()
    {
        // Reloads the batches with asendus true, keeping the original scan.
        getNoppepartiidAsync(rida.id, true, joonkood);
    }

}
