/*
 * Runs the picking-unit workflow for one picking document. It opens NoppeAlusDialog and handles
 * its start, finish, switch and summary-print callbacks, then sends the start or finish of a unit
 * to the server through LaomeesServer. A finish either goes through a PakkeufcksuseDialog, where
 * the barcode and address are confirmed, or saves directly with print info chosen by user type. On
 * a server result the view model's active unit is updated, the options menu is refreshed, printing
 * may follow and the listener's valmis is called. The host should call onStop and route scans
 * through onPreSkänn.
 */
package ee.jalbenia.laomees.komplekteerimine;

import android.content.Context;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.controls.PrintDialog;
import ee.jalbenia.laomees.data.Alus;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.PrintInfo;
import ee.jalbenia.laomees.kliendieri.Bambona;

import java.util.ArrayList;
import java.util.Arrays;

public class NoppeAlusController
{
	NoppedokumentViewModel model;

	BaseFragment fragment;
	Context context;

	/**
	 * Called with valmis after a successful save or after the finishing dialog is cancelled; may
	 * be null, and every call site checks for that.
	 */
	NoppeAlusControllerListener listener;

	/**
	 * Set only on the finishing-dialog path; onPreSkänn reads it to forward scans into that
	 * dialog.
	 */
	PakkeufcksuseDialog pakkeüksuseDialog;

	/**
	 * Holds the latest save request. Each new save detaches the previous request's listener, so
	 * only the newest response reaches this controller.
	 */
	LaomeesServer pakkeüksusServer;


	public NoppeAlusController(NoppedokumentViewModel model, BaseFragment fragment)
	{
		this.model = model;
		this.fragment = fragment;
		context = fragment.getContext();
	}

	public NoppeAlusController(NoppedokumentViewModel model, BaseFragment fragment, NoppeAlusControllerListener listener)
	{
		this(model, fragment);

		this.listener = listener;
	}

	public void onStop()
	{
		// After this, a late response is dropped, so its waiting dialog is not hidden and valmis
		// is not called.
		if (pakkeüksusServer != null) pakkeüksusServer.setListener(null);
	}

	public void setListener(NoppeAlusControllerListener listener)
	{
		this.listener = listener;
	}

	public void kuvaAluseValik()
	{
		kuvaNoppeAlusDialog();
	}

	private void kuvaNoppeAlusDialog()
	{
		NoppeAlusDialog noppeAlusDialog = new NoppeAlusDialog(model,
			context.getString(R.string.pakkeüksus));

		noppeAlusDialog.setListener(new NoppeAlusDialog.NoppeAlusViewListener()
		{
			@Override
			public void alusta()
			{
				Util.küsiKinnitust(context.getString(R.string.uus) + " " + context.getString(R.string.pakkeüksus),
					context.getString(R.string.jah), () ->
				{
					// uus=true with no unit and no print info asks the server to open a new unit.
					salvestaPakkeüksusAsync(true, null, null);
					noppeAlusDialog.dismiss();
				});
			}

			@Override
			public void lõpeta(int kastid)
			{
				// Copies the barcode and address from the dialog's loaded list into the active
				// unit, matching IDs without regard to case.
				for (Alus alus : noppeAlusDialog.alused)
				{
					if (model.noppeAlus != null && model.noppeAlus.ID.equalsIgnoreCase(alus.ID))
					{
						model.noppeAlus.joonkood = alus.joonkood;
						model.noppeAlus.aadress = alus.aadress;
					}
				}
				// noppealuse kastide arv
				if (Seaded.admin.komplekteerimiselPakkeüksuseKastideArv && (Seaded.kasutaja.kasEstover() || Seaded.kasutaja.kasKaupmees() || Seaded.kasutaja.kasMobec()))
				{
					// For these users the box count entered in the dialog replaces the barcode as
					// plain text, so 3 becomes "3". For Estover the field holds the unit's barcode,
					// which is kept as written. The finish button is shown only while an active
					// unit exists.
					model.noppeAlus.joonkood = Seaded.kasutaja.kasEstover() ? noppeAlusDialog.editKastideArv.getText().toString() : kastid + "";
				}

				lõpetaPakkeüksusAsync();
				noppeAlusDialog.dismiss();
			}

			@Override
			public void vaheta(Alus noppeAlus)
			{
				model.noppeAlus = noppeAlus;
				fragment.invalidateOptionsMenu();
			}

			@Override
			public void printKoondleht(PrintInfo printInfo)
			{
				if (model.getDokument() != null) {
					new PrintDialog(model.getDokument().id, printInfo).show(fragment.getChildFragmentManager(), "printdialog");
				}
			}
		});

		noppeAlusDialog.show(fragment.getChildFragmentManager(), "noppealus");
	}

