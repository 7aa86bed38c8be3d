package com.wireguard.android.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/** The root of a tunnel row. */
class MultiselectableRelativeLayout(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs)
