/*
 * Runs the screen for placing one goods item at a target address, working from a PaigutusViewModel
 * that newInstance supplies and that every handler reads and writes. Creating the view binds the
 * model and starts independent server requests for units, a notice, the address's pallet options
 * and the goods record, and each reply writes back into the model and the view. Scans arrive on
 * the EventBus only between onStart and onStop and go to onSkänn, which fills the target address,
 * pallet or quantity. The view calls back through PaigutusViewListener to check an address, cancel
 * or save. A successful save closes the screen and posts PAIGUTUSKONTROLL with the batch and
 * address.
 */
package ee.jalbenia.laomees.paigutamine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.controls.LaoObjektiValikDialog;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.Kaup;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Paigutus;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PaigutusFragment extends BaseFragment implements PaigutusView.PaigutusViewListener {
    /**
     * Bundle key under which katkesta returns the placement order id as the fragment result.
     */
    public static final String RESULT_KORRALDUS = "paigutuskorraldus";

    PaigutusView paigutusView;
    /**
     * Shared state for all handlers; it must be set through newInstance before onCreateView runs.
     */
    PaigutusViewModel model;
    /**
     * Each server field holds the latest request of its kind, so its listener can be cleared when
     * a newer request replaces it or when the fragment stops.
     */
    LaomeesServer teavitusServer;
    LaomeesServer ühikudServer;
    LaomeesServer aadressServer;
    LaomeesServer salvestaServer;
    LaomeesServer alusedServer;
    LaomeesServer kaupServer;

    public static Fragment newInstance(PaigutusViewModel model) {
        PaigutusFragment fragment = new PaigutusFragment();
        fragment.model = model;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        paigutusView = new PaigutusView(inflater, container);
        paigutusView.bind(model);

        // Units are requested only when the model has none, so a model that already carries units
        // skips this request.
        if (model.kaubaÜhikud == null || model.kaubaÜhikud.isEmpty())
            getÜhikudAsync();
        if (Seaded.kasutaja.kasEstover()) getTeavitusAsync(model.paigutus);
        // This request also disables the place button when it is sent.
        if (model.kasAadressiAluseValik()) getAadressiAlusedAsync();

        // The goods lookup always runs, and its reply only sets model.aluseKaup.
        getKaupAsync();

        return paigutusView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so scans are handled only while
        // the fragment is started.
        EventBus.getDefault().register(this);
        paigutusView.setListener(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onMessageEvent(BusEvent event) {
        super.onMessageEvent(event);
        if (event.liik == BusEvent.SKÄNN) {
            onSkänn((Joonkood) event.data);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        paigutusView.setListener(null);
        // Clearing every outstanding listener keeps late replies from writing into a view that is
        // no longer shown.
        if (teavitusServer != null) teavitusServer.setListener(null);
        if (ühikudServer != null) ühikudServer.setListener(null);
        if (aadressServer != null) aadressServer.setListener(null);
        if (salvestaServer != null) salvestaServer.setListener(null);
        if (alusedServer != null) alusedServer.setListener(null);
        if (kaupServer != null) kaupServer.setListener(null);
        super.onStop();
    }

    /**
     * Clears the previous address request's listener before the empty check, so clearing the field
     * also silences a reply for the earlier address. For example, typing A1 and then emptying the
     * field drops A1's reply and sends nothing new. Errors are ignored.
     */
    private void aadressiKontrollAsync(final String aadress) {
        if (aadressServer != null) aadressServer.setListener(null);

        if (aadress == null || aadress.length() == 0) return;

        aadressServer = getUusLaomeesServer();
        aadressServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                ArrayList<Paigutus> paigutused = (ArrayList<Paigutus>) result;
                if (paigutused.size() > 0)
                    toast("aadressil " + aadress + " " + paigutused.size() + " kaupa");
            }

            @Override
            public void onError(Exception e) {
            }
        });
        // Only the address filter is passed; every other argument is null.
        aadressServer.getPaigutused(null, aadress, null, null,
                null, null);
    }

    /**
     * Returns false without acting when the pin button is not pinned. Otherwise it consumes the
     * scan and returns true. For the same goods it adds the barcode's weight, or its quantity when
     * the weight is zero, to the quantity field. For example, a field holding 2 and a weight of
     * 1.5 become 3.5, and 1.5 is toasted. A non-positive amount or an unparsable field gives a
     * warning sound. Different goods give the sound and a toast.
     */
    public boolean onPreSkänn(Joonkood joonkood) {
        if (!paigutusView.buttonPin.kasPin())
            return false;

        if (joonkood.kasSamaKaup(model.paigutus.joonkood, model.paigutus.kaubaID)) {
            double kaal = joonkood.getKaal();
            if (kaal == 0) kaal = joonkood.getKogus();
            if (kaal > 0) {
                try {
                    double praegune = 0;
                    // An empty field counts as 0, so the first scan sets the field to the scanned
                    // amount.
                    if (paigutusView.editKogus.getText().toString().trim().length() > 0)
                        praegune = Util.parseKogus(paigutusView.editKogus.getText().toString().trim());
                    paigutusView.editKogus.setText(Util.numberKogusFormat.format(praegune + kaal));
                    toast(Util.numberKogusFormat.format(kaal));
                } catch (Exception e) {
                    Util.hoiatusHeli();
                }
            } else
                Util.hoiatusHeli();
        } else {
            Util.hoiatusHeli();
            toast(getContext().getString(R.string.teade_erinevKaup));
        }

        return true;
    }

    /**
     * A null barcode only clears model.joonkood. A barcode with several level-2 objects opens a
     * chooser, and the chosen barcode re-enters this method. One level-2 object is taken as the
     * target address. Otherwise the barcode is checked for a pallet, a pallet code and a quantity
     * for the same goods.
     */
    public void onSkänn(Joonkood joonkood) {
        if (joonkood == null) {
            model.joonkood = null;
            return;
        }

        if (joonkood.getLaoObjektid(2).size() > 1) {  // kui on rohkem kui üks salvestusaadress, siis vali õige
            kuvaLaoaadressiValik(joonkood);
            return;
        }

        LaoObjekt sihtaadress = joonkood.getLaoObjekt(2);

        if (sihtaadress != null) {
            paigutusView.editSihtaadress.setText(sihtaadress.ID);

            if (Seaded.admin.paigutamisesSihtaadressiSkännSalvestab) {
                if (paigutusView.buttonPaiguta.isEnabled()) {
                    Paigutus paigutus = paigutusView.getSalvestusPaigutus();
                    salvestaPaigutus(paigutus);
                }
            }
            // Returns before model.joonkood is assigned, so a target address scan leaves the
            // previously stored barcode in the model.
            return;
        } else {
            LaoObjekt alus = joonkood.getLaoObjekt(3);
            if (alus != null) {
                // When a pallet choice is mandatory and the view accepts this pallet id, handling
                // stops. If valiAlus returns false, the scan is still checked for a pallet code
                // and a quantity.
                if (model.kasAluseValikKohustuslik())
                    if (paigutusView.valiAlus(alus.ID)) return;
            }

            if (model.getAlusekoodJoonkoodist(joonkood) != null) {
                model.alusekood = model.getAlusekoodJoonkoodist(joonkood);
                paigutusView.kuvaAluseView();
            }

            // Weight wins over quantity. For example, weight 0 and quantity 12 put 12 in the field
            // and switch the display to the base unit. Weight 3 puts 3 in the field and leaves the
            // unit unchanged.
            if (joonkood.kasSamaKaup(model.paigutus.joonkood, model.paigutus.kaubaID)) {
                if (joonkood.getKaal() > 0) {
                    paigutusView.editKogus.setText(Util.numberKogusFormat.format(joonkood.getKaal()));
                } else if (joonkood.getKogus() > 0) {
                    paigutusView.editKogus.setText(Util.numberKogusFormat.format(joonkood.getKogus()));
                    paigutusView.kuvaPõhiÜhik();
                }
            } else {
                // Other goods are reported unless address pallet choice is active and the barcode
                // carries a pallet code.
                if (!model.kasAadressiAluseValik() || model.getAlusekoodJoonkoodist(joonkood) == null)
                    teade(getContext().getString(R.string.teade_erinevKaup));
            }
        }

        this.model.joonkood = joonkood;
    }

    /**
     * Offers the barcode's level-2 objects. Kaupmees users get a dedicated row layout and everyone
     * else gets 0.
     */
    private void kuvaLaoaadressiValik(Joonkood joonkood) {
        LaoObjektiValikDialog dialog = new LaoObjektiValikDialog(joonkood, 2);
        dialog.setItemLayout(Seaded.kasutaja.kasKaupmees() ? R.layout.item_laoobjekt_h : 0);
        dialog.setListener(valitudJoonkood -> onSkänn(valitudJoonkood));
        dialog.show(getChildFragmentManager(), "laoobjektivalik");
    }

    /**
     * Empties and redraws the unit list before requesting, so the old units are not shown while
     * the new ones load. The reply replaces the list in the model.
     */
    private void getÜhikudAsync() {
        if (model.kaubaÜhikud != null) model.kaubaÜhikud.clear();
        paigutusView.kuvaValitudPaigutuseKaubaÜhikud();

        if (ühikudServer != null) ühikudServer.setListener(null);

        ühikudServer = getUusLaomeesServer();
        ühikudServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onResult(Object result) {
                model.kaubaÜhikud = (ArrayList) result;
                paigutusView.kuvaValitudPaigutuseKaubaÜhikud();
            }

            @Override
            public void onError(Exception e) {
                exception(e);
            }
        });
        ühikudServer.getKaubaÜhikud(model.paigutus.kaubaID);
    }

    /**
     * With a null placement this only cancels the previous notice request. Notice errors are
     * ignored.
     */
    private void getTeavitusAsync(final Paigutus paigutus) {
        if (teavitusServer != null) teavitusServer.setListener(null);

        if (paigutus == null) return;

        teavitusServer = getUusLaomeesServer();
        teavitusServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                paigutusView.kuvaTeavitus((String) result);
            }

            @Override
            public void onError(Exception e) {
            }
        });
        teavitusServer.getPaigutusTeavitus(paigutus.kaubaID, paigutus.aadress);
    }

    /**
     * Shows an empty pallet choice and disables the place button before sending. A reply goes
     * through model.setAlusteValik, and the view is bound from model.alusteValik. An error rebinds
     * an empty choice.
     */
    private void getAadressiAlusedAsync() {
        if (alusedServer != null) alusedServer.setListener(null);

        alusedServer = getUusLaomeesServer();
        alusedServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onResult(Object result) {
                model.setAlusteValik((ArrayList) result);
                paigutusView.bindAlusteValik(model.alusteValik);
            }

            @Override
            public void onError(Exception e) {
                paigutusView.bindAlusteValik(null);
                exception(e);
            }
        });
        paigutusView.bindAlusteValik(null);
        paigutusView.buttonPaiguta.setEnabled(false);
        alusedServer.getAadressiAlusteValik(model.paigutus.aadress, model.paigutus.kaubaID, model.paigutus.partiiID);
    }

    /**
     * Only the first goods record's aluseKaup is kept. An empty or null reply, or an error, leaves
     * the model unchanged.
     */
    private void getKaupAsync() {
        if (kaupServer != null) kaupServer.setListener(null);

        kaupServer = getUusLaomeesServer();
        kaupServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onResult(Object result) {
                ArrayList<Kaup> ks = (ArrayList<Kaup>) result;
                if (ks != null && ks.size() > 0) {
                    model.aluseKaup = ks.get(0).aluseKaup;
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
        kaupServer.getKaubad(model.paigutus.kaubaID, null);
    }

    /**
     * A waiting dialog is shown for the request and hidden on both outcomes. On success the screen
     * closes through katkesta, and the posted placement carries only the saved batch and address.
     */
    private void salvestaPaigutusAsync(final Paigutus paigutus) {
        if (salvestaServer != null) salvestaServer.setListener(null);

        salvestaServer = getUusLaomeesServer();
        salvestaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object result) {
                peidaOotamiseAken();
                katkesta();
                Paigutus uusPaigutus = new Paigutus();
                uusPaigutus.partiiID = paigutus.partiiID;
                uusPaigutus.aadress = paigutus.aadress;
                EventBus.getDefault().post(new BusEvent(BusEvent.PAIGUTUSKONTROLL, uusPaigutus));
            }

            @Override
            public void onError(Exception e) {
                peidaOotamiseAken();
                exception(e);
            }
        });
        näitaOotamiseAkent();
        salvestaServer.salvestaPaigutus(paigutus, getContext());
    }

    /////////////
    // kuulaja //
    /////////////

    @Override
    public void aadressiKontroll(String aadress) {
        aadressiKontrollAsync(aadress);
    }

    @Override
    public void katkesta() {
        // A result is returned only when a placement order exists, under this class's name as the
        // request key. The keyboard is then hidden and the screen is left in either case.
        if (model.paigutuskorraldus != null) {
            Bundle result = new Bundle();
            result.putString(RESULT_KORRALDUS, model.paigutuskorraldus.id);
            getParentFragmentManager().setFragmentResult(getClass().getName(), result);
        }
        Util.peidaKlaviatuur(paigutusView.getRootView().getWindowToken(), getActivity());
        getActivity().onBackPressed();
    }

    /**
     * Null is ignored. The pallet filter id and the order id are copied into the placement before
     * saving. When the target address differs from the order's, saving runs only through the
     * confirmation prompt's callback. Exceptions go to exception().
     */
    @Override
    public void salvestaPaigutus(final Paigutus paigutus) {
        if (paigutus == null) return;
        try {
            if (model.aluseFilter != null) paigutus.pakkeüksus = model.aluseFilter.ID;
            if (model.paigutuskorraldus != null) paigutus.paigutuskorraldusID = model.paigutuskorraldus.id;
            if (model.kasSihtAadressErinebKorraldusest(paigutus.sihtAadress)) {
                Util.küsiKinnitust(getContext(), getString(R.string.teade_erinevSihtAadress), () -> salvestaPaigutusAsync(paigutus));
            } else {
                salvestaPaigutusAsync(paigutus);
            }
        } catch (Exception e) {
            exception(e);
        }
    }
}
