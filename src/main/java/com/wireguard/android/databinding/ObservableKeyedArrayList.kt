package com.wireguard.android.databinding

import androidx.databinding.ObservableArrayList

/** An item known by a key that is unique within its list. */
interface Keyed<K> {
    val key: K
}

/** An observable list of keyed items. */
class ObservableKeyedArrayList<K, E : Keyed<out K>> : ObservableArrayList<E>() {
    fun containsKey(key: K) = any { it.key == key }
}
