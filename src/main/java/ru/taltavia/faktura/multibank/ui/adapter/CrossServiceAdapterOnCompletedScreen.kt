/*
 * Binds a list of CrossServiceState entries into RecyclerView rows, one inflated row per entry.
 * Each row is bound by position from items. State 0 shows the error label and the error text, and
 * any other state shows the amount text and the done mark. The icon is picked separately from
 * substrings of the entry's icon and its state. Assigning items or calling clear redraws every
 * row.
 */
package ru.taltavia.faktura.multibank.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.taltavia.faktura.multibank.R
import ru.taltavia.faktura.multibank.model.CrossServiceState

class CrossServiceAdapterOnCompletedScreen : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Assigning keeps the same list object and redraws all rows, but changing that list in place
     * sends no notification.
     */
    var items: ArrayList<CrossServiceState> = ArrayList<CrossServiceState>()
        set(data) {
            field = data
            notifyDataSetChanged()
        }

    /**
     * Empties the list in place, so a list earlier passed in through items is emptied too.
     */
    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    class CrossServiceHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_cross_service_on_completed_screen, parent, false)
        return CrossServiceHolder(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        items[position].run {
            holder.itemView.apply {
                if (state == 0) {
                    findViewById<TextView>(R.id.crossServicesError).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.crossServicesText).text = resources.getString(R.string.cross_service_on_completed_screen_text_placeholder_error, name)
                    findViewById<ImageView>(R.id.crossServicesImageDone).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.crossServicesError).visibility = View.GONE
                    // A null amount is formatted as 0.0 rather than passing null into the format
                    // string.
                    val amount = serviceAmount ?: 0.0
                    findViewById<TextView>(R.id.crossServicesText).text = resources.getString(R.string.cross_service_on_completed_screen_text_placeholder, name, amount)
                    findViewById<ImageView>(R.id.crossServicesImageDone).visibility = View.VISIBLE
                }
                // Runs in both branches, so a recycled row never keeps the previous entry's image.
                setCrossServicesImage(this, this@run)
            }
        }
    }

    private fun setCrossServicesImage(view: View, item: CrossServiceState) {
        val icon = item.icon.orEmpty()
        // Substrings are tested in the order card, life, realty, so an icon "card_life" takes the
        // card image. A null, empty or unmatched icon falls back to ic_umbrella_off, even when
        // state is not 0.
        val res = if (icon.isNotEmpty()) {
            if (item.state == 0) {
                when {
                    icon.contains("card") -> R.drawable.ic_umbrella_off
                    icon.contains("life") -> R.drawable.ic_health_off
                    icon.contains("realty") -> R.drawable.ic_safety_keyhole_off
                    else -> R.drawable.ic_umbrella_off
                }
            } else {
                when {
                    icon.contains("card") -> R.drawable.ic_umbrella
                    icon.contains("life") -> R.drawable.ic_health
                    icon.contains("realty") -> R.drawable.ic_safety_keyhole
                    else -> R.drawable.ic_umbrella_off
                }
            }
        } else {
            R.drawable.ic_umbrella_off
        }
        view.findViewById<ImageView>(R.id.crossServicesImage).setImageResource(res)
    }
}
