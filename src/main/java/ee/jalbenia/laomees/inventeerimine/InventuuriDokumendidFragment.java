/*
 * Shows the list of inventory documents in a RecyclerView and reloads it from the server. onStart
 * registers on EventBus and loads the list, an UUENDA event reloads it again, and onStop
 * unregisters and detaches the server listener. Each load detaches the previous LaomeesServer's
 * listener, replaces the server, shows the wait state and on success binds the list into the
 * adapter. Tapping a row posts a BusEvent carrying that document to subscribers elsewhere.
 */
package ee.jalbenia.laomees.inventeerimine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.data.InventuuriDokument;
import ee.jalbenia.laomees.data.LaomeesServer;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InventuuriDokumendidFragment extends BaseFragment
{
	RecyclerView listDokumendid;
	private LaomeesServer dokumendidServer;
	private InventuuriDokumentAdapter adapter;

	public static Fragment newInstance()
	{
		return new InventuuriDokumendidFragment();
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * The adapter is created here, and onStart runs after this method, so the first load always
	 * finds the adapter ready to bind.
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_inventuuri_dokumendid, container, false);

		listDokumendid = view.findViewById(R.id.listDokumendid);

		adapter = new InventuuriDokumentAdapter();
		listDokumendid.setAdapter(adapter);

		listDokumendid.setLayoutManager(new LinearLayoutManager(getContext()));
		listDokumendid.addItemDecoration(
				new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

		return view;
	}

	/**
	 * Registration here pairs with unregistration in onStop, so events arrive only while the
	 * fragment is started.
	 */
	@Override public void onStart()
	{
		super.onStart();
		EventBus.getDefault().register(this);

		uuenda();
	}

	/**
	 * Detaching the listener means a reply that arrives after stop no longer touches the views or
	 * reports errors.
	 */
	@Override public void onStop()
	{
		EventBus.getDefault().unregister(this);
		if(dokumendidServer != null)
			dokumendidServer.setListener(null);
		super.onStop();
	}

	/**
	 * Event kinds other than UUENDA are ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN) @Override public void onMessageEvent(BusEvent viga)
	{
		if(viga.liik == BusEvent.UUENDA)
			uuenda();
	}

	/**
	 * The old server's listener is cleared first, so if an earlier request answers late its result
	 * is dropped and cannot overwrite the newer list.
	 */
	public void uuenda()
	{
		if(dokumendidServer != null)
			dokumendidServer.setListener(null);
		dokumendidServer = getUusLaomeesServer();
		dokumendidServer.setListener(new LaomeesServer.LaomeesServerListener()
		{
			@Override public void onResult(Object result)
			{
				// Waiting ends before the result is checked, so the wait state also clears when
				// the result is null.
				lõpetaOotamine(listDokumendid);

				// Casting null is allowed, and a null result leaves the list that is already shown
				// in place.
				ArrayList<InventuuriDokument> dokumendid = (ArrayList<InventuuriDokument>)result;
				if(result != null)
					kuvaDokumendid(dokumendid);
			}

			@Override public void onError(Exception viga)
			{
				// Errors also end the waiting state before they are passed to exception.
				lõpetaOotamine(listDokumendid);

				exception(viga);
			}
		});
		alustaOotamist(listDokumendid);
		dokumendidServer.getInventuuriDokumendid();
	}

	private void kuvaDokumendid(ArrayList<InventuuriDokument> dokumendid)
	{
		adapter.bind(dokumendid);
	}

// --Viewholder ------------------------------------------

	public class InventuuriDokumentAdapter extends BaseRecyclerAdapter<InventuuriDokument, InventuuriDokumentAdapter.ViewHolder>
	{
		@Override public InventuuriDokumentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inventuuri_dokument, parent, false);
			return new InventuuriDokumentAdapter.ViewHolder(view);
		}

		public class ViewHolder extends BaseViewHolder<InventuuriDokument>
		{
			TextView nimetus, kommentaar;

			InventuuriDokument dok;

			public ViewHolder(View itemView)
			{
				super(itemView);

				nimetus = itemView.findViewById(R.id.textNimetus);
				kommentaar = itemView.findViewById(R.id.textKommentaar);

				// The handler reads dok when the click happens, so it posts whichever document
				// bind stored last; the event kind depends on Seaded.admin.inventuur2.
				itemView.setOnClickListener(vaade -> {
					EventBus.getDefault().post(new BusEvent((Seaded.admin.inventuur2) ? 47 : 7, dok));
				});
			}

			/**
			 * A null document blanks both texts; the name goes through Util.fromHtml, while the
			 * kommentaar is shown as plain text.
			 */
			@Override public void bind(InventuuriDokument dok)
			{
				this.dok = dok;
				nimetus.setText(dok != null ? Util.fromHtml(dok.nimetus) : "");
				kommentaar.setText(dok != null ? dok.kommentaar : "");
			}
		}
	}
}
