/*
 * Exercises the download helpers that turn response headers and URLs into safe local filenames and
 * readable sizes, and checks the trust manager built from an extra CA file. TemporaryFolder gives
 * each test a fresh directory for the collision-numbering and certificate cases.
 */
package io.dalmelor.shell

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun contentDispositionFilename() {
        // When both forms are present, the percent-encoded UTF-8 filename* value wins over the
        // plain filename= value.
        assertEquals("naïve file.txt",
            parseContentDispositionFilename("attachment; filename=\"plain.txt\"; filename*=UTF-8''na%C3%AFve%20file.txt"))
        assertEquals("a b.txt", parseContentDispositionFilename("attachment; filename=\"a b.txt\""))
        assertEquals("bare.zip", parseContentDispositionFilename("attachment; filename=bare.zip; size=3"))
        // An unknown charset falls back to filename=.
        assertEquals("plain.txt",
            parseContentDispositionFilename("attachment; filename*=NOPE''x.txt; filename=plain.txt"))
        assertNull(parseContentDispositionFilename(null))
        assertNull(parseContentDispositionFilename("  "))
        assertNull(parseContentDispositionFilename("inline"))
        // A blank filename value yields null rather than an empty name.
        assertNull(parseContentDispositionFilename("attachment; filename=  "))
    }

    @Test
    fun filenameFromUrlTakesDecodedLastSegment() {
        assertEquals("my file.pdf", filenameFromUrl("https://example.com/files/my%20file.pdf?x=1"))
        assertNull(filenameFromUrl("https://example.com/"))
    }

    @Test
    fun maybeUrlDecodeOnlyDecodesValidEscapes() {
        // A plus sign is left alone here, unlike in form decoding.
        assertEquals("a+b.txt", maybeUrlDecode("a+b.txt"))
        assertEquals("a b.txt", maybeUrlDecode("a%20b.txt"))
        // "%.t" is not a valid escape, so the string is returned unchanged instead of failing.
        assertEquals("100%.txt", maybeUrlDecode("100%.txt"))
    }

    @Test
    fun sanitizeFilenameReplacesReservedAndCapsLength() {
        // Ten reserved or control characters each become an underscore, and the outer spaces are
        // trimmed.
        assertEquals("a_b_c_d_e_f_g_h_i_j_k.txt", sanitizeFilename(" a/b\\c:d*e?f\"g<h>i|j\u0001k.txt "))
        // 300 x's plus ".tar.gz" is 307 characters. The cap keeps 200 and preserves only the last
        // extension, giving 197 x's plus ".gz".
        val kept = sanitizeFilename("x".repeat(300) + ".tar.gz")
        assertEquals(200, kept.length)
        assertTrue(kept.endsWith("x.gz"))
        // An overlong extension is dropped entirely and the stem is cut to 200 characters.
        assertEquals("y".repeat(200), sanitizeFilename("y".repeat(250) + ".averyveryverylongext"))
        assertEquals("download.bin", sanitizeFilename("   "))
    }

    @Test
    fun uniqueLegacyFilePicksFirstFreeNumber() {
        val dir = tmp.root
        // A free name is returned as is. Otherwise a number goes before the extension and taken
        // numbers are skipped, so (1) being used gives (2).
        assertEquals(File(dir, "a.txt"), uniqueLegacyFile(dir, "a.txt"))
        File(dir, "a.txt").createNewFile()
        File(dir, "a (1).txt").createNewFile()
        assertEquals(File(dir, "a (2).txt"), uniqueLegacyFile(dir, "a.txt"))
        File(dir, "README").createNewFile()
        // A name with no extension gets the number appended at the end.
        assertEquals(File(dir, "README (1)"), uniqueLegacyFile(dir, "README"))
    }

    @Test
    fun contentRangeTotal() {
        assertEquals(1234L, parseContentRangeTotal("bytes 0-99/1234"))
        // Only a numeric total after the slash counts; "*", an empty total, a missing slash or
        // text all give null.
        assertNull(parseContentRangeTotal("bytes 0-99/*"))
        assertNull(parseContentRangeTotal(null))
        assertNull(parseContentRangeTotal("bytes 0-99/"))
        assertNull(parseContentRangeTotal("bytes 0-99"))
        assertNull(parseContentRangeTotal("bytes 0-99/lots"))
    }

    @Test
    fun guessMimeFromNameByExtension() {
        assertEquals("application/pdf", guessMimeFromName("Report.PDF"))
        assertNull(guessMimeFromName("README"))
        // Extension matching ignores case, and a trailing dot with nothing after it gives no type.
        assertNull(guessMimeFromName("trailing."))
    }

    @Test
    fun humanSizeSteps() {
        assertEquals("512 B", humanSize(512))
        // 1536 / 1024 = 1.5, shown with one decimal. Values under 1024 print as whole bytes, and
        // negatives print "?".
        assertEquals("1.5 KB", humanSize(1536))
        assertEquals("3.0 GB", humanSize(3L * 1024 * 1024 * 1024))
        assertEquals("?", humanSize(-1))
    }

    @Test
    fun combinedTrustManagerTrustsExtraCa() {
        val pem = File(tmp.root, "ca.pem")
        // The bundled CA is copied to a real file because combinedTrustManager takes a path.
        javaClass.getResourceAsStream("/ca.pem")!!.use { input -> pem.outputStream().use { input.copyTo(it) } }
        val cert = pem.inputStream().use {
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
        }
        val chain = arrayOf(cert)
        combinedTrustManager(pem.path).checkServerTrusted(chain, "ECDHE_ECDSA")
        // An empty path, a missing file and an empty file must each cause rejection. The
        // AssertionError is not a CertificateException, so it escapes the catch and fails the
        // test.
        for (path in listOf("", File(tmp.root, "missing.pem").path, tmp.newFile("empty.pem").path)) {
            try {
                combinedTrustManager(path).checkServerTrusted(chain, "ECDHE_ECDSA")
                throw AssertionError("trusted without the CA file: '$path'")
            } catch (_: CertificateException) {
            }
        }
    }
}
