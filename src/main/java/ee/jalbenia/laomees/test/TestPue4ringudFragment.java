/*
 * Runs the noppe-document request in a loop for testing. The first button starts the loop, and
 * each result logs and at once issues the same request again. The stop button only sets a flag
 * that the next result reads. The loop ends on the first result after the flag is set, with a
 * toast, or on any error, which shows its message and issues no further request.
 */
package ee.jalbenia.laomees.test;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.data.LaomeesServer;

public class TestPue4ringudFragment extends BaseFragment
{

    Button buttonNoppeDokumendid, buttonStopp;
    RecyclerView listPäringud;

    LaomeesServer noppeDokumendidServer;
    /**
     * Read only in onResult, so pressing stop does not cancel the request in flight; the loop ends
     * when that request returns.
     */
    boolean stopp = false;

    public static Fragment newInstance()
    {
        return new TestPue4ringudFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.view_test, container, false);
        findViews(view);

        buttonNoppeDokumendid.setOnClickListener((v) ->
        {
            // Cleared before starting so that a run after a stop loops again.
            stopp = false;
            getNoppeDokumendidAsync();
        });

        buttonStopp.setOnClickListener((v) ->
        {
            stopp = true;
        });

        return view;
    }

    @Override
    public void onStop()
    {
        // Detaching the listener means a result arriving after the screen stops neither toasts nor
        // starts another request, which also ends the loop.
        if (noppeDokumendidServer != null) noppeDokumendidServer.setListener(null);

        super.onStop();
    }


    private void getNoppeDokumendidAsync()
    {
        // Detaching the previous server's listener keeps two loops from running at once when start
        // is pressed while one is already going.
        if (noppeDokumendidServer != null) noppeDokumendidServer.setListener(null);

        noppeDokumendidServer = getUusLaomeesServer();
        noppeDokumendidServer.setListener(new LaomeesServer.LaomeesServerListener()
        {
            @Override
            public void onResult(Object result)
            {
                Util.log("valmis getNoppeDokumendidAsync");
                if (!stopp) getNoppeDokumendidAsync();
                else toast("stopp getNoppeDokumendidAsync");
            }

            @Override
            public void onError(Exception e)
            {
                toast(e.getMessage());
            }
        });

        noppeDokumendidServer.getNoppeDokumendid(-1, "", null);
    }

    private void findViews(View view)
    {
        buttonNoppeDokumendid = view.findViewById(R.id.buttonNoppeDokumendid);
        buttonStopp = view.findViewById(R.id.buttonStopp);
        listPäringud = view.findViewById(R.id.listPäringud);
    }

}
