/*
 * An observable list whose elements each expose a key; it adds no behavior of its own.
 */
package com.wireguard.android.databinding

import androidx.databinding.*

interface Keyed<K> {
    val key: K
}

class ObservableKeyedArrayList<K, E : Keyed<out K>> : ObservableArrayList<E>()
