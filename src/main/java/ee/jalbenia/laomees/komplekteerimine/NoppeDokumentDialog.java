/*
 * Shows one picking document and lets the user enter a comment, a label choice, a box label count
 * and a printer. Each of the three buttons copies these inputs into the document, closes the
 * dialog and sends the listener a fixed status value. onStart asks the server for the document
 * again to show its HTML info and, when kasSalome is true, also loads printers. onStop detaches
 * both server listeners. The two-argument constructor must have supplied the document, because the
 * display and save code read it without a null check.
 */
package ee.jalbenia.laomees.komplekteerimine;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseDialogFragment;
import ee.jalbenia.laomees.controls.PrinteriValik;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.NoppeDokument;

import java.util.ArrayList;

public class NoppeDokumentDialog extends BaseDialogFragment {

	public interface NoppeDokumentDialogListener {
		void salvesta(int olek);
	}

	public static final String TAG = "noppedokumentdialog";

	TextView textKlient;
	TextView textDokInfo;
	TextView textLisainfo;
	TextView textHtmlInfo;

	EditText editKommentaar;
	EditText editKastideKleepsud;
	CheckBox checkAluseKleeps;
	View inputKastid;
	PrinteriValik printeriValik;

	Button buttonVälja;
	Button buttonOotele;
	Button buttonValmis;

	NoppeDokument dokument;
	/**
	 * Enables or disables the finish button in kuva.
	 */
	boolean kasSaabLõpetada;

	LaomeesServer dokumentServer;
	LaomeesServer printeridServer;

	NoppeDokumentDialogListener listener;



	public NoppeDokumentDialog() {
	}

	/**
	 * The no-argument constructor leaves dokument null, which the display code would dereference.
	 */
	public NoppeDokumentDialog(NoppeDokument dokument, boolean kasSaabLõpetada) {
		this.dokument = dokument;
		this.kasSaabLõpetada = kasSaabLõpetada;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_noppedokument, container);
		findViews(view);
		getDialog().setTitle(R.string.teade_midaDokumendigaTeha);

		// salvesta runs before dismiss and the listener call, so the listener sees the document
		// with the entered values; the value passed is 1, 2 or 9 depending on the button.
		buttonVälja.setOnClickListener(v -> {
			salvesta();
			dismiss();
			if (listener!=null)
				listener.salvesta(1);
		});
		buttonOotele.setOnClickListener(v -> {
			salvesta();
			dismiss();
			if (listener!=null)
				listener.salvesta(2);
		});
		buttonValmis.setOnClickListener(v -> {
			salvesta();
			dismiss();
			if (listener!=null)
				listener.salvesta(9);
		});

