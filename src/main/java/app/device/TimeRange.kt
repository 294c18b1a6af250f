package app.device

/** One range of a day's schedule, in seconds of the day. */
class TimeRange(val start: Int, val end: Int)
