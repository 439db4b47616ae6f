/*
 * Lists UPnP devices by friendly name in a RecyclerView and highlights at most one selected row.
 * Assigning list replaces the data and refreshes every row. Assigning selection rebinds only the
 * old and new rows. A row click only reports its position to the listener; the caller decides
 * whether to change selection.
 */
package com.draveLio.androidApp.dlna

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draveLio.androidApp.R
import org.cybergarage.upnp.Device

class DeviceAdapter : RecyclerView.Adapter<DeviceAdapter.ViewHolder>() {

    /**
     * Empty by default, so getItemCount is 0 until list is assigned.
     */
    private var devices: List<Device> = emptyList()
    private var onItemClickListener: ((Int) -> Unit)? = null

    /**
     * -1 means nothing is selected. Moving from 2 to 5 rebinds rows 2 and 5, and each recomputes
     * its highlight in onBindViewHolder.
     */
    var selection: Int = -1
        set(value) {
            val old = field
            field = value
            notifyItemChanged(old)
            notifyItemChanged(value)
        }
    val selectedPosition: Int = -1

    var list: List<Device>
        get() = devices
        set(value) {
            devices = value
            notifyDataSetChanged()
        }

    /**
     * Indexes directly, so a position outside 0 until size throws.
     */
    fun getDevice(position: Int): Device = devices[position]

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_dlna_device, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The highlight comes from comparing this position with selection at bind time.
        holder.bind(devices[position], position == selection)
        holder.itemView.setOnClickListener {
            // Reports the position this row had when it was last bound.
            onItemClickListener?.invoke(position)
        }
    }

    override fun getItemCount(): Int = devices.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val deviceNameText: TextView = itemView.findViewById(R.id.device_name)
        private val deviceIconView: View = itemView.findViewById(R.id.device_icon)

        fun bind(device: Device, isSelected: Boolean) {
            deviceNameText.text = device.friendlyName
            // A selected row gets a dark background and white text; other rows stay transparent
            // with grey text.
            itemView.setBackgroundColor(if (isSelected) Color.parseColor("#333333") else Color.TRANSPARENT)
            deviceNameText.setTextColor(if (isSelected) Color.WHITE else Color.parseColor("#CCCCCC"))
        }
    }
}
