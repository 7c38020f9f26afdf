/*
 * Binds picking documents to rows built from item_noppedokument and passes row taps to
 * dokumentValitud and long presses to dokumentMärgistatud through an optional listener. Each
 * ViewHolder sets its click handlers once, in its constructor, and reads the document stored by
 * the latest bind call. Because of this, a recycled row always reports the item it currently
 * shows.
 */
package ee.jalbenia.laomees.komplekteerimine;

import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ee.jalbenia.laomees.R;
import ee.jalbenia.laomees.common.BaseRecyclerAdapter;
import ee.jalbenia.laomees.common.BaseViewHolder;
import ee.jalbenia.laomees.data.NoppeDokument;

public class NoppeDokumentAdapter extends BaseRecyclerAdapter<NoppeDokument, NoppeDokumentAdapter.ViewHolder> {

	public interface NoppeDokumentAdapterListener {
		void dokumentValitud(NoppeDokument noppeDokument);
		void dokumentMärgistatud(NoppeDokument noppeDokument);
	}

	/**
	 * May stay null; both click handlers check it before calling.
	 */
	NoppeDokumentAdapter.NoppeDokumentAdapterListener listener;
	public void setListener(NoppeDokumentAdapter.NoppeDokumentAdapterListener listener) {
		this.listener = listener;
	}


	@Override
	public NoppeDokumentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_noppedokument,
				parent, false);
		return new NoppeDokumentAdapter.ViewHolder(view);
	}

	public class ViewHolder extends BaseViewHolder<NoppeDokument> {

		View view;
		TextView klient;
		TextView lisainfo;
		TextView dokumendiInfo;
		TextView textOlek;

		/**
		 * Replaced on every bind, so the handlers made in the constructor report the current item
		 * and not the first one bound.
		 */
		NoppeDokument dokument;

		public ViewHolder(View view) {
			super(view);
			this.view = view;

			klient = view.findViewById(R.id.textKlient);
			lisainfo = view.findViewById(R.id.textLisainfo);
			dokumendiInfo = view.findViewById(R.id.textDokumendiInfo);
			textOlek = view.findViewById(R.id.textOlek);

			view.setOnClickListener(v -> {
				if (listener!=null)
					listener.dokumentValitud(dokument);
			});

			// Returns true only when a listener handled the press; false leaves the long press
			// unconsumed.
			view.setOnLongClickListener(v -> {
				if (listener!=null) {
					listener.dokumentMärgistatud(dokument);
					return true;
				}
				return false;
			});
		}

		@Override
		public void bind(NoppeDokument elem) {
			dokument = elem;
			// A null element clears every text, so a recycled row shows no old data.
			klient.setText(dokument!=null ? dokument.klient : "");
			// dokumendiInfo and lisainfo may carry HTML markup, which Html.fromHtml turns into
			// styled text.
			dokumendiInfo.setText(dokument!=null ? Html.fromHtml(dokument.dokumendiInfo) : "");
			lisainfo.setText(dokument!=null ? Html.fromHtml(dokument.lisainfo) : "");
			textOlek.setText(dokument!=null ? dokument.olekuInfo : "");

			// Color 0 is fully transparent, so an empty or unparsable color string such as "xyz"
			// leaves no background, while "#FF0000" gives red. The background is set on every
			// bind, which stops a recycled row from keeping the previous item's color.
			int värv = 0;
			if (dokument!=null && dokument.värv.length()>0)
				try { värv = Color.parseColor(dokument.värv); } catch (Exception e) { }
			view.setBackgroundColor(värv);

		}


	}
}
