package com.braleria.updater

/**
 * App settings: the key that firmware labels are checked with ([com.braleria.updater.core.FirmwareLock])
 * and the servers that the clients talk to. The server settings are variables, so a run or a test
 * can point them at other servers.
 */
object Config {
    /** Key mixed into each firmware label's authCrc by the vendor's labelling tool. */
    val SECRET_KEY: ByteArray = "SmartClone firmware label key v1".toByteArray(Charsets.US_ASCII)

    /** The firmware file on the acme.example server ([com.braleria.updater.core.FirmwareDownloader]). */
    @Volatile var firmwareUrl = "https://www.acme.example/downloads/smartclone/SMARTCLONE.BIN"

    /** Supabase project that serves the ad config ([com.braleria.remote.SupabaseClient]), and its API key. */
    @Volatile var adServerUrl = "https://ads.acme.example"
    @Volatile var adServerKey = ""
}
