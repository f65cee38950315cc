// Stand-in for the sign-up API at https://api.example/index.php?page=..., which can't be had here.
// A small HTTPS server on this machine's port 443 (the hosts file beside it points api.example here)
// that keeps registered users in memory and answers check_user, signup_submitter, login_submitter
// and get_bankinfo (the banks of banks.json).
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object ApiServer {
    class User(val password: String, val bankno: String, val userId: String)

    private val users = HashMap<String, User>()
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        // The same keystore is the clients' trust store
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance("SunX509")
        keys.init(keyStore, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keys.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/index.php") { exchange ->
                val form = fields(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                val body = answer(fields(exchange.requestURI.rawQuery ?: "")["page"], form).toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    private fun fields(text: String) = text.split("&").filter { "=" in it }.associate {
        val (name, value) = it.split("=", limit = 2)
        URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    @Synchronized
    private fun answer(page: String?, form: Map<String, String>): String {
        val name = form["username"] ?: ""
        return when (page) {
            "check_user" -> json("code" to if (name in users) "-4" else "1")
            "signup_submitter" -> {
                val bankno = form["bankno"] ?: ""
                when {
                    listOf("username", "password", "bank_id", "bankacc", "bankno", "currencyid")
                        .any { form[it].isNullOrEmpty() } -> json("code" to "-3", "errMsg" to "Some data is empty")
                    name in users -> json("code" to "-4", "errMsg" to "Username has been used")
                    users.values.any { it.bankno == bankno } ->
                        json("code" to "-5", "errMsg" to "Bank account number has been used")
                    else -> {
                        users[name] = User(form["password"]!!, bankno, (users.size + 1).toString())
                        json("code" to "1", "errMsg" to "")
                    }
                }
            }
            "login_submitter" -> {
                val user = users[name]
                if (user == null || user.password != form["password"]) json("code" to "-2")
                else json("code" to "1", "data" to mapOf("session_id" to UUID.randomUUID().toString(), "user_id" to user.userId))
            }
            "get_bankinfo" -> """{"code":"1","data":${File("stubs/banks.json").readText()}}"""
            else -> json("code" to "0", "errMsg" to "Unknown page")
        }
    }

    private fun json(vararg pairs: Pair<String, Any>) = Gson().toJson(mapOf(*pairs))
}
