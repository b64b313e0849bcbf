package com.ixvoria.inject.inject

import kotlinx.coroutines.runBlocking

/**
 * The library's example caller: reads its words in order and prints a line for each.
 * `mode N` applies power mode N, `probe` lists the GPU frequencies, `max FREQ` sets the ceiling.
 */
fun main(args: Array<String>) = runBlocking {
    val words = args.iterator()
    while (words.hasNext()) {
        when (val word = words.next()) {
            "mode" -> words.next().toInt().let { println("${PowerTune.MODE_NAMES[it]}: ${PowerTune.apply(it)}") }
            "probe" -> PowerTune.probeGpu().let { gpu ->
                println(if (gpu.ok) gpu.freqs.joinToString(" ") { PowerTune.mhz(it) } else gpu.message)
            }
            "max" -> println(PowerTune.setGpuMax(words.next().toLong()))
            else -> println("? $word")
        }
    }
}
