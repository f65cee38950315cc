/*
 * Runs a three-screen sign-up flow inside one activity and picks the layout from the "step" intent
 * extra. Step 1 takes a phone number and asks the server whether it is free. Step 3 collects and
 * confirms a password. Step 2 collects bank details and submits the account. Each step starts a
 * new instance of this same activity and forwards pubIP, httpUri and newtab as extras, so every
 * screen reloads them in onCreate. After a successful sign-up it logs in at once, RSA-encrypts a
 * joined credential string, saves the session and opens MainActivity. All requests share one
 * lazily created Volley queue, and server or local error codes become localized dialogs.
 */
package com.midazo.fafa555

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.midazo.fafa555.adapter.BankAdapter
import com.midazo.fafa555.adapter.BankModel
import com.midazo.fafa555.adapter.MyPreference
import com.midazo.fafa555.adapter.UserModel
import com.midazo.fafa555.adapter.WrapperLanguage
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import org.json.JSONException
import org.json.JSONObject

@Suppress("DEPRECATION", "RedundantSamConstructor")
class RegisterActivity2: AppCompatActivity() {

    /**
     * Counts presses of the register button. Only the press that brings it to 1 submits, and a
     * delayed reset puts it back to 0 two seconds later, so taps in between do nothing.
     */
    var countClick = 0
    /**
     * Assigned in attachBaseContext, which runs before onCreate, so it is ready before any screen
     * code reads it.
     */
    lateinit var myPreference: MyPreference

    val CRYPTO_METHOD = "RSA"
    val CRYPTO_BITS = 2048
    /**
     * PKCS#1 v1.5 padding takes 11 bytes of each block. With a 2048-bit key that leaves at most
     * 256 - 11 = 245 bytes of UTF-8 input for the single doFinal call in encrypt.
     */
    val CRYPTO_TRANSFORM = "RSA/ECB/PKCS1Padding"

    /**
     * Language code used to rebuild localized resources in the dialog helpers. attachBaseContext
     * sets it and maps a stored "in" to "id".
     */
    var language = ""
    /**
     * Currency id taken from the server. "0" means it has not arrived yet, which is what the
     * 4-second retry in step 2 checks.
     */
    var curId = "0"
    /**
     * Bank id sent on sign-up. registerValidate2 rejects "0" as no bank chosen.
     */
    var bankId = "0"
    /**
     * Passed through every step, then handed to MainActivity and saved with the session.
     */
    var httpUri = ""
    var newtab = ""
    /**
     * Sent to the server as the ip field of the sign-up and login requests.
     */
    var pubIP = ""
    /**
     * Built on the first read of .value, so onDestroy can use isInitialized to tell whether there
     * is a queue to stop.
     */
    private val requestQueue = lazy { Volley.newRequestQueue(this) }




