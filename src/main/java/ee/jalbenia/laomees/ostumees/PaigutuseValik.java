/*
 * A compound view around a Spinner of Paigutus entries. kuvaPaigutused stores the full list, keeps
 * the entries that pass the address filter, fills PaigutusAdapter and then picks a default entry;
 * setAadressiFilter filters the stored list again. A batch code given to setEelvalitudPartii is
 * matched by its typed batch number against partiiInfo, then by its type-8 stock object's ID
 * against partiiID. Each selection the user makes reaches the PaigutusValitudListener.
 */
package ee.jalbenia.laomees.ostumees;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.LaomeesTheme;
import ee.jalbenia.laomees.data.Aadress;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.Paigutus;

import java.util.ArrayList;

public class PaigutuseValik extends RelativeLayout implements AdapterView.OnItemSelectedListener
{
	public interface PaigutusValitudListener
	{
		void onPaigutusValitud(Paigutus paigutus);
	}

	public Spinner spinnerPaigutused;
	PaigutusAdapter adapter;
	/**
	 * The full unfiltered list is kept so the filter can change without fetching the entries
	 * again.
	 */
	private ArrayList<Paigutus> paigutused;
	private PaigutusValitudListener listener;
	/**
	 * The preselection is remembered so that every refill of the adapter tries it again.
	 */
	private Joonkood eelvalitudPartiiJoonkood=null;

	public PaigutuseValik(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v=inflater.inflate(R.layout.view_paigutusevalik,this);
		spinnerPaigutused=v.findViewById(R.id.spinnerPaigutused);
		spinnerPaigutused.setOnItemSelectedListener(this);
		
		adapter=new PaigutusAdapter(getContext());
		spinnerPaigutused.setAdapter(adapter);
	}

	public void setListener(PaigutusValitudListener listener)
	{
		this.listener=listener;
	}

	public void kuvaPaigutused(ArrayList<Paigutus> paigutused, String aadressFilter)
	{
		this.paigutused=paigutused;
		// A null list becomes an empty one, so both filtering and later refiltering work.
		if (this.paigutused==null) this.paigutused=new ArrayList<>();

		ArrayList<Paigutus> tulemus=new ArrayList<>();
		for(Paigutus p:this.paigutused)
		{
			// A null filter keeps everything, and entries for which puudub() is true pass any
			// filter. Example: entries at addresses A1 and A2 plus one puudub entry, with filter
			// A1, leave two entries.
			if (aadressFilter==null || Aadress.equals(p.aadress,aadressFilter)	|| p.puudub())
			{
				tulemus.add(p);
			}
		}
		adapter.clear();
		adapter.addAll(tulemus);
		adapter.notifyDataSetChanged();
		// kahe valiku korral valitakse teine
		if (tulemus.size()==2)
			spinnerPaigutused.setSelection(1, false);
		else valiEelvalitudPartii();
	}

	public void setAadressiFilter(String aadressFilter)
	{
		// Filters the stored full list, so narrowing and then widening the filter brings entries
		// back. Called before kuvaPaigutused, it shows an empty list.
		kuvaPaigutused(this.paigutused, aadressFilter);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// The listener gets the item itself rather than its position and is skipped when nothing
		// is selected.
		Paigutus paigutus=(Paigutus) parent.getSelectedItem();
		if (listener!=null && paigutus!=null)
			listener.onPaigutusValitud(paigutus);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		// NOP
	}

	public void setEelvalitudPartii(Joonkood joonkood)
	{
		this.eelvalitudPartiiJoonkood=joonkood;
		valiEelvalitudPartii();
	}

