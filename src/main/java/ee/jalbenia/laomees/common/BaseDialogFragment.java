/*
 * Base for dialog fragments: supplies the application's thread posters and a new LaomeesServer
 * built from them, a modal wait spinner, and helpers for toasts, HTML messages and errors. The
 * posters come from the host activity's application, so those getters need the fragment attached.
 * A subclass that sets suletakseTaastamisel is closed in onCreate when the system rebuilds it from
 * saved state.
 */
package ee.jalbenia.laomees.common;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;

import ee.jalbenia.laomees.LaomeesApplication;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.Viga;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.usecase.VigadeLogimine;

public class BaseDialogFragment extends DialogFragment {
    public BaseDialogFragment() {
    }

    /**
     * peidaOotamiseAken dismisses this dialog but keeps the reference, so it stays non-null once a
     * spinner has been shown.
     */
    public ProgressDialog ootamiseDialog = null;
    /**
     * Set by the no-argument constructor of a dialog whose constructor arguments are not saved, so
     * a copy that the system recreates is closed at once.
     */
    protected boolean suletakseTaastamisel = false;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // savedInstanceState is non-null only on recreation, so a newly opened dialog is never
        // closed here.
        if (savedInstanceState != null && suletakseTaastamisel)
            dismiss();
    }

    public LaomeesServer getUusLaomeesServer() {
        return new LaomeesServer(getBackgroundThreadPoster(), getUITreadPoster());
    }

    protected UiThreadPoster getUITreadPoster() {
        return ((LaomeesApplication) getActivity().getApplication()).getUITreadPoster();
    }

    protected BackgroundThreadPoster getBackgroundThreadPoster() {
        return ((LaomeesApplication) getActivity().getApplication()).getBackgroundThreadPoster();
    }

    public void näitaOotamiseAkent() {
        // Dismisses any earlier spinner first so only one is on screen.
        peidaOotamiseAken();
        ootamiseDialog = new ProgressDialog(getContext());
        ootamiseDialog.setMessage(getContext().getString(R.string.oota));
        ootamiseDialog.setIndeterminate(true);
        ootamiseDialog.setCancelable(false);
        ootamiseDialog.show();
    }

    public void peidaOotamiseAken() {
        if (ootamiseDialog != null) {
            ootamiseDialog.dismiss();
        }
    }

    protected void toast( String tekst )
    {
        Toast.makeText( getContext(), tekst, Toast.LENGTH_LONG ).show( );
    }

    protected void teade( String tekst )
    {
        AlertDialog alertDialog = new AlertDialog.Builder( getContext() ).create( );
        alertDialog.setMessage( Util.fromHtml( tekst ) );
        alertDialog.show();
    }

    protected void exception( Exception e )
    {
        // A BusinessException's message is shown as a plain error; any other exception goes whole
        // to Viga.Näita and is also passed to VigadeLogimine.veaLogAsync.
        if( e instanceof BusinessException )
        {
            Viga.Viga( getContext(), e.getMessage() );
        }
        else
        {
            Viga.Näita( getContext(), e );
            VigadeLogimine.veaLogAsync( e );
        }
    }

    protected void viga( String tekst )
    {
        Viga.Viga( getContext(), tekst );
    }
}
