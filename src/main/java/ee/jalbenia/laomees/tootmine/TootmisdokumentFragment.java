/*
 * Drives the screen for one production document: it feeds a TootmisdokumentView, answers that
 * view's row callbacks and runs the server requests. On each start it registers on the EventBus
 * and asks the server for the document's rows and its attachment list. Scan events from the bus go
 * to the view, and refresh events start a new row load. Each request kind keeps its own
 * LaomeesServer field, whose listener is replaced before each new request and cleared in onStop.
 * Back presses open a dialog that either finishes the document on the server or leaves it, and a
 * flag lets the following back press through.
 */
package ee.jalbenia.laomees.tootmine;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.ServeriVastus;
import ee.jalbenia.laomees.data.TootmisDokument;
import ee.jalbenia.laomees.data.TootmisRida;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TootmisdokumentFragment extends BaseFragment implements TootmisdokumentView.TootmisdokumentViewListener
{
    /**
     * Set just before the fragment calls back itself, so the next onBackPressed returns false once
     * instead of showing the exit dialog again; onBackPressed clears it.
     */
    private boolean väljuDokumendist = false;

    TootmisDokument dokument;
    TootmisdokumentView tootmisdokumentView;

    /**
     * One server per request kind, so starting a new row load does not detach the listener of a
     * pending delete, finish or attachment request.
     */
    LaomeesServer sisuServer;
    LaomeesServer kustutaServer;
    LaomeesServer lõpetaServer;
    LaomeesServer dokLisadServer;

    /**
     * The document goes straight into the field, not into fragment arguments, and it must be there
     * before onCreateView hands it to the view.
     */
    public static Fragment newInstance(TootmisDokument dokument)
    {
        TootmisdokumentFragment fragment = new TootmisdokumentFragment();
        fragment.dokument = dokument;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        tootmisdokumentView = new TootmisdokumentView(inflater, container);
        tootmisdokumentView.setDokument(dokument);
        return tootmisdokumentView.getRootView();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        EventBus.getDefault().register(this);
        tootmisdokumentView.setListener(this);
        // Both loads run on every start, so coming back to this screen refreshes the rows and the
        // attachment button.
        getTootmisReadAsync();
        getDokLisadAsync();
    }

    @Override
    public void onStop()
    {
        EventBus.getDefault().unregister(this);
        tootmisdokumentView.setListener(null);
        // Clearing each listener means replies that arrive after the fragment stops no longer
        // reach its callbacks or its view.
        if (sisuServer != null) sisuServer.setListener(null);
        if (kustutaServer != null) kustutaServer.setListener(null);
        if (lõpetaServer != null) lõpetaServer.setListener(null);
        if (dokLisadServer != null) dokLisadServer.setListener(null);

        super.onStop();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event)
    {
        super.onMessageEvent(event);
        // A scan is passed to the view, which looks for the matching row; an UUENDA event reloads
        // the rows from the server.
        if (event.liik == BusEvent.SKÄNN)
        {
            tootmisdokumentView.onSkänn((Joonkood) event.data);
        } else if (event.liik == BusEvent.UUENDA)
        {
            getTootmisReadAsync();
        }
    }

    //////////////
    // EVENTS
    //////////////
    public boolean onBackPressed()
    {
        // Returns true when the press is consumed here. While the fragment is hidden the press is
        // left to others. While it is visible the exit dialog opens, unless väljuDokumendist() has
        // just set the flag; in that case the flag is reset and false lets the press through.
        if (isVisible())
        {
            if (väljuDokumendist)
            {
                väljuDokumendist = false;
                return false;
            } else
            {
                kuvaVäljumiseDialog();
                return true;
            }
        } else return false;
    }

    private void kuvaVäljumiseDialog()
    {
        // The positive button leads to a second confirmation before finishing, and any other
        // button leaves the document without sending anything to the server.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) ->
        {
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                kuvaLõpetamiseKinnitusDialog();

            } else
            {
                väljuDokumendist();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getResources().getString(R.string.teade_midaDokumendigaTeha));
        builder.setPositiveButton(getResources().getString(R.string.valmis), dialogClickListener);
        builder.setNegativeButton(getResources().getString(R.string.välja), dialogClickListener);
        builder.show();
    }

    private void kuvaLõpetamiseKinnitusDialog()
    {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) ->
        {
            // Only the positive button finishes the document; cancelling just closes this dialog
            // and the user stays on the screen.
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                lõpetaDokumentAsync();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getResources().getString(R.string.teade_lõpetamiseKinnitus));
        builder.setPositiveButton(getResources().getString(R.string.valmis), dialogClickListener);
        builder.setNegativeButton(getResources().getString(R.string.katkesta), dialogClickListener);
        builder.show();
    }

    //////////////
    // METHODS
    //////////////
    private void väljuDokumendist()
    {
        // The flag is set first, so if this press reaches onBackPressed above it returns false
        // instead of reopening the exit dialog.
        väljuDokumendist = true;
        getActivity().onBackPressed();
    }

    //////////////
    // SERVER
    //////////////
    private void lõpetaDokumentAsync()
    {
        // olek is set to 1 on the copy that is sent to the server, not on dokument itself, which
        // the view and the rows still reference.
        TootmisDokument dok = dokument.copy();
        dok.olek = 1;

        if (lõpetaServer != null) lõpetaServer.setListener(null);
        lõpetaServer = getUusLaomeesServer();
        lõpetaServer.setListener(new LaomeesServer.LaomeesServerListener()
        {
            @Override
            public void onResult(Object result)
            {
                ServeriVastus vastus = (ServeriVastus) result;
                // Server text is shown only when it is non-empty. In either case the wait window
                // closes, and after a successful save the screen is left.
                if (vastus.tekst.length() > 0) teade(vastus.tekst);

                peidaOotamiseAken();
                väljuDokumendist();
            }

            @Override
            public void onError(Exception x)
            {
                // On error the user stays on the document, so the finish can be tried again from
                // the back dialog.
                peidaOotamiseAken();
                exception(x);
            }
        });
        näitaOotamiseAkent();
        lõpetaServer.salvestaTootmisDokument(dok);
    }

    private void getTootmisReadAsync()
    {
        if (sisuServer != null) sisuServer.setListener(null);
        sisuServer = getUusLaomeesServer();
        sisuServer.setListener(new LaomeesServer.LaomeesServerListener()
        {
            @Override
            public void onResult(Object result)
            {
                lõpetaOotamine(tootmisdokumentView.listKaubad);
                ArrayList<TootmisRida> read = (ArrayList<TootmisRida>) result;
                // Each row gets the fragment's document, which kustutaTootmisRidaAsync later reads
                // for its liik.
                for (TootmisRida r : read) r.dokument = dokument;
                tootmisdokumentView.setTootmisRead(read);
            }

            @Override
            public void onError(Exception x)
            {
                lõpetaOotamine(tootmisdokumentView.listKaubad);
                exception(x);
            }
        });

        // Waiting is shown on the list itself rather than with the wait window used by the delete
        // and finish requests.
        alustaOotamist(tootmisdokumentView.listKaubad);

        sisuServer.getTootmisRead(dokument.id);
    }

    private void kustutaTootmisRidaAsync(TootmisRida rida)
    {
        if (kustutaServer != null) kustutaServer.setListener(null);
        kustutaServer = getUusLaomeesServer();
        kustutaServer.setListener(new LaomeesServer.LaomeesServerListener()
        {
            @Override
            public void onResult(Object result)
            {
                // After a successful delete the whole row list is fetched again, instead of the
                // row being removed locally.
                peidaOotamiseAken();
                getTootmisReadAsync();
            }

            @Override
            public void onError(Exception x)
            {
                peidaOotamiseAken();
                exception(x);
            }
        });

        näitaOotamiseAkent();

        // Relies on rida.dokument having been set when the rows were loaded.
        kustutaServer.kustutaTootmisRida(rida.id, rida.dokument.liik);
    }

    private void getDokLisadAsync()
    {
        if (dokLisadServer != null) dokLisadServer.setListener(null);
        dokLisadServer = getUusLaomeesServer();
        dokLisadServer.setListener(new LaomeesServer.LaomeesServerListener()
        {
            @Override
            public void onResult(Object result)
            {
                ArrayList<?> list = (ArrayList<?>) result;
                // The button shows only for a non-null, non-empty list; otherwise it stays
                // invisible, matching the initial state the view gives it.
                tootmisdokumentView.buttonDokLisad.setVisibility((list != null && list.size() > 0) ? View.VISIBLE : View.INVISIBLE);
            }

            // Errors are ignored, so the button keeps whatever visibility it already had.
            @Override
            public void onError(Exception x)
            {
            }
        });

        dokLisadServer.getDokLisad(dokument.id, false);
    }

    @Override
    public void kustutaRida(TootmisRida rida)
    {
        // The prompt shows the row's address and formatted counted quantity, then two line breaks
        // and the delete question; only confirming runs the delete request.
        Util.küsiKinnitust(rida.aadress + " " + Util.numberKogusFormat.format(rida.loetudKogus) + "\r\n\r\n" + getString(R.string.kasKustutada), getString(R.string.kustuta), () -> kustutaTootmisRidaAsync(rida));
    }

    @Override
    public void kuvaRida(TootmisRida rida, Joonkood joonkood)
    {
        // Tapped rows arrive as the result of getUusRida(), so the document id and object are set
        // here again before the row is posted.
        rida.dokID = this.dokument.id;
        rida.dokument = this.dokument;

        SissetulekuKaupViewModel vaade = new SissetulekuKaupViewModel();
        vaade.setDokument(this.dokument);

        // The row and the barcode go out as a TOOTMIS_RIDA event; the barcode is null when the row
        // was tapped in the list rather than scanned.
        EventBus.getDefault().post(new BusEvent(BusEvent.TOOTMIS_RIDA, rida, joonkood));
    }
}