    /**
     * Builds one of three screens from the "step" extra. A missing extra becomes the text "null",
     * which matches no branch, so no layout is set in that case.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before the layout is set and again on taps on the form background, because the
        // system bars can come back after the keyboard or a dialog is shown.
        setFullScreen()

        val intent = getIntent()
        when (intent.getStringExtra("step").toString()){
            "1" ->{
                setContentView(R.layout.activity_register1)
                // getStringExtra(...).toString() turns a missing extra into the literal text
                // "null" instead of null.
                pubIP = intent.getStringExtra("pubIP").toString()
                httpUri = intent.getStringExtra("httpUri").toString()
                newtab = intent.getStringExtra("newtab").toString()

                // Tapping empty space on the form closes the keyboard and hides the system bars
                // again.
                findViewById<LinearLayout>(R.id.lnRegisterForm1).setOnClickListener {
                    setFullScreen()
                    hideKeyboard()
                }

                findViewById<Button>(R.id.btnBack1).setOnClickListener {
                    // Back on step 1 starts LoginActivity as a new screen rather than finishing
                    // this one.
                    val intent = Intent(this, LoginActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                }
                findViewById<Button>(R.id.btnNext1).setOnClickListener {
                    val txtPhoneNum = findViewById<EditText>(R.id.txtPhoneNum).text.toString()
                    // Empty and short input both end in code -12. For example, "81234567" (8
                    // characters) shows the invalid-phone dialog, while "812345678" (9) goes to
                    // the server check.
                    if (txtPhoneNum.length>0) {
                        if (txtPhoneNum.length>=9){
                            // Moving on to step 3 happens only in the response callback, so the
                            // user stays here until the server answers.
                            checkUsernameExist(this, txtPhoneNum,pubIP, httpUri, newtab)
                        }else {
                            showMessageRegister("-12", "")
                        }
                    }else{
                        showMessageRegister("-12", "")
                    }
                }
            }
            "2" -> {
                setContentView(R.layout.activity_register2)
                pubIP = intent.getStringExtra("pubIP").toString()
                httpUri = intent.getStringExtra("httpUri").toString()
                newtab = intent.getStringExtra("newtab").toString()
                findViewById<LinearLayout>(R.id.lnRegisterForm2).setOnClickListener {
                    setFullScreen()
                    hideKeyboard()
                }

                findViewById<Button>(R.id.btnBack2).setOnClickListener {
                    // Returns to the step 3 instance underneath, since each step was started on
                    // top of the previous one.
                    onBackPressed()
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                }
                // The bank list and currency are requested only if the device is online when this
                // screen opens.
                val callConnectionDetector = ConnectionDetector()
                var isConnected = callConnectionDetector.isConnected(this)
                if (isConnected) {
                    loadBank()
                    loadCurrency()
                }
                // Retry loading if the currency has not arrived yet
                Handler().postDelayed({
                    // If curId is still "0" after 4 seconds, both requests run again. loadBank
                    // starts from an empty list each time, so a second load replaces the spinner
                    // adapter instead of doubling its entries.
                    if (curId == "0") {
                        if (callConnectionDetector.isConnected(this)) {
                            loadBank()
                            loadCurrency()
                        }
                    }
                }, 4000)
                findViewById<View>(R.id.btnRegister).setOnClickListener {
                    val proRegister = findViewById<ProgressBar>(R.id.proRegister)
                    // The progress bar is shown on every tap and hidden 2 seconds later, whatever
                    // the request's outcome.
                    proRegister.visibility = View.VISIBLE
                    countClick++
                    if (countClick == 1) {
                        // Phone and password come from extras set by steps 1 and 3, not from
                        // fields on this screen.
                        val tmpPhone = intent.getStringExtra("tmpPhone").toString()
                        val tmpPwd = intent.getStringExtra("tmpPwd").toString()
                        // bankId and curId are copied at tap time, so a currency that arrives
                        // later is not used for this submission.
                        val tmpBank = bankId
                        val tmpCurrency = curId
                        val tmpBankNum = findViewById<EditText>(R.id.txtBankNum).text.toString()
                        val tmpBankAcc = findViewById<EditText>(R.id.txtBankAcc).text.toString()

                        if (registerValidate2(tmpBank, tmpBankAcc, tmpBankNum)) {
                            // The phone number is sent both as the username and as the tel field.
                            registerRequest(
                                this,
                                tmpPhone, tmpPwd, tmpBank, tmpBankAcc, tmpBankNum, tmpCurrency, pubIP, tmpPhone
                            )
                        }
                        Handler().postDelayed({
                            countClick = 0
                        }, 2000)
                    } else {
                        Handler().postDelayed({
                            countClick = 0
                        }, 2000)
                    }
                    Handler().postDelayed({
                        val proRegister = findViewById<ProgressBar>(R.id.proRegister)
                        proRegister.visibility = View.GONE
                    }, 2000)
                }
            }
            "3" -> {
                setContentView(R.layout.activity_register3)
                pubIP = intent.getStringExtra("pubIP").toString()
                httpUri = intent.getStringExtra("httpUri").toString()
                newtab = intent.getStringExtra("newtab").toString()

                findViewById<LinearLayout>(R.id.lnRegisterForm3).setOnClickListener {
                    setFullScreen()
                    hideKeyboard()
                }

                findViewById<Button>(R.id.btnBack3).setOnClickListener {
                    onBackPressed()
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                }
                findViewById<Button>(R.id.btnNext3).setOnClickListener {
                    val txtpwd = findViewById<EditText>(R.id.txtpwd).text.toString()
                    val txtconpwd = findViewById<EditText>(R.id.txtconpwd).text.toString()
                    // The phone entered in step 1, which reached this screen as an extra.
                    var tmpPhone = intent.getStringExtra("tmpPhone").toString()
                    if (registerValidate3(txtpwd, txtconpwd)) {
                        // The password travels to step 2 only as an intent extra, together with
                        // the phone number and the pass-through values.
                        val intent = Intent(this, RegisterActivity2::class.java)
                        intent.putExtra("step", "2")
                        intent.putExtra("tmpPhone", tmpPhone)
                        intent.putExtra("tmpPwd", txtpwd)
                        intent.putExtra("pubIP", pubIP)
                        intent.putExtra("httpUri", httpUri)
                        intent.putExtra("newtab", newtab)
                        startActivity(intent)
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                }
            }
        }
    }

    /**
     * Posts the phone number to check_user. Code "1" means the number is free and opens step 3.
     * Any other code shows -4, username already used. Network failures are only logged, so the
     * user sees no dialog and can tap Next again.
     */
    private fun checkUsernameExist(
        context: Context,
        phone: String,
        pubIP: String,
        httpUri: String,
        newTab: String
    ) {
        val queue = requestQueue.value
        val url = "https://api.example/index.php?page=check_user"
        val responseListener = Response.Listener<String> { response ->
            if (response != null) {
                // The body must be a JSON object with a "code" string. A missing key or malformed
                // text makes JSONObject or getString throw.
                val res = JSONObject(response)
                val code = res.getString("code")
                if (code == "1") {
                    val intent = Intent(this, RegisterActivity2::class.java)
                    intent.putExtra("step", "3")
                    intent.putExtra("tmpPhone", phone)
                    intent.putExtra("pubIP", pubIP)
                    intent.putExtra("httpUri", httpUri)
                    intent.putExtra("newtab", newTab)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }else{
                    showMessageRegister("-4","")
                }
            }
        }
        val errorListener = Response.ErrorListener { error ->
            Log.d("888", error.message.toString())
        }
        queue.add(CheckUserRequest(url, phone, responseListener, errorListener))
    }

