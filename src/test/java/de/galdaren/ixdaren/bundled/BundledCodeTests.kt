/*
 * Unit tests for bundled helper code, run under Robolectric. They cover image enhancement and
 * geometry, the scan help-rectangle configuration, a camera intent builder, parcel creators,
 * binder proxies, coroutine start helpers, thread starting, the app's Gson deserializers, and
 * small formatting and model helpers. Each class builds its own inputs, and the classes share only
 * the top-level app property as a Context. Several tests follow one value through more than one
 * form, such as a configuration read from JSON and then read back from a Parcel.
 */
package de.galdaren.ixdaren.bundled

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Context
import android.graphics.*
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.net.Uri
import android.os.*
import android.provider.MediaStore
import app.contact.*
import app.docs.json.KeyDeserializer
import app.docs.types.*
import app.imaging.GeometryUtils.*
import app.imaging.ImageFilters
import app.options.*
import app.util.startThread
import app.util2.MimeUtils.getMimeTypeIcon
import app.util2.formatSize
import binder.ipc.BinderProxy
import binder.ipc.BinderStub
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.commonsware.cwac.cam2.*
import com.google.gson.*
import coroutine.createCoroutineUnintercepted
import de.almelor.project.android.smingo_docscan.detection.live.cam2.*
import de.almelor.project.android.smingo_docscan.gson.SO_DocScanHelpRectConfiguration
import de.almelor.project.android.smingo_docscan.gson.SO_DocScanHelpRectConfiguration.fromJson
import de.galdaren.ixdaren.AppModule
import de.ixdaren.myrbox.R
import detection.CornerPoint
import document.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.*
import org.opencv.core.Point
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import parcel.compat.*
import java.io.File
import kotlin.coroutines.*
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * A getter, so each read asks Robolectric for the current test's application instead of holding
 * one from an earlier test.
 */
val app: android.app.Application get() = RuntimeEnvironment.getApplication()

@RunWith(RobolectricTestRunner::class)
class ImagingTest {
    @Test
    fun enhancedBitmapBrightensTheShadedPartOfAPage() {
        // Loads the OpenCV native library; no Mat can be created before this.
        nu.pattern.OpenCV.loadLocally()
        // A grey page (BGR) with a line of dark text, in shade towards the right.
        val page = Mat(90, 150, CvType.CV_8UC3)
        // Column x gets grey 230 − 110·x / 149, so 230 at x = 0, falling to 120 at x = 149.
        for (x in 0 until 150) page.col(x).setTo(Scalar.all(230.0 - 110.0 * x / 149))
        // Bars two pixels wide every four columns in rows 40 to 43, so columns 0 and 140 both hold
        // text.
        for (x in 0 until 150 step 4) page.submat(40, 44, x, x + 2).setTo(Scalar.all(30.0))
        val bitmap = ImageFilters.toEnhancedBitmap(page)
        // A Mat of 90 rows by 150 columns becomes a bitmap 150 wide and 90 high.
        assertEquals(150 to 90, bitmap.width to bitmap.height)
        // getPixel takes x, y while Mat.get takes row, column. At column 140 the page grey is 230
        // − 110·140 / 149 ≈ 127, so the enhanced pixel must be above about 147.
        assertTrue(Color.red(bitmap.getPixel(140, 10)) > page.get(10, 140)[0] + 20)
        // Row 42, column 140 is a text bar of value 30, and enhancement must keep it below 60.
        assertTrue(Color.red(bitmap.getPixel(140, 42)) < 60)
        assertEquals(30.0, page.get(42, 0)[0], 0.0) // the caller's Mat is left as it was
    }

