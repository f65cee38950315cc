/*
 * Volley POST requests for the sign-up API. Each subclass only fixes its form fields. FormRequest
 * returns those fields from getParams, so Volley encodes them as the form body. The answer reaches
 * the listener as a raw string, which the caller parses. Nothing here picks the page: the caller
 * passes the full url, and the server reads the page from its query.
 */
package com.midazo.fafa555

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

// POSTs its fields as form parameters and hands the answer on as a string.
open class FormRequest(
    url: String,
    private val fields: Map<String, String>,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(Method.POST, url, listener, errorListener) {
    override fun getParams(): Map<String, String> = fields
}

class CheckUserRequest(url: String, phone: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
    FormRequest(url, mapOf("username" to phone), listener, errorListener)

/**
 * Every value is sent exactly as given, with no check here, so an empty bank number would go out
 * as an empty field.
 */
class SignupRequest(
    url: String, ip: String, username: String, password: String, bank_id: String, bankacc: String,
    bankno: String, currencyid: String, tel: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener
) : FormRequest(
    url,
    mapOf(
        "ip" to ip, "username" to username, "password" to password, "bank_id" to bank_id, "bankacc" to bankacc,
        "bankno" to bankno, "currencyid" to currencyid, "tel" to tel
    ),
    listener, errorListener
)

class LoginRequest(url: String, ip: String, username: String, password: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
    FormRequest(url, mapOf("ip" to ip, "username" to username, "password" to password), listener, errorListener)

/**
 * Bank and currency lists are fetched with an empty form, so the url alone decides which answer
 * comes back.
 */
class BankRequest(url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
    FormRequest(url, mapOf(), listener, errorListener)

class CurrencyRequest(url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
    FormRequest(url, mapOf(), listener, errorListener)