    /**
     * Submits the account through SignupRequest. Code "1" chains straight into loginRequest with
     * the same username and password, so the user never sees the login screen. Any other code goes
     * to showMessageRegister with the server's errMsg, which is shown as-is for codes it does not
     * map.
     */
    private fun registerRequest(
        context: Context,
        username: String,
        password: String,
        bank_id: String,
        bankacc: String,
        bankno: String,
        currencyId: String,
        ip: String,
        tel: String
    ) {
        val queue = requestQueue.value
        val url = "https://api.example/index.php?page=signup_submitter"
        val responseListener = Response.Listener<String> { response ->
            if (response != null) {
                val res = JSONObject(response)
                val code = res.getString("code")
                // errMsg is read before code is checked, so even a success response must contain
                // it or getString throws.
                val message = res.getString("errMsg")
                if (code == "1") {
                    loginRequest(this, username, password, ip)
                }else{
                    showMessageRegister(code, message)
                }
            }

        }
        val errorListener = Response.ErrorListener { error ->
            Log.d("888", error.message.toString())
        }
        queue.add(
            SignupRequest(
                url,
                ip,
                username,
                password,
                bank_id,
                bankacc,
                bankno,
                currencyId,
                tel,
                responseListener,
                errorListener
            )
        )
    }

    /**
     * Parses the response with Gson into UserEntity.MineUserInfo. On code "1" it builds and
     * encrypts the credential string, saves preferences and the session, then opens MainActivity
     * and finishes this activity. Other codes go to showMessageLogin.
     */
    fun loginRequest(context: Context, username: String, password: String, ip: String) {
        val queue = requestQueue.value
        val url = "https://api.example/index.php?page=login_submitter"
        val responseListener = Response.Listener<String> { response ->
            if (response != null) {
                val res = Gson().fromJson(response, UserEntity.MineUserInfo::class.java)
                val code = res.code
                if (code == "1") {
                    // GlobalVariable supplies the web id, the source value and the Base64 public
                    // key used below.
                    var gs = GlobalVariable()
                    val gweb_id = gs.gweb_id
                    val fromWhere = gs.fromWhere
                    val session_id = res.data.session_id
                    val user_id = res.data.user_id
                    // Only the username is stored. Any saved password is removed.
                    savePreferences(username, password)
                    // Seven values joined by "**" in a fixed order. For example, ids "7" and "9"
                    // with user "a" give "…**a**…**7**9" at the end. A value that itself contains
                    // "**" would blur the boundaries.
                    var tmpUserPass =
                        "$gweb_id**$username**$password**$ip**$fromWhere**$session_id**$user_id"
                    try {
                        // Encrypt, then swap Base64 characters that are unsafe in URLs
                        tmpUserPass = encrypt(
                            tmpUserPass, gs.pubKey
                        ).replace("+", ".").replace("/", "_").replace("=", "-")
                        // The session is written before MainActivity starts so it can be read from
                        // "my_prefs".
                        saveSession(user_id, session_id, tmpUserPass, httpUri, newtab)

                        val intent = Intent(this, MainActivity::class.java)
                        intent.putExtra("userid", user_id)
                        intent.putExtra("sessid", session_id)
                        intent.putExtra("keys", tmpUserPass)
                        intent.putExtra("httpUri", httpUri)
                        intent.putExtra("newtab", newtab)
                        startActivity(intent)
                        // The overridden finish sets a slide-left animation, and the next line
                        // then replaces it with slide-right.
                        finish()
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        countClick =0
                    } catch (e: Exception) {
                        // A bad key or encryption failure is only logged. No dialog appears and
                        // the user stays on step 2 with the account already created.
                        Log.d("888key", e.message.toString())
                    }
                } else {
                    showMessageLogin(code)
                }
            }
        }
        val errorListener = Response.ErrorListener { error ->
            Log.d("888", error.message.toString())
        }
        queue.add(
            LoginRequest(
                url,
                ip,
                username,
                password,
                responseListener,
                errorListener
            )
        )
    }

