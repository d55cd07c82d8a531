/*
 * Shows cross services in a RecyclerView as cards, ordered by priority, and keeps a single
 * selection in each item's isSelected flag. setNewItems replaces the list. onBindViewHolder fills
 * each card: description with an optional tappable link, offer link, toggle, icon, card tail,
 * term, sum and licence. A toggle tap by the user clears every other flag and switches the adapter
 * into user mode. Otherwise getSelectedPosition picks a service from the current sum. Both paths
 * change the model and then rebind all rows through notifyDataSetChanged. mRecyclerView is only
 * assigned in onAttachedToRecyclerView, so toggle callbacks must not fire before the adapter is
 * attached.
 */
package ru.taltavia.faktura.multibank.ui.adapter

import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import kotlin.comparisons.compareValues

import ru.taltavia.faktura.multibank.R
import ru.taltavia.faktura.multibank.model.CardType
import ru.taltavia.faktura.multibank.model.CrossService
import ru.taltavia.faktura.multibank.ui.fragment.BaseFragment
import ru.taltavia.faktura.multibank.ui.fragment.WebViewFragment
import ru.taltavia.faktura.multibank.util.ActionUtils
import ru.taltavia.faktura.multibank.util.NumberUtils

/**
 * Адаптер для списка кросс услуг.
 */
