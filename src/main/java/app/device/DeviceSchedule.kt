/*
 * Keeps a device's access schedule: per-day lists of allowed and blocked time ranges, plus flags,
 * pause values, a priority and a rate limit string. Each range list is flat, holding start,end
 * pairs in seconds from midnight in ascending order. load copies everything from a Message,
 * passing each day's integer array through setAllowedTimes or setBlockedTimes, which pad and sort
 * it. Days run 1 to 7 from Monday, and the setters ignore other day numbers. The companion's
 * insertRange and removeRange edit a pair list in place by merging or cutting ranges, and
 * getDayBounds turns a day's allowed pairs into the edges of the gaps between them.
 */
package app.device

import app.codes.NovaValue as Nova
import app.codes.NovaKc
import app.menu.message.Message

class DeviceSchedule {
    private var mode = 0
    private var enabled = false
    private var active = false
    private var rateLimited = false
    private var quiet = false
    private var paused = false
    private var pauseDuration = 0
    private var pauseTill = 0
    /**
     * Times of day are seconds from midnight, so 21600 is 6 × 3600; these four values are read
     * only by addDefaultRanges.
     */
    private val earliestStart = 21600 //6 am
    private val weekdayStart = 25200 //7 am
    private val weekdayEnd = 75600 //9 pm
    private val weekendEnd = 79200 //10 pm
    /**
     * Set from the message index in load; createUnknown sets it to -1.
     */
    private var priority = -1
    private var name = ""
    private var description = ""
    //ranges of time as a pair start,end start, end start end
    private var allowedMon = ArrayList<Int>()
    private var allowedTue = ArrayList<Int>()
    private var allowedWed = ArrayList<Int>()
    private var allowedThu = ArrayList<Int>()
    private var allowedFri = ArrayList<Int>()
    private var allowedSat = ArrayList<Int>()
    private var allowedSun = ArrayList<Int>()
    /**
     * Blocked lists use the same flat start,end layout as the allowed lists above, and
     * setBlockedTimes and insertRange sort them.
     */
    private var blockedMon = ArrayList<Int>()
    private var blockedTue = ArrayList<Int>()
    private var blockedWed = ArrayList<Int>()
    private var blockedThu = ArrayList<Int>()
    private var blockedFri = ArrayList<Int>()
    private var blockedSat = ArrayList<Int>()
    private var blockedSun = ArrayList<Int>()
    /**
     * Read only as day 0 by getAllowedTimes and getBlockedTimes.
     */
    private val allDay = ArrayList<Int>()
    private var rateLimit = ""
    /**
     * getExceptions returns this list itself, so callers can add or remove entries directly.
     */
    private val exceptions = ArrayList<DeviceInfo>()

    constructor()

    constructor(msg: Message) {
        load(msg)
    }

    fun setMode(mode: Int) {
        this.mode = mode
    }

    /**
     * Copies the day's blocked pairs into a new IntArray, so writes to the array do not reach the
     * stored list; an unknown day gives an empty array.
     */
    fun getBlockedTimes(day: Int) : IntArray {
        val list = arrayListOf<Int>()

        when(day) {
            0 -> list.addAll(allDay)
            1 -> list.addAll(blockedMon)
            2 -> list.addAll(blockedTue)
            3 -> list.addAll(blockedWed)
            4 -> list.addAll(blockedThu)
            5 -> list.addAll(blockedFri)
            6 -> list.addAll(blockedSat)
            7 -> list.addAll(blockedSun)
        }

        val ret = IntArray(list.size)
        var i = 0
        list.forEach {
            ret[i] = it
            i++
        }

        return ret
    }

