/*
 * Reads INI-style tunnel text, keeping the full text and, for each Peer section, its key fields as
 * unchecked strings. An unknown section, a line outside any section or without '=', anything but
 * exactly one Interface section, or a peer with no public key fails with IllegalArgumentException.
 * Interface entries are checked for form only and stay just in the text.
 */
package com.wireguard.config

import java.io.*

class Config(val text: String, val peers: List<Peer>) {
    companion object {
        /** Parses an [Interface] section and its [Peer] sections; anything else is refused. */
        fun parse(stream: InputStream): Config {
            val text = stream.bufferedReader().readText()
            val sections = mutableListOf<Pair<String, MutableMap<String, String>>>()
            // Text after # and blank lines drop out, so 'Endpoint = e:1 # x' is read as 'Endpoint
            // = e:1'.
            for (line in text.lines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }) {
                if (line.startsWith("[")) {
                    require(line == "[Interface]" || line == "[Peer]") { "Unknown section $line" }
                    sections += line to mutableMapOf()
                } else {
                    require(sections.isNotEmpty() && '=' in line) { "Not a config line: $line" }
                    // Keys are lowercased and split at the first '=', so 'PublicKey = a=b' stores
                    // publickey as a=b; a repeated key keeps the last value.
                    sections.last().second[line.substringBefore('=').trim().lowercase()] = line.substringAfter('=').trim()
                }
            }
            require(sections.count { it.first == "[Interface]" } == 1) { "A config needs one [Interface] section" }
            val peers = sections.filter { it.first == "[Peer]" }.map {
                Peer(
                    requireNotNull(it.second["publickey"]) { "A peer needs a PublicKey" },
                    it.second["presharedkey"], it.second["allowedips"], it.second["endpoint"], it.second["persistentkeepalive"],
                )
            }
            return Config(text, peers)
        }
    }
}

data class Peer(
    val publicKey: String,
    val preSharedKey: String?,
    val allowedIps: String?,
    val endpoint: String?,
    val persistentKeepalive: String?,
)
