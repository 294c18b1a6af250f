/*
 * Holds one monitored value's display text, raw data and broadcast flag.
 */
package app.monitor

data class MonitorField(val title: String, val label: String, val value: String, val raw: List<*>, val broadcast: Boolean)
