/*
 * Shows a list of SelectItem names in a RecyclerView and reports a tapped item through Callback.
 * The owner replaces items as a whole to redraw the list, or calls clear to empty it.
 */
package ru.taltavia.faktura.multibank.ui.fragment.search_bank_fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.taltavia.faktura.multibank.R
import ru.taltavia.faktura.multibank.model.forms.SelectItem

class SearchAdapter(private val callback: Callback) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Assigning a new list always redraws everything. There is no diffing, so the cost grows with
     * the list size.
     */
    var items: ArrayList<SelectItem> = arrayListOf()
        set(data) {
            field = data
            notifyDataSetChanged()
        }

    class SearchHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface Callback {
        fun selectItem(selectItem: SelectItem)
    }

    /**
     * Empties the list currently held in place. When that list is a copy, as SearchBankFragment
     * passes, the caller's list is left untouched.
     */
    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.recent_search_item, parent, false)

        return SearchHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The click listener captures the item bound at this moment. A recycled holder gets a new
     * listener on every bind, so taps never reach a stale item.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.setOnClickListener {
            callback.selectItem(item)
        }
        holder.itemView.findViewById<TextView>(R.id.recentSearchText).text = item.name
    }
}
