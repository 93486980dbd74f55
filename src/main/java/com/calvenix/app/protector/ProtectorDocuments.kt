/*
 * Reads and blanks authorship and date metadata in office documents and PDFs, picking the format
 * from the file extension or MIME type. For zip-based formats, the bytes are copied to a temporary
 * file so that ZipFile can open it, and the file is deleted afterwards. Known XML tags are then
 * read or rewritten with regular expressions rather than an XML parser. PDFs go through PDFBox's
 * document information dictionary. Reading swallows every error and returns null, while stripping
 * turns any error into an IOException.
 */
package com.calvenix.app.protector

import android.content.Context
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * Metadati office + bonifica per formato.
 * - OOXML (docx/xlsx/pptx/docm/xlsm/pptm): docProps/core.xml + docProps/app.xml.
 * - ODF (odt/ods/odp/odg): meta.xml.
 * - PDF: documentInformation (PDFBox-Android).
 * In lettura si segnala anche il primo percorso utente trovato nei metadati.
 * Zip riscritto: gli entry STORED restano STORED, gli altri vengono ricompressi.
 */
object ProtectorDocuments {

    /**
     * These are lower-case extensions, compared against the output of ext.
     */
    private val OOXML = setOf("docx", "xlsx", "pptx", "docm", "xlsm", "pptm")
    private val ODF = setOf("odt", "ods", "odp", "odg")
    /**
     * Dates are overwritten with this fixed value instead of being removed, so the date elements
     * keep a valid value.
     */
    private const val ZERO_DATE = "2000-01-01T00:00:00Z"
    /**
     * Matches a Windows "X:\Users\name" or a Unix "/home/name" or "/Users/name" prefix, stopping
     * at the next separator; for example "C:\Users\x\Desktop\a.docx" yields "C:\Users\x".
     */
    private val USER_PATH = Regex("([A-Za-z]:\\\\Users\\\\[^\\\\/:*?\"<>|\\r\\n]+|/(?:home|Users)/[^/\\r\\n\"<>]+)")

    /**
     * "Report.DOCX" gives "docx"; a null name or a name without a dot gives "".
     */
    private fun ext(name: String?): String = name?.substringAfterLast('.', "")?.lowercase() ?: ""

    private fun kind(name: String?, mime: String?): DocKind {
        val e = ext(name)
        val m = mime?.lowercase() ?: ""
        // The checks run in order, so a match on the OOXML extension or MIME type wins before the
        // ODF and PDF tests, and any MIME type containing "pdf" counts as PDF.
        return when {
            OOXML.contains(e) || m.contains("openxmlformats") -> DocKind.OOXML
            ODF.contains(e) || m.contains("opendocument") -> DocKind.ODF
            e == "pdf" || m.contains("pdf") -> DocKind.PDF
            else -> DocKind.NONE
        }
    }

    fun supports(name: String?, mime: String?) = kind(name, mime) != DocKind.NONE

    /**
     * Returns the match from the first non-null text that contains one, in argument order, so
     * earlier arguments take priority.
     */
    private fun firstUserPath(vararg texts: String?): String? {
        for (t in texts) {
            if (t == null) continue
            val m = USER_PATH.find(t)
            if (m != null) return m.value
        }
        return null
    }

    private fun tagValue(xml: String, tag: String): String? {
        // The match is non-greedy and only the first element is used; an absent tag gives null,
        // while an empty element gives "".
        val re = Regex("<" + tag + "[^>]*>(.*?)</" + tag + ">", RegexOption.DOT_MATCHES_ALL)
        return re.find(xml)?.groupValues?.get(1)?.trim()
    }

    private fun setTag(xml: String, tag: String, value: String): String {
        // Every occurrence is replaced and the opening tag with its attributes is kept, so only
        // the text changes; if the tag is absent, nothing is inserted.
        val re = Regex("(<" + tag + "[^>]*>)(.*?)(</" + tag + ">)", RegexOption.DOT_MATCHES_ALL)
        return re.replace(xml) { it.groupValues[1] + value + it.groupValues[3] }
    }

