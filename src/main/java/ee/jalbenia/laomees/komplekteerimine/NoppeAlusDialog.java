/*
 * Dialog that lists a picking document's units and shows the active one. It lets the user start,
 * finish or switch units and mark units for a summary-sheet print. onCreateView inflates the
 * layout and applies user-type settings. Each onStart attaches the adapter listener and calls
 * kuva, which wires the buttons, shows the active unit, reloads the list from the server and
 * updates the summary button. Loaded data also refreshes the active unit's info and barcode in the
 * shared view model. User actions go to NoppeAlusViewListener, and onStop detaches the server and
 * adapter listeners so late responses are dropped.
 */
package ee.jalbenia.laomees.komplekteerimine;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import ee.jalbenia.laomees.Olekud;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseDialogFragment;
import ee.jalbenia.laomees.controls.PrinteriValik;
import ee.jalbenia.laomees.data.Alus;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.PrintInfo;

import java.util.ArrayList;

public class NoppeAlusDialog extends BaseDialogFragment implements NoppeAlusAdapter.NoppeAlusAdapterListener
{
	public static final String TAG = "noppealus";

	NoppedokumentViewModel noppedokumentViewModel;
	String pealkiri;
	
	NoppeAlusViewListener listener;

	/**
	 * Starts empty so that scan marking and marked-unit lookups work before the first load
	 * finishes.
	 */
	ArrayList<Alus> alused = new ArrayList<>();
	NoppeAlusAdapter adapter;

	/**
	 * Each holds its latest request; a new request detaches the old request's listener first.
	 */
	LaomeesServer alusedServer, printeridServer;

	View view, viewKastid;
	TextView textAlus;
	EditText editKastideArv;
	ImageButton buttonPrint;
	PrinteriValik printeriValik;
	Button buttonAlusta;
	Button buttonLõpeta;
	Button buttonKoondleht;
	RecyclerView listAlused;

	/**
	 * Android needs a public no-argument constructor to recreate a fragment. When it is used, the
	 * view model and title stay null and kuvaAlus hides the unit section.
	 */
	public NoppeAlusDialog()
	{
		super();
	}

	public NoppeAlusDialog(NoppedokumentViewModel noppedokumentViewModel, String pealkiri)
	{
		this.noppedokumentViewModel = noppedokumentViewModel;
		this.pealkiri = pealkiri;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.view_noppealus, container);

		getDialog().setTitle(pealkiri);

		findViews(view);

		// For these users the field counts labels rather than boxes. The cast assumes inputKastid
		// is a TextInputLayout.
		if (Seaded.kasutaja.kasKaupmees() || Seaded.kasutaja.kasMobec()) {
			TextInputLayout textInputLayout = (TextInputLayout) viewKastid;
			textInputLayout.setHint(getResources().getString(R.string.kleepsudeArv));
		}

		printeriValik.setVisibility(View.GONE);
		// For Estover, printers are loaded and the last printer used for "pakkeüksus" is
		// preselected. Every printer choice re-evaluates the finish button, because finishing
		// needs a chosen printer.
		if (Seaded.kasutaja.kasEstover())
		{
			getPrinteridAsync();

			PrintInfo printInfo = new PrintInfo();
			printInfo.objektID = "pakkeüksus";
			printeriValik.setValitudPrinter(Olekud.getViimatiKasutatudPrinter(printInfo, getContext()));

			printeriValik.setListener(objekt -> { kuvaLõpetamiseNupp(); });
		}

		listAlused.setLayoutManager(new LinearLayoutManager(getContext()));
		listAlused.addItemDecoration(new DividerItemDecoration(getContext(), RecyclerView.VERTICAL));

		adapter = new NoppeAlusAdapter();
		listAlused.setAdapter(adapter);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Attached here and cleared in onStop, so adapter callbacks arrive only while the dialog
		// is started.
		adapter.setListener(this);

