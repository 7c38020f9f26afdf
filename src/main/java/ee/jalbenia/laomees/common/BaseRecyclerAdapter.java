/*
 * Base RecyclerView adapter that keeps rows in its own list and binds each by position through the
 * holder's bind.
 */
package ee.jalbenia.laomees.common;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public abstract class BaseRecyclerAdapter<T, VH extends BaseViewHolder> extends RecyclerView.Adapter<VH> {
    public ArrayList<T> read = new ArrayList<>();

    public BaseRecyclerAdapter() {
        // PREVENT_WHEN_EMPTY delays restoring scroll state until the adapter has rows.
        setStateRestorationPolicy(StateRestorationPolicy.PREVENT_WHEN_EMPTY);
    }


    /**
     * Copies the given rows into its own list, so later changes to the caller's list do not show;
     * null clears all rows.
     */
    public void bind(ArrayList<T> read){
        this.read.clear();
        if(read != null){
            this.read.addAll(read);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.bind(read.get(position));
    }


    @Override
    public int getItemCount() {
        return read.size();
    }
}
