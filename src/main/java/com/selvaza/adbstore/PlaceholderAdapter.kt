/*
 * Gives a RecyclerView a fixed number of rows from one placeholder layout; binding sets nothing,
 * so every row, new or recycled, looks alike.
 */
package com.selvaza.adbstore

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class PlaceholderAdapter : RecyclerView.Adapter<PlaceholderAdapter.ViewHolder>() {

    private val placeholderCount = 24

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * The parent supplies layout params, but attachToRoot is false because RecyclerView adds
         * the view itself.
         */
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_app_placeholder, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = placeholderCount

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {}
}