		// kuva runs on every start, so the unit list is reloaded each time the dialog returns.
		kuva();
	}

	@Override
	public void onStop()
	{
		if (alusedServer != null) alusedServer.setListener(null);
		if (printeridServer != null) printeridServer.setListener(null);

		adapter.setListener(null);

		super.onStop();
	}

	private void findViews(View view)
	{
		textAlus = view.findViewById(R.id.textAlus);
		editKastideArv = view.findViewById(R.id.editKastideArv);
		viewKastid = view.findViewById(R.id.inputKastid);
		buttonPrint = view.findViewById(R.id.buttonPrinter);
		buttonAlusta = view.findViewById(R.id.buttonAlusta);
		buttonLõpeta = view.findViewById(R.id.buttonLõpeta);
		printeriValik = view.findViewById(R.id.printeriValik);
		listAlused = view.findViewById(R.id.listAlused);
		buttonKoondleht = view.findViewById(R.id.buttonKoondleht);
	}

	/**
	 * Called from kuva on every start; setOnClickListener replaces earlier handlers, so clicks are
	 * not handled twice.
	 */
	private void setEvents()
	{
		buttonPrint.setOnClickListener(view ->
		{
			printeriValik.setVisibility(printeriValik.getVisibility() == View.VISIBLE ?
					View.GONE : View.VISIBLE);
		});

		buttonAlusta.setOnClickListener(view ->
		{
			if (listener != null) listener.alusta();
		});
		buttonLõpeta.setOnClickListener(view ->
		{
			if (listener == null) return;

			if (Seaded.kasutaja.kasEstover())
			{
				// Stores the chosen printer under "pakkeüksus", which onCreateView reads back as
				// the default next time.
				Olekud.setViimatiKasutatudPrinter(printeriValik.getValitudPrinter(),
						"pakkeüksus", getContext());
			}

			// The text is parsed as an int. For Estover the field holds a barcode, and the
			// controller reads the raw text instead of this number.
			listener.lõpeta(Util.parseInt(editKastideArv.getText().toString()));
		});
		buttonKoondleht.setOnClickListener(view -> { printKoondleht(); });
	}
	
	public void kuva()
	{
		setEvents();
		kuvaAlus();
		getAlusedAsync();
		kuvaKoondlehePrintNupp();
	}

	public void kuvaAlus()
	{
		Alus alus = (noppedokumentViewModel != null) ? noppedokumentViewModel.noppeAlus : null;

		// ID and info are rendered as HTML; without an active unit the "puudub" string is shown.
		textAlus.setText((alus != null) ? Html.fromHtml(alus.ID + " " + alus.info) :
				getResources().getString(R.string.puudub));

		buttonPrint.setVisibility((alus != null && Seaded.kasutaja.kasEstover()) ? View.VISIBLE : View.GONE);
		viewKastid.setVisibility((alus != null && Seaded.admin.komplekteerimiselPakkeüksuseKastideArv) ?
				View.VISIBLE : View.GONE);

		kuvaVaikimisiKastideArv(alus);
		kuvaLõpetamiseNupp();

		// Without a view model the whole unit section and the switching label are hidden.
		view.findViewById(R.id.viewAlus).setVisibility((noppedokumentViewModel != null) ?
				View.VISIBLE : View.GONE);
		view.findViewById(R.id.labelAluseVahetamine).setVisibility((noppedokumentViewModel == null) ?
				View.GONE : View.VISIBLE);
	}

	/**
	 * Fills the count field with a default. For Estover it is the active unit's barcode, or empty
	 * when there is no unit; for Kaupmees or Mobec it is "1"; for others it is empty.
	 */
	private void kuvaVaikimisiKastideArv(Alus alus)
	{
		if (Seaded.admin.komplekteerimiselPakkeüksuseKastideArv)
		{
			if (Seaded.kasutaja.kasEstover())
			{
				String joonkood = "";
				if (alus != null)
				{
					joonkood = alus.joonkood;
				}
				editKastideArv.setText(joonkood);
			}
			else if (Seaded.kasutaja.kasKaupmees() || Seaded.kasutaja.kasMobec())
			{
				editKastideArv.setText("1");
			}
			else
			{
				editKastideArv.setText("");
			}

			// Selection is posted to the view's queue so it runs after the new text is in place.
			// Typing then replaces the default.
			if (editKastideArv.isFocused())
			{
				editKastideArv.post(() ->
				{
					editKastideArv.selectAll();
				});
			}
		}
	}

	private void kuvaLõpetamiseNupp()
	{
		// Visible only while an active unit exists; for Estover it is also disabled until a
		// printer is chosen.
		buttonLõpeta.setVisibility(noppedokumentViewModel != null && noppedokumentViewModel.noppeAlus != null ?
				View.VISIBLE : View.GONE);

		if (Seaded.kasutaja.kasEstover())
		{
			buttonLõpeta.setEnabled(printeriValik.getValitudPrinter() != null);
		}
	}

	private void kuvaKoondlehePrintNupp()
	{
		buttonKoondleht.setVisibility(Seaded.kasutaja.kasEstover() ? View.VISIBLE : View.GONE);
		// Enabled only while at least one unit is marked.
		buttonKoondleht.setEnabled(getMärgitudAlused().size() > 0);
	}

	private void printKoondleht()
	{
		if (alused == null || alused.size() == 0) return;

		ArrayList<Alus> märgitudAlused = getMärgitudAlused();

		// Joins the marked IDs with commas, for example "A1,A2". When nothing is marked the string
		// stays empty and nothing is sent.
		String idString = "";
		for (int i = 0; i < märgitudAlused.size(); i++)
		{
			if (idString.length() > 0) idString += ",";
			idString += märgitudAlused.get(i).ID;
		}

		if (idString.length() > 0)
		{
			PrintInfo printInfo = new PrintInfo();

			printInfo.objektID = "koondleht";
			printInfo.andmed = idString;
			printInfo.nimetus = getResources().getString(R.string.trükiKoondleht);

			if (listener != null) listener.printKoondleht(printInfo);
		}
	}

	private ArrayList<Alus> getMärgitudAlused()
	{
		ArrayList<Alus> list = new ArrayList<>();

		if (alused != null)
		{
			for (int i = 0; i < alused.size(); i++)
			{
				if (alused.get(i).märgitud) list.add(alused.get(i));
			}
		}

		return list;
	}

	private void getAlusedAsync()
	{
		if (alusedServer != null) alusedServer.setListener(null);

		alusedServer = getUusLaomeesServer();

		alusedServer.setListener(new LaomeesServer.LaomeesServerListener()
		{
			@Override
			public void onResult(Object tulemus)
			{
				Util.lõpetaOotamine(listAlused);

				// The result is assumed to be a list of Alus; any other type fails at the cast.
				ArrayList<Alus> alused = (ArrayList<Alus>)tulemus;
				kuvaAlused(alused);
			}

			@Override
			public void onError(Exception error)
			{
				Util.lõpetaOotamine(listAlused);

				exception(error);
			}
		});

		Util.alustaOotamist(listAlused);

		alusedServer.getNoppeDokumendiAlused(
				(noppedokumentViewModel != null) ? noppedokumentViewModel.dokID : null);
	}

	private void getPrinteridAsync()
	{
		if (printeridServer != null) printeridServer.setListener(null);

		printeridServer = getUusLaomeesServer();

		printeridServer.setListener(new LaomeesServer.LaomeesServerListener()
		{
			@Override
			public void onResult(Object tulemus)
			{
				printeriValik.lõpetaOotamine();

				printeriValik.bindPrinterid((ArrayList)tulemus);
			}

			@Override
			public void onError(Exception error)
			{
				printeriValik.lõpetaOotamine();

				exception(error);
			}
		});

		printeriValik.alustaOotamist();

		printeridServer.getPrinterid();
	}

	private void kuvaAlused(ArrayList<Alus> aluseList)
	{
		alused = aluseList;
		// A null result is treated as an empty list so later loops and bind work.
		if (alused == null) alused = new ArrayList<>();

		// Copies fresh info and barcode into the active unit by exact, case-sensitive ID match and
		// redraws it. The first match stops the loop.
		if (noppedokumentViewModel != null && noppedokumentViewModel.noppeAlus != null)
		{
			for (Alus alus : alused)
			{
				if (noppedokumentViewModel.noppeAlus.ID.equals(alus.ID))
				{
					noppedokumentViewModel.noppeAlus.info = alus.info;
					noppedokumentViewModel.noppeAlus.joonkood = alus.joonkood;

					kuvaAlus();
					break;
				}
			}
		}

		adapter.bind(alused);
	}

	/**
	 * Marks the first unit matching a scan. With an SSCC it compares to the unit's barcode;
	 * otherwise it compares getLaoObjekt(4)'s info to the unit ID. Returns false when nothing
	 * matches, and marks are never cleared here.
	 */
	public boolean märgistaAlus(Joonkood joonkood)
	{
		Alus alus = null;

		LaoObjekt laoobjekt = joonkood.getLaoObjekt(4);

		for (Alus a : alused)
		{
			if ((joonkood.SSCC != null) ? joonkood.SSCC.equals(a.joonkood) :
					(laoobjekt != null && laoobjekt.info.equals(a.ID)))
			{
				alus = a;
				break;
			}
		}

		if (alus != null)
		{
			alus.märgitud = true;

			((NoppeAlusAdapter)listAlused.getAdapter()).notifyDataSetChanged();

			kuvaKoondlehePrintNupp();

			return true;
		}

		return false;
	}

	public void setListener(NoppeAlusViewListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void alusMärgitud()
	{
		kuvaKoondlehePrintNupp();
	}

	@Override
	public void aluseSisu(Alus alus)
	{
		new NoppeAluseSisuDialog(alus).show(getChildFragmentManager(), "noppealusesisu");
	}

	public interface NoppeAlusViewListener
	{
		void alusta();
		void lõpeta(int kastideArv);
		void vaheta(Alus alus);
		void printKoondleht(PrintInfo printObject);
	}

	@Override
	public void alusValitud(Alus alus)
	{
		// Switching happens only when there is a view model. After confirmation the listener sets
		// the new active unit and the display is redrawn.
		if (noppedokumentViewModel != null)
		{
			Util.küsiKinnitust(getResources().getString(R.string.teade_pakkeüksuseVahetamine)
					+ "\r\n\r\n" + alus.ID + " " + alus.info,
				getResources().getString(R.string.jah), () ->
			{
				if (listener != null) listener.vaheta(alus);

				kuvaAlus();
			});
		}
	}
}
