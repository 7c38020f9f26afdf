/*
 * Base for the check row views: a full-width, content-height LinearLayout that keeps the listener
 * its subclasses call, and declares bind to fill a row from one KontrollRida.
 */
package ee.jalbenia.laomees.kontroll;

import android.content.Context;
import android.widget.LinearLayout;

import ee.jalbenia.laomees.data.KontrollRida;

public abstract class KontrollRidaViewBase extends LinearLayout {
    /**
     * Null until setListener runs; each subclass handler checks for null before calling it.
     */
    protected KontrollDokumentView.DokumentViewListener listener;

    public KontrollRidaViewBase(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public abstract void bind(KontrollRida entity);

    public void setListener(KontrollDokumentView.DokumentViewListener listener) {
        this.listener = listener;
    }
}
