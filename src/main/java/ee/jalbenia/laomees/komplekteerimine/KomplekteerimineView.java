/*
 * Holds the screen layout: an info text with a start button, and a list of NoppeDokument rows. The
 * fragment pushes data in through bindNoppeInfo and bindNoppeDokumendid. Both the start button and
 * a row tap respond by posting a NOPPEDOKUMENDI_AVAMINE event with a document id on the default
 * EventBus, instead of calling back into the fragment.
 */
package ee.jalbenia.laomees.komplekteerimine;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.data.NoppeDokument;
import ee.jalbenia.laomees.data.Pue4ringuVue4ue4rtused;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class KomplekteerimineView extends BaseViewMVC{
    Button buttonAlusta;
    TextView textNoppeInfo;
    RecyclerView listDokumendid;
    NoppeDokumentAdapter adapter;
    Pue4ringuVue4ue4rtused noppeinfo;

    public KomplekteerimineView(LayoutInflater inflater, @Nullable ViewGroup container, Context context){
        rootView=inflater.inflate(R.layout.view_komplekteerimine, container, false);
        findviews(rootView);

        buttonAlusta.setOnClickListener(v -> {
            // Repeats the enable check, so a click before any info has been bound, or with an
            // empty dokID, posts nothing.
            if (noppeinfo != null && noppeinfo.dokID != null && noppeinfo.dokID.length() > 0)
                EventBus.getDefault().post(new BusEvent(BusEvent.NOPPEDOKUMENDI_AVAMINE, noppeinfo.dokID));
        });

        adapter=new NoppeDokumentAdapter();
        adapter.setListener(new NoppeDokumentAdapter.NoppeDokumentAdapterListener() {
            @Override
            public void dokumentValitud(NoppeDokument dokument) {
                EventBus.getDefault().post(new BusEvent(BusEvent.NOPPEDOKUMENDI_AVAMINE, dokument.id));
            }

            // Marking a document has no effect on this screen.
            @Override
            public void dokumentMärgistatud(NoppeDokument dokument) {

            }
        });
        listDokumendid.setAdapter(adapter);
        listDokumendid.setLayoutManager(new LinearLayoutManager(context));
        DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        // The divider uses the app's list_divider drawable instead of the default one.
        divider.setDrawable(ContextCompat.getDrawable(context, R.drawable.list_divider));
        listDokumendid.addItemDecoration(divider);
    }

    private void findviews(View view){
        buttonAlusta=view.findViewById(R.id.buttonAlusta);
        textNoppeInfo=view.findViewById(R.id.textInfo);
        listDokumendid=view.findViewById(R.id.listDokumendid);
    }

    /**
     * noppeinfo must be non-null. It is kept for the start button handler, its info is shown as
     * HTML, and the button is enabled only for a non-empty dokID.
     */
    public void bindNoppeInfo(Pue4ringuVue4ue4rtused noppeinfo){
        this.noppeinfo=noppeinfo;
        textNoppeInfo.setText(Html.fromHtml(noppeinfo.info));
        buttonAlusta.setEnabled(noppeinfo.dokID != null && noppeinfo.dokID.length() > 0);
    }

    public void bindNoppeDokumendid(ArrayList<NoppeDokument> dokumendid){
        adapter.bind(dokumendid);
    }


}