    /**
     * Each set*Times call clears and replaces that day's list, so ranges added earlier with
     * addAllowed or addBlocked are lost; enabled and mode are not touched here.
     */
    fun load(msg: Message) {
        priority = msg.getIndex()
        name = msg.findField(Nova.STD_NAME).toString()
        active = msg.findField(Nova.BOOL_ATTR_4).bool
        description = msg.findField(Nova.STD_DESCR).toString()
        quiet = msg.findField(NovaKc.QUIET).bool
        rateLimited = msg.findField(NovaKc.RATE_LIMITED).bool
        paused = msg.findField(NovaKc.PAUSED).bool
        pauseDuration = msg.findField(NovaKc.PAUSE_DURATION).int.toInt()
        pauseTill = msg.findField(NovaKc.PAUSE_TILL).int.toInt()
        rateLimit = msg.findField(NovaKc.RATE_LIMIT).toString()

        setAllowedTimes(1, msg.findField(NovaKc.TIME_MON).getIntA())
        setAllowedTimes(2, msg.findField(NovaKc.TIME_TUE).getIntA())
        setAllowedTimes(3, msg.findField(NovaKc.TIME_WED).getIntA())
        setAllowedTimes(4, msg.findField(NovaKc.TIME_THU).getIntA())
        setAllowedTimes(5, msg.findField(NovaKc.TIME_FRI).getIntA())
        setAllowedTimes(6, msg.findField(NovaKc.TIME_SAT).getIntA())
        setAllowedTimes(7, msg.findField(NovaKc.TIME_SUN).getIntA())
        setBlockedTimes(1, msg.findField(NovaKc.TRU_MON).getIntA())
        setBlockedTimes(2, msg.findField(NovaKc.TRU_TUE).getIntA())
        setBlockedTimes(3, msg.findField(NovaKc.TRU_WED).getIntA())
        setBlockedTimes(4, msg.findField(NovaKc.TRU_THU).getIntA())
        setBlockedTimes(5, msg.findField(NovaKc.TRU_FRI).getIntA())
        setBlockedTimes(6, msg.findField(NovaKc.TRU_SAT).getIntA())
        setBlockedTimes(7, msg.findField(NovaKc.TRU_SUN).getIntA())
    }

    /**
     * Merges start..end into the day's allowed pairs through insertRange; days outside 1 to 7 are
     * ignored.
     */
    fun addAllowed(day: Int, start: Int, end: Int) {
        when(day) {
            1 -> insertRange(allowedMon, start, end)
            2 -> insertRange(allowedTue, start, end)
            3 -> insertRange(allowedWed, start, end)
            4 -> insertRange(allowedThu, start, end)
            5 -> insertRange(allowedFri, start, end)
            6 -> insertRange(allowedSat, start, end)
            7 -> insertRange(allowedSun, start, end)
            else -> return
        }
    }

    fun addBlocked(day: Int, start: Int, end: Int) {
        when(day) {
            1 -> insertRange(blockedMon, start, end)
            2 -> insertRange(blockedTue, start, end)
            3 -> insertRange(blockedWed, start, end)
            4 -> insertRange(blockedThu, start, end)
            5 -> insertRange(blockedFri, start, end)
            6 -> insertRange(blockedSat, start, end)
            7 -> insertRange(blockedSun, start, end)
            else -> return
        }
    }

    /**
     * Cuts start..end out of the day's allowed pairs with removeRange, which may split one pair
     * into two.
     */
    fun removeAllowed(day: Int, start: Int, end: Int) {
        when(day) {
            1 -> removeRange(allowedMon, start, end)
            2 -> removeRange(allowedTue, start, end)
            3 -> removeRange(allowedWed, start, end)
            4 -> removeRange(allowedThu, start, end)
            5 -> removeRange(allowedFri, start, end)
            6 -> removeRange(allowedSat, start, end)
            7 -> removeRange(allowedSun, start, end)
            else -> return
        }
    }

    fun removeBlocked(day: Int, start: Int, end: Int) {
        when(day) {
            1 -> removeRange(blockedMon, start, end)
            2 -> removeRange(blockedTue, start, end)
            3 -> removeRange(blockedWed, start, end)
            4 -> removeRange(blockedThu, start, end)
            5 -> removeRange(blockedFri, start, end)
            6 -> removeRange(blockedSat, start, end)
            7 -> removeRange(blockedSun, start, end)
            else -> return
        }
    }

