/*
 * Runs PowerTune's jobs against a folder named by the DEVICE environment variable, which plays the
 * phone's file tree. Each test first calls phone() to wipe and rebuild that folder, then calls
 * PowerTune and checks its returned status text or the files it wrote. All tests share the one
 * folder, so each lays out its own files before acting.
 */
package com.ixvoria.inject.inject

import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

/** Each job through ShellExec and the stand-in phone in stubs/ (see pom.xml for PATH and DEVICE). */
class PowerTuneTest {

    private val device = File(System.getenv("DEVICE"))

    /** Lays out a fresh phone folder holding only [files], path to content. */
    private fun phone(vararg files: Pair<String, String>) {
        // Wiping first means no file from another test survives, so each test sees only what it
        // lists.
        device.deleteRecursively()
        // sys is made even when no files are given, so an empty phone() still has that folder.
        File(device, "sys").mkdirs()
        // Parent folders are made per file, so deep paths like the devfreq node can be written
        // directly.
        for ((path, text) in files) File(device, path).apply { parentFile.mkdirs() }.writeText(text)
    }

    /**
     * trim strips surrounding whitespace such as a trailing newline, so assertions compare bare
     * values.
     */
    private fun read(path: String) = File(device, path).readText().trim()

    private val gpu = "sys/class/devfreq/3d00000.gpu"

    @Test
    fun powerModesSetAndClearLowPower() = runBlocking {
        phone()
        assertEquals("省电模式已开", PowerTune.apply(PowerTune.MODE_POWER_SAVE))
        assertEquals("1", read("settings/global/low_power"))
        assertEquals("已恢复默认", PowerTune.apply(PowerTune.MODE_BALANCED))
        assertEquals("0", read("settings/global/low_power"))
        assertEquals("false", read("fixed-performance"))
        assertEquals("性能模式已开", PowerTune.apply(PowerTune.MODE_PERFORMANCE))
        assertEquals("true", read("fixed-performance"))
        // Saving after performance must not leave fixed performance on.
        assertEquals("省电模式已开", PowerTune.apply(PowerTune.MODE_POWER_SAVE))
        assertEquals("false", read("fixed-performance"))
    }

    @Test
    fun probeSortsAndDeduplicates() = runBlocking {
        // Four values with 180000000 twice give three entries in ascending order.
        phone("$gpu/available_frequencies" to "585000000 180000000 427000000 180000000\n")
        val info = PowerTune.probeGpu()
        assertEquals(listOf(180000000L, 427000000L, 585000000L), info.freqs)
    }

    @Test
    fun setGpuMaxWritesCeilingAndFloor() = runBlocking {
        phone("$gpu/available_frequencies" to "427000000 180000000")
        // The expected floor, 180000000, is the lower of the two listed frequencies; the ceiling
        // is the requested 427000000.
        PowerTune.probeGpu()
        assertEquals("上限 427 MHz", PowerTune.setGpuMax(427000000))
        assertEquals("427000000", read("$gpu/max_freq"))
        assertEquals("180000000", read("$gpu/min_freq"))
    }

    @Test
    fun mhzLabels() {
        // 600_000_000 and 600 both read as 600 MHz, while 500_000 reads in KHz.
        assertEquals("?", PowerTune.mhz(0))
        assertEquals("600 MHz", PowerTune.mhz(600_000_000))
        assertEquals("500 KHz", PowerTune.mhz(500_000))
        assertEquals("600 MHz", PowerTune.mhz(600))
    }

    @Test
    fun refusedSuNeedsAuthorisation() = runBlocking {
        // With su-denied present, apply and probeGpu both give the same authorisation message.
        phone("su-denied" to "")
        assertEquals("需要授权", PowerTune.apply(PowerTune.MODE_POWER_SAVE))
        assertEquals("需要授权", PowerTune.probeGpu().message)
    }

    @Test
    fun noGpuNodeStopsTheCeiling() = runBlocking {
        // Only a ddr node exists, so probing finds no frequencies and setGpuMax finds no node.
        phone("sys/class/devfreq/ddr/available_frequencies" to "1000")
        assertEquals("没有频率节点", PowerTune.probeGpu().message)
        assertEquals("没找到节点", PowerTune.setGpuMax(1000))
    }

    @Test
    fun kgslFallbackWritesItsOwnCeilingFile() = runBlocking {
        val kgsl = "sys/class/kgsl/kgsl-3d0"
        // The kgsl layout reads gpu_available_frequencies and takes its ceiling in max_gpuclk, not
        // max_freq.
        phone("$kgsl/gpu_available_frequencies" to "300000000 200000000")
        assertEquals(listOf(200000000L, 300000000L), PowerTune.probeGpu().freqs)
        assertEquals("上限 300 MHz", PowerTune.setGpuMax(300000000))
        assertEquals("300000000", read("$kgsl/max_gpuclk"))
    }

    @Test
    fun unreadableCeilingNeedsRoot() = runBlocking {
        // A folder where the ceiling file should be: the echo and the cat both fail.
        phone("sys/kernel/gpu/gpu_available_frequencies" to "300000000", "sys/kernel/gpu/gpu_freq_limit/x" to "")
        PowerTune.probeGpu()
        assertEquals("写不进去，要 root", PowerTune.setGpuMax(300000000))
    }
}