    /**
     * Checks connectivity first, then bank, account name and account number in that order. Only
     * the first failure is shown, and its field gets focus. Being offline shows the "1"
     * no-internet dialog from showMessageLogin.
     */
    private fun registerValidate2(
        bank_id: String,
        bankAcc: String,
        bankNo: String
    ): Boolean {
        val context = WrapperLanguage.wrap(this, language)
        val resources: Resources = context.getResources()
        val callConnectionDetector = ConnectionDetector()
        val isConnected = callConnectionDetector.isConnected(this)
        if (isConnected) {
            if (bank_id.equals("0")) {
                alertDialog(resources.getString(R.string.Incorrect), resources.getString(R.string.Please_select_bank))
                return false
            } else if (bankAcc.length == 0) {
                alertDialog(resources.getString(R.string.Incorrect), resources.getString(R.string.Bank_account_unavailable))
                findViewById<EditText>(R.id.txtBankAcc).requestFocus()
                return false
            } else if (bankNo.length == 0) {
                alertDialog(resources.getString(R.string.Incorrect), resources.getString(R.string.Please_enter_your_bank_account_number))
                findViewById<EditText>(R.id.txtBankNum).requestFocus()
                return false
            } else {
                return true
            }
        } else {
            showMessageLogin("1")
            return false
        }

    }

    /**
     * Requires a password of 6 to 20 characters inclusive and a matching confirmation. For
     * example, "abc12" (5) fails, "abc123" passes, and 21 characters fail. An empty confirmation
     * is reported before a mismatch. The password != "" part always holds by then, because an
     * empty password already returned false.
     */
    private fun registerValidate3(
        password: String,
        conpwd: String
    ): Boolean {
        val context = WrapperLanguage.wrap(this, language)
        val resources: Resources = context.getResources()
        val callConnectionDetector = ConnectionDetector()
        val isConnected = callConnectionDetector.isConnected(this)
        if (isConnected) {
            if (password.length == 0) {
                alertDialog(resources.getString(R.string.Incorrect), resources.getString(R.string.please_enter_data_password))
                findViewById<EditText>(R.id.txtpwd).requestFocus()
                return false
            } else if (password.length < 6 || password.length > 20) {
                alertDialog(resources.getString(R.string.Incorrect), resources.getString(R.string.Validate_password))
                findViewById<EditText>(R.id.txtpwd).requestFocus()
                return false
            } else if (conpwd.length == 0) {
                alertDialog(resources.getString(R.string.Incorrect), resources.getString(R.string.please_enter_data_confirm_password))
                findViewById<EditText>(R.id.txtconpwd).requestFocus()
                return false
            } else  if (password != conpwd && password != "") {
                alertDialog(resources.getString(R.string.Incorrect), resources.getString(R.string.your_password_not_match))
                findViewById<EditText>(R.id.txtconpwd).requestFocus()
                return false

            } else {
                return true
            }
        }else{
            showMessageLogin("1")
            return false
        }
    }