    /**
     * Merges into any existing ranges rather than replacing them: Monday to Thursday 7 am to 9 pm,
     * Friday 7 am to 10 pm, Saturday 6 am to 10 pm, Sunday 6 am to 9 pm.
     */
    fun addDefaultRanges() {
        addAllowed(1, weekdayStart, weekdayEnd)
        addAllowed(2, weekdayStart, weekdayEnd)
        addAllowed(3, weekdayStart, weekdayEnd)
        addAllowed(4, weekdayStart, weekdayEnd)
        addAllowed(5, weekdayStart, weekendEnd)
        addAllowed(6, earliestStart, weekendEnd)
        addAllowed(7, earliestStart, weekdayEnd)
    }

    fun isRateLimited(): Boolean {
        return rateLimited
    }

    /**
     * Returns the edges of the gaps around the day's allowed pairs by putting 0 in front and 86400
     * at the back, or by dropping an edge the list already reaches. Example: allowed [25200,
     * 75600] gives [0, 25200, 75600, 86400]; allowed [0, 75600] gives [75600, 86400]; allowed [0,
     * 86400] gives an empty list; an empty or unknown day gives [0, 86400].
     */
    fun getDayBounds(day: Int): List<Int> {
        val dayTimes = when(day) {
            1 -> allowedMon
            2 -> allowedTue
            3 -> allowedWed
            4 -> allowedThu
            5 -> allowedFri
            6 -> allowedSat
            7 -> allowedSun
            else -> ArrayList()
        }

        val bounds = arrayListOf<Int>()
        bounds.addAll(dayTimes)

        // getOrNull keeps an empty list from throwing; null is not 0, so an empty day gets the
        // leading 0.
        var start = dayTimes.getOrNull(0)
        if (start == 0) {
            bounds.removeAt(0)
        } else {
            bounds.add(0, 0)
        }

        // An end at or past 86400 means the last allowed pair runs to midnight, so there is no
        // closing gap to mark.
        var end = dayTimes.getOrNull(dayTimes.size - 1) ?: 0
        if (end >= 86400) {
            bounds.removeAt(bounds.size - 1)
        } else {
            bounds.add(86400) //midnight
        }

        return bounds
    }

    fun isActive(): Boolean {
        return active
    }
    
    fun isEnabled(): Boolean {
        return enabled
    }

    fun isQuiet(): Boolean {
        return quiet
    }

    /**
     * Returns the stored list itself, not a copy, so it reflects later edits to that day.
     */
    fun getAllowedRanges(day: Int): List<Int> {
        return when(day) {
            1 -> allowedMon
            2 -> allowedTue
            3 -> allowedWed
            4 -> allowedThu
            5 -> allowedFri
            6 -> allowedSat
            7 -> allowedSun
            else -> ArrayList()
        }
    }

    fun getName(): String {
        return name
    }

    fun getPauseTill(): Int {
        return pauseTill
    }

    fun isPaused(): Boolean {
        return paused
    }

    fun getRateLimit(): String {
        return rateLimit
    }

    fun getPriority(): Int {
        return priority
    }

    /**
     * Like getAllowedRanges, this hands out the stored blocked list itself.
     */
    fun getBlockedRanges(day: Int): List<Int> {
        return when(day) {
            1 -> blockedMon
            2 -> blockedTue
            3 -> blockedWed
            4 -> blockedThu
            5 -> blockedFri
            6 -> blockedSat
            7 -> blockedSun
            else -> ArrayList()
        }
    }

    fun getExceptions(): ArrayList<DeviceInfo> {
        return exceptions
    }