	// vali partii numbri või partii ID järgi
	private void valiEelvalitudPartii()
	{
		if (eelvalitudPartiiJoonkood==null) return;

		PaigutusAdapter a= (PaigutusAdapter) spinnerPaigutused.getAdapter();
		// kui käsitsi sisestatud partii 
		if (eelvalitudPartiiJoonkood.partiiNr!=null && eelvalitudPartiiJoonkood.partiiNr.trim().length()>0)
		{
			// The trimmed number is compared with each entry's partiiInfo, and the first match
			// wins.
			for (int i = 0; i < a.getCount(); i++)
			{
				Paigutus p = a.getItem(i);
				if (Util.equals(p.partiiInfo,eelvalitudPartiiJoonkood.partiiNr.trim()))
				{
					spinnerPaigutused.setSelection(a.getPosition(p), false);
					return;
				}
			}
		}
		// Reached when there is no typed number or none matched; if the ID does not match either,
		// the current selection is left as it is.
		LaoObjekt partiiLO=eelvalitudPartiiJoonkood.getLaoObjekt(8);
		if (partiiLO!=null)
		{
			for (int i = 0; i < a.getCount(); i++)
			{
				Paigutus p = a.getItem(i);
				if (Util.equals(p.partiiID,partiiLO.ID))
				{
					spinnerPaigutused.setSelection(a.getPosition(p), false);
					return;
				}
			}
		}
	}

	public class PaigutusAdapter extends ArrayAdapter<Paigutus>
	{
		public PaigutusAdapter(Context context)
		{
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return getCustomView(position, convertView, parent, false);
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			return getCustomView(position, convertView, parent, true);
		}
		
		public View getCustomView(int position, View convertView, ViewGroup parent, boolean listis)
		{
			View v=convertView;
			if (v == null)
			{
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.item_paigutusvalik, null);
			}

			Paigutus p=getItem(position);
			if (p != null)
			{
				View alumine=v.findViewById(R.id.viewAlumine);
				// The lower part of the row is hidden for entries where puudub() is true.
				alumine.setVisibility(p.puudub()?View.GONE:View.VISIBLE);
				
				TextView tvPartiiInfo=v.findViewById(R.id.textPartiiInfo);
				if (tvPartiiInfo!=null)
				{
					// partiiInfo and kirjeldus are rendered as HTML.
					tvPartiiInfo.setText(Html.fromHtml(p.partiiInfo));
					if (p.puudub())
						tvPartiiInfo.setTypeface(null, Typeface.ITALIC);
					else LaomeesTheme.setText1(tvPartiiInfo);
				}
				TextView tvKirjeldus=v.findViewById(R.id.textKirjeldus);
				if (p.kirjeldus.length()>0)
				{
					tvKirjeldus.setText(Html.fromHtml(p.kirjeldus));
					tvKirjeldus.setVisibility(View.VISIBLE);
				}
				else tvKirjeldus.setVisibility(View.GONE);

				TextView tvAadress=v.findViewById(R.id.textAadress);
				tvAadress.setText(p.aadress);

				TextView tvParimEnne=v.findViewById(R.id.textParimEnne);
				tvParimEnne.setText(p.aegumisKpv);
				// The expiry row is shown only when aegumisKpv is non-empty.
				v.findViewById(R.id.viewParimEnne).setVisibility(p.aegumisKpv.length()>0?View.VISIBLE:View.GONE);

				TextView tvHetkeseis=v.findViewById(R.id.textHetkeseis);
				tvHetkeseis.setText(Util.numberKogusFormat.format(p.kogus));
				View laoSeis=v.findViewById(R.id.viewLaoseis);
				// Stock levels appear only in the drop-down rows, not in the closed spinner.
				laoSeis.setVisibility(listis?View.VISIBLE:View.GONE);
				
				// The value 0 is a transparent colour, so an empty värv, or one Color.parseColor
				// rejects, leaves the row background transparent.
				int värv=0;
				if (p.värv.length()>0)
					try	{värv=Color.parseColor(p.värv);} catch (Exception e) {}
				v.findViewById(R.id.viewTaust).setBackgroundColor(värv);
			}
			return v;
		}
	}
}