    /**
     * Runs before onCreate. It reads the stored language and wraps the base context with it, so
     * layouts inflate in that language. The mapped value ("in" becomes "id") is kept only in
     * language, for later wrap calls. The !! operators throw if the context or the stored language
     * is null.
     */
    override fun attachBaseContext(newBase: Context?) {
       myPreference = MyPreference(newBase!!)
        val storedLanguage = myPreference.language
        language = if (storedLanguage == "in") "id" else storedLanguage.toString()
        super.attachBaseContext(WrapperLanguage.wrap(newBase, storedLanguage!!))
    }

    /**
     * Maps a login result code to a localized title and message. "1" is also used locally for no
     * internet. Unknown codes show a fixed untranslated text.
     */
    fun showMessageLogin(msg: String) {
        val context = WrapperLanguage.wrap(this, language)
        val resources :Resources = context.getResources()
        when(msg){
            "0" -> {alertDialog(resources.getString(R.string.Incorrect), resources.getString(R.string.Failed_to_Login))}
            "1"-> {alertDialog(resources.getString(R.string.No_internet_connection), resources.getString(R.string.Please_turn_on_your_internet))}
            "2"-> {alertDialog(resources.getString(R.string.Incorrect), resources.getString(R.string.Please_input_again))}
            "3" -> {alertDialog(resources.getString(R.string.Data_empty), resources.getString(R.string.Please_input_your_data))}
            "-1"-> {alertDialog(resources.getString(R.string.Incorrect), resources.getString(R.string.User_names_containing_special_symbols))}
            "-2" -> {alertDialog(resources.getString(R.string.Incorrect), resources.getString(R.string.Username_and_password_not_match))}
            "-3" -> {alertDialog(resources.getString(R.string.Incorrect), resources.getString(R.string.Empty_some_data_requirement))}
            "-4"->{alertDialog(resources.getString(R.string.Please_waiting), resources.getString(R.string.Loginmany))}
            "-5" -> {alertDialog(resources.getString(R.string.Incorrect), resources.getString(R.string.Captcha_not_match))}
            "-22" -> {alertDialog(resources.getString(R.string.Incorrect), resources.getString(R.string.User_suspended))}
            else -> {alertDialog("Defualt!", "Defualt")}
        }
    }

    /**
     * Maps sign-up codes from the server, and the local -4 and -12, to localized warnings. Codes
     * not listed show msg as the body, so a local call with "" would give an empty body. Both
     * local codes are mapped, though.
     */
    fun showMessageRegister(code: String, msg: String) {
        val context = WrapperLanguage.wrap(this, language)
        val resources :Resources = context.getResources()
        when(code){
            "-100"-> {alertDialog(resources.getString(R.string.Warnning), resources.getString(R.string.Validate_username))}
            "-101"-> {alertDialog(resources.getString(R.string.Warnning), resources.getString(R.string.Validate_password))}
            "-2" -> {alertDialog(resources.getString(R.string.Warnning), resources.getString(R.string.Bank_account_unavailable))}
            "-1"-> {alertDialog(resources.getString(R.string.Warnning), resources.getString(R.string.User_names_containing_special_symbols))}
            "-4"-> {alertDialog(resources.getString(R.string.Warnning), resources.getString(R.string.Username_has_been_used))}
            "-3" -> {alertDialog(resources.getString(R.string.Warnning), resources.getString(R.string.Incorrect_information))}
            "-10" -> {alertDialog(resources.getString(R.string.Warnning), resources.getString(R.string.Bank_account_name_has_been_used))}
            "-5" -> {alertDialog(resources.getString(R.string.Warnning), resources.getString(R.string.Bank_account_number_has_been_used))}
            "-6" -> {alertDialog(resources.getString(R.string.Warnning), resources.getString(R.string.Phone_number_has_been_used))}
            "-11" -> {alertDialog(resources.getString(R.string.Warnning), resources.getString(R.string.Email_has_been_used))}
            "-7" -> {alertDialog(resources.getString(R.string.Warnning), resources.getString(R.string.Field_referral_cannot_empty))}
            "-9"-> {alertDialog(resources.getString(R.string.Warnning), resources.getString(R.string.Full_name_has_been_used))}
            "-20"-> {alertDialog(resources.getString(R.string.Warnning), resources.getString(R.string.Line_can_only_contain_alphanumeric))}
            "-13"-> {alertDialog(resources.getString(R.string.Warnning), resources.getString(R.string.Invalid_verification_code))}
            "-12"-> {alertDialog(resources.getString(R.string.Warnning), resources.getString(R.string.Invalid_phone_number))}
            "-30"-> {alertDialog(resources.getString(R.string.Warnning), resources.getString(R.string.Invalid_contact_number))}
            else -> {alertDialog(resources.getString(R.string.Warnning), msg)}
        }
    }