    @Test
    fun geometryFollowsItsComments() {
        // The sides 0→300 and 300→200 measure 300 and 200, a ratio of 1.5.
        assertEquals(1.5, sideLengthRatio(listOf(CornerPoint(0.0, 0.0), CornerPoint(300.0, 0.0), CornerPoint(300.0, 200.0))), 1e-9)
        // The second side has zero length, so the ratio comes out infinite rather than throwing.
        assertTrue(sideLengthRatio(listOf(CornerPoint(0.0, 0.0), CornerPoint(1.0, 1.0), CornerPoint(1.0, 1.0))).isInfinite())
        assertEquals(5.0, distance(0.0, 0.0, 3.0, 4.0), 0.0)
        val size = Size(4000.0, 3000.0)
        // 4000 × 3000 is 12,000,000 pixels. For a limit of 3,000,000 the factor is √4 = 2, and the
        // size is changed in place to 2000 × 1500, as checked below.
        assertEquals(2.0, shrinkSizeToPixels(size, 3_000_000), 1e-6)
        // A limit of 0 gives factor 1 and leaves the size alone, so the next check still sees 2000
        // × 1500.
        assertEquals(1.0, shrinkSizeToPixels(size, 0), 0.0)
        assertEquals(Size(2000.0, 1500.0), size)
        // The longer side is scaled to 1000, which takes 3000 to 750. A size already within the
        // limit comes back unchanged.
        assertEquals(Size(1000.0, 750.0), scaledSize(4000, 3000, 1000))
        assertEquals(Size(400.0, 300.0), scaledSize(400, 300, 1000))
        // From the right through the top: top-right, top-left, bottom-left, bottom-right.
        val corners = mutableListOf(Point(0.0, 10.0), Point(10.0, 10.0), Point(0.0, 0.0), Point(10.0, 0.0))
        sortClockwise(corners)
        assertEquals(listOf(Point(10.0, 0.0), Point(0.0, 0.0), Point(0.0, 10.0), Point(10.0, 10.0)), corners)
        val p = PointF(1f, 2f)
        // Changing the copy leaves p as it was, so copyPointF returns a separate object.
        copyPointF(p)!!.x = 5f
        assertEquals(1f, p.x)
        assertNull(copyPointF(null))
    }
}

@RunWith(RobolectricTestRunner::class)
class ScanConfigurationTest {
    /**
     * get() returns the activity instance without running its lifecycle. That is enough for it to
     * serve as an Activity context.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).get()

    /**
     * Passes the same width and height as both size pairs and returns the resulting layout width
     * and height.
     */
    private fun SO_DocScanHelpRectConfiguration.size(w: Int, h: Int, flip: Boolean = false, context: Context = activity) =
            getCenterContainerLayoutParams(context, w, h, w, h, flip).let { it.width to it.height }

    @Test
    fun jsonFieldsAndDefaultsDecideTheRectangle() {
        // usage LIVE (1) only, crop CAMERA (2) only.
        val given = fromJson("""{"usage":1,"cropphototorect":2,"ratio":0.75,"widthscale":0.5,"outsiderectcolor":"#ff0000"}""")
        // The parcel is rewound with setDataPosition(0) after writing. Reading starts at the
        // current position, which is the end after a write.
        val parcel = Parcel.obtain().apply { given.writeToParcel(this, 0); setDataPosition(0) }
        // Runs every check on both the parsed object and its Parcel copy, so a field lost in
        // writeToParcel or CREATOR shows up.
        for (c in listOf(given, SO_DocScanHelpRectConfiguration.CREATOR.createFromParcel(parcel))) {
            assertEquals(listOf(true, false, false, true), listOf(c.isDocumentEnabled, c.isPhotoEnabled, c.isCropPhotoToRectForDocument, c.isCropPhotoToRectForPhoto))
            assertEquals(Color.RED, c.outsideRectColor)
            // Width 1080 × 0.5 = 540 and height 540 / 0.75 = 720; flip swaps them.
            assertEquals(540 to 720, c.size(1080, 1920))
            assertEquals(720 to 540, c.size(1080, 1920, flip = true))
        }
        val defaults = fromJson("{}")
        assertEquals(listOf(true, true, true, true), listOf(defaults.isDocumentEnabled, defaults.isPhotoEnabled, defaults.isCropPhotoToRectForDocument, defaults.isCropPhotoToRectForPhoto))
        assertEquals(0x60000000, defaults.outsideRectColor)
        assertEquals(540 to 960, defaults.size(1080, 1920))
        assertEquals(-1 to -1, defaults.size(1080, 1920, context = app)) // not an Activity: MATCH_PARENT
        // A width of 1.2 × 1000 = 1200 is expected to come back as 1000, and 1000 / 1.5 = 666.67
        // as 666.
        assertEquals(1000 to 666, fromJson("""{"ratio":1.5,"widthscale":1.2}""").size(1000, 1000))
        // A colour string that does not parse falls back to the default.
        assertEquals(0x60000000, fromJson("""{"outsiderectcolor":"not a colour"}""").outsideRectColor)
        // The top-level JSON is an array, not an object.
        assertThrows(JsonParseException::class.java) { fromJson("[1]") }
    }

