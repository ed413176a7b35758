/*
 * Helpers for downloads: a TLS trust manager that accepts the system roots plus certificates from
 * an optional file, filename extraction from Content-Disposition or a URL, Content-Range total
 * parsing, MIME lookup by extension, readable byte sizes, and collision-free target paths. The
 * functions are stateless and independent of each other. Their types let them chain: a header or
 * URL name, then maybeUrlDecode, sanitizeFilename and uniqueLegacyFile.
 */
package io.dalmelor.shell

import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import java.net.URLDecoder
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.UUID
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * A missing, empty or unparsable CA file yields the plain system trust manager; otherwise each
 * certificate goes into a fresh in-memory KeyStore under an indexed alias.
 */
internal fun combinedTrustManager(caPath: String): X509TrustManager {
    val systemTm = defaultTrustManager()
    val caFile = if (caPath.isNotBlank()) File(caPath) else null
    if (caFile == null || !caFile.exists() || caFile.length() == 0L) return systemTm
    val caCerts = try {
        FileInputStream(caFile).use { fis ->
            CertificateFactory.getInstance("X.509").generateCertificates(fis)
        }
    } catch (_: Throwable) {
        return systemTm
    }
    if (caCerts.isEmpty()) return systemTm
    val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
        // load(null, null) initializes an empty store, which setCertificateEntry needs before it
        // can be called.
        load(null, null)
        caCerts.forEachIndexed { i, c -> setCertificateEntry("dalmelor-$i", c) }
    }
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    tmf.init(ks)
    val extraTm = tmf.trustManagers.first { it is X509TrustManager } as X509TrustManager
    return object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            // System trust is tried first, and the extra CAs are consulted only when it rejects
            // the chain, so either source can vouch for it.
            try { systemTm.checkClientTrusted(chain, authType) }
            catch (_: CertificateException) { extraTm.checkClientTrusted(chain, authType) }
        }
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            try { systemTm.checkServerTrusted(chain, authType) }
            catch (_: CertificateException) { extraTm.checkServerTrusted(chain, authType) }
        }
        override fun getAcceptedIssuers() = systemTm.acceptedIssuers + extraTm.acceptedIssuers
    }
}

private fun defaultTrustManager(): X509TrustManager {
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    tmf.init(null as KeyStore?)
    return tmf.trustManagers.first { it is X509TrustManager } as X509TrustManager
}

fun parseContentDispositionFilename(header: String?): String? {
    if (header.isNullOrBlank()) return null
    // filename*=UTF-8''encoded-name takes precedence over filename=
    val starRegex = Regex("filename\\*\\s*=\\s*([^']+)?'[^']*'([^;\\s]+)", RegexOption.IGNORE_CASE)
    // Group 1 is the optional charset before the first quote, and a blank charset means UTF-8, so
    // filename*=''a%20b.txt decodes to "a b.txt".
    starRegex.find(header)?.let { m ->
        val charset = m.groupValues[1].ifBlank { "UTF-8" }
        val raw = m.groupValues[2]
        try {
            // Throws on an unknown charset or a malformed escape.
            return URLDecoder.decode(raw, charset).trim()
        } catch (_: Throwable) {
            // Fall back to the plain filename= parameter.
        }
    }
    // The quoted value is group 2 and a bare value up to ';' is group 3, so filename="r.pdf" and
    // filename=r.pdf; size=3 both give r.pdf; a blank result gives null.
    val plainRegex = Regex("filename\\s*=\\s*(\"([^\"]+)\"|([^;]+))", RegexOption.IGNORE_CASE)
    plainRegex.find(header)?.let { m ->
        val quoted = m.groupValues[2].takeIf { it.isNotBlank() }
        val unquoted = m.groupValues[3]
        return (quoted ?: unquoted).trim().takeIf { it.isNotBlank() }
    }
    return null
}

