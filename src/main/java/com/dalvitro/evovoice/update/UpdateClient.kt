/*
 * Checks a release source for a newer build and downloads its APK through two gates: first an
 * optional signature over the checksum manifest, then the manifest's SHA-256 for the APK. check()
 * reads only VERSION and compares version codes. download() runs fetchSums, then checkSignature
 * (which may call missingSignature and purge), then expectedHashFor, then either reuses a matching
 * file or streams the APK into a .part file, hashes it and renames it. Every outcome comes back as
 * a sealed Result carrying an UpdateFailure code. The companion helpers do not touch the network.
 */
package com.dalvitro.evovoice.update

import com.dalvitro.evovoice.util.deleteQuietly
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest

/**
 * 检查 + 按需下载与校验。
 *
 * `check()` 只读 VERSION（极小）。`download()` 先拿 sha256sums.txt，按其中写明的
 * 散列校验 APK。校验不过就删掉半截文件：交给安装器的，永远是一个校验过的、
 * 此后再没动过的文件。
 *
 * 全程把 [UpdateHttp] 当黑盒注入，本类无 android / 无 OkHttp。
 *
 * **发布签名。** sha256sums.txt 是一份清单，不是一份凭证：apk 与散列由同一个源
 * 提供，被篡改的源只要把 sums 一并写对就能绕过散列校验。因此 download 在启用
 * 签名时先验 `sha256sums.txt.sig`，APK 再由清单里的散列钉住。
 */
