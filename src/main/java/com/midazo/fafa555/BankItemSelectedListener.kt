/*
 * Copies the chosen spinner row's bank id into RegisterActivity2.bankId. Row n maps to items[n],
 * so items must be in the same order as the adapter's rows.
 */
package com.midazo.fafa555

import android.view.View
import android.widget.AdapterView
import com.midazo.fafa555.adapter.BankModel

class BankItemSelectedListener(private val activity: RegisterActivity2, private val items: ArrayList<BankModel>) :
    AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        activity.bankId = items[position].id
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