    /**
     * Unsupported formats and unreadable documents both return null, so callers cannot tell the
     * two cases apart.
     */
    fun read(context: Context, bytes: ByteArray, name: String?, mime: String?): DocMeta? = try {
        when (kind(name, mime)) {
            DocKind.OOXML -> readZip(bytes, "docProps/core.xml", "docProps/app.xml", ooxml = true)
            DocKind.ODF -> readZip(bytes, "meta.xml", null, ooxml = false)
            DocKind.PDF -> readPdf(context, bytes)
            DocKind.NONE -> null
        }
    } catch (e: Exception) {
        null
    }

    /**
     * A missing entry reads as "", which makes every tagValue on it null rather than failing.
     */
    private fun readZip(bytes: ByteArray, coreEntry: String, appEntry: String?, ooxml: Boolean): DocMeta {
        val tmp = tempFrom(bytes)
        try {
            ZipFile(tmp).use { zip ->
                val core = zip.getEntry(coreEntry)?.let { zip.getInputStream(it).bufferedReader().readText() } ?: ""
                val app = if (appEntry != null) zip.getEntry(appEntry)?.let { zip.getInputStream(it).bufferedReader().readText() } ?: "" else ""
                // The return inside use exits readZip directly, after the ZipFile has been closed.
                return if (ooxml) {
                    DocMeta(
                        tagValue(core, "dc:creator"), tagValue(core, "cp:lastModifiedBy"),
                        tagValue(app, "Company"), tagValue(app, "Manager"), tagValue(app, "Application"),
                        tagValue(core, "dcterms:created"), tagValue(core, "dcterms:modified"),
                        firstUserPath(core, app)
                    )
                } else {
                    // ODF has no app part, so the company and manager positions are null, and the
                    // first creator position falls back to dc:creator.
                    val build = tagValue(core, "meta:initial-creator") ?: tagValue(core, "dc:creator")
                    DocMeta(
                        build, tagValue(core, "dc:creator"), null, null, tagValue(core, "meta:generator"),
                        tagValue(core, "meta:creation-date"), tagValue(core, "dc:date"),
                        firstUserPath(core)
                    )
                }
            }
        } finally {
            tmp.delete()
        }
    }

    private fun readPdf(context: Context, bytes: ByteArray): DocMeta {
        // PDFBox-Android's resources must be initialised before loading, so this comes first.
        PDFBoxResourceLoader.init(context)
        PDDocument.load(bytes).use { doc ->
            val info = doc.documentInformation
            return DocMeta(
                info.author, null, null, null, info.creator ?: info.producer,
                calendarDate(info.creationDate), calendarDate(info.modificationDate),
                firstUserPath(info.author, info.creator, info.producer, info.title, info.subject)
            )
        }
    }