    /**
     * Same copying as getBlockedTimes, over the allowed lists.
     */
    fun getAllowedTimes(day: Int): IntArray {
        val list = arrayListOf<Int>()

        when(day) {
            0 -> list.addAll(allDay)
            1 -> list.addAll(allowedMon)
            2 -> list.addAll(allowedTue)
            3 -> list.addAll(allowedWed)
            4 -> list.addAll(allowedThu)
            5 -> list.addAll(allowedFri)
            6 -> list.addAll(allowedSat)
            7 -> list.addAll(allowedSun)
        }

        val ret = IntArray(list.size)
        var i = 0
        list.forEach {
            ret[i] = it
            i++
        }

        return ret
    }

    fun setActive(active: Boolean) {
        this.active = active
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * An odd count gets its last value repeated, and then the whole list is sorted, so pairs come
     * from sorted order and not input order: [300, 100, 200] becomes [300, 100, 200, 200] and then
     * [100, 200, 200, 300]. Day 0 and unknown days store nothing.
     */
    fun setAllowedTimes(day: Int, times: IntArray) {
        val list = arrayListOf<Int>()
        list.addAll(times.toList())
        if (list.size % 2 != 0) {
            list.add(list.last())
        }
        list.sort()

        when(day) {
            0 -> return
            1 -> { allowedMon.clear(); allowedMon.addAll(list) }
            2 -> { allowedTue.clear(); allowedTue.addAll(list) }
            3 -> { allowedWed.clear(); allowedWed.addAll(list) }
            4 -> { allowedThu.clear(); allowedThu.addAll(list) }
            5 -> { allowedFri.clear(); allowedFri.addAll(list) }
            6 -> { allowedSat.clear(); allowedSat.addAll(list) }
            7 -> { allowedSun.clear(); allowedSun.addAll(list) }
        }
    }

    fun setName(name: String) {
        this.name = name
    }

    fun setRateLimit(rateLimit: String) {
        this.rateLimit = rateLimit
    }

    fun setPriority(priority: Int) {
        this.priority = priority
    }

    /**
     * Same padding and sorting as setAllowedTimes, applied to the blocked lists.
     */
    fun setBlockedTimes(day: Int, times: IntArray) {
        val list = arrayListOf<Int>()
        list.addAll(times.toList())
        if (list.size % 2 != 0) {
            list.add(list.last())
        }
        list.sort()

        when(day) {
            0 -> return
            1 -> { blockedMon.clear(); blockedMon.addAll(list) }
            2 -> { blockedTue.clear(); blockedTue.addAll(list) }
            3 -> { blockedWed.clear(); blockedWed.addAll(list) }
            4 -> { blockedThu.clear(); blockedThu.addAll(list) }
            5 -> { blockedFri.clear(); blockedFri.addAll(list) }
            6 -> { blockedSat.clear(); blockedSat.addAll(list) }
            7 -> { blockedSun.clear(); blockedSun.addAll(list) }
        }
    }

    companion object {
        /**
         * Merges start..end into cur, a flat list of start,end pairs that must have an even size,
         * since an odd size makes cur[idx + 1] throw. Pairs before the first overlap are copied.
         * The first overlapping pair is merged with the new range and with each following pair
         * that starts at or before end, later pairs are copied, and the result is rebuilt and
         * sorted. With no overlap the new pair is appended and the sort puts it in place: [100,
         * 200] plus 10..50 gives [10, 50, 100, 200].
         */
        fun insertRange(cur: MutableList<Int>, start: Int, end: Int) {
            val size = cur.size
            val priority = arrayListOf<TimeRange>()

            // passed turns true once the new range has been placed, and after that every remaining
            // pair is copied unchanged.
            var passed = false
            var s = start
            var idx = 0

            while (idx < size) {
                val ns = cur[idx]
                val ne = cur[idx + 1]
                idx += 2

                if (passed) {
                    priority.add(TimeRange(ns, ne))
                } else {
                    // oob means the new range covers this pair or its end lands inside it,
                    // insideRight means the new range lies strictly inside the pair, and
                    // insideLeft means its start lands inside the pair.
                    val oob = ((s < ns && end > ne) || (ns <= end && end <= ne))
                    val insideRight = s > ns && end < ne
                    val insideLeft = (ns <= s && s <= ne)

                    // A range strictly inside an existing pair adds nothing, so the pair is kept
                    // as it is and the new range counts as placed.
                    if (insideRight) {
                        priority.add(TimeRange(ns, ne))
                    } else if (insideLeft || oob) {
                        // Example: cur [100, 200, 300, 400] with 150..350 is insideLeft, giving sn
                        // 100 and en 350. The loop below absorbs 300..400 because 300 <= 350, en
                        // becomes 400, and cur ends as [100, 400].
                        val sn = if (insideLeft) ns else s
                        var en = if (oob) ne else end
                        if (end > ne) {
                            // absorb following ranges that start before the new end
                            while (idx < size) {
                                val nns = cur[idx]
                                val nne = cur[idx + 1]
                                if (nns > end) {
                                    break
                                } else {
                                    en = nne
                                }
                                idx += 2
                            }
                        }
                        // Keeps the merged end from falling short of the new end when no absorbed
                        // pair reached past it.
                        if (end > en) {
                            en = end
                        }

                        priority.add(TimeRange(sn, en))
                    } else {
                        // A pair with no overlap is copied, and continue skips setting passed so
                        // later pairs are still tested.
                        priority.add(TimeRange(ns, ne))
                        continue
                    }

                    passed = true
                }
            }

            // Nothing overlapped, so the new range is added as it is and the sort positions it.
            if (!passed) {
                priority.add(TimeRange(s, end))
            }

            cur.clear()
            priority.forEach {
                // A pair whose start is after its end is written back swapped, and the sort then
                // orders the whole flat list.
                if (it.start < it.end) {
                    cur.add(it.start)
                    cur.add(it.end)
                } else {
                    cur.add(it.end)
                    cur.add(it.start)
                }
            }
            cur.sort()

        }

        /**
         * Subtracts start..end from each pair of cur and keeps the pair order, trimming a pair,
         * splitting it in two, or dropping it when nothing is left. Example: [100, 400] minus
         * 200..300 gives [100, 200, 300, 400], and minus 50..150 gives [150, 400]. Minus 50..500
         * leaves ns 500 and ne 400, so the pair is dropped.
         */
        fun removeRange(cur: MutableList<Int>, start: Int, end: Int) {
            val iter = cur.iterator()
            val priority = arrayListOf<Int>()

            while (iter.hasNext()) {
                var ns = iter.next()
                // Two values are read per step, so an odd-sized cur makes the second next() throw.
                var ne = iter.next()

                // Touching counts as overlap: removing 400..500 from [100, 400] sets ne to 400,
                // which leaves the pair whole.
                if (end >= ns && start <= ne) {
                    if (start > ns) {
                        // A cut strictly inside the pair splits it: the left piece is stored now,
                        // and the right piece carries on as ns..ne.
                        if (end < ne) {
                            priority.add(ns)
                            priority.add(start)
                            ns = end
                        } else {
                            ne = start
                        }
                    } else {
                        if (ns < end) {
                            ns = end
                        }
                        if (ne < start) {
                            ne = start
                        }
                    }

                    // Pieces of zero or negative length are dropped.
                    if (ne - ns > 0) {
                        priority.add(ns)
                        priority.add(ne)
                    }
                } else {
                    priority.add(ns)
                    priority.add(ne)
                }
            }

            cur.clear()
            cur.addAll(priority)
        }

        /**
         * Builds a schedule with priority -1 and the name "unknown"; every other field keeps its
         * default.
         */
        fun createUnknown(): DeviceSchedule {
            val unknown = DeviceSchedule()
            unknown.setPriority(-1)
            unknown.setName("unknown")
            return unknown
        }
    }
}
