/*
 * Helpers shared by the search and edit tests act on the current fragment's result list. read
 * fetches its RecyclerView after joonista, vajuta presses a button in a given row, and
 * otsiTekstiga types a query, presses search and waits for at least one row.
 */
package ee.jalbenia.laomees.otsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.PõhiaknaTest;
import ee.jalbenia.laomees.R;

/** The home screen's steps that the search and edit tests share. */
public abstract class OtsinguAbi extends PõhiaknaTest {

    RecyclerView read() {
        RecyclerView list = praeguneFragment().getView().findViewById(R.id.cardList);
        joonista();
        return list;
    }

    /** Taps a button of a result row. */
    void vajuta(int rida, int nupp) {
        // The row must already be laid out, since findViewHolderForAdapterPosition returns null
        // for a row without a view holder.
        View vaade = read().findViewHolderForAdapterPosition(rida).itemView.findViewById(nupp);
        // performClick would also fire on a hidden button, so visibility is asserted first.
        assertEquals(View.VISIBLE, vaade.getVisibility());
        vaade.performClick();
        oota();
    }

    void otsiTekstiga(String tekst) {
        View vaade = praeguneFragment().getView();
        ((EditText) vaade.findViewById(R.id.editOtsing)).setText(tekst);
        vaade.findViewById(R.id.buttonOtsi).performClick();
        // Keeps waiting until at least one row appears, so a query with no matches does not return
        // normally.
        oota(() -> read().getAdapter().getItemCount() > 0);
    }

}
