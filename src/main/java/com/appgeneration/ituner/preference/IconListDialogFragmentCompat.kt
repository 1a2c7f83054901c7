package com.appgeneration.ituner.preference

import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.PreferenceDialogFragmentCompat

/**
 * Single-choice dialog of a ListPreference whose rows carry an icon, with a header row wherever
 * the group changes. Entries without a value (unused slots of the caller's arrays) are skipped.
 */
abstract class IconListDialogFragmentCompat : PreferenceDialogFragmentCompat() {

    var clickedValue: String? = null

    open fun groups(): Array<CharSequence?>? = null

    abstract fun icon(context: Context, index: Int): Drawable?

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        super.onPrepareDialogBuilder(builder)
        val pref = preference as ListPreference
        val entries: Array<CharSequence?> = pref.entries ?: emptyArray()
        val values: Array<CharSequence?> = pref.entryValues ?: emptyArray()
        val groups = groups()

        // A row is either an entry index (Int) or a group header (CharSequence).
        val rows = mutableListOf<Any>()
        var lastGroup: CharSequence? = null
        for (i in values.indices) {
            if (values[i] == null) continue
            val group = groups?.getOrNull(i)
            if (!group.isNullOrEmpty() && group != lastGroup) rows.add(group)
            lastGroup = group
            rows.add(i)
        }

        val adapter = object : BaseAdapter() {
            override fun getCount() = rows.size
            override fun getItem(position: Int) = rows[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getViewTypeCount() = 2
            override fun getItemViewType(position: Int) = if (rows[position] is Int) 0 else 1
            override fun areAllItemsEnabled() = false
            override fun isEnabled(position: Int) = rows[position] is Int

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = rows[position]
                val context = parent.context
                if (row !is Int) {
                    val header = convertView as? TextView ?: TextView(context).apply {
                        val padding = (16 * resources.displayMetrics.density).toInt()
                        setPadding(padding, padding, padding, padding / 2)
                        setTypeface(typeface, Typeface.BOLD)
                    }
                    header.text = row as CharSequence
                    return header
                }
                val view = convertView as? CheckedTextView ?: LayoutInflater.from(context)
                    .inflate(android.R.layout.simple_list_item_single_choice, parent, false) as CheckedTextView
                view.text = entries.getOrNull(row)
                view.isChecked = values[row].toString() == pref.value
                val size = (32 * context.resources.displayMetrics.density).toInt()
                val icon = icon(context, row)?.apply { setBounds(0, 0, size, size) }
                view.compoundDrawablePadding = size / 2
                view.setCompoundDrawablesRelative(icon, null, null, null)
                return view
            }
        }

        builder.setAdapter(adapter) { dialog, which ->
            clickedValue = values[rows[which] as Int].toString()
            // Same as ListPreferenceDialogFragmentCompat: a click chooses and closes.
            onClick(dialog, DialogInterface.BUTTON_POSITIVE)
            dialog.dismiss()
        }
        builder.setPositiveButton(null, null)
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        val value = clickedValue ?: return
        val pref = preference as ListPreference
        if (positiveResult && pref.callChangeListener(value)) {
            pref.value = value
        }
    }
}
