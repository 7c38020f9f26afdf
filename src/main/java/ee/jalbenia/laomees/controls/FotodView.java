/*
 * Keeps a list of Foto items behind a camera button and a count badge. With no photos, the button
 * posts a camera request on the EventBus; otherwise it opens a dialog listing thumbnails. New
 * photos arrive through setFotod, which replaces the list, or through uuedKaameraFotod, which
 * appends and opens the dialog. The dialog's adapter is backed by the same fotod list, so changing
 * that list in place and calling notifyDataSetChanged refreshes an open dialog. Tapping a
 * thumbnail opens PiltActivity with the image file's URI, and kustuta deletes the image files from
 * disk.
 */
package ee.jalbenia.laomees.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ee.jalbenia.laomees.PiltActivity;
import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Viga;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.data.Foto;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class FotodView extends LinearLayout {

    ImageButton buttonKaamera;
    TextView textPiltideArv;
    /**
     * This list object is passed to each FotoAdapter, so it is edited in place and never replaced.
     */
    ArrayList<Foto> fotod = new ArrayList<>();
    /**
     * Holds the most recent dialog; uuedKaameraFotod checks it to avoid opening a second one.
     */
    Dialog dialog;
    FotoAdapter adapter;

    public FotodView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) 
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.view_fotod, this);
        findViews(rootView);

        buttonKaamera.setOnClickListener((v) -> {
            if (fotod.size() == 0) {
                kuvaKaamera();
            } else {
                kuvaFotodeNimekiri();
            }
        });

        kuvaPiltideArv();
    }

    // 5: request to open the camera
    private void kuvaKaamera() {
        EventBus.getDefault().post(new BusEvent(BusEvent.KAAMERA));
    }

    /**
     * Each call creates a new dialog and adapter over the shared list. The dialog's own camera
     * button lets the user add photos while the list is open.
     */
    private void kuvaFotodeNimekiri() {
        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_fotod);
        dialog.setCancelable(true);

        ImageButton buttonKaamera = dialog.findViewById(R.id.buttonKaamera);
        buttonKaamera.setOnClickListener((view) -> kuvaKaamera());

        ListView listFotod = dialog.findViewById(R.id.listFotod);
        adapter = new FotoAdapter(getContext(), fotod);
        listFotod.setAdapter(adapter);

        dialog.show();
     }


    private void findViews(View rootView) {
        buttonKaamera = rootView.findViewById(R.id.buttonKaamera);
        textPiltideArv = rootView.findViewById(R.id.textPiltideArv);
    }

    /**
     * For example, 3 photos show the badge with "3", while 0 hides it entirely.
     */
    void kuvaPiltideArv() {
        textPiltideArv.setVisibility(fotod.size() > 0 ? VISIBLE : GONE);
        textPiltideArv.setText("" + fotod.size());
    }

    /**
     * The list is cleared and refilled rather than reassigned, so an existing adapter keeps seeing
     * it. A null argument leaves the list empty.
     */
    public void setFotod(ArrayList<Foto> fotod) {
        this.fotod.clear();
        if (fotod != null) {
            this.fotod.addAll(fotod);
        }
        kuvaPiltideArv();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns a copy, so a caller cannot change the list this view and its adapter share.
     */
    public ArrayList<Foto> getFotod() {
        ArrayList<Foto> loend = new ArrayList<>();
        loend.addAll(fotod);
        return loend;
    }

    /**
     * When the dialog is already showing, notifyDataSetChanged refreshes it. Otherwise a new list
     * dialog opens so the user sees the added photos.
     */
    public void uuedKaameraFotod(ArrayList<Foto> lisanduvad) {
        if (lisanduvad != null) {
            fotod.addAll(lisanduvad);
        }
        kuvaPiltideArv();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (dialog == null || !dialog.isShowing()) {
            kuvaFotodeNimekiri();
        }
    }

    public void kustuta() {
        for (Foto foto: fotod) {
            kustutaFotoFail(foto);
        }
        fotod.clear();
        kuvaPiltideArv();
    }


    public class FotoAdapter extends ArrayAdapter<Foto> {
        public FotoAdapter(Context context, ArrayList<Foto> ostud) {
            super(context, 0, ostud);
        }

        /**
         * The click listener is set again on every bind, so a recycled row opens the photo it now
         * shows.
         */
        @Override
        public View getView(int position, View lView, ViewGroup parent) {
            if (lView == null) {
                LayoutInflater lf = (LayoutInflater)
                        getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                lView = lf.inflate(R.layout.item_foto, null);
            }

            final Foto foto = getItem(position);
            if (foto != null) {
                ImageView imageView = lView.findViewById(R.id.imageFoto);
                imageView.setImageBitmap(foto.väikeBitmap);
                imageView.setOnClickListener((view) -> {
                    kuvaSuurFoto(foto);
                });
            }
            return lView;
        }
    }

    /**
     * Skips a null photo, a null file or a file that no longer exists. Delete exceptions are
     * swallowed, so one failure does not stop kustuta's loop.
     */
    private void kustutaFotoFail(Foto foto) {
        if (foto != null && foto.fail != null && foto.fail.exists()) {
            try {
                foto.fail.delete();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Any exception, including a missing file reference, is shown through Viga.Näita instead of
     * being thrown.
     */
    private void kuvaSuurFoto(Foto foto) {
        try {
            Intent intent = new Intent();
            intent.setClass(getContext(), PiltActivity.class);
            intent.putExtra("pilt", foto.fail.toURI().toString());
            getContext().startActivity(intent);
        } catch (Exception e) {
            Viga.Näita(getContext(), e);
        }
    }
}
