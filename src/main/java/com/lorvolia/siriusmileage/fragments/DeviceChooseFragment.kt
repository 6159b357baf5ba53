/*
 * Shows the host's paired Bluetooth devices in a list, and a tap on one stores it as the OBD-II
 * device and closes the chooser. onAttach makes sure the host implements
 * IDeviceChooseFragmentListener and keeps it as parent. onDetach clears parent again. The list is
 * built in onActivityCreated, after both the view and the parent exist. Only each device's name
 * and address are copied into it.
 */
package com.lorvolia.siriusmileage.fragments

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lorvolia.siriusmileage.R
import com.lorvolia.siriusmileage.adapters.RVDeviceAdapter
import com.lorvolia.siriusmileage.objects.BluetoothDeviceObject

class DeviceChooseFragment : Fragment() {

    /**
     * Set in onCreateView, which runs before onActivityCreated reads it.
     */
    private lateinit var mainView: View
    /**
     * Null before attach and after detach, so every call on it uses ?.
     */
    private var parent: IDeviceChooseFragmentListener? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        mainView = inflater!!.inflate(R.layout.fragment_device_choose, container, false)
        return mainView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val recyclerView = mainView.findViewById(R.id.recyclerView) as RecyclerView
        recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager

        val deviceObjects = ArrayList<BluetoothDeviceObject>()

        // A null parent or no paired devices leaves the list empty.
        parent?.getPairedDevices()?.forEach { x -> deviceObjects.add(BluetoothDeviceObject(x.name, x.address))}

        // The tap handler saves the device first and then asks the host to close the fragment.
        val adapter = RVDeviceAdapter(deviceObjects) {
            parent?.saveOBD2Device(it)
            parent?.closeFragment()
        }

        recyclerView.adapter = adapter
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is IDeviceChooseFragmentListener) {
            parent = context
        } else {
            // Fails at attach time, so a host that lacks the interface is caught at once.
            throw UnsupportedOperationException("Parent must implement IDeviceChooseFragmentListener")
        }
    }

    override fun onDetach() {
        parent = null
        super.onDetach()
    }
}