class CrossServiceAdapter(private val baseFragment: BaseFragment) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list, held in priority order; only setNewItems refills it, and the toggle and
     * getSelectedPosition change its items' isSelected flags.
     */
    val items = ArrayList<CrossService>()
    /**
     * True once the user has pressed a toggle, which makes getSelectedPosition leave the selection
     * alone; setNewItems resets it to false.
     */
    internal var isUserTouchControl = false
    /**
     * Read by the toggle listener; reading it before onAttachedToRecyclerView throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var mRecyclerView: RecyclerView
    /**
     * Amount that getSelectedPosition compares with each service's threshold, where null and 0.0
     * are handled alike; each assignment rebinds every row.
     */
    var sum: Double? = 0.0
        set(data) {
            field = data
            notifyDataSetChanged()
        }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    /**
     * Метод установки нового списка кросс услуг.
     * Устанавливает список, отсортированный для отображения по возрастанию приоритета.
     *
     * @param newList новый список кросс услуг.
     */
    fun setNewItems(newList: ArrayList<CrossService>) {
        items.clear()
        // A new list gets automatic selection again, even if the user chose by hand in the
        // previous one.
        isUserTouchControl = false
        // sortedWith builds a new stable-sorted list, so newList stays unchanged and services with
        // equal priority keep their input order; compareValues places null before any value.
        items.addAll(
            newList.sortedWith(
                Comparator { a, b ->
                    compareValues(a.priority, b.priority)
                }
            )
        )
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.item_cross_service, parent, false)
        return CrossServiceHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val itemView = holder.itemView

        val descriptionWithUrl: String = item.description
        val descriptionUrl: String? = item.detailsLink

        // слушатель для ссылки в описании
        // по нему проваливаемся в webView
        if (!TextUtils.isEmpty(descriptionUrl)) {
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // The tap opens a WebViewFragment built from item.detailsText and hands it to
                    // baseFragment.innerClick.
                    val fragmentForModal: WebViewFragment = WebViewFragment.newInstance(
                        item.detailsText,
                        R.string.ab_title,
                        false
                    )
                    fragmentForModal.setClientWithPDFAndRedirect(true)
                    baseFragment.innerClick(fragmentForModal)
                }

                // Removes the underline that ClickableSpan draws by default, while keeping its
                // link colour.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }

            // The non-null assertion holds because isEmpty has just excluded null;
            // LinkMovementMethod is what lets the span receive taps.
            val description = SpannableString(descriptionWithUrl + " " + descriptionUrl)
            description.setSpan(
                clickableSpan,
                description.indexOf(descriptionUrl!!, descriptionWithUrl.length),
                description.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            (itemView.findViewById(R.id.crossServicesDescription) as TextView).movementMethod =
                LinkMovementMethod.getInstance()
            (itemView.findViewById(R.id.crossServicesDescription) as TextView).text = description
        } else {
            (itemView.findViewById(R.id.crossServicesDescription) as TextView).text =
                descriptionWithUrl
        }

        (itemView.findViewById(R.id.crossServicesName) as TextView).text = item.name

        // ссылка "оферта"
        val offerLink = SpannableString(item.offerLink)
        // Underlines the whole offer text; a tap on it passes item.offerFile to
        // ActionUtils.actionView.
        offerLink.setSpan(UnderlineSpan(), 0, offerLink.length, 0)
        (itemView.findViewById(R.id.crossServiceOfferLink) as TextView).text = offerLink
        (itemView.findViewById(R.id.crossServiceOfferLink) as TextView).setOnClickListener {
            ActionUtils.actionView(baseFragment.activity, item.offerFile)
        }

        (itemView.findViewById(R.id.crossServiceToggle) as CheckBox).tag = position
        (itemView.findViewById(R.id.crossServiceToggle) as CheckBox)
            .setOnCheckedChangeListener { view, isChecked ->
                if (view?.isPressed ?: false) {
                    unCheckAllItems()
                    isUserTouchControl = true
                }
                // изменяем рамку карточки при нажатии
                if (isChecked) {
                    (itemView.findViewById(R.id.crossServicesPlace) as CardView)
                        .setBackgroundResource(R.drawable.cross_service_selected_frame)
                } else {
                    (itemView.findViewById(R.id.crossServicesPlace) as CardView)
                        .setBackgroundResource(R.drawable.cross_service_unselected_frame)
                }

                // меняем иконку зонтика по чекбоксу
                setCrossServicesImage(itemView, item)
                // The state is kept in the model so that a rebind of a recycled view restores it.
                item.isSelected = isChecked
                // notifyDataSetChanged throws IllegalStateException while RecyclerView is
                // computing layout, which is the case when the listener fires during binding. The
                // check skips the call then and while the list scrolls; otherwise the rebind shows
                // the other rows unchecked.
                if (!mRecyclerView.isComputingLayout &&
                    mRecyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    notifyDataSetChanged()
                }
            }
        (itemView.findViewById(R.id.crossServiceToggle) as CheckBox).isChecked = item.isSelected

        // картинка зонтика
        setCrossServicesImage(itemView, item)

        // картинка и номер карты
        setCardInfo(itemView, item)

        val period = item.periodToMonth
        if (period != null) {
            // toInt drops any fraction, and the plural resource picks the form for the count, as
            // in 1 versus 5 months.
            val periodVal = period.toInt()
            (itemView.findViewById(R.id.crossServicesTerm)as TextView).text = itemView.resources
                .getQuantityString(R.plurals.month_placeholder, periodVal, periodVal)
        }

        val serviceAmount = item.serviceAmount
        if (serviceAmount != null) {
            val serviceAmountVal = serviceAmount.toDouble()
            (itemView.findViewById(R.id.crossServicesSum) as TextView).text =
                itemView.context.getString(
                    R.string.rub_sum_placeholder,
                    NumberUtils.formatSum(serviceAmount)
                )
        }

        (itemView.findViewById(R.id.crossServicesLicence) as TextView).text = item.licence
    }

    /**
     * Changes only the model; the views stay as they are until a rebind.
     */
    internal fun unCheckAllItems() {
        for (service in items) {
            service.isSelected = false
        }
    }

    /**
     * Returns the index of the service chosen automatically, or NO_ONE_SELECTED, and leaves at
     * most one flag set.
     */
    fun getSelectedPosition(): Int {
        if (isUserTouchControl) return NO_ONE_SELECTED
        for (service in items) {
            service.isSelected = false
        }

        var selectedItem: CrossService? = null
        // With no sum, the first service in priority order is chosen if wayPay is "Y" and
        // switchMinSum is null or 0. Because && binds tighter than ||, a non-zero minimum or any
        // other wayPay skips the service.
        if (sum == null || sum == 0.0) {
            for (service in items) {
                if (service.switchMinSum != null && service.switchMinSum != 0.0 ||
                    service.wayPay != "Y") {
                    continue
                }
                selectedItem = service
                break
            }
        } else {
            // With a sum, the threshold is switchMinSum, or 0 for wayPay "Y" and Double.MAX_VALUE
            // otherwise. Example: with sum 1500 and services [N with 2000, Y with 1000], the first
            // is skipped and index 1 is returned.
            for (service in items) {
                val minSumToPay =
                    if (service.wayPay == "Y") service.switchMinSum ?: 0.0
                    else service.switchMinSum ?: Double.MAX_VALUE
                if ((sum ?: 0.0) >= minSumToPay) {
                    selectedItem = service
                    break
                }
            }
        }
        if (selectedItem != null) {
            val index = items.indexOf(selectedItem)
            items[index].isSelected = true
            notifyDataSetChanged()
            return index
        }
        return NO_ONE_SELECTED
    }

    /**
     * Without cardInfo the views keep whatever the recycled row showed. DEFAULT hides the icon and
     * number with INVISIBLE, so their space stays in the layout.
     */
    private fun setCardInfo(thisView: View, item: CrossService) {
        val cardInfo = item.cardInfo
        if (cardInfo != null) {
            (thisView.findViewById(R.id.crossServicesPaySystemImage) as ImageView).setImageResource(
                cardInfo.cardType.icon)
            if (cardInfo.cardType == CardType.DEFAULT) {
                (thisView.findViewById(R.id.crossServicesPaySystemImage) as ImageView)
                    .visibility = View.INVISIBLE
                (thisView.findViewById(R.id.crossServicesCard) as TextView).visibility =
                    View.INVISIBLE
            } else {
                (thisView.findViewById(R.id.crossServicesPaySystemImage) as ImageView)
                    .visibility = View.VISIBLE
                (thisView.findViewById(R.id.crossServicesCard) as TextView).visibility =
                    View.VISIBLE
            }

            // Keeps the last LAST_PART_LENGTH characters, so "1234567890" becomes "567890";
            // shorter numbers are shown whole.
            var shortCard = cardInfo.num
            if (cardInfo.num.length > LAST_PART_LENGTH) {
                shortCard = cardInfo.num.substring(cardInfo.num.length - LAST_PART_LENGTH)
            }
            (thisView.findViewById(R.id.crossServicesCard) as TextView).text = shortCard
        }
    }

    /**
     * Picks the icon from substrings of item.icon and from the toggle's current checked state,
     * shown normal when checked and as the _off variant when unchecked.
     */
    internal fun setCrossServicesImage(thisView: View, item: CrossService) {
        (thisView.findViewById(R.id.crossServicesImage) as ImageView).visibility = View.VISIBLE
        val imgUrl: String? = item.icon
        var drawableId: Int
        when {
            imgUrl == null || imgUrl.isEmpty() -> {
                (thisView.findViewById(R.id.crossServicesImage) as ImageView)
                    .visibility = View.INVISIBLE
                drawableId = R.drawable.ic_umbrella
            }
            (thisView.findViewById(R.id.crossServiceToggle) as CheckBox).isChecked ->
                drawableId = when {
                    // Checked in the order card, life, realty, so an icon URL with both "card" and
                    // "life" gets the umbrella. A URL with none of them hides the image and keeps
                    // the umbrella as a placeholder.
                    imgUrl.contains(CARD) -> R.drawable.ic_umbrella
                    imgUrl.contains(LIFE) -> R.drawable.ic_health
                    imgUrl.contains(REALTY) -> R.drawable.ic_safety_keyhole
                    else -> {
                        (thisView.findViewById(R.id.crossServicesImage) as ImageView)
                            .visibility = View.INVISIBLE
                        R.drawable.ic_umbrella
                    }
                }
            else ->
                // если сняли галку с чекбокса
                drawableId = when {
                    imgUrl.contains(CARD) -> R.drawable.ic_umbrella_off
                    imgUrl.contains(LIFE) -> R.drawable.ic_health_off
                    imgUrl.contains(REALTY) -> R.drawable.ic_safety_keyhole_off
                    else -> {
                        (thisView.findViewById(R.id.crossServicesImage) as ImageView)
                            .visibility = View.INVISIBLE
                        R.drawable.ic_umbrella
                    }
                }
        }
        (thisView.findViewById(R.id.crossServicesImage) as ImageView).setImageResource(drawableId)
    }

    /**
     * Keeps no view references; every bind looks views up again with findViewById.
     */
    class CrossServiceHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        /**
         * Returned by getSelectedPosition in user mode or when no service qualifies.
         */
        const val NO_ONE_SELECTED = -1
        /**
         * Substrings looked for inside CrossService.icon by setCrossServicesImage.
         */
        const val CARD = "card"
        const val LIFE = "life"
        const val REALTY = "realty"
        /**
         * Number of trailing card number characters that setCardInfo shows.
         */
        const val LAST_PART_LENGTH = 6
    }
}
