/*
 * Shows one inventory document row, lets the user count it by typing or scanning, and saves the
 * counted quantity to the server. newInstance puts the document ID, row ID and address into the
 * arguments, onCreate copies them into the model, and onCreateView starts the row request. When
 * the row arrives, its goods ID is published as a fragment result, the row is shown, and its units
 * are loaded. Scans arrive through EventBus only between onStart and onStop. A save builds a new
 * row from the view fields, may ask for a tare weight, sends the row, and then either closes the
 * screen or reloads the row at the saved address.
 */
package ee.jalbenia.laomees.inventeerimine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.common.Seadistused;
import ee.jalbenia.laomees.controls.LaoObjektiValikDialog;
import ee.jalbenia.laomees.controls.TaaraKaaluDialog;
import ee.jalbenia.laomees.data.Aadress;
import ee.jalbenia.laomees.data.InventuuriDokumendiRida;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaubaudchik;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InventuuriKaupFragment extends BaseFragment implements InventuuriKaupView.InventuuriKaupViewListener {
	public static final String PARAM_DOKID = "dokid";
	public static final String PARAM_REAID = "reaid";
    public static final String PARAM_AADRESS = "aadress";
	/**
	 * Cached copy of the setting that decides whether a successful save closes the screen. It is
	 * read in onCreate and read again whenever the menu item toggles it.
	 */
	private boolean salvestamineSulgeb;

    public static Fragment newInstance(InventuuriKaupModel model) {
        InventuuriKaupFragment fragment = new InventuuriKaupFragment();
        // The barcode is set on the field and not in the Bundle. When the fragment is recreated
        // from its arguments the field is null, so no base is preset.
        fragment.paramJoonkood = model.paramJoonkood;
        // lisame parameetrid selle fragmenti argumentidesse
		Bundle bundle = new Bundle();
		bundle.putString(PARAM_DOKID, model.dokID);
		bundle.putString(PARAM_REAID, model.reaID);
        bundle.putString(PARAM_AADRESS, model.aadress);
		fragment.setArguments(bundle);

        return fragment;
    }

    InventuuriKaupModel model;

	InventuuriKaupView inventuuriKaupView;
	/**
	 * Each of the three server fields is replaced on every request, and the old listener is
	 * detached first so a late answer to an earlier request cannot reach the view.
	 */
	LaomeesServer ühikudServer;
	LaomeesServer ridaServer;
	LaomeesServer salvestaServer;

	private Joonkood paramJoonkood;

	public static final String RESULT_KAUP = "kaup";

	public InventuuriKaupFragment () {
	}

	@Override
	public void onCreate (Bundle savedState) {
		setHasOptionsMenu(true);

		// The model is rebuilt on every onCreate. Without arguments, dokID, reaID and aadress stay
		// null and the row request is sent with nulls.
		model = new InventuuriKaupModel();
		salvestamineSulgeb = Seadistused.getInventuuriSalvestamineSulgeb(getContext());

        Bundle arg = getArguments();
        if (arg != null) {
			model.dokID = arg.getString(InventuuriKaupFragment.PARAM_DOKID);
			model.reaID = arg.getString(InventuuriKaupFragment.PARAM_REAID);
            model.aadress = arg.getString(InventuuriKaupFragment.PARAM_AADRESS);
		}
		super.onCreate(savedState);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedState) {

		inventuuriKaupView = new InventuuriKaupView(inflater, container);

		LaoObjekt lõige = paramJoonkood != null ? paramJoonkood.getLaoObjekt(3) : null; 	// parameetriks antud joonkoodi alus

        // The request starts in every onCreateView, so returning from the back stack reloads the
        // row.
        getDokumendiRidaAsync(lõige);

        return inventuuriKaupView.getRootView();
	}

	@Override
	public void onStart () {
		super.onStart();
		// Registration here must pair with unregistration in onStop, because EventBus rejects a
		// second register of the same subscriber.
		EventBus.getDefault().register(this);
		inventuuriKaupView.setListener(this);
	}

	@Override
	public void onStop () {
		EventBus.getDefault().unregister(this);
		inventuuriKaupView.setListener(null);
        // Only the listeners are cleared, so answers that arrive after the stop do not touch the
        // view.
        if (ühikudServer != null) ühikudServer.setListener(null);
        if (salvestaServer != null) salvestaServer.setListener(null);
		if (ridaServer != null) ridaServer.setListener(null);
		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu (@NonNull Menu menu, @NonNull MenuInflater inflater) {
		// Relies on the menu already containing this item, because findItem returns null
		// otherwise.
		menu.findItem(R.id.action_salvestamine_sulgeb).setVisible(true);
		menu.findItem(R.id.action_salvestamine_sulgeb).setChecked(Seadistused.getInventuuriSalvestamineSulgeb(getContext()));
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected (@NonNull MenuItem item) {
		if (item.getItemId() == R.id.action_salvestamine_sulgeb) {
			// Android does not toggle a checkable options item by itself. The new state is stored
			// and then read back, so the next save uses it.
			item.setChecked(!item.isChecked());
			Seadistused.setInventuuriSalvestamineSulgeb(item.isChecked(), getContext());
			salvestamineSulgeb = Seadistused.getInventuuriSalvestamineSulgeb(getContext());

			return true;
		}

        return super.onOptionsItemSelected(item);
	}

	// ---------------------- Joonkoodi skänn ----------------------------------------------------------------------------------------------------------

	/**
	 * Joonkoodi skänni sündmus
	 */
	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent (BusEvent event) {
		if (event.liik == BusEvent.SKÄNN)
			onSkänn((Joonkood) event.data);
	}

	// ---------------------- Serveri päringud ---------------------------------------------------------------------------------------------------------

	/**
	 * Serverist dokumendirea ja ühikute seadistamine
	 */
	private void getDokumendiRidaAsync (LaoObjekt alusObjekt) {
		if (ridaServer != null)
			ridaServer.setListener(null);
		ridaServer = getUusLaomeesServer();
		ridaServer.setListener(new LaomeesServer.LaomeesServerListener() {
			public void onResult (Object result) {
				inventuuriKaupView.lõpetaOotamine();
				ArrayList<InventuuriDokumendiRida> read = (ArrayList<InventuuriDokumendiRida>) result;
				// The base is set before setDokRida, which may then overwrite it with the level-3
				// object of paramJoonkood through uusJoonkoodiSkänn.
				model.alusObjekt = alusObjekt;
				if ( read != null) {
					for (InventuuriDokumendiRida rida : read) {
						// võtame kuvatavaks esimese sobiva aadressiga rea
						if (model.aadress == null || Aadress.equals(rida.aadress, model.aadress)) {
							model.setDokRida(rida, paramJoonkood);
							break;
						}
					}
				}
				setResult();
				inventuuriKaupView.kuvaRida(model);

				// Units are requested only after a row is chosen, because the request needs that
				// row's goods ID and row ID.
				if (model.dokRida != null)
					getÜhikudAsync(model);
			}

			public void onError (Exception ex) {
				inventuuriKaupView.lõpetaOotamine();
				exception(ex);
			}
		});
		inventuuriKaupView.alustaOotamist();
		ridaServer.getInventuuriDokumendiRead(model.dokID, null, null, model.reaID);
	}

	/**
	 * Serverist kauba ühikute laadimine
	 */
	private void getÜhikudAsync (InventuuriKaupModel model) {
		if (ühikudServer != null)
			ühikudServer.setListener(null);
		ühikudServer = getUusLaomeesServer();
		ühikudServer.setListener(new LaomeesServer.LaomeesServerListener() {
			public void onResult (Object result) {
				lõpetaOotamine(inventuuriKaupView.ühikuValik.spinnerÜhikud);
				// A result that is not a list is ignored, which leaves the unit spinner empty
				// after it was cleared before the request.
				if (result instanceof ArrayList) {
					model.kaubaÜhikud = (ArrayList) result;
					inventuuriKaupView.kuvaÜhikud();
				}

			}

			public void onError (Exception ex) {
				lõpetaOotamine(inventuuriKaupView.ühikuValik.spinnerÜhikud);
				exception(ex);
			}
		});
		alustaOotamist(inventuuriKaupView.ühikuValik.spinnerÜhikud);
		// Clears the shown units while loading, so the previous goods' units cannot be picked.
		inventuuriKaupView.ühikuValik.kuvaÜhikud(null, null);

		// loeme serverist kauba ühikud
		ühikudServer.getKaubaÜhikud(model.dokRida.kaubaID, model.dokID, model.dokRida.id);
	}

    /**
     * The key is this class's name, so a listener in the parent must register under the same name
     * to receive the goods ID.
     */
    private void setResult() {
        if (model.dokRida == null) {
            return;
        }

        Bundle result = new Bundle();
        result.putString(RESULT_KAUP, model.dokRida.kaubaID);
        getParentFragmentManager().setFragmentResult(this.getClass().getName(), result);
    }

    /**
	 * Rea salvestamine. Kaalutaara ühiku korral küsitakse enne salvestamist taara kaal.
	 * @param dokumendiRida salvestatav rida
	 */
	private void salvestaRida (InventuuriDokumendiRida dokumendiRida) {
		Kaubaudchik ühikuKaal = inventuuriKaupView.ühikuValik.getValitudÜhik();
		// The tare dialog opens only when the admin setting is on and the selected unit is a
		// weight-tare unit. Its callback overwrites kogusLoetud with the dialog result before
		// sending.
		if (Seaded.admin.inventuuri_taara_kaal && ühikuKaal != null && ühikuKaal.kasKaalutaaraÜhik()) {
			TaaraKaaluDialog dialog;
			dialog = new TaaraKaaluDialog(dokumendiRida.kogusLoetud, model.dokRida.kaubaID, "",
					model.alusObjekt != null? model.alusObjekt.ID :null,
					(result, modifitseeritudTaarakaal) -> {
						dokumendiRida.kogusLoetud = result;
						salvestaRidaAsync(dokumendiRida);
					});
			dialog.show(getChildFragmentManager(), "kaalutaara");
		}
		else
			salvestaRidaAsync(dokumendiRida);
	}

	private void salvestaRidaAsync (InventuuriDokumendiRida dokumendiRida) {
		if (salvestaServer != null)
			salvestaServer.setListener(null);
		salvestaServer = getUusLaomeesServer();
		salvestaServer.setListener(new LaomeesServer.LaomeesServerListener() {
			public void onResult (Object result) {
				peidaOotamiseAken();
				String teade = getString(R.string.salvestatud) + "\n" + getString(R.string.aadress) + ": " + dokumendiRida.aadress;
				teade += "\n" + getString(R.string.kogus) + ": " + Util.numberKogusFormat.format(dokumendiRida.kogusLoetud);
				toast(teade);

				// Remembers the saved address so the reload picks the row at that address. The
				// reload passes a null base, so alusObjekt is reset and then set again only from
				// paramJoonkood.
				model.aadress = dokumendiRida.aadress;
				if (salvestamineSulgeb)
					katkesta();
				else
                    getDokumendiRidaAsync(null);
			}

			public void onError (Exception ex) {
				peidaOotamiseAken();
				exception(ex);
			}
		});
		näitaOotamiseAkent();
		salvestaServer.salvestaInventeerimine(dokumendiRida, getContext());
	}

	// --------------------- InventuuriKaup ------------------------------------------------------------------------

    /**
     * PINniga skännimine
     * @param skänn skännitud joonkood
     * @return true, kui skänn käsitleti siin
     */
    public boolean onPreSkänn(Joonkood skänn) {
        // In PIN mode a scan adds to the quantity field instead of replacing it, using the weight
        // first and the count when the weight is 0. Example: the field holds 5 and the scan has
        // weight 0 and count 3, so the field becomes 8. It returns true whenever PIN mode is on
        // and a row is loaded, even after a warning.
        if (inventuuriKaupView.buttonPin.kasPin() && model.dokRida != null) {
            if (skänn.kasSamaKaup(model.dokRida.joonkood, model.dokRida.kaubaID)) {
                double kogus = skänn.getKaal();
                if (kogus == 0)
                    kogus = skänn.getKogus();
                if (kogus > 0) try {
                    double olemas = (inventuuriKaupView.editKogus.getText().toString().trim().length() > 0
                            ? Util.parseKogus(inventuuriKaupView.editKogus.getText().toString().trim()) : 0);
                    inventuuriKaupView.editKogus.setText(Util.numberKogusFormat.format(olemas + kogus));
                    toast(Util.numberKogusFormat.format(kogus));
                }
                catch (Exception ex) {
                    Util.hoiatusHeli();
                }
                else
                    Util.hoiatusHeli();
            }
            else {
                Util.hoiatusHeli();
                toast(getContext().getString(R.string.teade_erinevKaup));
            }
            return true;
        }
        return false;
    }


	public void onSkänn (Joonkood skännitudJoonkood) {
		if (skännitudJoonkood == null)
			return;
		// A scan of this same row only reloads the row, keeping the base from paramJoonkood.
		if (skännitudJoonkood.päringuVäärtused.reaID != null && skännitudJoonkood.päringuVäärtused.reaID.equals(model.reaID)) {
			// skänniti sama dokumendirida, laeme rea uuesti
            LaoObjekt lõige = paramJoonkood != null ? paramJoonkood.getLaoObjekt(3) : null;
			getDokumendiRidaAsync(lõige);
			return;
		}

		// The model records the scanned weight, count and base before any branch returns.
		model.uusJoonkoodiSkänn(skännitudJoonkood);

		// A quantity from the scale fills the field and stops; it sets no address and saves
		// nothing.
		if (skännitudJoonkood.kasKaaluAparaadiltSkännitudKogus()) {
			inventuuriKaupView.editKogus.setText(Util.numberKogusFormat.format(skännitudJoonkood.päringuVäärtused.kogus));
			return;
		}

		LaoObjekt lõige = skännitudJoonkood.getLaoObjekt(3);
		// When base entry is enabled, a scanned base only fills the base field, and the address
		// steps below are skipped.
		if (Seaded.admin.inventuuriAluseSisestus && lõige != null) {
			inventuuriKaupView.editAlus.setText(lõige.ID);
			return;
		}

		// The dialog passes the chosen value back into onSkänn, where it then takes the
		// single-address path.
		if (skännitudJoonkood.getLaoObjektid(2).size() > 1) {
			// joonkoodist leiti mitu laoaadressi, lastakse valida
			kuvaLaoaadressiValik(skännitudJoonkood);
			return;
		}

		LaoObjekt kaup = skännitudJoonkood.getLaoObjekt(1);
		// The quantity is set only when the level-1 ID equals the row's barcode. Weight wins over
		// count, and if neither is positive the field is left unchanged.
		if (kaup != null && model.dokRida != null && kaup.ID.equals(model.dokRida.joonkood) ) {
			if (skännitudJoonkood.getKaal() > 0)
				inventuuriKaupView.editKogus.setText(Util.numberKogusFormat.format(skännitudJoonkood.getKaal()));
			else if (skännitudJoonkood.getKogus() > 0)
				inventuuriKaupView.editKogus.setText(Util.numberKogusFormat.format(skännitudJoonkood.getKogus()));
		}

		LaoObjekt aadress = skännitudJoonkood.getLaoObjekt(2);
		if (aadress != null) {
			// A different address triggers a confirmation only when the user setting is on;
			// otherwise the address is shown directly. In both paths a save follows only if the
			// save button is enabled, and it uses the quantity set above.
			if (! aadress.ID.equalsIgnoreCase(inventuuriKaupView.getAadress())
                    && Seaded.kasutaja.inventuuriAadressiTuvastus) {
				Util.küsiKinnitust(getString(R.string.teade_uusAadress) + " " + aadress.ID + "?", getString(R.string.jah),
						new Util.LihtneDialogListener() {
					public void jah () {
						inventuuriKaupView.kuvaSkännitudAadress(skännitudJoonkood.getLaoObjekt(2));
						if (inventuuriKaupView.buttonSalvesta.isEnabled())
							salvesta();
					}
				});
			}
			else {
				inventuuriKaupView.kuvaSkännitudAadress(aadress);
				if (inventuuriKaupView.buttonSalvesta.isEnabled())
					salvesta();
			}
		}
	}

	private void kuvaLaoaadressiValik (Joonkood skännitudJoonkood) {
		LaoObjektiValikDialog dialog = new LaoObjektiValikDialog(skännitudJoonkood, 2);
		dialog.setItemLayout(Seaded.kasutaja.kasKaupmees() ? R.layout.item_laoobjekt_h : 0);
		dialog.setListener((value) -> onSkänn(value));
		dialog.show(getChildFragmentManager(), "laoobjektivalik");
	}

	@Override
	public void katkesta () {
		// Also used after a successful save when salvestamineSulgeb is set.
		getActivity().onBackPressed();
	}

	@Override
	public void salvesta () {
		// Without a loaded row or a selected unit, nothing is saved and the user is not told.
		if (model.dokRida == null)
			return;
		Kaubaudchik ühikuKaal = inventuuriKaupView.ühikuValik.getValitudÜhik();
		if (ühikuKaal == null)
			return;

		try {
			InventuuriDokumendiRida dokumendiRida = new InventuuriDokumendiRida();
			dokumendiRida.id = model.dokRida.id;
			dokumendiRida.aadress = inventuuriKaupView.getAadress();
			dokumendiRida.alusekood = inventuuriKaupView.editAlus.getText().toString().trim();
			// A parse error in the quantity is caught below and reported through exception().
			double kogus = Util.parseKogus(inventuuriKaupView.editKogus.getText().toString());
			// The typed quantity is converted to base units with the multiplier if one is entered,
			// otherwise with the unit's size. Example: 4 boxes of 12 gives 48. The new row carries
			// only the ID, address, base code and counted quantity.
			dokumendiRida.kogusLoetud = kogus * (inventuuriKaupView.kasKordajaSisestus() ?
					inventuuriKaupView.getKordaja() : ühikuKaal.kogus);

			salvestaRida(dokumendiRida);
		}
		catch (Exception ex) {
			exception(ex);
		}
	}

}
