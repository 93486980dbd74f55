/*
 * Tests the attachment metadata cleaners on documents and a photo built in memory. The zip helper
 * assembles minimal Office and OpenDocument archives, PDFBox writes a one-page PDF, and a bitmap
 * is compressed to a JPEG whose EXIF tags are set with ExifInterface. Each test reads the metadata
 * and checks the fields that identify the writer or the device. It then strips the file, reads the
 * result again, and checks that those fields are gone while the content is kept. A last test
 * checks the executable-attachment test against file names and MIME types.
 */
package com.calvenix.app.protector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.exifinterface.media.ExifInterface
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProtectorTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Each pair is an entry name and its text.
     */
    private fun zip(vararg entries: Pair<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        // use closes the ZipOutputStream, which writes the archive's central directory; this must
        // happen before toByteArray reads the bytes.
        ZipOutputStream(out).use { z ->
            for ((name, text) in entries) {
                z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry()
            }
        }
        return out.toByteArray()
    }

    @Test
    fun officeDocumentShowsItsAuthorsAndPathThenLosesThem() {
        // A minimal .docx: the body, core properties with creator, last editor and dates, and app
        // properties whose template path sits under a user folder.
        val docx = zip(
            "word/document.xml" to "<w:document>Quarterly plan</w:document>",
            "docProps/core.xml" to "<cp:coreProperties><dc:creator>Alice Smith</dc:creator>" +
                "<cp:lastModifiedBy>Bob</cp:lastModifiedBy><dcterms:created xsi:type=\"dcterms:W3CDTF\">2024-03-05T10:00:00Z</dcterms:created>" +
                "<dcterms:modified>2024-03-06T11:00:00Z</dcterms:modified></cp:coreProperties>",
            "docProps/app.xml" to "<Properties><Template>C:\\Users\\alice\\Templates\\Normal.dotm</Template>" +
                "<Company>Acme Ltd</Company><Application>Microsoft Office Word</Application></Properties>",
        )
        // With a null MIME type, supports has only the file name to go on.
        assertTrue(ProtectorDocuments.supports("plan.docx", null))
        val meta = ProtectorDocuments.read(context, docx, "plan.docx", null)!!
        assertEquals("Alice Smith", meta.author)
        assertEquals("Bob", meta.lastModifiedBy)
        assertEquals("Acme Ltd", meta.company)
        assertEquals("2024-03-05T10:00:00Z", meta.created)
        // userPath keeps the template path only up to the user's folder and drops the folders and
        // file name below it.
        assertEquals("C:\\Users\\alice", meta.userPath)
        // hasInteresting is true when identifying fields like these are present.
        assertTrue(meta.hasInteresting)

        val stripped = ProtectorDocuments.strip(context, docx, "plan.docx", null)
        val after = ProtectorDocuments.read(context, stripped, "plan.docx", null)!!
        // Stripping empties the text fields.
        assertEquals("", after.author)
        assertEquals("", after.lastModifiedBy)
        assertEquals("", after.company)
        // The creation date is not emptied but set to one fixed value.
        assertEquals("2000-01-01T00:00:00Z", after.created)
        // The template path is removed, so no userPath is found afterwards.
        assertNull(after.userPath)
        // The document's own content travels unchanged.
        val body = java.util.zip.ZipInputStream(stripped.inputStream()).use { z ->
            generateSequence { z.nextEntry }.first { it.name == "word/document.xml" }; z.readBytes()
        }
        // The body entry is found by name in the stripped archive and compared as text with what
        // was written.
        assertEquals("<w:document>Quarterly plan</w:document>", String(body))
    }

    @Test
    fun openDocumentAuthorIsClearedAndOtherFilesAreLeftAlone() {
        // In an .odt's meta.xml, initial-creator is read as the author, dc:creator as the last
        // editor and generator as the application.
        val odt = zip("meta.xml" to "<office:meta><meta:initial-creator>Carol</meta:initial-creator>" +
            "<dc:creator>Dave</dc:creator><meta:generator>LibreOffice</meta:generator></office:meta>")
        val meta = ProtectorDocuments.read(context, odt, "notes.odt", null)!!
        assertEquals("Carol", meta.author)
        assertEquals("Dave", meta.lastModifiedBy)
        val after = ProtectorDocuments.read(context, ProtectorDocuments.strip(context, odt, "notes.odt", null), "notes.odt", null)!!
        assertEquals("", after.author)
        // The generator is cleared along with the names.
        assertEquals("", after.application)

        val text = "just text".toByteArray()
        assertFalse(ProtectorDocuments.supports("a.txt", "text/plain"))
        assertNull(ProtectorDocuments.read(context, text, "a.txt", "text/plain"))
        // For a type it does not support, read returns null and strip returns the same bytes.
        assertTrue(text.contentEquals(ProtectorDocuments.strip(context, text, "a.txt", "text/plain")))
        // A damaged archive can't be cleaned: strip fails rather than pass it on as cleaned.
        val broken = "PK-not-a-zip".toByteArray()
        // These bytes are not a valid archive even though the name says .docx: read gives null,
        // while strip throws.
        assertNull(ProtectorDocuments.read(context, broken, "x.docx", null))
        assertThrows(java.io.IOException::class.java) { ProtectorDocuments.strip(context, broken, "x.docx", null) }
    }

    @Test
    fun pdfTitleWithAUserFolderIsClearedByStrip() {
        // PDFBox on Android loads its resources from the context before any document is created or
        // parsed.
        PDFBoxResourceLoader.init(context)
        val out = ByteArrayOutputStream()
        PDDocument().use { doc ->
            doc.addPage(PDPage())
            // Only the document title carries a user-folder path, so userPath must also be derived
            // from PDF document info.
            doc.documentInformation.title = "C:\\Users\\alice\\Desktop\\report"
            doc.save(out)
        }
        val pdf = out.toByteArray()
        assertEquals("C:\\Users\\alice", ProtectorDocuments.read(context, pdf, "report.pdf", null)!!.userPath)
        val after = ProtectorDocuments.read(context, ProtectorDocuments.strip(context, pdf, "report.pdf", null), "report.pdf", null)!!
        // Stripping must clear that title, since no userPath remains.
        assertNull(after.userPath)
    }

    @Test
    fun photoShowsPlaceDateAndDeviceThenArrivesWithoutThem() {
        val bmp = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // The JPEG goes through a cache file because ExifInterface's saveAttributes rewrites a
        // file on disk.
        val file = File.createTempFile("photo", ".jpg", context.cacheDir)
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file.absolutePath).apply {
            // Latitude and longitude are written as GPS tags; read must return them within 0.001
            // degrees.
            setLatLong(45.4642, 9.19)
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:07:01 18:30:00")
            setAttribute(ExifInterface.TAG_MAKE, "Google")
            setAttribute(ExifInterface.TAG_MODEL, "Pixel 7")
            saveAttributes()
        }
        // The bytes are read back after saveAttributes, so they include the EXIF block.
        val jpeg = file.readBytes()

        val meta = ProtectorMetadata.read(jpeg)!!
        assertTrue(meta.hasLocation)
        assertEquals(45.4642, meta.lat!!, 0.001)
        assertEquals(9.19, meta.lng!!, 0.001)
        // deviceLabel joins make and model with a space.
        assertEquals("Google Pixel 7", meta.deviceLabel)
        assertNotNull(meta.dateTakenMillis)

        // strip returns new bytes, which read parses as an image again.
        val stripped = ProtectorMetadata.read(ProtectorMetadata.strip(context, jpeg, "image/jpeg"))!!
        assertFalse(stripped.hasLocation)
        assertNull(stripped.deviceLabel)
        // Place, device and capture time must all be gone.
        assertNull(stripped.dateTakenMillis)
    }

    @Test
    fun executablesAreRefusedByExtensionOrType() {
        // An upper-case extension still counts.
        assertTrue(isExecutableAttachment("setup.EXE", "application/octet-stream"))
        // The Android package MIME type alone marks the file as executable, even with no
        // extension.
        assertTrue(isExecutableAttachment("app", "application/vnd.android.package-archive"))
        // Only the last extension counts.
        assertFalse(isExecutableAttachment("setup.exe.txt", "text/plain"))
        assertFalse(isExecutableAttachment("report.pdf", "application/pdf"))
        // A missing name and a missing type are not executable.
        assertFalse(isExecutableAttachment(null, null))
    }
}
