/*
 * ArrayAdapter that renders picking-document rows, showing each name as HTML and the picked
 * quantity formatted with Util.numberKogusFormat. It passes resource id 0 because getView inflates
 * item_noppealuse_sisu itself.
 */
package ee.jalbenia.laomees.komplekteerimine;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.data.NoppeDokumendiRida;

public class NoppeAluseSisuAdapter extends ArrayAdapter<NoppeDokumendiRida>
{
    public NoppeAluseSisuAdapter(Context context)
    {
    	super(context, 0);
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
		// A recycled row view is reused; inflation happens only when none is given.
		if (view == null)
		{
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.item_noppealuse_sisu, null);
        }

        NoppeDokumendiRida rida = getItem(position);

        // For a null item the reused view keeps the previous row's text.
        if (rida != null)
        {
			TextView textNimetus = view.findViewById(R.id.textNimetus);
			TextView textKogus = view.findViewById(R.id.textKogus);

            if (textNimetus != null) textNimetus.setText(Html.fromHtml(rida.nimetus));
			if (textKogus != null) textKogus.setText(Util.numberKogusFormat.format(rida.kogusKomplekteeritud));
		}

        return view;
    }
}