    /**
     * Calendar.MONTH counts from zero, so the +1 turns January's 0 into "01".
     */
    private fun calendarDate(c: java.util.Calendar?): String? {
        c ?: return null
        return String.format("%04d-%02d-%02d", c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH))
    }

    /**
     * On any failure it throws, so a document that could not be cleaned is never passed on as if it
     * had been.
     */
    fun strip(context: Context, bytes: ByteArray, name: String?, mime: String?): ByteArray = try {
        when (kind(name, mime)) {
            DocKind.OOXML -> stripZip(bytes, true)
            DocKind.ODF -> stripZip(bytes, false)
            DocKind.PDF -> stripPdf(context, bytes)
            // Unsupported formats are returned unchanged rather than rejected.
            DocKind.NONE -> bytes
        }
    } catch (e: Exception) {
        throw java.io.IOException("The document's metadata could not be removed", e)
    }

    /** Riscrive i part dei metadati; il contenuto degli altri entry è copiato invariato. */
    private fun stripZip(bytes: ByteArray, ooxml: Boolean): ByteArray {
        // Only these parts are rewritten; every other entry's bytes pass through untouched.
        val targets = if (ooxml) setOf("docProps/core.xml", "docProps/app.xml") else setOf("meta.xml")
        val tmp = tempFrom(bytes)
        try {
            val out = ByteArrayOutputStream()
            ZipFile(tmp).use { zip ->
                ZipOutputStream(out).use { zos ->
                    val entries = zip.entries()
                    while (entries.hasMoreElements()) {
                        val entry = entries.nextElement()
                        // Each entry is read fully into memory, and the output keeps the source
                        // entry order.
                        val original = zip.getInputStream(entry).readBytes()
                        val body = if (entry.name in targets) {
                            transformXml(entry.name, String(original, Charsets.UTF_8), ooxml).toByteArray(Charsets.UTF_8)
                        } else original
                        // Only the name carries over, plus the method, size and CRC for STORED
                        // entries; the source entry's other fields are not copied. Keeping the
                        // order and the STORED method matters for ODF, whose mimetype entry is
                        // expected first and uncompressed.
                        val new = ZipEntry(entry.name)
                        // Entries that are not STORED fall back to ZipOutputStream's default of
                        // DEFLATED.
                        if (entry.method == ZipEntry.STORED) {
                            new.method = ZipEntry.STORED
                            // size/crc obbligatori per STORED: calcolati sul contenuto scritto
                            new.size = body.size.toLong()
                            val crc = java.util.zip.CRC32()
                            crc.update(body)
                            new.crc = crc.value
                        }
                        zos.putNextEntry(new)
                        zos.write(body)
                        zos.closeEntry()
                    }
                }
            }
            return out.toByteArray()
        } finally {
            tmp.delete()
        }
    }

    private fun transformXml(name: String, xml: String, ooxml: Boolean): String {
        var out = xml
        // OOXML core properties: names are emptied and dates are set to ZERO_DATE. An element that
        // is missing stays missing.
        if (ooxml && name == "docProps/core.xml") {
            out = setTag(out, "dc:creator", "")
            out = setTag(out, "cp:lastModifiedBy", "")
            out = setTag(out, "dcterms:created", ZERO_DATE)
            out = setTag(out, "dcterms:modified", ZERO_DATE)
        } else if (ooxml && name == "docProps/app.xml") {
            out = setTag(out, "Company", "")
            out = setTag(out, "Manager", "")
            // Template is cleared even though read never reports it.
            out = setTag(out, "Template", "")
            out = setTag(out, "Application", "")
        } else if (!ooxml && name == "meta.xml") {
            out = setTag(out, "meta:initial-creator", "")
            out = setTag(out, "dc:creator", "")
            out = setTag(out, "meta:creation-date", ZERO_DATE)
            out = setTag(out, "dc:date", ZERO_DATE)
            out = setTag(out, "meta:generator", "")
        }
        return out
    }

    private fun stripPdf(context: Context, bytes: ByteArray): ByteArray {
        PDFBoxResourceLoader.init(context)
        PDDocument.load(bytes).use { doc ->
            val info = doc.documentInformation
            // The keys are set to empty strings rather than removed.
            info.author = ""; info.creator = ""; info.producer = ""; info.keywords = ""; info.subject = ""; info.title = ""
            val zero = java.util.Calendar.getInstance().apply {
                // clear() zeroes every field, including milliseconds, so the date is exactly
                // midnight on 1 January 2000 in the default time zone; month 0 means January.
                clear(); set(2000, 0, 1, 0, 0, 0)
            }
            info.creationDate = zero
            info.modificationDate = zero
            // Dropping the catalog's XMP metadata stream is needed because it can repeat the
            // author and dates outside the information dictionary.
            doc.documentCatalog.metadata = null
            val out = ByteArrayOutputStream()
            doc.save(out)
            return out.toByteArray()
        }
    }

    private fun tempFrom(bytes: ByteArray): File {
        // The file is created in the default temporary directory; every caller deletes it in a
        // finally block.
        val f = File.createTempFile("zk_doc", ".bin")
        f.writeBytes(bytes)
        return f
    }
}
