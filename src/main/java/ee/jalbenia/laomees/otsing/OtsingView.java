/*
 * Builds the search screen: a text field with a search button, a barcode panel, a RecyclerView of
 * LaoObjekt cards, and a WebView that shows dashboard HTML while the list is empty. Enter or a
 * button click sends the trimmed text to OtsingViewListener.otsi, and card actions from the
 * adapter are passed on through laoObjektiTegevus. The owner sends results back through
 * kuvaJoonkood, kuvaObjektid and bindTöölaud. The search button is enabled only when the trimmed
 * text has at least 3 characters.
 */
package ee.jalbenia.laomees.otsing;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseViewMVC;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;

import java.util.ArrayList;

public class OtsingView extends BaseViewMVC implements LaoObjekt.TegevusListener
{
    Context                     context;
    OtsingViewListener          listener;
    LaoObjektAdapter            adapter;
    ViewGroup                   viewJoonkood;
    EditText                    editOtsing;
    WebView                     webView;

    // Widgets
    RecyclerView                cardList;
    ImageButton                 buttonOtsi;
    TextView                    textJoonkood;

    public interface OtsingViewListener
    {
        void otsi(String tekst);
        void laoObjektiTegevus(LaoObjekt objekt, int tegevus);
    }

    public OtsingView(LayoutInflater inflater, ViewGroup parent)
    {
        rootView = inflater.inflate(R.layout.view_otsing, parent, false);
        // context is set before findviews because the layout manager built there needs it.
        // findviews must run before init, which uses the widgets.
        context  = inflater.getContext();
        findviews(rootView);
        init();
    }

    private void init()
    {
        // The adapter starts empty and gets this view as its TegevusListener, so card actions
        // arrive in onLaoObjektiTegevus.
        adapter = new LaoObjektAdapter(new ArrayList<>(), this);
        cardList.setAdapter(adapter);

        editOtsing.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The button state is recomputed after every edit, including setText("") calls
                // made from code.
                kuvaOtsinguNupp();
            }
        });

        editOtsing.setOnKeyListener((v, keyCode, event) ->
        {
            // Only key-up Enter is handled, and it is consumed even when the button is disabled.
            // Key-down events and all other keys pass through.
            if (event.getAction()== KeyEvent.ACTION_UP && keyCode== KeyEvent.KEYCODE_ENTER)
            {
                if (buttonOtsi.isEnabled())
                    buttonOtsi.performClick();
                return true;
            }
            return false;
        });

        buttonOtsi.setOnClickListener(v ->
        {
            // The barcode panel and the cards are cleared before the listener is asked to search.
            kuvaJoonkood(null);
            if (listener!=null)
                listener.otsi(getOtsing());
        });
        kuvaOtsinguNupp();

        viewJoonkood.setVisibility(View.GONE);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setSupportZoom(false);
        webView.setInitialScale(100);
        webView.getSettings().setDefaultFontSize(Util.getWebViewTekstiSuurus(context));
        webView.setVisibility(View.INVISIBLE);
    }

    public String getOtsing()
    {
        return editOtsing.getText().toString().trim();
    }

    private void kuvaOtsinguNupp()
    {
        // For example, "  ab " trims to "ab", which has length 2, so the button is disabled and
        // grey. "abc" enables it and colours it accent1.
        buttonOtsi.setEnabled(editOtsing.getText().toString().trim().length()>=3);
        int color = buttonOtsi.isEnabled() ? context.getResources().getColor(R.color.accent1) : context.getResources().getColor(android.R.color.secondary_text_dark);
        buttonOtsi.setColorFilter(color);
    }

    private void findviews(View v)
    {
        buttonOtsi          = v.findViewById(R.id.buttonOtsi);
        editOtsing          = v.findViewById(R.id.editOtsing);
        webView             = v.findViewById(R.id.webView);
        textJoonkood        = v.findViewById(R.id.textJoonkood);
        viewJoonkood        = v.findViewById(R.id.viewJoonkood);
        cardList            = v.findViewById(R.id.cardList);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        cardList.setLayoutManager(llm);
    }

    public void setListener(OtsingViewListener listener)
    {
        this.listener = listener;
    }

    public void kuvaJoonkood(Joonkood joonkood)
    {
        // A barcode empties the search field. A null argument leaves the typed text as it is.
        if (joonkood!=null)
            editOtsing.setText("");
        viewJoonkood.setVisibility(joonkood!=null ? View.VISIBLE : View.GONE);
        textJoonkood.setText(joonkood!=null ? joonkood.tekst : "");
        // The liik-15 lookup is used only to test presence. When it finds an object,
        // eemaldaLiigiObjektid(15) runs before the barcode's objektid are shown.
        LaoObjekt o = (joonkood!=null) ? joonkood.getLaoObjekt(15) : null;
        if (o!=null)
        {
            joonkood.eemaldaLiigiObjektid(15);
        }
        // A null barcode shows an empty list, which hides the cards and reveals the web view.
        kuvaObjektid((joonkood!=null) ? joonkood.objektid : new ArrayList<LaoObjekt>());
    }

    public void kuvaObjektid(ArrayList<LaoObjekt> objektid)
    {
        Util.peidaKlaviatuur(editOtsing.getWindowToken(), context);
        adapter.setObjektid(objektid);
        // An empty list makes the web view visible even when no HTML has been loaded into it.
        webView.setVisibility(objektid.size()>0 ? View.GONE : View.VISIBLE);
    }

    public void bindTöölaud(String html)
    {
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        // After 200 ms the web view is revealed only if no cards are shown and the HTML is
        // non-empty. This check never hides the web view.
        webView.postDelayed(()->
        {
            if (adapter.getItemCount()==0 && html!=null && html.length()>0)
                webView.setVisibility(View.VISIBLE);
        }, 200);
    }

    // adapterView
    @Override
    public void onLaoObjektiTegevus(LaoObjekt objekt, int tegevus)
    {
        if (listener!=null)
            listener.laoObjektiTegevus(objekt, tegevus);
    }

    public boolean onBackPressed()
    {
        // When any cards, typed text or barcode text are present, all are cleared and true marks
        // Back as consumed. Otherwise it returns false so that Back is handled elsewhere.
        if (adapter.getItemCount()>0 || getOtsing().length()>0 || textJoonkood.getText().length()>0)
        {
            kuvaJoonkood(null);
            editOtsing.setText("");
            return true;
        }
        return false;
    }
}
