package com.wireguard.android.widget

import android.content.*
import android.util.*
import android.widget.*

class MultiselectableRelativeLayout(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs)
