package com.midazo.fafa555

import androidx.appcompat.app.AppCompatActivity

// The login screen of the larger app, which RegisterActivity2's Back opens.
class LoginActivity : AppCompatActivity()
