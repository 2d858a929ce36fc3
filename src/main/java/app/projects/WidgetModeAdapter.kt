/*
 * Lists widget mode choices, dimming modes that are not enabled and showing a premium label on
 * them. ArrayAdapter holds the items, getView fills each row, and isEnabled tells the list which
 * rows respond to taps.
 */
package app.projects

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.rallenor.time_balance.R

class WidgetModeAdapter(
    context: Context,
    items: List<WidgetModeItem>
) : ArrayAdapter<WidgetModeItem>(context, R.layout.widget_list_item, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        // A recycled row keeps its previous alpha and label visibility, which is why both branches
        // below set them again.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.widget_list_item, parent, false)

        // View'leri bul ve bağla
        val titleView: TextView = view.findViewById(R.id.titleView)
        val descriptionView: TextView = view.findViewById(R.id.descriptionView)
        val premiumLabel: TextView = view.findViewById(R.id.premiumLabel) // Etiketi bul

        titleView.text = item?.getTitle()
        descriptionView.text = item?.getDescription()

        // Öğe devre dışıysa
        if (item?.isEnabled() != true) {
            titleView.alpha = 0.6f
            descriptionView.alpha = 0.6f
            premiumLabel.visibility = View.VISIBLE // Etiketi göster
            premiumLabel.alpha = 0.6f // Etiketi de soluklaştır
        } else {
            // Öğe aktifse normal görünsün
            titleView.alpha = 1.0f
            descriptionView.alpha = 1.0f
            premiumLabel.visibility = View.GONE // Etiketi gizle
        }

        return view
    }

    /**
     * Returning false makes the list treat the row as disabled, so tapping a disabled mode does
     * nothing.
     */
    override fun isEnabled(position: Int): Boolean {
        return getItem(position)?.isEnabled() ?: false
    }
}
