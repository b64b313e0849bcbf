package com.ixvoria.inject.inject

/**
 * power-tune pure logic: power modes + GPU frequency ceiling.
 *
 * Two jobs:
 *   1. Power modes — three things you can flip with one tap. Saving
 *      mode is `settings put global low_power 1`, read back to confirm.
 *      Performance mode turns on fixed performance mode through
 *      `cmd power` and reads it back.
 *   2. GPU ceiling — probe /sys/class/devfreq (and a few known kgsl /
 *      gpu paths) for a GPU node, read its available frequency list,
 *      then write a chosen frequency to the ceiling node.
 *
 * All commands go through ShellExec.
 */
object PowerTune {

    /** Mode names, indexed by the mode constants below. */
    val MODE_NAMES = listOf("省电", "均衡", "性能")

    const val MODE_POWER_SAVE = 0
    const val MODE_BALANCED = 1
    const val MODE_PERFORMANCE = 2

    /** GPU probe result. Clearly say why it failed if it did. */
    data class GpuInfo(
        val ok: Boolean,
        val freqs: List<Long>,
        val message: String,
    )

    // GPU node: remember dir + writable freq-setting file + floor
    private var nodeDir: String? = null
    /**
     * A file name relative to nodeDir, set together with nodeDir.
     */
    private var nodeSetFile: String? = null
    private var floor: Long = 0

    /**
     * Apply a power mode. Returns a message for the UI to know what
     * actually landed.
     */
    suspend fun apply(mode: Int): String {
        if (ShellExec.kind() == ShellExec.Kind.NONE) return "需要授权"
        return when (mode) {
            // Saving: turn fixed performance mode off, turn on low_power and read it back.
            MODE_POWER_SAVE -> {
                ShellExec.run("cmd power set-fixed-performance-mode-enabled false 2>/dev/null")
                ShellExec.run("settings put global low_power 1")
                if (ShellExec.run("settings get global low_power").out.trim() == "1")
                    "省电模式已开" else "这台机器不支持"
            }
            // Balanced: close saving, turn fixed performance mode off.
            MODE_BALANCED -> {
                ShellExec.run("settings put global low_power 0")
                ShellExec.run("cmd power set-fixed-performance-mode-enabled false 2>/dev/null")
                "已恢复默认"
            }
            // Performance (and any other value): enable fixed performance mode, then read it back.
            else -> {
                // low_power is cleared first so saving mode never stays on together with fixed
                // performance.
                ShellExec.run("settings put global low_power 0")
                val cmd = ShellExec.run("cmd power set-fixed-performance-mode-enabled true 2>/dev/null")
                val chk = ShellExec.run("cmd power get-fixed-performance-mode-enabled 2>/dev/null")
                // Lowercased prefix check, so "True" or "true" followed by trailing text both
                // count.
                val isFixed = chk.out.trim().lowercase().startsWith("true")
                when {
                    isFixed -> "性能模式已开"
                    // Set command succeeded without an "unknown" error,
                    // even though the read-back didn't show true.
                    cmd.ok && !cmd.text.lowercase().contains("unknown") -> "已打开极限模式（固定性能）"
                    else -> "不支持固定性能模式"
                }
            }
        }
    }

