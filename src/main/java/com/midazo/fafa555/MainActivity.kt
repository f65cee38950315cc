package com.midazo.fafa555

import androidx.appcompat.app.AppCompatActivity

// The main screen of the larger app, opened after a good sign-up and login.
class MainActivity : AppCompatActivity()
