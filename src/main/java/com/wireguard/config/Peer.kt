package com.wireguard.config

data class Peer(
    val publicKey: String,
    val preSharedKey: String?,
    val allowedIps: String?,
    val endpoint: String?,
    val persistentKeepalive: String?,
)