/** Parses the total length out of a "Content-Range: bytes X-Y/Z" header. Returns null when
 *  the header is missing/malformed/the total is unknown ("*"). */
fun parseContentRangeTotal(header: String?): Long? {
    if (header.isNullOrBlank()) return null
    val slash = header.lastIndexOf('/')
    if (slash < 0 || slash == header.length - 1) return null
    val totalStr = header.substring(slash + 1).trim()
    if (totalStr == "*" || totalStr.isEmpty()) return null
    return totalStr.toLongOrNull()
}

/**
 * Decodes only names containing '%', so "a+b.txt" keeps its plus; a malformed escape like "100%"
 * throws, and the name is then returned unchanged.
 */
fun maybeUrlDecode(name: String): String {
    if (name.indexOf('%') < 0) return name
    return try {
        URLDecoder.decode(name, "UTF-8")
    } catch (_: Throwable) {
        name
    }
}

/** Replaces path separators, reserved and control characters with '_' and caps the length at 200. */
fun sanitizeFilename(name: String): String {
    // Trims first, then maps each char one for one, so the length is unchanged before the cap.
    val cleaned = name.trim().map { c ->
        when {
            c == '/' || c == '\\' || c == ':' || c == '*' ||
                c == '?' || c == '"' || c == '<' || c == '>' || c == '|' -> '_'
            c.code < 0x20 -> '_'
            else -> c
        }
    }.joinToString("")
    val trimmed = if (cleaned.length > 200) {
        // Preserve the extension if any.
        val dot = cleaned.lastIndexOf('.')
        // Keeps an extension of up to 16 chars including the dot: a 250-char name ending ".pdf"
        // becomes its first 196 chars plus ".pdf", while a leading-dot or longer suffix is cut at
        // 200.
        if (dot > 0 && cleaned.length - dot <= 16) {
            val ext = cleaned.substring(dot)
            cleaned.substring(0, 200 - ext.length) + ext
        } else {
            cleaned.substring(0, 200)
        }
    } else cleaned
    // Only empty or all-whitespace input reaches the download.bin fallback.
    return trimmed.ifBlank { "download.bin" }
}

fun filenameFromUrl(url: String): String? {
    return try {
        val last = Uri.parse(url).lastPathSegment ?: return null
        last.ifBlank { null }
    } catch (_: Throwable) {
        null
    }
}

fun guessMimeFromName(name: String): String? {
    val dot = name.lastIndexOf('.')
    if (dot < 0 || dot == name.length - 1) return null
    // Lowercasing with Locale.US makes "PDF" become "pdf" regardless of device locale; no dot or a
    // trailing dot returns null before the lookup.
    val ext = name.substring(dot + 1).lowercase(Locale.US)
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
}

fun humanSize(bytes: Long): String {
    if (bytes < 0) return "?"
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    var v = bytes.toDouble()
    var i = 0
    // Divides until the value is below 1024 or reaches TB: 1536 gives "1.5 KB", 512 stays "512 B"
    // unscaled, and anything larger stays in TB.
    while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
    return if (i == 0) "$bytes ${units[i]}" else String.format("%.1f %s", v, units[i])
}

/** Picks a non-existing legacy-file path; appends " (N)" before the extension on collision. */
internal fun uniqueLegacyFile(dir: File, baseName: String): File {
    var f = File(dir, baseName)
    if (!f.exists()) return f
    // dot > 0 treats a leading-dot name like .env as all stem with no extension.
    val dot = baseName.lastIndexOf('.')
    val stem = if (dot > 0) baseName.substring(0, dot) else baseName
    val ext = if (dot > 0) baseName.substring(dot) else ""
    var n = 1
    // Checks report (1).pdf up to report (999).pdf, then falls back to a UUID suffix without an
    // existence check.
    while (n <= 999) {
        f = File(dir, "$stem ($n)$ext")
        if (!f.exists()) return f
        n++
    }
    return File(dir, "$stem-${UUID.randomUUID()}$ext")
}
