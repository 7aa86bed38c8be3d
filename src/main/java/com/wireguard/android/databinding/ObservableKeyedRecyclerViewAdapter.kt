/*
 * Shows an ObservableKeyedArrayList through data-binding rows. The bind function wraps each
 * inflated row, onBindViewHolder pushes the item and its key into the binding, and an optional
 * handler configures the row further. Any change to the list redraws every row through
 * notifyDataSetChanged.
 */
package com.wireguard.android.databinding

import android.view.*
import androidx.databinding.*
import androidx.recyclerview.widget.*

class ObservableKeyedRecyclerViewAdapter<K, E : Keyed<out K>>(
    private val layoutId: Int,
    list: ObservableKeyedArrayList<K, E>?,
    private val bind: (View) -> ViewDataBinding,
) : RecyclerView.Adapter<ObservableKeyedRecyclerViewAdapter.ViewHolder>() {
    private val callback = object : ObservableList.OnListChangedCallback<ObservableList<E>>() {
        override fun onChanged(sender: ObservableList<E>) = notifyDataSetChanged()
        override fun onItemRangeChanged(sender: ObservableList<E>, start: Int, count: Int) = notifyDataSetChanged()
        override fun onItemRangeInserted(sender: ObservableList<E>, start: Int, count: Int) = notifyDataSetChanged()
        override fun onItemRangeMoved(sender: ObservableList<E>, from: Int, to: Int, count: Int) = notifyDataSetChanged()
        override fun onItemRangeRemoved(sender: ObservableList<E>, start: Int, count: Int) = notifyDataSetChanged()
    }
    // The setter moves the change callback from the old list to the new one, so edits to a
    // replaced list no longer reach this adapter.
    var list: ObservableKeyedArrayList<K, E>? = null
        set(value) {
            field?.removeOnListChangedCallback(callback)
            field = value
            value?.addOnListChangedCallback(callback)
            notifyDataSetChanged()
        }
    var rowConfigurationHandler: RowConfigurationHandler<ViewDataBinding, E>? = null

    // Runs after the property initializer, so assigning through the setter registers the callback
    // on the constructor's list.
    init {
        this.list = list
    }

    override fun getItemCount() = list?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(bind(LayoutInflater.from(parent.context).inflate(layoutId, parent, false)))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // With a null list the item count is 0, so this only runs while list is set.
        val item = list!![position]
        holder.binding.setVariable(BR.item, item)
        holder.binding.setVariable(BR.key, item.key)
        rowConfigurationHandler?.onConfigureRow(holder.binding, item, position)
        // Applies the new values now rather than at the next frame, so a reused row never shows
        // its previous item.
        holder.binding.executePendingBindings()
    }

    interface RowConfigurationHandler<B : ViewDataBinding, T> {
        fun onConfigureRow(binding: B, item: T, position: Int)
    }

    class ViewHolder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root)
}
