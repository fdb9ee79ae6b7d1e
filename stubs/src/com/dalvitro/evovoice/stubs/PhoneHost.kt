/*
 * The phone's host (not part of the app, and no job's logic in it): on a phone the system starts
 * EvoVoiceApp and MainActivity; here Robolectric does, from the project's manifest. main() starts
 * the stand-in servers, builds the manifest's launcher activity (EvoVoiceApp runs first), sets only
 * the MainWiring slots for the parts of a phone Robolectric lacks (the Keystore keys, FCM, the
 * microphone, PATCH; the media player's knowledge of audio files), then plays the phone for its
 * user: one command a line from standard input, the texts on screen after each. Start: README,
 * "Start the app".
 */
package com.dalvitro.evovoice.stubs

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.view.inspector.WindowInspector
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import com.dalvitro.evovoice.MainWiring
import com.dalvitro.evovoice.device.AudioRecorder
import com.dalvitro.evovoice.push.EvoMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.PrintStream
import java.lang.reflect.InvocationTargetException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.time.Duration
import javax.crypto.KeyGenerator
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer

fun main() {
    val result = JUnitCore.runClasses(PhoneHost::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** Robolectric runs only under a JUnit runner: its one "test" is the phone session. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneHost {
    @Test fun play() = Phone(System.`in`.bufferedReader(), System.out).run()
}

/** The phone: the app's process under Robolectric, and what its user does to it. */
class Phone(private val input: BufferedReader, private val out: PrintStream) {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<Activity>
    private val activity: Activity get() = controller.get()
    private var asking: Intent? = null
    private var picker: Intent? = null
    private var clip: ClipData? = null
    @Volatile private var mic = File("")
    private var online = true
    @Suppress("DEPRECATION") private var lost: NetworkInfo? = null

    fun run() {
        StubOidc.register()
        StubVoiceApi.register()
        StubRequirements.register()
        StubUpdateChannel.register()
        StubLive.register()
        StubPush.register()
        StubServer.start()
        // The Keystore is absent here: software AES keys stand in for its keys.
        val tokenKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val nameKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        MainWiring.tokenKey = { tokenKey }
        MainWiring.nameKey = { nameKey }
        // FCM: the push stand-in's token. The microphone: a recording copies what it hears.
        MainWiring.push = { StubPushRuntime }
        MainWiring.recorder = { ctx -> AudioRecorder({ ctx.cacheDir }, { StubMic(mic) }) }
        // The phone's HttpURLConnection sends PATCH; its media player plays any audio file it holds.
        MainWiring.voiceHttp = { StubPatchHttp }
        ShadowMediaPlayer.setMediaInfoProvider(StubMedia)
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
        // The network permissions are normal ones, a phone's from the app's install.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // Frames come as the clock passes, one each 16 ms, so endless animations end no idle.
        val frames = ShadowChoreographer.isPaused() to ShadowChoreographer.getFrameDelay()
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        controller = launch()
        try {
            settle(1000)
            show()
            play()
        } finally {
            // The app is closed (and its Compose work ends), and the clock's frames are as they were.
            controller.close()
            settle(200)
            ShadowChoreographer.setPaused(frames.first)
            ShadowChoreographer.setFrameDelay(frames.second)
        }
    }

    private fun play() {
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            out.println("> $line")
            val arg = line.substringAfter(' ', "").trim()
            when (line.substringBefore(' ')) {
                "quit" -> break
                "tap" -> tap(arg)
                "type" -> type(arg)
                "back" -> @Suppress("DEPRECATION") activity.onBackPressed()
                "reopen" -> reopen()
                "wait" -> settle((arg.toDouble() * 1000).toLong())
                "screen" -> Unit
                "shot" -> shot(File(arg))
                "allow" -> answer(true)
                "deny" -> answer(false)
                "pick" -> pick(File(arg))
                "mic" -> hear(File(arg))
                "push" -> StubPush.handOut(StubPushRuntime.token).forEach(::deliver)
                "offline" -> network(false)
                "online" -> network(true)
                "set" -> set(arg)
                "jobs" -> jobs()
                "scroll" -> scroll(arg)
                else -> out.println("(unknown command; see README)")
            }
            settle(1000)
            show()
        }
    }

    /** Time passes: the main looper runs as the clock goes, and the app's workers run meanwhile. */
    private fun settle(ms: Long) {
        var left = ms
        while (left > 0) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            left -= 50
        }
    }

    /** What the phone does with what the app opened, then the texts on screen. */
    private fun show() {
        while (true) {
            val intent = shadowOf(activity).nextStartedActivity ?: break
            val url = intent.data?.toString()
            when {
                // The permission dialog: told below.
                intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS -> asking = intent
                intent.action == Intent.ACTION_VIEW && url != null && url.startsWith("https://") -> browse(url)
                // Text handed to another app (Share, often through the chooser).
                intent.action == Intent.ACTION_CHOOSER || intent.action == Intent.ACTION_SEND -> {
                    val send = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: intent
                    out.println("(shared: ${excerpt(send.getCharSequenceExtra(Intent.EXTRA_TEXT))})")
                }
                intent.action == Intent.ACTION_OPEN_DOCUMENT -> {
                    picker = intent
                    out.println("(file picker: pick FILE)")
                }
                // The app's own activity (a notification's tap): a new intent to it.
                intent.component?.className == activity.javaClass.name -> {
                    controller.newIntent(intent)
                    settle(1000)
                }
                else -> out.println("(the app opened: ${intent.action} ${url.orEmpty()})")
            }
        }
        clipboard?.primaryClip?.takeIf { it !== clip }?.let {
            clip = it
            out.println("(clipboard: ${excerpt(it.getItemAt(0).text)})")
        }
        asking?.let {
            out.println("(permission asked: ${it.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.joinToString()}: allow or deny)")
        }
        for (n in shadowOf(notifications).allNotifications) out.println("(notification: ${n.title()})")
        if (activity.isFinishing) out.println("(the app is closed)")
        for (root in roots()) print(root.semanticsOwner.rootSemanticsNode)
        out.println("--")
        out.flush()
    }

    /** A node's texts on one line; a control without text of its own (beside) shows on its label's. */
    private fun print(node: SemanticsNode, beside: SemanticsNode? = null) {
        val texts = node.texts()
        if (texts.isNotEmpty()) {
            val control = beside ?: node
            val state = when (control.config.getOrNull(SemanticsProperties.ToggleableState)) {
                ToggleableState.On -> "(on) "
                ToggleableState.Off -> "(off) "
                else -> ""
            }
            val line = state + texts.joinToString(" ")
            out.println(
                when {
                    SemanticsActions.SetText in node.config -> "<$line>"
                    SemanticsActions.OnClick in control.config -> "[$line]"
                    else -> line
                },
            )
        }
        val children = node.children
        val controls = besides(children)
        children.forEach { print(it, controls[it.id]) }
    }

    /** Switches without text of their own among these siblings, each by the id of its label: the first text in its row. */
    private fun besides(siblings: List<SemanticsNode>): Map<Int, SemanticsNode> = siblings
        .filter { it.texts().isEmpty() && SemanticsProperties.ToggleableState in it.config }
        .mapNotNull { c ->
            // Where they are laid out, on screen or scrolled off it.
            val top = c.positionInRoot.y
            siblings.firstOrNull {
                it.texts().isNotEmpty() && it.positionInRoot.y < top + c.size.height && top < it.positionInRoot.y + it.size.height
            }?.let { it.id to c }
        }.toMap()

    private fun SemanticsNode.texts(): List<String> = buildList {
        config.getOrNull(SemanticsProperties.ContentDescription)?.let(::addAll)
        config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
        config.getOrNull(SemanticsProperties.EditableText)?.let { add(it.text) }
    }

    /** The Compose roots of every window on screen, the activity's first, dialogs after, laid out. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun roots(): List<ViewRootForTest> {
        fun inView(v: View): List<ViewRootForTest> = when (v) {
            is ViewRootForTest -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { inView(v.getChildAt(it)) }
            else -> emptyList()
        }
        return WindowInspector.getGlobalWindowViews().flatMap(::inView).onEach { it.measureAndLayoutForTest() }
    }

    private fun nodes(roots: List<ViewRootForTest> = roots()): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        return roots.flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    /** A swipe on the topmost window: its largest list that scrolls up and down moves by about its own height. */
    private fun scroll(way: String) {
        val down = when (way) { "down" -> true; "up" -> false; else -> return out.println("(scroll down or scroll up)") }
        val list = nodes(roots().takeLast(1))
            .filter { SemanticsActions.ScrollBy in it.config && SemanticsProperties.VerticalScrollAxisRange in it.config }
            .maxByOrNull { it.size.height } ?: return out.println("(nothing on screen scrolls)")
        val range = list.config[SemanticsProperties.VerticalScrollAxisRange]
        if (if (down) range.value() >= range.maxValue() else range.value() <= 0f) {
            return out.println("(the list is at its ${if (down) "end" else "start"})")
        }
        val by = list.size.height * 0.9f
        list.config[SemanticsActions.ScrollBy].action?.invoke(0f, if (down) by else -by)
    }

    /** The nodes with that text or content description: exactly, else as part of it. */
    private fun find(text: String): List<SemanticsNode> =
        nodes().filter { n -> n.texts().any { it == text } }
            .ifEmpty { nodes().filter { n -> n.texts().any { it.contains(text, ignoreCase = true) } } }

    /** Taps the topmost of those nodes that reacts to a tap (itself, what holds it, else the switch beside it). */
    private fun tap(text: String) {
        val hits = find(text)
        if (hits.isEmpty()) {
            // A notification of that text is opened as the phone opens it.
            val n = shadowOf(notifications).allNotifications.lastOrNull { text in it.title() }
                ?: return out.println("(nothing on screen reads \"$text\")")
            n.contentIntent.send()
            return settle(1000)
        }
        // As on a phone, a disabled control takes no tap.
        val click = hits.asReversed().firstNotNullOfOrNull { hit ->
            generateSequence(hit) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }
                ?: hit.parent?.let { besides(it.children)[hit.id] }
        }?.takeIf { SemanticsProperties.Disabled !in it.config }?.config?.getOrNull(SemanticsActions.OnClick)?.action
            ?: return out.println("(\"$text\" does not react to a tap)")
        click()
    }

    /** Types into the focused text field, else the first one on screen (its text is replaced). */
    private fun type(text: String) {
        val fields = nodes().filter { SemanticsActions.SetText in it.config }
        val field = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
            ?: fields.firstOrNull() ?: return out.println("(no text field on screen)")
        field.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
    }

    private fun shot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out.println("(saved ${file.path})")
    }

    /** The user's answer to the system's permission dialog, as the dialog returns it. */
    private fun answer(allow: Boolean) {
        val request = asking ?: return out.println("(no permission is asked)")
        asking = null
        val perms = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
        if (allow) shadowOf(app).grantPermissions(*perms) else shadowOf(app).denyPermissions(*perms)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(perms.size) { result })
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
    }

    /** The document picker's answer: the file, as a documents provider serves it. */
    private fun pick(file: File) {
        val request = picker ?: return out.println("(no file picker is open)")
        if (!file.isFile) return out.println("(no file ${file.path})")
        picker = null
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(PickedFiles.uri(file)))
    }

    /** The phone's browser: follows the URL's redirects; one to the app's scheme goes to the app. */
    private fun browse(url: String) {
        var at = url
        repeat(10) {
            val c = URL(at).openConnection() as HttpURLConnection
            c.instanceFollowRedirects = false
            // A page that can't be reached (no such host, refused, ...) is shown so, and the phone goes on.
            val code = try { c.responseCode } catch (e: IOException) { return out.println("(browser: $at, unreachable)") }
            val location = c.getHeaderField("Location")
            c.disconnect()
            if (code !in 300..399 || location == null) return out.println("(browser: $at, $code)")
            if (location.startsWith("com.dalvitro.evovoice:")) {
                out.println("(browser: $url -> the app)")
                controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(location)))
                return settle(1000)
            }
            at = URI(at).resolve(location).toString()
        }
        out.println("(browser: too many redirects from $url)")
    }

    /** The launcher starts the app's activity again, as after the user closed it; one still open is closed first. */
    private fun reopen() {
        controller.close()
        settle(1000)
        asking = null
        picker = null
        controller = launch()
    }

    /** The activity the manifest launches, started as the launcher starts it. */
    private fun launch(): ActivityController<Activity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("the manifest names no launcher activity")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup()
    }

    private val notifications get() = app.getSystemService(NotificationManager::class.java)

    private val clipboard get() = app.getSystemService(ClipboardManager::class.java)

    /** Copied or shared text as the user sees it told: its first line and its length. */
    private fun excerpt(text: CharSequence?): String {
        val all = text?.toString().orEmpty()
        val first = all.lineSequence().first()
        return "$first${if (first.length < all.length) "…" else ""} (${all.length} chars)"
    }

    private fun Notification.title() =
        "${extras.getCharSequence(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)}"

    /** What the microphone hears from now on: a recording copies the file, a live session reads it (WAV). */
    private fun hear(file: File) {
        if (!file.isFile) return out.println("(no file ${file.path})")
        mic = file
        try {
            StubLiveMic.use(file)
        } catch (e: IllegalArgumentException) {
            out.println("(live sessions hear only 16-bit PCM WAV: ${e.message})")
        }
    }

    /** FCM's part: a queued data message to the app's messaging service. */
    private fun deliver(data: Map<String, String>) {
        val message = RemoteMessage(Bundle().apply { data.forEach(::putString) })
        Robolectric.buildService(EvoMessagingService::class.java).create().get().onMessageReceived(message)
        out.println("(push delivered: $data)")
    }

    private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)!!

    /** The phone loses or regains its network: meanwhile the stand-ins refuse connections; the app's network callbacks hear it. */
    @Suppress("DEPRECATION")
    private fun network(on: Boolean) {
        if (on == online) return out.println("(already ${if (on) "online" else "offline"})")
        online = on
        val cm = shadowOf(connectivity)
        if (on) {
            StubServer.start()
            cm.setActiveNetworkInfo(lost)
            cm.setDefaultNetworkActive(true)
        } else {
            lost = connectivity.activeNetworkInfo
            StubServer.stop()
            cm.setDefaultNetworkActive(false)
            cm.setActiveNetworkInfo(null)
        }
    }

    /** A stand-in's setting changed as its operator would, `set StubOidc.approved false` (`null` clears a text). */
    private fun set(arg: String) {
        val name = arg.substringBefore(' ')
        val value = arg.substringAfter(' ', "").trim()
        val stub = runCatching { Class.forName("com.dalvitro.evovoice.stubs.${name.substringBefore('.')}").getField("INSTANCE").get(null) }.getOrNull()
        val setter = stub?.javaClass?.methods?.firstOrNull {
            it.name == "set" + name.substringAfter('.', "").replaceFirstChar(Char::uppercase) && it.parameterCount == 1
        } ?: return out.println("(no stand-in setting $name; see README)")
        val type = setter.parameterTypes[0]
        val typed: Any? = when (type) {
            Boolean::class.javaPrimitiveType -> value.toBooleanStrictOrNull()
            Int::class.javaPrimitiveType -> value.toIntOrNull()
            Long::class.javaPrimitiveType -> value.toLongOrNull()
            String::class.java -> value.takeIf { it != "null" }
            else -> return out.println("($name is not set from text)")
        }
        if (typed == null && type != String::class.java) return out.println("($name: \"$value\" is no ${type.simpleName})")
        try {
            setter.invoke(stub, typed)
        } catch (_: InvocationTargetException) {
            return out.println("($name takes no null)")
        }
        out.println("(set $name = $typed)")
    }

    /** JobScheduler's part once the jobs' conditions hold (on the charger, on an unmetered network): each pending job runs to its end. */
    private fun jobs() {
        if (!online) return out.println("(no network: the jobs wait for it)")
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIsCharging(true)
        val net = connectivity.activeNetwork
        shadowOf(connectivity).setNetworkCapabilities(
            net,
            NetworkCapabilities.Builder(connectivity.getNetworkCapabilities(net)!!)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED).build(),
        )
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        for (job in scheduler.allPendingJobs.ifEmpty { return out.println("(no job is pending)") }) {
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create()
            val params = JobParameters(null, null, job.id, job.extras, job.transientExtras, null, 0, false, false, false, null, null, net)
            // A job that goes on after onStartJob runs until it calls jobFinished.
            if (service.get().onStartJob(params)) {
                var left = 120
                while (!shadowOf(service.get()).isJobFinished && left-- > 0) settle(500)
            }
            service.destroy()
            // JobScheduler drops a one-off job once it ran; a periodic one waits for its next period.
            if (!job.isPeriodic) scheduler.cancel(job.id)
            out.println("(job ${job.id} ran: ${job.service.className.substringAfterLast('.')})")
        }
    }
}

/** The documents provider the picker answers from: any file of this machine, by its path. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            val f = file(uri)
            addRow(arrayOf<Any>(f.name, f.length()))
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "com.dalvitro.evovoice.stubs.picked"
        fun uri(f: File): Uri = Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(f.absolutePath).build()
        private fun file(uri: Uri) = File(uri.lastPathSegment!!)
    }
}
