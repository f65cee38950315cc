package com.midazo.fafa555.adapter

import android.content.Context
import android.widget.ArrayAdapter

// Spinner adapter that shows the banks' names
class BankAdapter(context: Context, items: List<BankModel>) :
    ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items.map { it.name })