class UpdateClient(
    baseUrl: String,
    private val http: UpdateHttp,
    private val signing: UpdateSigning,
) {
    /**
     * Trailing slashes are stripped so that every "$base/<name>" join has exactly one separator;
     * for example "a/b//" becomes "a/b".
     */
    private val base = baseUrl.trimEnd('/')

    /** 不带签名校验的构造。 */
    constructor(baseUrl: String, http: UpdateHttp) : this(baseUrl, http, UpdateSigning(publicKeysB64 = emptyList(), required = false))

    /** 取 sha256sums.txt；任何故障 → null。 */
    private fun fetchSums(): ByteArray? = try {
        // The response is capped at MAX_TEXT_BYTES, which is 64 KiB. Any exception, including one
        // from that cap, becomes null, and download() then reports NETWORK.
        http.getBytes("$base/$SUMS_NAME", MAX_TEXT_BYTES)
    } catch (e: Exception) {
        null
    }

    /**
     * 下载链上的签名关卡。
     *
     * 签名错是硬错；缺失由 [UpdateSigning.required] 分流。两种失败都清空下载目录。
     */
    private fun checkSignature(sums: ByteArray, destDir: File): SignatureCheck {
        // 未启用签名：不校验。
        if (!signing.enabled) return SignatureCheck(failure = null, unsigned = false)
        // The signature body is capped at 2048 bytes.
        val sig = try {
            http.getText("$base/$SUMS_NAME.sig", 2048)
        } catch (e: NotFoundException) {
            null
        } catch (e: Exception) {
            // A transport error is returned without purging, so files already in the directory are
            // left in place.
            return SignatureCheck(failure = UpdateFailure.NETWORK, unsigned = false)
        }
        return when {
            sig == null -> missingSignature(destDir)
            // The manifest bytes are checked against every configured public key in
            // signing.publicKeysB64.
            !ReleaseSignature.verify(sums, sig, signing.publicKeysB64) -> {
                // 验签失败：清空下载目录，被篡改的字节不留在缓存里。
                purge(destDir)
                SignatureCheck(failure = UpdateFailure.SIGNATURE_INVALID, unsigned = false)
            }
            else -> SignatureCheck(failure = null, unsigned = false)
        }
    }

    /** `.sig` 不存在：非强制时通过并标记 [SignatureCheck.unsigned]，强制时失败并清理。 */
    private fun missingSignature(destDir: File): SignatureCheck {
        // A missing signature while signing is optional passes with unsigned = true. download()
        // copies that flag into Result.Success.unsigned.
        if (!signing.required) return SignatureCheck(failure = null, unsigned = true)
        purge(destDir)
        return SignatureCheck(failure = UpdateFailure.SIGNATURE_MISSING, unsigned = false)
    }

    /** 只拉 VERSION，与已装版本比较。任何故障 → [UpdateCheck.unknown]。 */
    fun check(installedCode: Int, installedName: String? = null): UpdateCheck {
        return try {
            val raw = http.getText("$base/VERSION", MAX_TEXT_BYTES)
            // A VERSION body that cannot be parsed yields unknown rather than throwing.
            val latest = parseLatestVersion(raw) ?: return UpdateCheck.unknown()
            compareVersion(installedCode, latest, installedName)
        } catch (e: Exception) {
            UpdateCheck.unknown()
        }
    }

    /**
     * Only a strictly greater versionCode counts as newer. With 41 installed, a latest of 42 gives
     * NEWER_AVAILABLE, while 41 or 40 gives UP_TO_DATE.
     */
    private fun compareVersion(installedCode: Int, latest: LatestVersion, installedName: String?): UpdateCheck =
        UpdateCheck(if (latest.versionCode > installedCode) UpdateState.NEWER_AVAILABLE else UpdateState.UP_TO_DATE, latest)

    /**
     * 按清单取 APK，校验，然后把*同一个文件*返回给安装器。
     *
     * - 下到 `.part`，超 [MAX_APK_BYTES] 即失败；
     * - 校验不过 → 删掉半截，永不交给安装器；
     * - 校验通过后改名为 `evo-voice-<version>.apk`；目录里只留这一个版本。
     */
    fun download(version: String, destDir: File): Result {
        // 版本号会拼进文件名：只接受安全字符。
        if (!SAFE_VERSION.matches(version)) return Result.Failure(UpdateFailure.NETWORK)
        // The manifest is fetched before any file in destDir is touched, so a fetch failure leaves
        // earlier downloads intact.
        val sums = fetchSums()
            ?: return Result.Failure(UpdateFailure.NETWORK)
        // 签名在散列之前先过、且只有通过才去取 APK：散列对伪造的 sums 毫无抵御力。
        val sig = checkSignature(sums, destDir).let { outcome ->
            outcome.failure?.let { return Result.Failure(it) }
            outcome.unsigned
        }
        // The hash is looked up under the fixed name APK_NAME, not the versioned file name written
        // locally.
        val expected = expectedHashFor(String(sums, Charsets.UTF_8), APK_NAME)
            ?: return Result.Failure(UpdateFailure.NO_HASH)

        if (!destDir.isDirectory && !destDir.mkdirs()) return Result.Failure(UpdateFailure.STORAGE)
        val dest = File(destDir, "evo-voice-$version.apk")
        // 已下载且散列一致：直接复用，不再下载。
        if (dest.isFile && sha256Of(dest).equals(expected, ignoreCase = true)) {
            // This reuse path returns before the cleanup below, so a verified cached APK survives.
            // The manifest and signature have still been fetched and checked on this path.
            return Result.Success(file = dest, version = version, unsigned = sig)
        }
        // 清掉目录里除目标外的其他文件（旧版本、残留的 .part）。
        destDir.listFiles()?.filter { it.isFile && it != dest }?.forEach { it.delete() }
        // The .part suffix makes this file fail the ".apk" suffix test in downloadedNewerThan, so
        // a half-written file is never offered from the cache.
        val part = File(destDir, "evo-voice-$version.apk.part")
        try {
            // The download is capped at MAX_APK_BYTES. Exceeding the cap raises TooLargeException,
            // which is mapped to TOO_LARGE.
            http.download("$base/$APK_NAME", part, MAX_APK_BYTES)
        } catch (e: TooLargeException) {
            deleteQuietly(part)
            return Result.Failure(UpdateFailure.TOO_LARGE)
        } catch (e: Exception) {
            deleteQuietly(part)
            return Result.Failure(UpdateFailure.NETWORK)
        }
        // The comparison ignores case because sha256Of returns lowercase hex while expectedHashFor
        // accepts uppercase digits too.
        if (!sha256Of(part).equals(expected, ignoreCase = true)) {
            // 散列不符：删掉下载的文件。
            deleteQuietly(part)
            return Result.Failure(UpdateFailure.HASH_MISMATCH)
        }
        return try {
            // 先删掉旧的目标文件，再把 .part 改名过去。
            deleteQuietly(dest)
            // 同卷文件系统上的 rename 是原子的：安装器读到的，永远是一份完整产物。
            if (!part.renameTo(dest)) throw IOException("rename")
            Result.Success(file = dest, version = version, unsigned = sig)
        } catch (e: IOException) {
            deleteQuietly(part)
            Result.Failure(UpdateFailure.STORAGE)
        }
    }

    /** 结构化结果：UI 见 [UpdateFailure]，本类不碰字符串。 */
    sealed interface Result {
        data class Success(
            val file: File,
            val version: String,
            /** `sha256sums.txt.sig` 不存在且签名非强制：未经签名校验。 */
            val unsigned: Boolean = false,
        ) : Result
        data class Failure(val reason: UpdateFailure) : Result
    }

    /** 签名关卡的结果：失败原因（通过时为 null）与是否未签名。 */
    private class SignatureCheck(val failure: UpdateFailure?, val unsigned: Boolean)

    /** 删除下载目录中的所有文件。 */
    private fun purge(destDir: File) {
        /**
         * Only plain files are deleted; subdirectories are left as they are.
         */
        destDir.listFiles()?.filter { it.isFile }?.forEach { deleteQuietly(it) }
    }

    companion object {
        const val SUMS_NAME = "sha256sums.txt"
        const val APK_NAME = "evo-voice.apk"

        /**
         * This allows 1 to 40 characters drawn from letters, digits, dot, underscore and hyphen.
         * "1.2.3-beta" matches, while "a/b" fails because no path separator can enter a file name.
         */
        private val SAFE_VERSION = Regex("[0-9A-Za-z._-]{1,40}")

        /** 该版本的 APK 是否已在目录中。 */
        fun isDownloaded(destDir: File, version: String): Boolean =
            SAFE_VERSION.matches(version) && File(destDir, "evo-voice-$version.apk").isFile

        /**
         * 目录里已下载的、versionCode 新于 [installedCode] 的非正式版 APK 中最新的一个 —— 不碰网络。
         */
        fun downloadedNewerThan(destDir: File, installedCode: Int): LatestVersion? {
            // A non-positive installed code returns null without listing the directory.
            if (installedCode <= 0) return null
            // Only names of the form evo-voice-<v>.apk qualify. The middle part must parse, must
            // not be a release, and must have a versionCode above installedCode. Among those, the
            // highest versionCode wins.
            return destDir.listFiles()
                ?.asSequence()
                ?.filter { it.isFile && it.name.startsWith("evo-voice-") && it.name.endsWith(".apk") }
                ?.mapNotNull { parseLatestVersion(it.name.removePrefix("evo-voice-").removeSuffix(".apk")) }
                ?.filter { !it.isRelease && it.versionCode > installedCode }
                ?.maxByOrNull { it.versionCode }
        }

        /** 从 sha256sums.txt（`<64-hex>  <name>` 一行一个）里取 [name] 的散列。 */
        fun expectedHashFor(sums: String, name: String): String? =
            sums.lineSequence().firstNotNullOfOrNull { line ->
                val parts = line.trim().split(' ').filter { it.isNotEmpty() }
                // The line is split on single spaces with empty tokens dropped, so the usual
                // two-space gap works. For example "<64 hex>  ./evo-voice.apk" matches after "./"
                // is removed. The first matching line wins.
                if (parts.size >= 2 &&
                    parts[0].length == 64 && parts[0].all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' } &&
                    parts[1].removePrefix("./") == name
                ) {
                    parts[0]
                } else {
                    null
                }
            }

        /** 流式计算文件的 sha256（小写十六进制）。 */
        fun sha256Of(file: File): String {
            // The file is read in 32 KiB chunks, so memory use stays fixed even for an APK of up
            // to 200 MiB.
            val md = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { input ->
                val buf = ByteArray(32 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            // Formatting a Byte with %02x gives its unsigned value, so -1 becomes "ff". The
            // 32-byte digest therefore yields 64 lowercase hex characters.
            return md.digest().joinToString("") { "%02x".format(it) }
        }

        /** 体量上限。 */
        const val MAX_APK_BYTES = 200L * 1024 * 1024
        /**
         * 200L * 1024 * 1024 is 209,715,200 bytes for the APK, and 64 * 1024 is 65,536 bytes for
         * VERSION and the manifest.
         */
        const val MAX_TEXT_BYTES = 64 * 1024
    }

    override fun toString(): String = "UpdateClient"
}
