/*
 * Runs the shopping basket screen: it builds an OstumeesView whose two tabs share one Ostukorv,
 * listens on the EventBus between onStart and onStop, and turns each scanned Joonkood into a
 * catalogue lookup. A scan carrying several type-1 stock objects first opens a picker, and the
 * picker's choice re-enters onSkänn. A scan with one such object starts getKaupAsync, whose reply
 * is posted back as an OSTUKORVI_KAUP event carrying an OstukorviKaupViewModel. Each request
 * replaces the previous LaomeesServer after detaching its listener, and onStop detaches both
 * listeners.
 */
package ee.jalbenia.laomees.ostumees;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.controls.LaoObjektiValikDialog;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaup;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Ostukorv;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OstumeesFragment extends BaseFragment 
{
	OstumeesView 		 ostumeesView;
	/**
	 * Server for the latest catalogue lookup, kept so onStop can detach its listener and close the
	 * wait window it opened.
	 */
	LaomeesServer        kataloogiKaubadServer;
	LaomeesServer		 ostuPõhjusedServer;
	Ostukorv			 ostukorv;

	public OstumeesFragment()
	{
		// The no-argument constructor starts with an empty basket.
		this.ostukorv=new Ostukorv();
	}

	public OstumeesFragment(Ostukorv kaubad)
	{
		// offline ja OstumeesActivity annavad null: siis alustatakse tühja korviga
		this.ostukorv=kaubad!=null ? kaubad : new Ostukorv();
	}

	public static Fragment newInstance(Ostukorv kaubad)
	{
		OstumeesFragment fragment = new OstumeesFragment(kaubad);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The static group list in KaubagrupidDialog is emptied each time this fragment is
		// created, so entries left by an earlier instance are not carried over.
		KaubagrupidDialog.kaubagrupid.clear();
	}

	// inflate the layout
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		// The child fragment manager and this fragment's lifecycle make the tab pages children of
		// this fragment.
		ostumeesView = new OstumeesView(inflater, container, getChildFragmentManager(),getLifecycle(), ostukorv);
		// Purchase reasons are fetched again with each new view, and the result goes into a static
		// field shared with OstuPuf5hjuseValik.
		getOstuPõhjusedAsync();
		return ostumeesView.getRootView();
	}

	@Override
	public void onStart()
	{
		super.onStart(); 
		// Registering in onStart and unregistering in onStop keeps the pair balanced; EventBus
		// rejects a second registration of the same subscriber.
		EventBus.getDefault().register(this);
		invalidateOptionsMenu();
	}

	@Override
	public void onStop() 
	{
		EventBus.getDefault().unregister(this);
		// Detaching the listeners keeps replies that arrive after the fragment stopped from
		// reaching the view; the wait window is closed only if a catalogue lookup was ever
		// started, since only that path opens it.
		if (ostuPõhjusedServer!=null) ostuPõhjusedServer.setListener(null);
		if (kataloogiKaubadServer!=null) { kataloogiKaubadServer.setListener(null); peidaOotamiseAken(); }
		super.onStop();
	}

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(BusEvent event) 
	{
		super.onMessageEvent(event);
		// skannitud kood
		if (event.liik==BusEvent.SKÄNN)
		{
			onSkänn((Joonkood) event.data);
		}
		// kaup ostukorvi
		if (event.liik==BusEvent.OSTUKORVI_KAUP)
		{
			// kuvaKaup posts this same event, so the fragment also receives its own post and
			// switches to the basket tab for it as well.
			ostumeesView.kuvaOstukorviTab();
		}
	}

	public void onSkänn(final Joonkood skanniKood)
	{
		if(skanniKood==null) return;

		// kui on mitu erineva id-ga laoobjekti, siis küsi neist ühte
		if (skanniKood.getLaoObjektid(1).size()>1)
		{
			// The picker's choice is passed to onSkänn again and goes through the same checks.
			LaoObjektiValikDialog dialog = new LaoObjektiValikDialog(skanniKood, 1);
			dialog.setListener(kood -> onSkänn(kood));
			dialog.show(getChildFragmentManager(), "laoobjektivalik");
			return;
		}

		// kui tekstikood vähemalt kaupa sisaldab
		if (skanniKood.getLaoObjekt(1)!=null) 
		{
			// loeme ostukorvi kuulumise järgi ette kaupa
			getKaupAsync(skanniKood);
			return;
		}

		// Reached when the code holds no type-1 stock object at all.
		teade(getString(R.string.teade_tundmatuKaup));
	}

	// loe ostupõhjused
	private void getOstuPõhjusedAsync()
	{
		if (ostuPõhjusedServer!=null) ostuPõhjusedServer.setListener(null);
		ostuPõhjusedServer=getUusLaomeesServer();
		ostuPõhjusedServer.setListener(new LaomeesServer.LaomeesServerListener()
		{
			@SuppressWarnings("unchecked")
			@Override
			public void onResult(Object result)
			{
				// A reply that is not an ArrayList is ignored, and the earlier list stays in
				// place.
				if (result instanceof ArrayList)
				{
					// The static field makes the latest list visible to every OstuPuf5hjuseValik,
					// across fragment instances.
					OstuPuf5hjuseValik.ostuPõhjused=(ArrayList) result;
				}
			}

			@Override
			public void onError(Exception e)
			{
				exception(e);
			}
		});
		ostuPõhjusedServer.getOstuPõhjused();
	}


	// loe kauba info (laoseis jne)
	private void getKaupAsync(final Joonkood joonkood)
	{
		if (kataloogiKaubadServer!=null) kataloogiKaubadServer.setListener(null);
		kataloogiKaubadServer=getUusLaomeesServer();
		kataloogiKaubadServer.setListener(new LaomeesServer.LaomeesServerListener()
		{
			@SuppressWarnings("unchecked")
			@Override
			public void onResult(Object result)
			{
				// The wait window closes before the reply is checked, so an empty or non-list
				// reply still closes it and then shows nothing.
				peidaOotamiseAken();

				if (result instanceof ArrayList)
				{
					// skanditud koodiga sobiv vastus leitud
					ArrayList<Kaup> kaubad=(ArrayList<Kaup>)result;
					if (kaubad.size()>0)
					{
						// The first item is the default when no ID matches. Example: the reply
						// holds items with IDs 5 and 7; a scanned type-1 object with ID 7 selects
						// the second item, while ID 9 keeps the first.
						Kaup leitudKaup=kaubad.get(0);

						// leiame õige kauba, mis vastab skannitud joonkoodile
						LaoObjekt skanniKoodIlm=joonkood.getLaoObjekt(1);
						for (Kaup k:(ArrayList<Kaup>)result)
						{
							if (skanniKoodIlm!=null && k.id.equals(skanniKoodIlm.ID))
							{
								leitudKaup=k;
								break;
							}
						}
						kuvaKaup(leitudKaup, joonkood);
						return;
					}
				}
			}

			@Override
			public void onError(Exception e)
			{
				peidaOotamiseAken();
				exception(e);
			}
		});

		// The window opens before the request is sent, so a reply delivered during the call still
		// finds it open to close.
		näitaOotamiseAkent();
		// The type-1 object is not null here because onSkänn, the only caller, checked it first.
		kataloogiKaubadServer.getKataloogiKaubad(joonkood.getLaoObjekt(1).joonkood, 
				null, null, ostukorv);
	}

	public void kuvaKaup(Kaup kaup, Joonkood joonkood)
	{
		// The basket tab is selected before the item is posted to the bus.
		ostumeesView.kuvaOstukorviTab();
		EventBus.getDefault().post(new BusEvent(BusEvent.OSTUKORVI_KAUP,
				new OstukorviKaupViewModel(ostukorv, kaup, joonkood)));
	}
}
