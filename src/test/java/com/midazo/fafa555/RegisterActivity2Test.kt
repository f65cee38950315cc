/*
 * Robolectric tests that drive RegisterActivity2 through its three steps: phone at step 1,
 * password at step 3 and bank details at step 2, all against ApiServer. Each test opens the
 * activity with a step extra plus the shared extras, types into EditTexts and clicks buttons. It
 * then checks the latest dialog's title and content, or the next started Intent. Server replies
 * arrive off the main thread, so waitFor polls while idling the main looper. Every test uses its
 * own phone and bank numbers, because ApiServer refuses a username or bank number it has already
 * registered.
 */
package com.midazo.fafa555

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.ApiServer

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class RegisterActivity2Test {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Extras every screen gets. Pairs passed to open are put after these, so a later putExtra with
     * the same name replaces the shared value.
     */
    private val extras = arrayOf("pubIP" to "192.0.2.7", "httpUri" to "https://api.example/", "newtab" to "1")

    /**
     * ApiServer.start() returns at once when its server already exists, so only the first call
     * binds the port.
     */
    @Before
    fun startServer() = ApiServer.start()

    /**
     * setup() runs create, start, resume and visible, so the views can be found as soon as this
     * returns.
     */
    private fun open(vararg more: Pair<String, String>): RegisterActivity2 {
        val intent = Intent(app, RegisterActivity2::class.java)
        for ((name, value) in extras + more) intent.putExtra(name, value)
        return Robolectric.buildActivity(RegisterActivity2::class.java, intent).setup().get()
    }

    /**
     * Polls every 50 ms for up to 10 s, idling the main looper each time so that posted Volley
     * responses run their listeners on this thread. The condition is tested once more after the
     * loop, so a success on the last pass still counts and a false one fails the test.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(condition())
    }

    /**
     * Reads a TextView of the most recent dialog. It gives the string "null" when there is no
     * dialog or no such view, because toString() is called on a null CharSequence.
     */
    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog()?.findViewById<TextView>(id)?.text.toString()

    /**
     * Used for messages that only appear after a server reply: waits until the latest dialog's
     * content equals the given string resource.
     */
    private fun waitForMessage(id: Int) = waitFor { dialogText(R.id.tvContent) == app.getString(id) }

    private fun type(activity: RegisterActivity2, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun click(activity: RegisterActivity2, id: Int) = activity.findViewById<Button>(id).performClick()

    private val manager get() = app.getSystemService(ConnectivityManager::class.java)
    /**
     * This shadow sets or clears the active NetworkInfo, which is what
     * ConnectionDetector.isConnected reads.
     */
    private val network get() = shadowOf(manager)

    /**
     * Waits until some Intent has been started, then pops it. Peeking leaves the Intent queued, so
     * the pop returns that same Intent.
     */
    private fun nextStarted(activity: RegisterActivity2): Intent {
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Opens the bank step with the phone and password from the earlier steps. It waits until
     * bankId is no longer "0", meaning a bank has been selected through the listener. It then
     * fills the holder name and bank number and presses Register, without waiting for the result.
     */
    private fun register(phone: String, password: String, bankNum: String): RegisterActivity2 {
        val activity = open("step" to "2", "tmpPhone" to phone, "tmpPwd" to password)
        waitFor { activity.bankId != "0" }
        type(activity, R.id.txtBankAcc, "Test Holder")
        type(activity, R.id.txtBankNum, bankNum)
        click(activity, R.id.btnRegister)
        return activity
    }

    @Test
    fun phoneStepRejectsShortNumbersAndDialogButtonsDismiss() {
        val activity = open("step" to "1")
        // Tapping the form background is expected to hide the keyboard. Only the state bits of the
        // window's soft-input mode are compared.
        activity.findViewById<View>(R.id.lnRegisterForm1).performClick()
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,
            activity.window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE)
        // An empty number fails before any request is made, so the warning dialog is already
        // showing without waiting.
        click(activity, R.id.btnNext1)
        assertEquals(app.getString(R.string.Warnning), dialogText(R.id.tvTitle))
        assertEquals(app.getString(R.string.Invalid_phone_number), dialogText(R.id.tvContent))
        // The close button here and the cancel button further down must each dismiss the dialog.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnCloseInternet).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Eight digits is still refused, while the ten-digit numbers in the other tests pass.
        type(activity, R.id.txtPhoneNum, "08123456")
        click(activity, R.id.btnNext1)
        assertEquals(app.getString(R.string.Invalid_phone_number), dialogText(R.id.tvContent))
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnCancel).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun backFromPhoneStepOpensLoginAndFromPasswordStepCloses() {
        val phoneStep = open("step" to "1")
        click(phoneStep, R.id.btnBack1)
        // Back on the phone step starts LoginActivity, while Back on the password step is expected
        // to finish the activity instead.
        assertEquals(LoginActivity::class.java.name, shadowOf(phoneStep).nextStartedActivity.component!!.className)
        val passwordStep = open("step" to "3", "tmpPhone" to "0811111111")
        click(passwordStep, R.id.btnBack3)
        assertTrue(passwordStep.isFinishing)
    }

    @Test
    fun freePhoneOpensPasswordStep() {
        val activity = open("step" to "1")
        type(activity, R.id.txtPhoneNum, "0822222222")
        click(activity, R.id.btnNext1)
        // check_user answers "1" for a number it has not seen. The screen is then expected to
        // reopen itself at step 3, carrying the phone number.
        val next = nextStarted(activity)
        assertEquals(RegisterActivity2::class.java.name, next.component!!.className)
        assertEquals("3", next.getStringExtra("step"))
        assertEquals("0822222222", next.getStringExtra("tmpPhone"))
    }

    @Test
    fun registeredPhoneIsRefused() {
        // Registers the number first so that check_user answers "-4". Waiting for MainActivity
        // ensures the sign-up has completed before the check runs.
        nextStarted(register("0833333333", "secret1", "3330001"))
        val activity = open("step" to "1")
        type(activity, R.id.txtPhoneNum, "0833333333")
        click(activity, R.id.btnNext1)
        waitForMessage(R.string.Username_has_been_used)
    }

    @Test
    fun passwordStepChecksPasswordsAndOpensBankStep() {
        val activity = open("step" to "3", "tmpPhone" to "0844444444")
        // Five characters fail the length check while six pass. After that, the confirmation must
        // match exactly.
        type(activity, R.id.txtpwd, "abcde")
        click(activity, R.id.btnNext3)
        assertEquals(app.getString(R.string.Validate_password), dialogText(R.id.tvContent))
        type(activity, R.id.txtpwd, "abcdef")
        type(activity, R.id.txtconpwd, "abcdeg")
        click(activity, R.id.btnNext3)
        assertEquals(app.getString(R.string.your_password_not_match), dialogText(R.id.tvContent))
        type(activity, R.id.txtconpwd, "abcdef")
        click(activity, R.id.btnNext3)
        // No waiting is needed here: the move to step 2 happens right after the click, and the
        // Intent carries the phone, the password and the IP forward.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals("2", next.getStringExtra("step"))
        assertEquals("0844444444", next.getStringExtra("tmpPhone"))
        assertEquals("abcdef", next.getStringExtra("tmpPwd"))
        assertEquals("192.0.2.7", next.getStringExtra("pubIP"))
    }

    @Test
    fun offlinePasswordStepShowsNoConnection() {
        // With no active network, isConnected returns false. The test then expects the
        // no-connection dialog and no new screen.
        network.setActiveNetworkInfo(null)
        val activity = open("step" to "3", "tmpPhone" to "0855555555")
        type(activity, R.id.txtpwd, "abcdef")
        type(activity, R.id.txtconpwd, "abcdef")
        click(activity, R.id.btnNext3)
        assertEquals(app.getString(R.string.No_internet_connection), dialogText(R.id.tvTitle))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun bankStepListsEachTypeOneBankOnce() {
        val activity = open("step" to "2", "tmpPhone" to "0866666666", "tmpPwd" to "abcdef")
        val spinner = activity.findViewById<Spinner>(R.id.spnBank)
        // Waits until the spinner has its bank list and curId has moved off "0".
        waitFor { spinner.adapter != null && activity.curId != "0" }
        val names = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) }
        assertEquals(listOf("First Savings Bank", "River Trade Bank", "Harbour Bank"), names)
        assertEquals("3", activity.curId)
        // Picking the second row should reach BankItemSelectedListener and set bankId to that
        // row's id.
        spinner.setSelection(1)
        waitFor { activity.bankId == "12" }
    }

    @Test
    fun registerLogsInAndOpensMain() {
        val activity = register("0877777777", "secret7", "7770001")
        val main = nextStarted(activity)
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        val userId = main.getStringExtra("userid")!!
        val sessionId = main.getStringExtra("sessid")!!
        // Reverses the character swaps in the keys extra before Base64 decoding: '.' back to '+',
        // '_' back to '/' and '-' back to '='.
        val keys = main.getStringExtra("keys")!!.replace(".", "+").replace("_", "/").replace("-", "=")
        // Decrypts with the matching private key using RSA with PKCS#1 v1.5 padding, so the
        // activity must encrypt with that same transform.
        val privateKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.decode(PRIVATE_KEY, Base64.DEFAULT)))
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, privateKey)
        val global = GlobalVariable()
        // The plaintext is seven fields joined by '**': web id, phone, password, IP and origin,
        // then the session id and user id from the login reply.
        assertEquals("${global.gweb_id}**0877777777**secret7**192.0.2.7**${global.fromWhere}**$sessionId**$userId",
            String(cipher.doFinal(Base64.decode(keys, Base64.DEFAULT))))
        assertEquals("https://api.example/", main.getStringExtra("httpUri"))
        // Session values go to the 'my_prefs' file, and the keys value is stored still in its
        // swapped-character form.
        val session = app.getSharedPreferences("my_prefs", Context.MODE_PRIVATE)
        assertEquals(userId, session.getString("shareUid", null))
        assertEquals(sessionId, session.getString("shareSid", null))
        assertEquals(main.getStringExtra("keys"), session.getString("shareKeys", null))
        // Only the username is kept in the activity's own preferences; the password must not be
        // stored there.
        assertEquals("0877777777", activity.getPreferences(Context.MODE_PRIVATE).getString("username", null))
        assertNull(activity.getPreferences(Context.MODE_PRIVATE).getString("password", null))
        // The registration screen is expected to close itself after opening MainActivity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun registerShowsMissingAndTakenBankAccount() {
        // An empty bank number is rejected before any request, so the dialog shows right after the
        // click and nothing is started.
        val missing = register("0888888888", "secret8", "")
        assertEquals(app.getString(R.string.Please_enter_your_bank_account_number), dialogText(R.id.tvContent))
        assertNull(shadowOf(missing).nextStartedActivity)
        // The second account reuses the same bank number with a new phone, so signup_submitter
        // answers "-5".
        nextStarted(register("0888888881", "secret8", "8880001"))
        register("0888888882", "secret8", "8880001")
        waitForMessage(R.string.Bank_account_number_has_been_used)
    }

    @Test
    fun loginWithWrongPasswordIsRefused() {
        val activity = open("step" to "2", "tmpPhone" to "0899999999", "tmpPwd" to "abcdef")
        // Calls loginRequest directly with a phone that was never registered. login_submitter
        // answers "-2" both for an unknown user and for a wrong password.
        activity.loginRequest(activity, "0899999999", "wrong1", "192.0.2.7")
        waitForMessage(R.string.Username_and_password_not_match)
    }

    @Test
    fun bankStepLoadsAgainFourSecondsAfterNetworkReturns() {
        // Keeps the current NetworkInfo so it can be restored after going offline.
        val online = manager.activeNetworkInfo
        network.setActiveNetworkInfo(null)
        val activity = open("step" to "2", "tmpPhone" to "0800000000", "tmpPwd" to "abcdef")
        val spinner = activity.findViewById<Spinner>(R.id.spnBank)
        // Gives any request time to run; the still-null adapter then shows that nothing loaded
        // while offline.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(spinner.adapter)
        network.setActiveNetworkInfo(online)
        // Moves the paused main looper's clock on by four seconds, which should run a delayed
        // retry that loads the bank list and curId.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS)
        waitFor { spinner.adapter?.count == 3 && activity.curId == "3" }
    }

    @Test
    fun storedLanguageIsTheScreensLocale() {
        // commit() writes synchronously, so the stored language is present before onCreate reads
        // it.
        app.getSharedPreferences("my_preference", Context.MODE_PRIVATE).edit().putString("language", "th").commit()
        val activity = open("step" to "1")
        assertEquals("th", activity.resources.configuration.locales[0].language)
    }

    companion object {
        // The private half of GlobalVariable.pubKey, test data only
        const val PRIVATE_KEY =
            "MIIEvwIBADANBgkqhkiG9w0BAQEFAASCBKkwggSlAgEAAoIBAQDFcBXeTfCVGtkljUj+IBey8NM4CuwU3R0e80vTCjey9wQCICQJ9S9FY3N1KJZdgCsrWm6J1DRQALYvxjSgTK0qZj1pqN2se0BnyQtwIm8mLmbCkh/A4DKeucOhrRpI2bSMG9QdkWEI/HCp1gWJfjWVjiUarIMuXKaThaF+ltBePtMsubUzqSPSgdQcyQZe0lzs0RqebJ3CV3E/P0V9PABmnLwNcLT9elQA/UAe6jp9Wiip/7vPZyycMhxwbAf+akwzfGqSmD25PL0qp4GSfCPs09gHVeNMuXt4tAvOqvtY+fpH9AD9LtrCgGiUH3T7wFvq0wfp+owyOn0XcR89y14DBzVRBTKCmxJVCE3qqH7aKEm+eD351myWLQbcw+5zNYSbxHqEZZONpge327AodMN5aYUSGtPs1/rKa1McpnGGeC8s2nivgG+T8LdjVhlccFdEp8SOnKSEO4Pq6By+zyP1idyTQqG/04RqV9Xn9SM3hOrIYJnTIalpqV8urXgXhCMEriL8xnhUFBZOvhUT8+EkMXV1mQ5G1rngGqmCAsOPufgqsGmzAotILdS8qjC1m4DGZUGMK1S0+G/GQj7Lc6TzbAj97GTDNFzgmZc0d73zdKLKCG71gw9Cmv2ctmLKMEugre+51pvMXtKqpRRVnKNInLU1NO0c34F7I7837AxptqjVs0U2aDKXDLTRiBN9Wy2BMGTcqirtgIKH0+J0whAcJBteZEnETh10YuAalPBsfnj0BiJQnpjPJUgKJ3ZbtVLb3V6snvQ/ynZxF8w1bOUc0zhEyqRk7ygWmDbAC8D0QSOogrShCdSMfsyxrAs7lSkpV3/2YBTNvIDlisQprObdPSMP8Nj6nc9dqNSBhlMKhLNFjfPfQPTZ8K+C2Fnp4udZbFFKfnW8HObZmLhqCYmGZacJX160TiIXC3jU+If2uuqmt2222ZvS8vpUViqLdyi1pPA+4HTPBJjx7aoMIIN6lHQScCuDizgv/B+NH1rBtYZDPpySVC1wlh+plMJnHnAOtD8sNiEXC7lemxNL0P2KGRIZvNGqBW6J2mL+XkwviJv3p97RDZ8++7efC4cjLyX16o8muHgvLqL+oWvTiwh0+zaUAelQ5hQkFzSevvZM22j8Cqf3jcRY3/S8tkDC5hLO4om/u5QmO+GrTA5gVvs8YSDyGdD+1lHvCnQax04hPcwMF35s5FqsN2AVRFAu2EJIn5klfrSFvBTUfDB5xaV4O6+4utElDX8AXaZwL237gY+wR6GVdsjGqZsKKXAnEa2jtFbLu/N8kNTkqemPucASwNxYHA9yBqysq87X2oWSIRKmXQRbR65KeEZxIqnoL8vUayOxsK9x2vzar0mn2dL/n2hdjegmrHt/hTd9jJuoPgSm2uj4VyLPUWAAgWUVtxZ+QbK4bSK1Fy1mam74nfAjY0Xv24KsXU6HMLCMX08boRxt+5UijOUVIOFdIJhR59Q6FUT0hkEd+4+270Sl+Zsn+lpnrt3smit7iJfcRohVanuGzk3wXNC9924YN1UYcbo4bb/JMZzRQHqWa/fLhGLqEJB5Sx2HS+ITcUNUyp=="
    }
}
