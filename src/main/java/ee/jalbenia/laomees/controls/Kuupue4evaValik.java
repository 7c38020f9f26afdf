/*
 * Asks the user for a date and reports it through one listener. If the setting "kpvvalik" equals
 * "kpvsisestus", the typed-entry dialog is used; otherwise the platform DatePickerDialog is used.
 * The listener is read when the user finishes, so it may be set any time before then. Only the
 * typed dialog's cancel button reaches katkesta.
 */
package ee.jalbenia.laomees.controls;

import android.app.DatePickerDialog;
import android.content.Context;

import androidx.fragment.app.FragmentManager;

import ee.jalbenia.laomees.Seaded;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Kuupue4evaValik {
    public FragmentManager fragmentManager;
    Kuupue4evaValikListener listener;
    Kuupue4evaSisestusDialog kuupäevaSisestusDialog;

    public void näitaKpvValikut(Context context, FragmentManager fragmentManager, Calendar calendar) {
        this.fragmentManager = fragmentManager;
        String seadistus = Seaded.getSeadistus("kpvvalik");
        // Only the exact value "kpvsisestus" selects typed entry; any other value, including null,
        // uses the picker.
        if ("kpvsisestus".equals(seadistus)) {
            kuvaDialog();
        } else {
            // The picker starts on the given calendar's day. Its month is zero-based like
            // Calendar's, so it passes straight into GregorianCalendar, and the result is at
            // midnight.
            DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                    (datePicker, i, i1, i2) -> {
                        if (listener != null) {
                            Calendar newCal = new GregorianCalendar(i, i1, i2);
                            listener.valitud(newCal.getTime());
                        }
                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        }
    }

    private void kuvaDialog() {
        // Without a FragmentManager nothing is shown and no callback will ever fire.
        if (fragmentManager == null) {
            return;
        }
        kuupäevaSisestusDialog = new Kuupue4evaSisestusDialog();
        kuupäevaSisestusDialog.setListener(new Kuupue4evaSisestusDialog.Kuupue4evaSisestusDialogListener() {
            @Override
            public void salvesta(Date kpv) {
                // The dialog is closed before the caller is notified, in both save and cancel.
                kuupäevaSisestusDialog.dismiss();
                if (listener != null) {
                    listener.valitud(kpv);
                }
            }
            @Override
            public void katkesta() {
                kuupäevaSisestusDialog.dismiss();
                if (listener != null) {
                    listener.katkesta();
                }
            }
        });
        kuupäevaSisestusDialog.show(fragmentManager, null);
    }

    public void setListener(Kuupue4evaValikListener listener) {
        this.listener = listener;
    }

    public interface Kuupue4evaValikListener {
        void valitud(Date kpv);
        void katkesta();
    }
}
