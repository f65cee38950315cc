/*
 * A plain holder for a single name string.
 */
package com.midazo.fafa555.adapter

class UserModel(val name: String)