    @Test
    fun pointsToCropAreCentredOnTheSurface() {
        val free = fromJson("{}")
        // Display 1080 on a 1440 surface leaves 1080 * 360 / 1440 = 270 of the width: (1440 - 270) * 0.5 = 585.
        assertArrayEquals(doubleArrayOf(1012.5, 320.625, 427.5, 320.625, 427.5, 759.375, 1012.5, 759.375),
                free.getPointsToCrop(1440, 1080, 1080, 810, 1000, 1000, false), 1e-9)
        // Portrait with a free ratio scales each side on its own, as the layout params do: 500 x 400.
        assertArrayEquals(doubleArrayOf(750.0, 200.0, 250.0, 200.0, 250.0, 600.0, 750.0, 600.0),
                free.getPointsToCrop(1000, 800, 1000, 800, 1000, 800, true), 1e-9)
    }
}

@RunWith(RobolectricTestRunner::class)
class CameraIntentTest {
    /**
     * Passes itself as the type parameter, so the inherited setters return ScanIntent and chain
     * into failIfNoPermission.
     */
    class ScanIntent(context: Context) : CameraIntentBuilder<ScanIntent>(context, SO_DSLivePreviewActivity2::class.java) {
        /**
         * Puts the extra directly on the builder's intent.
         */
        fun failIfNoPermission(fail: Boolean) = apply { intent.putExtra("cwac_cam2_fail_if_no_permission", fail) }
    }

    @Test
    fun subclassBuildsTheCameraIntentOnceCameraPermissionIsGranted() {
        val modes = mutableListOf(FlashMode.AUTO)
        val output = File(app.cacheDir, "scan.jpg")
        val builder = ScanIntent(app).setFacing(Facing.BACK).setFlashModes(modes).setForceEngine(CameraEngine.ID.CAMERA2)
                .setOlockMode(OrientationLockMode.PORTRAIT).setVideoQuality(SO_DSLivePreviewActivity2.VideoQuality.HIGH)
                .setOutput(Uri.parse("content://x/1")).setOutputFile(output).setZoomStyle(ZoomStyle.PINCH).enableFlashModeSwitch()
        // Added after setFlashModes. The intent below must still carry only AUTO, so later changes
        // to the caller's list must not reach it.
        modes.add(FlashMode.TORCH)
        // Without the CAMERA permission, build throws.
        assertThrows(IllegalStateException::class.java) { builder.build() }
        shadowOf(app).grantPermissions(CAMERA)
        val intent = builder.build()
        assertEquals(SO_DSLivePreviewActivity2::class.java.name, intent.component!!.className)
        // Each setting is read back from its cwac_cam2_ extra.
        assertEquals(listOf(Facing.BACK, arrayListOf(FlashMode.AUTO), CameraEngine.ID.CAMERA2, OrientationLockMode.PORTRAIT, ZoomStyle.PINCH),
                listOf("facing", "flash_modes", "force_engine", "olock_mode", "zoom_style").map { intent.getSerializableExtra("cwac_cam2_$it") })
        // VideoQuality.HIGH is expected as 1 in EXTRA_VIDEO_QUALITY.
        assertEquals(1, intent.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1))
        // setOutputFile came after setOutput, and the file's URI is what ends up in EXTRA_OUTPUT.
        assertEquals(Uri.fromFile(output), intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))
        assertTrue(intent.getBooleanExtra("cwac_cam2_allow_switch_flash_mode", false))
        shadowOf(app).denyPermissions(CAMERA)
        // With failIfNoPermission(false), build succeeds even though the permission is denied.
        assertNotNull(ScanIntent(app).failIfNoPermission(false).build())
    }
}

