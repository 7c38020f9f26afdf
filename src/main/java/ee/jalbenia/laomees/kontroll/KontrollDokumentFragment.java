/*
 * Shows the rows of one inspection document and lets the user mark, edit, photograph and attach
 * problems to them, saving each change to the server and then reloading the rows. The fragment
 * builds a KontrollDokumentModel from its arguments, binds it to a KontrollDokumentView, and
 * implements the view's listener so that row actions come back here. Each request gets a fresh
 * LaomeesServer, and the previous server of the same kind has its listener cleared first, so only
 * the newest response of each kind updates the model. EventBus registration and listeners are
 * attached in onStart and removed in onStop. A scan either marks matching rows or sets a row
 * filter, depending on Seaded.kontrollSkännFiltreerib.
 */
package ee.jalbenia.laomees.kontroll;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.controls.TextDialog;
import ee.jalbenia.laomees.data.Dokument;
import ee.jalbenia.laomees.data.Foto;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.KontrollRida;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Probleem;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KontrollDokumentFragment extends BaseFragment implements KontrollDokumentView.DokumentViewListener {
    /**
     * The view gets this same instance in bind, so a filter cleared from the view's chip is also
     * seen here.
     */
    KontrollDokumentModel model = new KontrollDokumentModel();
    KontrollDokumentView dokumentView;
    LaomeesServer sisuServer;
    LaomeesServer probleemidServer;
    LaomeesServer salvestaRidaServer;
    LaomeesServer lõpetaDokumentServer;

    /**
     * Set once the user has chosen to leave, so that onBackPressed returns false and the back
     * press goes through instead of asking again.
     */
    boolean valmis = false;
    /**
     * Id of the row a photo was requested for. teeFoto sets it, and the next UUED_FOTOD event uses
     * it and then resets it to null.
     */
    String fotoReaID = null;

    private static final String PARAM_DOKID = "dokid";
    private static final String PARAM_KIRJELDUS = "kirjeldus";
    private static final String PARAM_LISAINFO = "lisainfo";

    // fragmendi isendi loomine koos parameetritega
    public static Fragment newInstance(Dokument dokument) {
        // Only the id, description and extra info are passed on. onCreate rebuilds a Dokument from
        // these three values, and any other fields keep their defaults.
        Fragment fragment = new KontrollDokumentFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_DOKID, dokument.id);
        args.putString(PARAM_KIRJELDUS, dokument.kirjeldus);
        args.putString(PARAM_LISAINFO, dokument.dokInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so that onCreateOptionsMenu is called and the filter toggle is shown.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        // Without arguments model.dokument stays null, and both loads then skip their server call.
        if (args != null) {
            model.dokument = new Dokument();
            model.dokument.id = args.getString(PARAM_DOKID);
            model.dokument.kirjeldus = args.getString(PARAM_KIRJELDUS);
            model.dokument.dokInfo = args.getString(PARAM_LISAINFO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view is built each time, but it is bound to the same model, so the rows and the
        // filter outlive a recreated view.
        dokumentView = new KontrollDokumentView(inflater, container);
        dokumentView.bind(model);
        return dokumentView.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with unregister in onStop, so bus events only reach this fragment while it is
        // started.
        EventBus.getDefault().register(this);

        dokumentView.setListener(this);

        // Both loads run on every start, so coming back to this screen refreshes the rows and the
        // problem list.
        getSisuAsync();
        getProbleemidAsync();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        dokumentView.setListener(null);

        // Clears the listener of each server that was created, so pending responses no longer call
        // into this fragment's callbacks after stop.
        if (sisuServer != null) {
            sisuServer.setListener(null);
        }
        if (probleemidServer != null) {
            probleemidServer.setListener(null);
        }
        if (salvestaRidaServer != null) {
            salvestaRidaServer.setListener(null);
        }
        if (lõpetaDokumentServer != null) {
            lõpetaDokumentServer.setListener(null);
        }


        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem menuItem;
        // The menu passed in must already contain action_kontroll_filtreerimine. Its check state
        // is synced from the global setting each time the menu is built.
        menuItem = menu.findItem(R.id.action_kontroll_filtreerimine);
        menuItem.setVisible(true);
        menuItem.setChecked(Seaded.kontrollSkännFiltreerib);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_kontroll_filtreerimine) {
            // Flips the check mark and stores the new state in Seaded, which onPreSkänn reads on
            // the next scan.
            item.setChecked(!item.isChecked());
            Seaded.kontrollSkännFiltreerib = item.isChecked();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    // EventBus sõnumite kuulamine
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusEvent event) {
        super.onMessageEvent(event);
        // UUENDA reloads only the rows. The problem list is loaded only in onStart.
        if (event.liik == BusEvent.UUENDA) {
            getSisuAsync();
        } else if (event.liik == BusEvent.UUED_FOTOD) {
            // Every received photo is tagged with the pending row id and posted again as
            // SAADA_FOTO. If no teeFoto came first, reaID is null.
            for (Foto foto : (ArrayList<Foto>) event.data) {
                foto.reaID = fotoReaID;
                EventBus.getDefault().post(new BusEvent(BusEvent.SAADA_FOTO, foto));
            }
            // Reset so that photos taken later are not attached to the same row.
            fotoReaID = null;
        } else if (event.liik == BusEvent.SKÄNN) {
            onSkänn((Joonkood) event.data);
        }
    }

    /**
     * Returns true only when at least one row matched the scanned code and a save was started. It
     * always returns false in filter mode and when nothing matched.
     */
    public boolean onPreSkänn(Joonkood joonkood) {
        // filtreerimise korral ridu siin ei märgistata
        if (Seaded.kontrollSkännFiltreerib) {
            return false;
        } else {
            // märgistame vastavad read ära
            ArrayList<KontrollRida> read = new ArrayList<>();

            // getRead applies the current filter, so only rows that are visible can be marked. For
            // example, with a filter set to one item, rows of other items are never marked.
            for (KontrollRida r : model.getRead()) {
                if (r.kasSisaldabJoonkoodi(joonkood.getOtsinguKood())) {
                    // The row is marked locally before the save. The reload after the save
                    // replaces it with the server's copy.
                    r.olek = true;
                    read.add(r);
                }
            }

            if (read.size() > 0) {
                // salvestame read
                salvestaReadAsync(read);
                return true;
            } else {
                return false;
            }
        }
    }

    public void onSkänn(Joonkood joonkood) {
        // A null code leaves the filter and the list unchanged.
        if (joonkood == null) return;

        // filtreerime
        model.filter = joonkood.getLaoObjekt(1);

        // Both are redrawn: the list for the new filter and the chip for its text and visibility.
        dokumentView.kuvaSisu();
        dokumentView.kuvaFilter();
    }

    private void getSisuAsync() {
        if (sisuServer != null) {
            sisuServer.setListener(null);
        }

        sisuServer = getUusLaomeesServer();
        sisuServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object tulemus) {
                // The busy indicator is ended before the list is redrawn. This happens on both
                // success and error.
                lõpetaOotamine(dokumentView.listRead);

                // A null result empties the row list, because setRead clears it first.
                model.setRead((ArrayList<KontrollRida>)tulemus);

                dokumentView.kuvaSisu();
            }

            @Override
            public void onError(Exception exception) {
                lõpetaOotamine(dokumentView.listRead);

                exception(exception);
            }
        });

        // Without a document the listener is set but no request is made and no busy indicator is
        // shown.
        if (model.dokument != null) {
            alustaOotamist(dokumentView.listRead);

            sisuServer.getKontrollDokumendiRead(model.dokument.id);
        }
    }

    private void getProbleemidAsync() {
        if (probleemidServer != null) {
            probleemidServer.setListener(null);
        }

        probleemidServer = getUusLaomeesServer();
        probleemidServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object tulemus) {
                // kuvaSisu redraws the rows, and getRead fills in their problem descriptions from
                // this new list.
                model.setProbleemid((ArrayList<Probleem>)tulemus);

                dokumentView.kuvaSisu();
            }

            @Override
            public void onError(Exception exception) {
                exception(exception);
            }
        });

        if (model.dokument != null) {
            probleemidServer.getKontrollProbleemid(model.dokument.id);
        }
    }

    // Ühe rea salvestamine
    @Override
    public void salvesta(KontrollRida rida) {
        // A single row is wrapped in a list so it goes through the same save-and-reload path as
        // scanned rows.
        ArrayList<KontrollRida> read = new ArrayList<>();
        read.add(rida);
        salvestaReadAsync(read);
    }

    @Override
    public void teeFoto(KontrollRida rida) {
        // The row id is stored before the camera is requested, because the photos arrive later as
        // a separate UUED_FOTOD event.
        fotoReaID = rida.id;
        EventBus.getDefault().post(new BusEvent(BusEvent.KAAMERA));
    }

    // praagi koguse sisestamine
    @Override
    public void kuvaPraagiSisestus(KontrollRida rida) {
        TextDialog textDialog = new TextDialog(getContext(), getString(R.string.praak));
        textDialog.setListener(sisestatud -> {
            try {
                // If parsing throws, praak keeps its old value, the error is shown and nothing is
                // saved.
                rida.praak = Util.parseKogus(sisestatud);
                salvesta(rida);
            } catch (Exception e) {
                exception(e);
            }
        });
        // Numeric keyboard that allows decimals and a sign.
        textDialog.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED );
        textDialog.näita();
    }

    @Override
    public void kuvaProbleemiValik(KontrollRida rida, ImageButton buttonProbleem) {
        // With no problems loaded, tapping the button does nothing.
        if (model.probleemid.size() == 0) return;

        PopupMenu popupMenu = new PopupMenu(getContext(), buttonProbleem);

        // menüü loomine
        for (Probleem probleem : model.probleemid) {
            // The problem's position in the list becomes the menu item id, and that same id is
            // used to find the item again and attach its click handler. A click stores the problem
            // id on the row and saves it.
            final int index =  model.probleemid.indexOf(probleem);
            popupMenu.getMenu().add(Menu.NONE, index, Menu.NONE, probleem.kirjeldus);
            popupMenu.getMenu().findItem(index).setOnMenuItemClickListener(
                    new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            rida.probleem = probleem.id;
                            salvesta(rida);
                            return true;
                        }
                    }
            );
        }

        popupMenu.show();
    }

    @Override
    public void editArv(KontrollRida rida) {
        TextDialog textDialog = new TextDialog(getContext(), rida.getLisainfo());
        textDialog.setListener(text -> {
            try {
                // Unlike praak, the text is stored as entered, without parsing.
                rida.väärtus = text;
                salvesta(rida);
            } catch (Exception e) {
                exception(e);
            }
        });
        textDialog.setPealkiri(rida.kirjeldus);
        textDialog.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED );
        textDialog.näita(rida.väärtus);
    }

    @Override
    public void editTekst(KontrollRida rida) {
        TextDialog textDialog = new TextDialog(getContext(), null);
        textDialog.setListener(text -> {
            try {
                rida.väärtus = text;
                salvesta(rida);
            } catch (Exception e) {
                exception(e);
            }
        });
        textDialog.setPealkiri(rida.kirjeldus);
        textDialog.näita(rida.väärtus);
    }

    /**
     * A failed save still reloads the rows, so local changes such as a scanned mark are replaced
     * by the server state. On success the busy indicator is not ended here: getSisuAsync is called
     * and its callback ends it.
     */
    private void salvestaReadAsync(ArrayList<KontrollRida> read) {
        if (salvestaRidaServer != null) {
            salvestaRidaServer.setListener(null);
        }

        salvestaRidaServer = getUusLaomeesServer();
        salvestaRidaServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object tulemus) {
                getSisuAsync();
            }

            @Override
            public void onError(Exception exception) {
                lõpetaOotamine(dokumentView.listRead);
                exception(exception);
                getSisuAsync();
            }
        });

        alustaOotamist(dokumentView.listRead);
        salvestaRidaServer.salvestaKontrollDokumendiRead(read);
    }

    public boolean onBackPressed() {
        // Returning false lets the caller handle the back press normally. Returning true means the
        // dialog took it.
        if (!isVisible() || valmis) {
            return false;
        } else {
            // "valmis" finishes the document on the server before leaving. "välja" leaves without
            // finishing it.
            Util.jahEiKüsimus(
                    getString(R.string.teade_midaDokumendigaTeha),
                    getString(R.string.valmis),
                    getString(R.string.välja),
                    new Util.JahEiDialogListener() {
                        @Override
                        public void jah() {
                            lõpetaDokumentAsync();
                        }

                        @Override
                        public void ei() {
                            dokumendistVäljumine();
                        }
                    });
            return true;
        }
    }

    private void dokumendistVäljumine() {
        // Must be set before calling the activity's back press again; otherwise onBackPressed
        // would show the dialog once more.
        valmis = true;
        getActivity().onBackPressed();
    }

    private void lõpetaDokumentAsync() {
        if (lõpetaDokumentServer != null) {
            lõpetaDokumentServer.setListener(null);
        }

        lõpetaDokumentServer = getUusLaomeesServer();
        lõpetaDokumentServer.setListener(new LaomeesServer.LaomeesServerListener() {
            @Override
            public void onResult(Object tulemus) {
                // The user leaves only on success. On error the dialog is hidden and the user
                // stays on the document.
                peidaOotamiseAken();
                dokumendistVäljumine();
            }

            @Override
            public void onError(Exception exception) {
                peidaOotamiseAken();
                exception(exception);
            }
        });

        // Without a document nothing is sent and no waiting dialog is shown.
        if (model.dokument != null) {
            näitaOotamiseAkent();

            lõpetaDokumentServer.lõpetaKontrollDokument(model.dokument.id);
        }
    }
}