		kuva();
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Requests are started again on every start; each async method replaces its previous
		// server object first.
		getDokumentAsync();
		// Salome kasutajale küsime ka printerid
		if (Seaded.kasutaja.kasSalome())
			getPrinteridAsync();
	}

	@Override
	public void onStop() {
		// Clearing the listeners means results that arrive after the dialog stops do not touch its
		// views.
		if (dokumentServer!=null) dokumentServer.setListener(null);
		if (printeridServer!=null) printeridServer.setListener(null);
		super.onStop();
	}

	private void findViews(View view) {
		textKlient = view.findViewById(R.id.textKlient);
		textDokInfo = view.findViewById(R.id.textDokInfo);
		textLisainfo = view.findViewById(R.id.textLisainfo);
		textHtmlInfo = view.findViewById(R.id.textHtmlInfo);
		editKommentaar = view.findViewById(R.id.editKommentaar);
		editKastideKleepsud = view.findViewById(R.id.editKastideKleepsud);
		checkAluseKleeps = view.findViewById(R.id.checkAluseKleeps);
		printeriValik = view.findViewById(R.id.printeriValik);
		inputKastid = view.findViewById(R.id.inputKastid);
		buttonVälja = view.findViewById(R.id.buttonVälja);
		buttonOotele = view.findViewById(R.id.buttonOotele);
		buttonValmis = view.findViewById(R.id.buttonValmis);
	}

	private void salvesta() {
		dokument.kommentaar = editKommentaar.getText().toString().trim();
		dokument.aluseKleeps = checkAluseKleeps.isChecked();
		// The box label count is taken from the text through Util.parseInt.
		dokument.kastideKleepsud = Util.parseInt(editKastideKleepsud.getText().toString());
		LaoObjekt printer = printeriValik.getValitudPrinter();
		// With no printer selected the document gets an empty printer ID.
		dokument.printer = printer!=null ? printer.ID : "";
	}

	public void setListener(NoppeDokumentDialogListener listener) {
		this.listener = listener;
	}

	private void kuva() {
		textKlient.setText(dokument.klient);
		textDokInfo.setText(Html.fromHtml(dokument.dokumendiInfo));
		textLisainfo.setText(Html.fromHtml(dokument.lisainfo));
		editKommentaar.setText(dokument.kommentaar);
		// Admin settings decide whether the label checkbox and the box count input are shown;
		// kasSalome also changes the checkbox text and shows the printer picker.
		checkAluseKleeps.setVisibility(Seaded.admin.komplekteerimiseLõpetamiselAluseKleeps ? View.VISIBLE : View.GONE);
		checkAluseKleeps.setText(getString(Seaded.kasutaja.kasSalome() ? R.string.kastiKleeps : R.string.aluseKleeps));
		inputKastid.setVisibility(Seaded.admin.komplekteerimiseLõpetamiselKastideKleepsud ? View.VISIBLE : View.GONE);
		printeriValik.setVisibility(Seaded.kasutaja.kasSalome() ? View.VISIBLE : View.GONE);
		buttonValmis.setEnabled(kasSaabLõpetada);
		// Waiting is allowed only while olek is at most 2, so olek 3 disables the button.
		buttonOotele.setEnabled(dokument.olek<=2);
	}



	// asünkroonne serveripäringute alustamine

	// küsime dokumendi kohta LaomeesServerist veel infot: dokumendi infot HTML formaadis
	// asünkroonselt
	private void getDokumentAsync() {
		// The old server's listener is removed before it is replaced, so a reply to an earlier
		// request cannot overwrite newer data.
		if (dokumentServer!=null) dokumentServer.setListener(null);
		dokumentServer = getUusLaomeesServer();
		dokumentServer.setListener(new LaomeesServer.LaomeesServerListener() {
			@Override public void onResult(Object result) {
				// Only the first returned document is used; a null or empty result clears the HTML
				// info and lisainfo, and a found document's lisainfo replaces the value shown by
				// kuva.
				ArrayList<NoppeDokument> dokumendid = (ArrayList<NoppeDokument>) result;
				NoppeDokument dok = null;
				if (dokumendid!=null && dokumendid.size()>0) {
					dok = dokumendid.get(0);
				}
				textHtmlInfo.setText(dok != null ? Html.fromHtml(dok.htmlInfo) : "");
				textLisainfo.setText(dok != null ? Html.fromHtml(dok.lisainfo) : "");
			}
			@Override public void onError(Exception e) {
				exception(e);
			}
		});
		// The server is queried by this document's id.
		dokumentServer.getNoppeDokumendid(-1, null, dokument.id);
	}


	// küsime võimalikke printereid
	// asünkroonselt
	private void getPrinteridAsync() {
		if (printeridServer!=null) printeridServer.setListener(null);
		printeridServer = getUusLaomeesServer();
		printeridServer.setListener(new LaomeesServer.LaomeesServerListener() {
			@Override public void onResult(Object result) {
				// The waiting state is ended on both success and error, so the picker never stays
				// busy.
				printeriValik.lõpetaOotamine();
				printeriValik.bindPrinterid((ArrayList) result);
			}
			@Override public void onError(Exception e) {
				printeriValik.lõpetaOotamine();
				exception(e);
			}
		});
		// Waiting starts before the request, so it is already set when any result comes back.
		printeriValik.alustaOotamist();
		printeridServer.getPrinterid();
	}

}