@RunWith(RobolectricTestRunner::class)
class ParcelBinderCoroutineTest {
    class Shout : BinderStub("test.Shout") {
        /**
         * Answers every code the same way. It calls writeNoException first, so the reply has the
         * header the proxy reads before the result, then writes the request string in upper case.
         */
        override fun onCustomTransact(code: Int, data: Parcel, reply: Parcel, flags: Int): Boolean {
            reply.writeNoException()
            reply.writeString(data.readString()!!.uppercase())
            return true
        }
    }

    class ShoutProxy(remote: IBinder, descriptor: String) : BinderProxy(remote, descriptor) {
        /**
         * Sends code 1 with the text, reads the reply string and recycles the reply parcel.
         */
        fun shout(text: String) = transact(1, obtainRequestParcel().apply { writeString(text) }).run { readString().also { recycle() } }
    }

    @Test
    fun parcelCreatorAndBinderCallsWorkInProcess() {
        // Records the loader each creation received, to tell the two createFromParcel paths apart.
        val loaders = ArrayList<ClassLoader?>()
        val creator = ParcelCompat.createCreator(object : ParcelCreatorDelegate<String> {
            override fun createFromParcel(p: Parcel, loader: ClassLoader?) = p.readString()!!.also { loaders.add(loader) }
            override fun newArray(size: Int) = arrayOfNulls<String>(size)
        })
        val parcel = Parcel.obtain().apply { writeString("a"); writeString("b"); setDataPosition(0) }
        assertEquals("a", creator.createFromParcel(parcel))
        // The one-argument call above is expected to pass a null loader and this call the given
        // loader, giving [null, loader].
        assertEquals("b", (creator as Parcelable.ClassLoaderCreator<String>).createFromParcel(parcel, javaClass.classLoader))
        assertEquals(listOf(null, javaClass.classLoader), loaders)
        assertEquals(3, creator.newArray(3).size)

        val stub = Shout()
        // A matching descriptor returns the stub itself.
        assertSame(stub, stub.queryLocalInterface("test.Shout"))
        assertEquals("HI", ShoutProxy(stub, "test.Shout").shout("hi"))
        // A proxy with another descriptor is expected to be refused with a SecurityException.
        assertThrows(SecurityException::class.java) { ShoutProxy(stub, "test.Other").shout("hi") }
    }

    /**
     * A context element with its own key. It is used only to give a completion a context that is
     * not empty.
     */
    class Tag : AbstractCoroutineContextElement(Key) { companion object Key : CoroutineContext.Key<Tag> }

    /**
     * The casts below turn two-argument lambdas into suspend functions with a receiver. On the JVM
     * such a function takes its Continuation as an extra parameter, so the lambda receives it and
     * can return COROUTINE_SUSPENDED itself.
     */
    @Suppress("UNCHECKED_CAST")
    @Test
    fun coroutinesStartFromLambdasAndPlainSuspendFunctions() {
        val results = ArrayList<Result<String>>()
        // Collects every result, success or failure, in arrival order; the checks at the end index
        // into this list.
        val completion = Continuation<String>(EmptyCoroutineContext) { results.add(it) }
        val lambda: suspend String.() -> String = { "$this!" }
        // Runs to completion at once and adds "hi!".
        lambda.createCoroutineUnintercepted("hi", completion).resume(Unit)
        // A plain suspend function that suspends, then gets its result; a second resume fails.
        var paused: Continuation<String>? = null
        ({ _: String, c: Continuation<String> -> paused = c; COROUTINE_SUSPENDED } as suspend String.() -> String)
                .createCoroutineUnintercepted("x", completion).resume(Unit)
        // Only "hi!" so far, because the suspended block has not reported yet.
        assertEquals(1, results.size)
        paused!!.resume("late")
        // A second resume is expected to reach the completion as an IllegalStateException in
        // results[2], not to be thrown here.
        paused!!.resume("again")
        // Started with a failure (here with a context that is not empty), the block never runs.
        var ran = false
        ({ _: String, _: Continuation<String> -> ran = true; "" } as suspend String.() -> String)
                .createCoroutineUnintercepted("x", Continuation(Tag()) { results.add(it) }).resumeWithException(RuntimeException("no"))
        // results[3] holds the failure passed to resumeWithException.
        assertEquals(listOf("hi!", "late"), results.take(2).map { it.getOrThrow() })
        assertTrue(results[2].exceptionOrNull() is IllegalStateException)
        assertEquals("no", results[3].exceptionOrNull()!!.message)
        assertFalse(ran)
    }