     /**
      * The sticky flag lets a swipe show the bars briefly, after which they hide again on their
      * own.
      */
     private fun setFullScreen() {
        val decorView = window.decorView
        // Sticky immersive mode with hidden status and navigation bars
        val uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
        decorView.systemUiVisibility = uiOptions
    }


    /**
     * Inflates a custom dialog layout and shows it before its text is filled in. The size 700×600
     * is in pixels, so its physical size varies with screen density. The transparent window
     * background lets the layout draw its own shape.
     */
    private fun alertDialog(titleText: String, msg: String): Unit {

        val dialogView = LayoutInflater.from(this)
            .inflate(R.layout.alert_dialog_internet, null)
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)
        val alertDialog = builder.show()
        val title = dialogView.findViewById<TextView>(R.id.tvTitle)
        val content = dialogView.findViewById<TextView>(R.id.tvContent)
        title.setText(titleText)
        content.setText(msg)
        // getWindow() is non-null here because show() has already attached the dialog to a window.
        alertDialog.getWindow()!!.setLayout(700, 600)
        alertDialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogView.findViewById<Button>(R.id.btnCloseInternet).setOnClickListener {
            // Close only dismisses. dismiss() does not fire the cancel listener, so full screen is
            // not reapplied on this path.
            alertDialog.dismiss()
        }
        dialogView.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            alertDialog.dismiss()
            setFullScreen()
        }
        // Back or an outside tap cancels the dialog, and full screen is restored.
        alertDialog.setOnCancelListener(DialogInterface.OnCancelListener {
            setFullScreen()
        })
    }

    /**
     * Hides the keyboard using the focused view's window token. With nothing focused, only the
     * soft input mode is changed, which keeps the keyboard hidden when the window regains focus.
     */
    private fun AppCompatActivity.hideKeyboard() {
        currentFocus?.let { v ->
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    /**
     * Uses the same get_bankinfo endpoint as loadBank and takes "currency" from the first data
     * entry when code is "1". That case needs at least one entry in data. Failures are only
     * logged, which leaves curId at "0" for the retry.
     */
    private fun loadCurrency() {
        var queue = requestQueue.value
        val url = "https://api.example/index.php?page=get_bankinfo"
        val responseListener = Response.Listener<String> { response ->
            if (response != null) {

                val res = JSONObject(response)
                val code = res.getString("code")
                // data is read before code is checked, so it must be present in every response.
                val info = res.getJSONArray("data")

                when (code) {
                    "1" -> {
                        val getCurr = info.getJSONObject(0).getString("currency")
                        curId = getCurr
                    }
                }
            }
        }

        val errorListener = Response.ErrorListener { error ->
            Log.d("88888", error.message.toString())
        }
        queue.add(CurrencyRequest(url, responseListener, errorListener))
    }

    /**
     * Linear scan by exact name that returns on the first match. An empty list gives false.
     */
    fun contains(list: ArrayList<UserModel>, name: String): Boolean {
        for (user in list) {
            if (user.name == name)
                return true
        }
        return false;
    }

    /**
     * Builds a new list on every call and keeps only entries whose type is "1". It drops repeated
     * names: if two entries share a name but have different ids, the first id wins. It then sets
     * the spinner adapter and selection listener. A JSONException in this block is ignored and
     * leaves the spinner as it was.
     */
    private fun loadBank() {
        var items = ArrayList<BankModel>()
        var queue = requestQueue.value
        val urlAll = "https://api.example/index.php?page=get_bankinfo"
        val responseListener = Response.Listener<String> { response ->
            if (response != null) {

                val res = JSONObject(response)
                val code = res.getString("code")

                try {

                    val array = res.getJSONArray("data")
                    var dataArray = ArrayList<BankModel>()

                    when (code) {
                        "1" -> {

                            for (i in 0 until array.length()) {
                                val nameList = array.getJSONObject(i).getString("bank_name")
                                val nameId = array.getJSONObject(i).getString("id_mod_bank")
                                val bankType = array.getJSONObject(i).getString("type")
                                if (bankType == "1") {
                                    dataArray.add(BankModel(nameId, nameList))
                                }

                            }

                            // Skip banks already present in items
                            for (i in 0 until dataArray.size) {
                                // Compares names only, so ids play no part in removing repeats.
                                if (!containsBank(items, dataArray[i].name)) {
                                    items.add(BankModel(dataArray[i].id, dataArray[i].name))
                                }
                            }

                            // The adapter and the selection listener receive the same list, so
                            // spinner positions line up with its entries.
                            val adapter = BankAdapter(this, items)
                            findViewById<Spinner>(R.id.spnBank).adapter = adapter
                            findViewById<Spinner>(R.id.spnBank).onItemSelectedListener =
                                BankItemSelectedListener(this, items)
                        }
                    }
                } catch (exc: JSONException) {

                }
            }
        }

        val errorListener = Response.ErrorListener { error ->
            Log.d("88888", error.message.toString())
        }
        queue.add(BankRequest(urlAll, responseListener, errorListener))
    }

    /**
     * Same exact-name scan as contains, but over banks. An empty list gives false.
     */
    fun containsBank(list: ArrayList<BankModel>, name: String): Boolean {
        for (bank in list) {
            if (bank.name == name)
                return true
        }
        return false;
    }



    override fun onDestroy() {
        super.onDestroy()
        // stop() ends the queue's dispatching. The isInitialized check avoids creating a queue
        // just to stop it.
        if (requestQueue.isInitialized()) requestQueue.value.stop()
    }

    override fun finish() {
        super.finish()
        // Every finish, including the one after login, sets the slide-left exit animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * Encrypts the UTF-8 bytes in a single doFinal and Base64-encodes the result with DEFAULT
     * flags, which add line breaks. PKCS#1 padding is random, so the same message gives different
     * output on each call.
     */
    fun encrypt(message: String, key: String): String {
        val encodedKey = toPublickey(key)
        val cipher = Cipher.getInstance(CRYPTO_TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, encodedKey)
        val encrypted = cipher.doFinal(message.toByteArray(StandardCharsets.UTF_8))
        return Base64.encodeToString(encrypted, Base64.DEFAULT)
    }

    private fun toPublickey(key: String): PublicKey {
        // The key must be Base64 of a DER X.509 SubjectPublicKeyInfo. Bad input throws, and
        // loginRequest catches it.
        val decoded = Base64.decode(key, Base64.DEFAULT)
        val publicKeySpec = X509EncodedKeySpec(decoded)
        val factory = KeyFactory.getInstance(CRYPTO_METHOD)
        return factory.generatePublic(publicKeySpec)
    }

    /**
     * getPreferences writes to a file private to this activity class, separate from the "my_prefs"
     * file used by saveSession.
     */
    fun savePreferences(username: String, password: String) {
        val preferences = getPreferences(MODE_PRIVATE).edit()
        preferences.putString("username", username)
        preferences.remove("password")
        preferences.apply()
    }

    fun saveSession(uid:String, sid: String, keys:String, httpUri: String, newtab: String) {
        // apply() writes to disk in the background, but readers of "my_prefs" in this process see
        // the new values right away.
        var sharedPreferences = getSharedPreferences("my_prefs", MODE_PRIVATE)
        var edited = sharedPreferences.edit()
        edited.putString("shareUid", uid)
        edited.putString("shareSid", sid)
        edited.putString("shareKeys", keys)
        edited.putString("shareHttpUri", httpUri)
        edited.putString("shareNewtab", newtab)
        edited.apply()
    }

}
