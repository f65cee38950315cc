/*
 * A bank row: id becomes bankId when the row is chosen, and name is what the spinner shows.
 */
package com.midazo.fafa555.adapter

class BankModel(val id: String, val name: String)
