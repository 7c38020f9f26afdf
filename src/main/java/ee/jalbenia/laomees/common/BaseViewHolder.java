package ee.jalbenia.laomees.common;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the view holders that BaseRecyclerAdapter binds: bind shows one item in the row.
 */
public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(T item) {
    }
}
