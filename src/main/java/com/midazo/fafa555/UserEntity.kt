/*
 * Field names must match the JSON keys that Gson fills them from.
 */
package com.midazo.fafa555

// Gson models of the API's answers.
class UserEntity {
    class MineUserInfo(val code: String, val data: UserData)

    class UserData(val session_id: String, val user_id: String)
}
