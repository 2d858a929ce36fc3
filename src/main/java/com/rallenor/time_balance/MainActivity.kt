package com.rallenor.time_balance

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity()