    @Test
    fun startThreadAppliesItsOptions() {
        var ran = false
        // start = false leaves the thread unstarted so its settings can be read first.
        val thread = startThread(start = false, daemon = true, name = "worker", priority = Thread.MAX_PRIORITY) { ran = true }
        assertEquals(listOf(false, true, "worker", Thread.MAX_PRIORITY), listOf(thread.isAlive, thread.isDaemon, thread.name, thread.priority))
        thread.start()
        // join makes the thread's write to ran visible before the check.
        thread.join()
        assertTrue(ran)
        // With priority 0 the thread keeps the current thread's priority.
        assertEquals(Thread.currentThread().priority, startThread(priority = 0) {}.apply { join() }.priority)
        // 11 is above Thread.MAX_PRIORITY, which is 10.
        assertThrows(IllegalArgumentException::class.java) { startThread(priority = 11) {} }
    }
}

@RunWith(RobolectricTestRunner::class)
class JsonDeserializerTest {
    @Test
    fun appGsonReadsContactsKeysAndAttributeLookups() {
        // The app's own Gson, carrying the deserializers under test.
        val gson = AppModule(app).provideGson()
        val carla = gson.fromJson("""{"SID":"c-1","UserName":"cm","FirstName":"Carla","LastName":"Meyer","SharesDocsWithMe":true}""", Contact::class.java)
        // name joins the first and last name, and SharesDocsWithMe becomes isMarked.
        assertEquals(listOf("c-1", "Carla Meyer", true), listOf(carla.sid, carla.name, carla.isMarked))
        // Without first and last name the user name is shown.
        assertEquals("dotto", gson.fromJson("""{"SID":"c-2","UserName":"dotto","LastName":null}""", Contact::class.java).name)

        val key = gson.fromJson("""{"KeyId":"k-1","Name":"Privat","IsDefaultKey":true,"Checksum":"key:k-1"}""", DocumentKey::class.java)
        // A key hint missing from the JSON reads as "", not null.
        assertEquals(listOf("k-1", "Privat", "", "key:k-1", true), listOf(key.keyId, key.name, key.keyHint, key.checksum, key.isDefaultKey))

        // ids mixes a string and a number. _links has one usable link, one with a null href and
        // one that is not an object.
        val lookup = gson.fromJson("""{"id":"a","ids":["x",2],"_links":{"self":{"href":"/a"},"gone":{"href":null},"odd":1}}""", DocumentAttributeLookup::class.java)
        // The number becomes the string "2".
        assertEquals(listOf("x", "2"), lookup.values)
        // Only links with a string href are kept.
        assertEquals(mapOf("self" to "/a"), lookup.labels)
        // Missing ids give an empty list, not null.
        assertEquals(0, gson.fromJson("""{"id":"b"}""", DocumentAttributeLookup::class.java).values.size)

        // A JSON null is refused by the deserializer called directly, and an array is refused
        // through Gson.
        assertThrows(JsonParseException::class.java) { KeyDeserializer().deserialize(JsonNull.INSTANCE, DocumentKey::class.java, null) }
        assertThrows(JsonParseException::class.java) { gson.fromJson("[]", DocumentKey::class.java) }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class SmallHelpersTest {
    @Test
    fun sizesIconsOptionsSortOrderAndProtectionModes() {
        // 1023 / 1024 ≈ 0.999 rounds to "1.0 KB". 1572864 = 1.5 × 1024², shown with two decimals
        // as "1.50 MB". 2 shl 30 = 2 × 1024³, shown as "2.0 GB".
        assertEquals(listOf("500.0 B", "1.0 KB", "1.5 KB", "1.50 MB", "2.0 GB"),
                listOf(500.formatSize(), 1023.formatSize(), 1536.formatSize(), 1572864.formatSize(2), (2L shl 30).formatSize()))
        // The upper-case PDF type gets the generic icon, so the lookup is case-sensitive.
        assertEquals(FileTypeIcons.run { listOf(PDF, WORD, IMAGE, GENERIC, GENERIC) },
                listOf("application/pdf", "application/vnd.oasis.opendocument.text", "image/png", "application/json", "APPLICATION/PDF").map { getMimeTypeIcon(it) })
        val group = OptionGroup()
        // With no items the selected title is empty.
        assertEquals("", group.getSelectedTitle())
        group.items = listOf(Option(), Option().apply { title = "B"; selected = true })
        // Only the OFFLINE bit is set, so AUDIT_PROOF reads false.
        group.addFlags(ProtectionMode.OFFLINE.toBitmask())
        assertEquals(listOf("B", true, false), listOf(group.getSelectedTitle(), group.hasFeature(ProtectionMode.OFFLINE), group.hasFeature(ProtectionMode.AUDIT_PROOF)))
        val order = SortOrder()
        // Types 0 and 2 map to a key and a label, while type 3 gives "" and null.
        assertEquals(listOf("name", app.getString(R.string.SortByName), "modified", app.getString(R.string.SortByModified), "", null),
                listOf(0, 2, 3).flatMap { order.type = it; listOf(order.toString(), order.describe(app)) })
        assertEquals(listOf(ProtectionMode.ENHANCED_ENCRYPTION, ProtectionMode.NONE), listOf("cdabd57d-449c-4ff2-a375-9000dc9e3735", "x").map { ProtectionMode.fromUuid(it) })
        // Four modes with one bit each, in declaration order, so their masks can be ORed into a
        // group's flags.
        assertEquals(listOf(1, 2, 4, 8), ProtectionMode.values().map { it.toBitmask() })
    }

    @Test
    fun equalContactsDocumentsAndAttributeValuesHashAlike() {
        // Equality and hashing use only the ids, so an object with other fields set is still found
        // in a set built from one with the same ids.
        assertTrue(Contact("c-1").apply { firstName = "Carla"; isMarked = true } in hashSetOf(Contact("c-1")))
        assertTrue(document.Document("d-1").apply { name = "Rechnung" } in hashSetOf(document.Document("d-1")))
        assertTrue(DocumentAttributeValue("d-1", "a-1").apply { value = "42" } in hashSetOf(DocumentAttributeValue("d-1", "a-1")))
    }

    @Test
    fun contactAvatarDrawsTheInitialsOnAColouredCircle() {
        // The initials are the first letter of each word in upper case: Carla, von, Meyer give
        // "CVM".
        val avatar = Contact("c-1").apply { firstName = "Carla"; lastName = "von Meyer" }.createAvatar(app)
        // The circle colour is the one ColorGenerator.MATERIAL gives for the initials.
        assertTrue(avatar is ShapeDrawable && avatar.shape is OvalShape && avatar.paint.color == ColorGenerator.MATERIAL.getColor("CVM"))
        val canvas = Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888))
        avatar.setBounds(0, 0, 64, 64)
        avatar.draw(canvas)
        val text = Shadow.extract<ShadowLegacyCanvas>(canvas).getDrawnTextEvent(0)
        // x = 32 is the centre of the 64-pixel bounds.
        assertEquals(listOf("CVM", Color.WHITE, 32f), listOf(text.text, text.paint.color, text.x))
    }
}