	/**
	 * Dereferences model.noppeAlus, so an active unit must exist; the dialog shows its finish
	 * button only in that case.
	 */
	public void lõpetaPakkeüksusAsync()
	{
		if (Seaded.admin.komplekteerimiselPakkeüksuseLõpetamiseAken)
		{
			pakkeüksuseDialog = new PakkeufcksuseDialog();

			pakkeüksuseDialog.Näita(new PakkeufcksuseDialog.PakkeufcksuseDialogListener()
			{
				@Override
				public void lõpeta(String joonkood, String aadress)
				{
					model.noppeAlus.joonkood = joonkood;
					model.noppeAlus.aadress = aadress;

					salvestaPakkeüksusAsync(false, model.noppeAlus, null);
				}

				@Override
				public void katkesta()
				{
					if (listener != null) listener.valmis();
				}
			}, model.noppeAlus.joonkood, model.noppeAlus.aadress, context);
		}
		else
		{
            // Stays null for other user types, so no printing follows the save.
            ArrayList<PrintInfo> list = null;
            if (Seaded.kasutaja.kasEstover()) {
                list = new ArrayList<>(Arrays.asList(model.getPakkeüksusePrintInfo(context.getString(R.string.pakkeüksus), context)));
            } else if (Seaded.kasutaja.kasBambona()) {
                list = Bambona.getPakkeüksusePrintObjektid(context);
            }
			salvestaPakkeüksusAsync(false, model.noppeAlus, list);
		}
	}

	private void salvestaPakkeüksusAsync(boolean uus, Alus alus, ArrayList<PrintInfo> printInfod)
	{
		if (pakkeüksusServer != null) pakkeüksusServer.setListener(null);

		pakkeüksusServer = fragment.getUusLaomeesServer();

		pakkeüksusServer.setListener(new LaomeesServer.LaomeesServerListener()
		{
			@Override
			public void onResult(Object tulemus)
			{
				fragment.peidaOotamiseAken();

				pakkeüksusMuutus((String)tulemus);

				if (printInfod != null && printInfod.size() > 0)
				{
				    // With exactly one entry that names a printer, the server already received it
				    // (see the single-entry rule below), so only a toast is shown. In any other
				    // case, such as two entries, a PrintDialog lets the user print them.
				    if (printInfod.size() <= 1 && printInfod.get(0).printerID != null && printInfod.get(0).printerID.length() != 0) {
                        fragment.toast(context.getString(R.string.printimiseleSaadetud));
                    } else if (model.getDokument() != null) {
                        new PrintDialog(model.getDokument().id, printInfod)
                                .show(fragment.getParentFragmentManager(), "printdialog");
                    }
				}

				if (listener != null) listener.valmis();
			}

			@Override
			public void onError(Exception error)
			{
				fragment.peidaOotamiseAken();

				fragment.exception(error);
			}
		});

		// Only a list of exactly one entry is passed to the server. For a list of two, null is
		// sent and the PrintDialog after the result handles both.
		PrintInfo printInfo = (printInfod != null && printInfod.size() == 1) ? printInfod.get(0) : null;

		// Without a loaded document no request is made, no waiting dialog is shown and valmis is
		// never called.
		if (model.getDokument() != null) {
			fragment.näitaOotamiseAkent();

			pakkeüksusServer.salvestaPakkeüksus(model.getDokument().id, uus, alus, printInfo);
		}
	}

	/**
	 * Returns true when the scan was consumed as the finishing dialog's barcode; the caller should
	 * then skip its own scan handling.
	 */
	public boolean onPreSkänn(Joonkood joonkood)
	{
		if (pakkeüksuseDialog != null && pakkeüksuseDialog.getDialog().isShowing())
		{
			pakkeüksuseDialog.setJoonkood(joonkood.tekst);

			return true;
		}

		return false;
	}

	/**
	 * The server result is passed to model.setNoppeAlus. The toast then says "started" or
	 * "finished" depending on whether an active unit exists afterwards.
	 */
	private void pakkeüksusMuutus(String noppeAlusID)
	{
		model.setNoppeAlus(noppeAlusID);

		fragment.toast(model.noppeAlus != null ?
			context.getString(R.string.teade_pakkeüksusAlustatud) : context.getString(R.string.teade_pakkeüksusLõpetatud));
		fragment.invalidateOptionsMenu();
	}

	/**
	 * Refreshes the active-unit display of an open NoppeAlusDialog; does nothing when none is
	 * visible.
	 */
	public void setNoppeAlus()
	{
		NoppeAlusDialog noppeAlusDialog = (NoppeAlusDialog)Util.findVisibleFragment(fragment.getChildFragmentManager(),
				NoppeAlusDialog.TAG);

	    if (noppeAlusDialog != null) noppeAlusDialog.kuvaAlus();
	}

	public interface NoppeAlusControllerListener
	{
		public void valmis();
	}
}
