package com.pelvarex.animexintv

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream

/** Bloqueur de pubs de la WebView : domaines listés dans res/raw/adblock_hosts.txt. */
class AdBlocker(context: Context) {

    private val hosts = context.resources.openRawResource(R.raw.adblock_hosts).bufferedReader()
        .readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }

    /** Vrai si l'hôte de l'URL est un domaine listé ou l'un de ses sous-domaines. */
    fun shouldBlock(url: String): Boolean {
        val host = Uri.parse(url).host ?: return false
        return hosts.any { host.isOrUnder(it) }
    }

    fun emptyResponse() = WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
}

/** L'hôte est le domaine lui-même ou un sous-domaine. */
internal fun String.isOrUnder(domain: String) = equals(domain, true) || endsWith(".$domain", true)
