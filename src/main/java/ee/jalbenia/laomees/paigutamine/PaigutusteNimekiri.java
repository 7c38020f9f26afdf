/*
 * Shows a list of placements as a layout that holds a single RecyclerView, and setPaigutused hands
 * the list to its adapter. A tap on a row goes to the listener as paigutusValitud. For users who
 * pass the kasBambona check, each row also has a menu button with two actions. "Send to sorting"
 * asks for a quantity, copies the placement with that quantity and posts the copy on the EventBus.
 * "Print" passes the placement to the listener.
 */
package ee.jalbenia.laomees.paigutamine;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.Seaded;
import ee.jalbenia.laomees.Util;
import ee.jalbenia.laomees.Viga;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.common.BusEvent;
import ee.jalbenia.laomees.controls.TextDialog;
import ee.jalbenia.laomees.data.Paigutus;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class PaigutusteNimekiri extends LinearLayout {
    /**
     * Generated on the first init and then reused, so the RecyclerView in every instance gets this
     * same id.
     */
    private static int viewID;
    private PaigutusteNimekiriListener listener;

    PaigutusAdapter paigutusAdapter;
    private RecyclerView listPaigutused;

    /**
     * This is the only constructor, the two-argument one used when the view is inflated from XML.
     */
    public PaigutusteNimekiri(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        listPaigutused = new RecyclerView(context);

        if(viewID == 0) {
            viewID = generateViewId();
        }

        listPaigutused.setId(viewID);

        LayoutParams layoutparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        listPaigutused.setLayoutParams(layoutparams);
        listPaigutused.setLayoutManager(new LinearLayoutManager(context));
        DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        listPaigutused.addItemDecoration(divider);

        paigutusAdapter = new PaigutusAdapter();
        listPaigutused.setAdapter(paigutusAdapter);

        // Any existing children are cleared so that the RecyclerView is this layout's only child.
        this.removeAllViews();
        this.addView(listPaigutused);
    }

    public void setPaigutused(ArrayList<Paigutus> paigutused) {
        paigutusAdapter.bind(paigutused);
    }

    public void setListener(PaigutusteNimekiriListener listener) {
        this.listener = listener;
    }

    public interface PaigutusteNimekiriListener {
        void paigutusValitud(Paigutus paigutus);
        void print(Paigutus paigutus);
    }

    public class PaigutusAdapter extends BaseRecyclerAdapter<Paigutus, PaigutusAdapter.ViewHolder> {
        @Override
        public PaigutusAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_paigutus, parent, false);
            return new ViewHolder(view);
        }

        public class ViewHolder extends BaseViewHolder<Paigutus> {
            View view;

            TextView nimetus;
            TextView aadress;
            TextView partii;
            TextView aegumisKpv;
            TextView kogus;
            ImageButton buttonMenüü;

            Paigutus paigutus;

            public ViewHolder(View view) {
                super(view);

                this.view = view;
                nimetus = view.findViewById(R.id.textNimetus);
                aadress = view.findViewById(R.id.textAadress);
                partii = view.findViewById(R.id.textPartii);
                aegumisKpv = view.findViewById(R.id.textAegumisKpv);
                kogus = view.findViewById(R.id.textKogus);

                buttonMenüü = view.findViewById(R.id.buttonMenüü);
                // The button's visibility and its click handler both depend on the user check made
                // when the holder is created.
                buttonMenüü.setVisibility(Seaded.kasutaja.kasBambona() ? View.VISIBLE : View.GONE);

                if(Seaded.kasutaja.kasBambona()) {
                    this.buttonMenüü.setOnClickListener(view1 -> {
                        kuvaMenüü(this.paigutus, this.buttonMenüü);
                    });
                }

                // The handler reads this.paigutus when clicked, so a recycled holder reports the
                // placement it was last bound to.
                this.view.setOnClickListener(view2 -> {
                    if(PaigutusteNimekiri.this.listener != null) {
                        PaigutusteNimekiri.this.listener.paigutusValitud(this.paigutus);
                    }
                });
            }

            @Override
            public void bind(Paigutus paigutus) {
                this.paigutus = paigutus;

                // The description and the batch info are parsed as HTML, so their markup is
                // rendered.
                nimetus.setText(Html.fromHtml(paigutus.kirjeldus));
                aadress.setText(paigutus.aadress);
                partii.setText(Html.fromHtml(paigutus.partiiInfo));
                aegumisKpv.setText(paigutus.aegumisKpv);
                kogus.setText(Util.numberKogusFormat.format(paigutus.kogus));

                // 0 is transparent. An empty or unparseable colour gives no background and also
                // clears a colour left on a recycled row.
                int värv = 0;

                if(paigutus.värv.length() > 0) {
                    try {
                        värv = Color.parseColor(paigutus.värv);
                    } catch (Exception e) {
                        // ei loe välja
                    }
                }

                view.setBackgroundColor(värv);
            }
        }

        private void kuvaMenüü(Paigutus paigutus, ImageButton buttonMenüü) {
            PopupMenu menu = new PopupMenu(getContext(), buttonMenüü);
            // The two items get ids 0 and 1, and findItem looks them up by those ids to attach
            // their handlers.
            menu.getMenu().add(0, 0, 0, R.string.sorteerimiseleSaatmine);
            menu.getMenu().findItem(0).setOnMenuItemClickListener(item -> {
                kuvaSorteerimisKogus(paigutus);
                return true;
            });

            menu.getMenu().add(0, 1, 0, R.string.print);
            menu.getMenu().findItem(1).setOnMenuItemClickListener(item -> {
                if(PaigutusteNimekiri.this.listener != null) {
                    PaigutusteNimekiri.this.listener.print(paigutus);
                }

                return true;
            });

            menu.show();
        }
    }

    private void kuvaSorteerimisKogus(Paigutus paigutus) {
        TextDialog kogusDialog = new TextDialog(getContext(), getContext().getString(R.string.kogus));
        kogusDialog.setListener(kogusText -> {
            try {
                // A clone is posted, so the shown row's placement keeps its old quantity and only
                // the copy carries the entered one. A failure in cloning, parsing or posting is
                // shown with Viga.Näita.
                Paigutus uusPaigutus = (Paigutus) paigutus.clone();
                uusPaigutus.kogus = Util.parseKogus(kogusText);
                EventBus.getDefault().post(new BusEvent(BusEvent.SORTEERIMISELE, uusPaigutus));
            } catch (Exception exception) {
                Viga.Näita(getContext(), exception);
            }
        });
        // The input accepts decimal and signed numbers.
        kogusDialog.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // The dialog starts with the current quantity, formatted the same way as in the rows.
        kogusDialog.näita(Util.numberKogusFormat.format(paigutus.kogus));
    }
}