    /**
     * GPU frequency ceiling, walk and discover every time.
     *
     * Runs the probe script to find a GPU frequency node, parses its
     * directory, the file to write the ceiling to, and the available
     * frequencies, and remembers the node for setGpuMax.
     */
    suspend fun probeGpu(): GpuInfo {
        if (ShellExec.kind() == ShellExec.Kind.NONE) {
            return GpuInfo(false, emptyList(), "需要授权")
        }
        val out = ShellExec.run(PROBE_SCRIPT).out
        val lines = out.lines().map { it.trim() }.filter { it.isNotEmpty() }

        val dir = lines.firstOrNull { it.startsWith("DIR ") }?.removePrefix("DIR ")?.trim()
        val set = lines.firstOrNull { it.startsWith("SET ") }?.removePrefix("SET ")?.trim()
        // Everything after the SET line is the raw frequency list. "300000000 180000000 300000000"
        // becomes [180000000, 300000000]. With no SET line (the NONE case), nothing is left and
        // the list is empty.
        val freqs = lines.dropWhile { !it.startsWith("SET ") }
            .drop(1)
            .joinToString(" ").split(' ', '\t')
            .mapNotNull { it.trim().toLongOrNull() }
            .distinct().sorted()

        return if (dir.isNullOrBlank() || set.isNullOrBlank() || freqs.isEmpty()) {
            // Clearing the dir makes setGpuMax stop at "没找到节点" until a probe succeeds.
            nodeDir = null
            GpuInfo(false, emptyList(), "没有频率节点")
        } else {
            nodeDir = dir
            nodeSetFile = set
            // min_freq later gets this lowest listed value, so every listed frequency is at or
            // above it.
            floor = freqs.first()
            GpuInfo(true, freqs, "")
        }
    }

    /**
     * Write the max frequency to the GPU ceiling node and check if it took.
     * The lowest available frequency is written to min_freq first, then
     * the ceiling is written and read back.
     */
    suspend fun setGpuMax(freq: Long): String {
        val dir = nodeDir ?: return "没找到节点"
        val set = nodeSetFile ?: "max_freq"
        val cmd = buildString {
            append("echo $floor > ").append(quote("$dir/min_freq"))
                .append(" 2>/dev/null; ")
            append("echo $freq > ").append(quote("$dir/$set"))
                .append(" 2>/dev/null; ")
            append("cat ").append(quote("$dir/$set"))
                .append(" 2>/dev/null")
        }
        // Echo errors go to /dev/null, so the last non-empty line is the cat result. A failed cat
        // leaves null, which reads as not writable.
        val read = ShellExec.run(cmd).out
            .lines().map { it.trim() }.lastOrNull { it.isNotEmpty() }
        val now = read?.toLongOrNull()
        return when {
            now == null -> "写不进去，要 root"
            now == freq -> "上限 ${mhz(freq)}"
            else -> "上限被压回 ${mhz(now)}"
        }
    }

    /**
     * Prints DIR, AVAIL and SET lines, then the frequency list, or just NONE. Devfreq nodes with
     * gpu, mali or kgsl in the name are tried first, then the fixed dir/list/ceiling triples. It
     * exits at the first readable one.
     */
    private val PROBE_SCRIPT = """
        for d in /sys/class/devfreq/*; do
          case "${'$'}d" in
            *gpu*|*mali*|*kgsl*) ;;
            *) continue ;;
          esac
          [ -r "${'$'}d/available_frequencies" ] || continue
          echo "DIR ${'$'}d"
          echo "AVAIL available_frequencies"
          echo "SET max_freq"
          cat "${'$'}d/available_frequencies"
          exit 0
        done
        while read -r d a s; do
          [ -n "${'$'}d" ] || continue
          if [ -r "${'$'}d/${'$'}a" ]; then
            echo "DIR ${'$'}d"
            echo "AVAIL ${'$'}a"
            echo "SET ${'$'}s"
            cat "${'$'}d/${'$'}a"
            exit 0
          fi
        done <<EOF
/sys/class/kgsl/kgsl-3d0/devfreq available_frequencies max_freq
/sys/class/kgsl/kgsl-3d0 gpu_available_frequencies max_gpuclk
/sys/kernel/gpu gpu_available_frequencies gpu_freq_limit
EOF
        echo "NONE"
    """.trimIndent()

    /**
     * POSIX single-quote escaping: a'b becomes 'a'\''b', so the path stays one word.
     */
    private fun quote(s: String) = "'" + s.replace("'", "'\\''") + "'"

    /** Formats a frequency as MHz or KHz depending on its magnitude. */
    fun mhz(freq: Long): String = when {
        freq <= 0 -> "?"
        // 600_000_000 gives "600 MHz". Values at or below 10_000 are shown unscaled.
        freq > 10_000_000 -> "${freq / 1_000_000} MHz"
        freq > 10_000 -> "${freq / 1000} KHz"
        else -> "$freq MHz"
    }
}
