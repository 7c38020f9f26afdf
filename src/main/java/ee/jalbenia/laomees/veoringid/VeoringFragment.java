/*
 * Shows one delivery round, chosen by an ID passed in the fragment arguments, and lets the user
 * edit it. It loads the round, its driver list and its shipments from LaomeesServer, shows them
 * through VeoringView, and sends back changes: driver, departure and arrival times, name, rada,
 * shipment marking and moves, and splitting. Each kind of request uses a fresh server object kept
 * in its own field, and the previous one's listener is detached first, so only the latest reply of
 * that kind reaches the screen. onStart hooks up the event bus and view callbacks and reloads
 * everything, and onStop undoes all of this. Saving the round reloads all three lists, and saving
 * shipments reloads only the shipments.
 */
package ee.jalbenia.laomees.veoringid;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.common.BaseFragment;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.controls.PrintDialog;
import ee.jalbenia.laomees.controls.TextDialog;
import ee.jalbenia.laomees.data.Dokument;
import ee.jalbenia.laomees.data.Joonkood;
import ee.jalbenia.laomees.data.LaoObjekt;
import ee.jalbenia.laomees.data.LaomeesServer;
import ee.jalbenia.laomees.data.Veoring;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VeoringFragment extends BaseFragment implements VeoringView.VeoringViewListener {
  VeoringView veoringView;     
  /**
   * The model is created with the fragment and shared with the view through bindModel. It holds
   * veoringID, the loaded veoring, the shipments and the barcode filter.
   */
  VeoringViewModel model = new VeoringViewModel();
  /**
   * Each server field holds the newest request of its kind. Creating a new request detaches the
   * old listener, so a late reply to an earlier call is ignored.
   */
  LaomeesServer autojuhidServer;
  LaomeesServer saadetisedServer;
  LaomeesServer veoringServer;
  LaomeesServer poolitamineServer;
  LaomeesServer saadetisteSalvestamineServer;
  LaomeesServer salvestaVeoringServer;

  private static final String PARAM_VEORING = "veoring";

  /**
   * The ID is stored in the arguments so that it survives fragment recreation, and onCreate reads
   * it back into the model.
   */
  public static Fragment newInstance(String veoringID) {
    Fragment fragment = new VeoringFragment();
    Bundle args = new Bundle();
    args.putString(PARAM_VEORING, veoringID);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {     
    setHasOptionsMenu(true);
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      // Without arguments, veoringID stays null.
      model.veoringID = args.getString(PARAM_VEORING);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A new view is built on each onCreateView, but the model is kept, so data loaded earlier can
    // be shown again right away.
    veoringView = new VeoringView(inflater, container);
    veoringView.bindModel(model);
    return veoringView.getRootView();
  }

  @Override
  public void onStart() {
    super.onStart();

    EventBus.getDefault().register(this);       //event bus 
    // The listener is set here and cleared in onStop, so view callbacks reach the fragment only
    // while it is started.
    veoringView.setListener(this);         
    // Reloads on every start, so coming back to this screen shows fresh server data.
    uuenda();
  }

  @Override
  public void onStop() {
    EventBus.getDefault().unregister(this);                                         //võtab eventibussi välja
    veoringView.setListener(null);
    // Detaching every server listener means replies that arrive after the stop no longer touch the
    // view or the model.
    if (veoringServer != null) veoringServer.setListener(null);                   //server katkestatakse
    if (autojuhidServer != null) autojuhidServer.setListener(null);
    if (saadetisedServer != null) saadetisedServer.setListener(null);
    if (poolitamineServer != null) poolitamineServer.setListener(null);
    if (saadetisteSalvestamineServer != null) saadetisteSalvestamineServer.setListener(null);
    if (salvestaVeoringServer != null) salvestaVeoringServer.setListener(null);

    super.onStop();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {     //menuu ehitatakse
    // Splitting is offered only when at least one order is marked. saadetisedKuvatud invalidates
    // the menu after each list display, so this visibility is recomputed.
    menu.findItem(R.id.action_poolitamine).setVisible(kasSaabPoolitada());
    menu.findItem(R.id.action_print).setVisible(true);
    menu.findItem(R.id.action_pakkeüksus).setVisible(Seaded.admin.veoringiTaara);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_poolitamine:
        // The marked count is checked again because the marking may have changed since the menu
        // was built.
        if (kasSaabPoolitada()) {
          Util.küsiKinnitust(getResources().getString(R.string.teade_veoringiPoolitamine), getResources().getString(R.string.jah), () -> veoringiPoolitamineAsync());
        }
        return true;
      case R.id.action_print:
        veoringView.print();
        return true;
      case R.id.action_pakkeüksus:
        kuvaTaara();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(BusEvent e) {
    super.onMessageEvent(e);
    if (e.liik == BusEvent.UUENDA) {
      uuenda();
    } else if (e.liik == BusEvent.SKÄNN) {
      // SKÄNN events carry a Joonkood in data, and it is cast without a check.
      skänn((Joonkood) e.data);
    }
  }

  @Override
  public void saadetisMärgistatud(Dokument dokument) {
    // Wraps the single document in a list so that it goes through the same marking path as scanned
    // batches.
    ArrayList<Dokument> dokumenid = new ArrayList<>();
    dokumenid.add(dokument);
    märgistaSaadetised(dokumenid);
  }

  /**
   * For kasVunder users, every document with olek true is listed in a dialog that asks for box and
   * pallet counts. For example, with two documents of which only one has olek true, the text shows
   * just that one's client name and number. If nothing is listed, or for other users, the
   * documents are saved at once.
   */
  private void märgistaSaadetised(ArrayList<Dokument> dokumenid) {       //kindlaks tehakse, kas meil on vunder või kõik muu KUI vunder
    if (Seaded.kasutaja.kasVunder()) {
      String küsimus = "";
      for (Dokument dokument : dokumenid) {
        if (dokument.olek) {
          küsimus += dokument.kliendinimi + "\r\n" +
                  dokument.dokNr + "\n";
        }
      }

      if (küsimus.length() > 0) {     //kui küsimus ei ole tühi, siis öeldakse järgmist
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(R.layout.dialog_saadetis);
        builder.setCancelable(true);

        AlertDialog dialog = builder.show();

        TextView texInfo = dialog.findViewById(R.id.texInfo);
        texInfo.setText(küsimus);

        dialog.findViewById(R.id.buttonKatkesta).setOnClickListener(view -> dialog.dismiss());
        dialog.findViewById(R.id.buttonSalvesta).setOnClickListener(view -> {

          dialog.dismiss();

          int kastideArv = Util.parseInt(((EditText) dialog.findViewById(R.id.editKastideArv)).getText().toString());
          int alusteArv = Util.parseInt(((EditText) dialog.findViewById(R.id.editAlusteArv)).getText().toString());


          // The entered counts are written to every document in the list, including those whose
          // olek is false.
          for (Dokument dok : dokumenid) {
            dok.kastideArv = kastideArv;
            dok.alusteArv = alusteArv;
          }
          salvestaSaadetisedAsync(dokumenid);

        });
        // Dismiss fires on both Cancel and Save, because Save dismisses first, so the shipment
        // list reloads either way. After Save it reloads a second time when the save reply
        // arrives.
        dialog.setOnDismissListener(dialog1 -> getSaadetisedAsync());
      }
      else {
        salvestaSaadetisedAsync(dokumenid);
      }
    }
    else {
      salvestaSaadetisedAsync(dokumenid);
    }
  }

  @Override
  public void saadetiseVeoringiValik(Dokument dokument) {
    // The dialog returns the chosen round. After confirmation, a new Dokument carrying only id,
    // the new veoring and the old olek is saved, which moves the shipment to that round.
    VeoringidDialog dlg = new VeoringidDialog(veoring -> {
      Util.küsiKinnitust(
              dokument.kliendinimi + "\r\n" +
                      veoring.nimetus, getResources().getString(R.string.salvesta), () -> {
                Dokument dok = new Dokument();
                dok.id = dokument.id;
                dok.veoring = veoring.id;
                dok.olek = dokument.olek;
                ArrayList<Dokument> dokumenid = new ArrayList<>();
                dokumenid.add(dok);
                salvestaSaadetisedAsync(dokumenid);
      });
    });
    dlg.show(getChildFragmentManager(), "veoringivalik");
  }

  @Override
  public void autojuhtMuutus(String autojuhtID) {
    // Only the id and the changed field are filled in. väljus, saabus, edit and editRada build the
    // same kind of partial Veoring.
    Veoring veoring = new Veoring();
    veoring.id = model.veoringID;
    veoring.autojuht = autojuhtID;
    salvestaVeoringAsync(veoring);
  }

  @Override
  public void väljus() {
    // If the round has already departed, a 24-hour picker opens at the current time so the time
    // can be corrected. Otherwise the current time is used without asking.
    if (model.kasVeoringVäljunud()) {
      Calendar c = Calendar.getInstance();
      TimePickerDialog tpd = new TimePickerDialog(getContext(), (view, tund, minut) -> {       //ajakasti valik
        // Only the hour and minute change. The date stays today and the seconds are kept, so
        // picking 08:15 gives today at 08:15.
        c.set(Calendar.HOUR_OF_DAY, tund);
        c.set(Calendar.MINUTE, minut);
        väljus(c.getTimeInMillis());
      }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
      tpd.show();
    }
    else {
      väljus(System.currentTimeMillis());
    }
  }

  private void väljus(long aeg) {
    Util.küsiKinnitust(getResources().getString(R.string.väljus) + " " + new SimpleDateFormat("HH:mm").format(new Date(aeg)), getResources().getString(R.string.salvesta), () -> {
      Veoring veoring = new Veoring();
      veoring.id = model.veoringID;
      // The confirmation shows only HH:mm, but the saved value includes the date. Both are
      // formatted in the device's default time zone.
      veoring.väljus = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(aeg));
      salvestaVeoringAsync(veoring);
    });
  }

  @Override
  public void saabus() {
    // Works like väljus: a time is picked only if an arrival is already recorded, and otherwise
    // the current time is used.
    if (model.kasVeoringSaabunud()) {
      Calendar c = Calendar.getInstance();
      TimePickerDialog tpd = new TimePickerDialog(getContext(), (view, tund, minut) -> {
        c.set(Calendar.HOUR_OF_DAY, tund);
        c.set(Calendar.MINUTE, minut);
        saabus(c.getTimeInMillis());
      }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
      tpd.show();
    }
    else {
      saabus(System.currentTimeMillis());
    }
  }

  private void saabus(long aeg) {
    Util.küsiKinnitust(getResources().getString(R.string.saabus) + " " + new SimpleDateFormat("HH:mm").format(new Date(aeg)), getResources().getString(R.string.salvesta), () -> {
      Veoring veoring = new Veoring();
      veoring.id = model.veoringID;
      veoring.saabus = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(aeg));
      salvestaVeoringAsync(veoring);
    });
  }

  @Override
  public void edit() {
    TextDialog textDialog = new TextDialog(getContext(), getContext().getString(R.string.veoring));
    textDialog.setListener(tekst -> {
      // Empty text is ignored, so the name cannot be cleared from here.
      if (tekst.length() > 0) {        
        Veoring veoring = new Veoring();     
        veoring.id = model.veoringID;
        veoring.nimetus = tekst;
        salvestaVeoringAsync(veoring);
      }
    });
    // The stored name may contain HTML, so it is converted to plain text before editing. This
    // needs model.veoring to be loaded already.
    textDialog.näita(Util.fromHtml(model.veoring.nimetus).toString());
  }

  @Override
  public void faasiVahetus() {
    // A phase change drops the barcode filter for the user kinds that use it. The list then
    // reloads, because the shipment request passes the current phase.
    setFilter(null);   //filter on tühi ehk et kuvataks kõik mis ette tuleb
    getSaadetisedAsync();
  }

  /**
   * Prindi protokoll.
   */
  @Override
  public void print(String objektID) {
    // Prints for the loaded round's id, so model.veoring must already be set.
    PrintDialog printDialog = new PrintDialog(model.veoring.id);
    printDialog.show(getChildFragmentManager(), "printdialog");
  }

  @Override
  public void saadetisedKuvatud() {
    invalidateOptionsMenu();
  }

  @Override
  public void editRada() {
    // The dialog title depends on the user kind, but the value is always saved into rada.
    TextDialog textDialog = new TextDialog(getContext(), getContext().getString(Seaded.kasutaja.kasEstover() ? R.string.autojuht : R.string.rajatunnus));
    textDialog.setListener(tekst -> {
      if (tekst.length() > 0) {
        Veoring veoring = new Veoring();
        veoring.id = model.veoringID;
        veoring.rada = tekst;
        salvestaVeoringAsync(veoring);
      }
    });
    textDialog.näita(model.veoring.rada);
  }

  /**
   * Uuendab veoringi, autojuhid ja saadetised.
   */
  public void uuenda() {
    // The three requests run independently, so their replies may arrive in any order.
    getVeoringAsync();
    getAutojuhidAsync();
    getSaadetisedAsync();
  }

  /**
   * Kuvab taara salvestamise aknaks.
   */
  private void kuvaTaara() {
    // Does nothing until the round has been loaded.
    if (model.veoring == null) {
      return;
    }
    Dokument dokument = new Dokument();
    dokument.id = model.veoring.id;
    dokument.liik = "VEO";
    // An empty väljus string selects the departure label, and any recorded departure selects the
    // arrival label. The document is then posted as a SEOTUD_TAARA event for another screen to
    // handle.
    dokument.dokInfo = getString(model.veoring.väljus.length() == 0 ? R.string.väljus : R.string.saabus);
    EventBus.getDefault().post(new BusEvent(BusEvent.SEOTUD_TAARA, dokument));
  }

  /**
   * Looks for loaded shipments whose codes contain the scanned text. Each match is copied with
   * olek set to true and sent through the marking flow, which may open the counts dialog, and the
   * method returns true. With no match, a warning sound plays and it returns false.
   */
  public boolean onPreSkänn(Joonkood joonkood) {
    ArrayList<Dokument> dokumenid = new ArrayList<>();
    for (Dokument dokument : model.saadetised) {
      if (dokument.kasSisaldabJoonkoodi(joonkood.tekst)) {
        Dokument dok = new Dokument();
        dok.id = dokument.id;
        dok.veoring = dokument.veoring;
        dok.olek = true;
        dok.kliendinimi = dokument.kliendinimi;          //ehk otsitakse seda antud dokumendikoodi ühe
        dok.dokNr = dokument.dokNr;                      // kaupa pealt ja määritakse dokument tõeseks
        dokumenid.add(dok);
      }
    }

    if (dokumenid.size() > 0) {
      setFilter(joonkood);
      märgistaSaadetised(dokumenid);
      return true;
    }

    Util.hoiatusHeli();
    return false;
  }

  private void skänn(Joonkood joonkood) {
    // Each found object becomes a document attached to this round with olek false. Its info is
    // listed on its own line for confirmation. Nothing happens if no objects are found.
    ArrayList<LaoObjekt> laoObjektid = joonkood.getLaoObjektid(7);
    if (laoObjektid.size() > 0) {
      ArrayList<Dokument> dokumenid = new ArrayList<>();
      String info = "";
      for (LaoObjekt objekt : laoObjektid) {
        Dokument dokument = new Dokument();
        dokument.id = objekt.ID;
        dokument.veoring = model.veoringID;
        dokument.olek = false;
        dokumenid.add(dokument);
        info += objekt.info + "\r\n";
      }

      Util.küsiKinnitust(info, getResources().getString(R.string.lisa), () -> {
        // The filter is set only after confirmation, so cancelling leaves the list as it was.
        setFilter(joonkood);
        salvestaSaadetisedAsync(dokumenid);
      });

    }
  }

  /**
   * Seab teatud kasutajatele saadetiste joonkoodifiltri.
   */
  private void setFilter(Joonkood joonkood) {
    // Only these three user kinds get a filter. For other users the current filter is left as it
    // is, even when null is passed.
    if (Seaded.kasutaja.kasKaupmees() || Seaded.kasutaja.kasMobec() || Seaded.kasutaja.kasEstover()) {
      model.joonkoodFilter = joonkood;
    }
  }

  /**
   * Kas saab poolitada.
   *
   * @return true kui saab.
   */
  public boolean kasSaabPoolitada() {
    // Depends on the view, so this must not be called before onCreateView.
    return veoringView.getMärgitudTellimusteArv() > 0;
  }

  /**
   * Laeb serverist konkreetse veoringi.
   */
  private void getVeoringAsync() {
    if (veoringServer != null) veoringServer.setListener(null);
    veoringServer = getUusLaomeesServer();
    veoringServer.setListener(new LaomeesServer.LaomeesServerListener() {
      @Override
      public void onResult(Object result) {

        // The server returns all rounds, and the one whose id equals veoringID is picked from
        // them.
        lõpetaOotamine(veoringView.view);

        ArrayList<Veoring> veoringid = (ArrayList<Veoring>) result;
        if (veoringid != null) {
          for (Veoring veoring : veoringid) {
            if (veoring.id.equals(model.veoringID)) {
              model.veoring = veoring;
              veoringView.kuvaVeoring();
              break;
            }
          }
        }

        // Goes back only if no round was ever loaded. If an earlier load had set the round and a
        // later reply lacks it, the old round stays on screen.
        if (model.veoring == null) {
          EventBus.getDefault().post(new BusEvent(BusEvent.TAGASI));
        }
      }

      @Override
      public void onError(Exception e) {
        lõpetaOotamine(veoringView.view);
        exception(e);
        // Any load error leaves the screen.
        EventBus.getDefault().post(new BusEvent(BusEvent.TAGASI));
      }
    });
    // The second argument tells the wait indicator whether a round has been loaded yet, so the
    // first load can be shown differently from a refresh.
    alustaOotamist(veoringView.view, model.veoring == null);
    veoringServer.getVeoringid();
  }

  private void getAutojuhidAsync() {
    if (autojuhidServer != null) autojuhidServer.setListener(null);
    autojuhidServer = getUusLaomeesServer();
    autojuhidServer.setListener(new LaomeesServer.LaomeesServerListener() {
      @Override
      public void onResult(Object result) {
        // The result is passed to the driver picker as a raw list, without a check.
        veoringView.autojuhiValik.bindKasutajad((ArrayList) result);
      }

      @Override
      public void onError(Exception e) {
        exception(e);
      }
    });
    autojuhidServer.getAutojuhid(model.veoringID);
  }

  private void getSaadetisedAsync() {
    if (saadetisedServer != null) saadetisedServer.setListener(null);
    saadetisedServer = getUusLaomeesServer();
    saadetisedServer.setListener(new LaomeesServer.LaomeesServerListener() {
      @Override
      public void onResult(Object result) {
        lõpetaOotamine(veoringView.listSaadetised);
        setSaadetised((ArrayList<Dokument>) result);
      }

      @Override
      public void onError(Exception e) {
        lõpetaOotamine(veoringView.listSaadetised);
        exception(e);
      }
    });
    alustaOotamist(veoringView.listSaadetised);
    // Shipments are requested for the phase currently selected in the view.
    saadetisedServer.getVeoringiSaadetised(model.veoringID, veoringView.getFaas());
  }

  private void veoringiPoolitamineAsync() {
    if (poolitamineServer != null) poolitamineServer.setListener(null);
    poolitamineServer = getUusLaomeesServer();
    poolitamineServer.setListener(new LaomeesServer.LaomeesServerListener() {
      @Override
      public void onResult(Object result) {
        peidaOotamiseAken();

        if (model.veoring != null) {
          // Puts the round's name into the list screen's static search field before going back, so
          // the list looks up the split round.
          VeoringideNimekiri.otsing = model.veoring.nimetus;     //nimekirjas otsitakse poolitatud veoringi nimetust
        }
        getActivity().onBackPressed();
      }

      @Override
      public void onError(Exception e) {
        peidaOotamiseAken();
        exception(e);
      }
    });
    näitaOotamiseAkent();
    poolitamineServer.veoringiPoolitamine(model.veoringID);
  }

  private void salvestaSaadetisedAsync(ArrayList<Dokument> dokumenid) {
    if (saadetisteSalvestamineServer != null) saadetisteSalvestamineServer.setListener(null);
    saadetisteSalvestamineServer = getUusLaomeesServer();
    saadetisteSalvestamineServer.setListener(new LaomeesServer.LaomeesServerListener() {
      @Override
      public void onResult(Object result) {
        // Success and error both reload the shipments, so the list always matches the server. That
        // reload also ends the wait indicator started below.
        getSaadetisedAsync();
      }

      @Override
      public void onError(Exception e) {
        getSaadetisedAsync();
        exception(e);
      }
    });
    alustaOotamist(veoringView.listSaadetised);
    saadetisteSalvestamineServer.salvestaVeoringiSaadetised(dokumenid, veoringView.getFaas());
  }

  /**
   * Seab ekraanitäitel antud saadetised.
   */
  private void setSaadetised(ArrayList<Dokument> dokumenid) {
    model.setSaadetised(dokumenid);
    veoringView.kuvaSaadetised();
  }

  private void salvestaVeoringAsync(Veoring veoring) {
    if (salvestaVeoringServer != null) salvestaVeoringServer.setListener(null);
    salvestaVeoringServer = getUusLaomeesServer();
    salvestaVeoringServer.setListener(new LaomeesServer.LaomeesServerListener() {
      @Override
      public void onResult(Object result) {
        peidaOotamiseAken();
        // Success and error both reload the round, the drivers and the shipments, so the screen
        // shows what the server actually stored.
        uuenda();
      }

      @Override
      public void onError(Exception e) {
        peidaOotamiseAken();
        uuenda();
        exception(e);
      }
    });
    näitaOotamiseAkent();
    salvestaVeoringServer.salvestaVeoring(veoring);
  }
}
