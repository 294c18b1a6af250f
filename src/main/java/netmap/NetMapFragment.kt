/*
 * Shows a zoomable, pannable network map drawn on a custom view. On view creation the fragment
 * starts two pollers for root and map data and eight MessageSync subscriptions, each feeding one
 * SparseArray through an ItemSyncListener that schedules a redraw. MiniCanvas rebuilds all
 * geometry from those arrays in every onDraw: buildLayers walks the nodes of the current map,
 * turning link records into lines and other records into shapes, labels and icons, which are then
 * painted in a fixed order by kind. Icons are downloaded on demand by file path and cached in
 * bitmaps, with pendingIds keeping a second download of the same id from starting. Every request
 * stops in onPause and starts again in onResume.
 */
package netmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.view.MotionEventCompat
import app.codes.NovaValue as Nova
import app.codes.Codes as NovaDude
import app.fragment.NorlarixFragment
import app.menu.message.Message
import app.queue.RouterConnection
import app.resources.R
import app.sync.ItemPoller
import app.sync.MessageSync
import com.caverock.androidsvg.SVG
import java.io.ByteArrayOutputStream
import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class NetMapFragment : NorlarixFragment() {

    override val layoutResId: Int get() = 0
    override val title: String get() = ""
    override val colors: IntArray? get() = null
    override val menuResId: Int get() = mapId

    /**
     * While mapName is blank the map message's STD_NAME field is shown instead, with the blank
     * mapName passed as the fallback argument.
     */
    override val subTitle: String get() {
        if (mapName.isBlank()) {
            return this.netmapMsg.get(Nova.STD_NAME, mapName)
        }
        return mapName
    }

    override val identifier: String get() = "ntewmap_$mapId"
    override val baseUrl: String get() = "Network Map View"
    override fun onAttached() {}

    lateinit var btnPlus: ImageButton
    lateinit var btnMinus: ImageButton
    lateinit var canvasContainer: LinearLayout
    /**
     * Created in onCreateView before any request starts; scheduleRedraw invalidates it, so
     * listener callbacks rely on it being set.
     */
    lateinit var minicanvas: NetMapFragment.MiniCanvas

    private var mapRequest: ItemPoller? = null
    private var itemsRequest: MessageSync? = null
    /**
     * Each of these arrays is keyed by message index, written by its ItemSyncListener and read by
     * MiniCanvas while it builds a frame.
     */
    val items = SparseArray<Message>()

    /**
     * Replaced by a saved value in onCreateView; node records whose map-id field differs from it
     * are not drawn, and it is sent as the map poller's priority.
     */
    var mapId = 77401

    private var nodesRequest: MessageSync? = null
    private var devicesRequest: MessageSync? = null
    private var clientsRequest: MessageSync? = null
    private var trafficRulesRequest: MessageSync? = null
    private var lineStylesRequest: MessageSync? = null
    private var filesRequest: MessageSync? = null
    private var zonesRequest: MessageSync? = null
    private var rootRequest: ItemPoller? = null

    val nodes = SparseArray<Message>()
    val devices = SparseArray<Message>()
    val clients = SparseArray<Message>()
    val trafficRules = SparseArray<Message>()
    val lineStyles = SparseArray<Message>()
    val files = SparseArray<Message>()
    val zones = SparseArray<Message>()

    /**
     * Set by the root poller and merged into by requestMapData; its Code2 string is the base path
     * for icon downloads.
     */
    var mapData = Message()
    var netmapMsg = Message()
    var mapName = ""

    /**
     * Decoded icons keyed by file id; pendingIds holds ids whose download has started and not yet
     * finished, so drawShape does not start another.
     */
    val bitmaps = SparseArray<Bitmap>()
    val pendingIds = ArrayList<Int>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_netmap, container, false)

        // A missing bundle or a stored -1 keeps the default mapId, so a restored fragment reopens
        // the map it last showed.
        val id = savedInstanceState?.getInt("mapId", -1) ?: -1
        if (id != -1) { this.mapId = id }
        canvasContainer = view.findViewById(R.id.canvas)
        btnMinus = view.findViewById(R.id.btnMinus)
        btnPlus = view.findViewById(R.id.btnPlus)
        minicanvas = MiniCanvas(context, this)

        minicanvas.invalidate()
        btnPlus.setOnClickListener { minicanvas.zoomIn() }
        btnMinus.setOnClickListener { minicanvas.zoomOut() }
        // -1 is MATCH_PARENT for width and height, so the canvas fills its container.
        minicanvas.setLayoutParams(LinearLayout.LayoutParams(-1, -1))
        canvasContainer.addView(minicanvas)

        // Each ConfigGroup carries the path and index values one request reads; the items path
        // reuses the map path (103, 10) with a row set, and the zones path uses index 10000.
        val pathMap = app.menu.ConfigGroup()
        pathMap.setPath(103, 10)
        pathMap.setIndex(0)

        val pathNodes = app.menu.ConfigGroup()
        pathNodes.setPath(103, 74)
        pathNodes.setIndex(0)
        pathNodes.setRow(6)

        val pathItems = app.menu.ConfigGroup()
        pathItems.setPath(103, 10)
        pathItems.setIndex(0)
        pathItems.setRow(6)

        val pathDevices = app.menu.ConfigGroup()
        pathDevices.setPath(103, 15)
        pathDevices.setIndex(0)
        pathDevices.setRow(6)

        val pathClients = app.menu.ConfigGroup()
        pathClients.setPath(103, 14)
        pathClients.setIndex(0)

        val pathTrafficRules = app.menu.ConfigGroup()
        pathTrafficRules.setPath(103, 31)
        pathTrafficRules.setIndex(0)

        val pathLineStyles = app.menu.ConfigGroup()
        pathLineStyles.setPath(103, 34)
        pathLineStyles.setIndex(0)

        val pathFiles = app.menu.ConfigGroup()
        pathFiles.setPath(103, 5)
        pathFiles.setIndex(0)
        pathFiles.setRow(6)

        val pathZones = app.menu.ConfigGroup()
        pathZones.setPath(103, 41)
        pathZones.setIndex(10000)
        pathZones.setRow(6)

        // The root reply replaces mapData as a whole, which is where drawShape later reads the
        // icon base path.
        val listenerRoot = object : ItemPoller.ItemListener {
            override fun onMessage(obj: Message) {}
            override fun onResponse(message: Message) { mapData = message }
            override fun onStop() {}
        }

        val listenerMap = object : ItemPoller.ItemListener {
            override fun onMessage(obj: Message) {}
            override fun onResponse(message: Message) {
                netmapMsg = message
                // the reply comes in on the connection's reader thread; the toolbar is the UI's
                activity?.runOnUiThread { norlarixActivity?.refreshTabs(false) }
            }

            override fun onStop() {}
        }

        // connection!! throws if the fragment has no connection at the time the view is created.
        rootRequest = ItemPoller(connection!!)
        rootRequest?.fieldIds = intArrayOf(103, 100)
        rootRequest?.listener = listenerRoot
        rootRequest?.buildRequest()
        rootRequest?.start()

        mapRequest = ItemPoller(connection!!)
        mapRequest?.fieldIds = intArrayOf(103, 10)
        // The map poller differs from the root poller in its field ids and in carrying mapId as
        // its priority.
        mapRequest?.priority = mapId
        mapRequest?.listener = listenerMap
        mapRequest?.buildRequest()
        mapRequest?.start()

        // Every subscription fills its own array; the layer constant passed with it matters only
        // to scheduleRedraw, which decides whether the canvas is invalidated.
        itemsRequest = MessageSync(connection!!, pathItems)
        itemsRequest?.setListener(makeCallback(items, LAYER_ITEMS))
        itemsRequest?.start()

        nodesRequest = MessageSync(connection!!, pathNodes)
        nodesRequest?.setListener(makeCallback(nodes, LAYER_NODES))
        nodesRequest?.start()

        devicesRequest = MessageSync(connection!!, pathDevices)
        devicesRequest?.setListener(makeCallback(devices, LAYER_DEVICES))
        devicesRequest?.start()

        clientsRequest = MessageSync(connection!!, pathClients)
        clientsRequest?.setListener(makeCallback(clients, LAYER_CLIENTS))
        clientsRequest?.start()

        trafficRulesRequest = MessageSync(connection!!, pathTrafficRules)
        trafficRulesRequest?.setListener(makeCallback(trafficRules, LAYER_TRAFFIC_RULES))
        trafficRulesRequest?.start()

        lineStylesRequest = MessageSync(connection!!, pathLineStyles)
        lineStylesRequest?.setListener(makeCallback(lineStyles, LAYER_LINE_STYLES))
        lineStylesRequest?.start()

        filesRequest = MessageSync(connection!!, pathFiles)
        filesRequest?.setListener(makeCallback(files, LAYER_FILES))
        filesRequest?.start()

        zonesRequest = MessageSync(connection!!, pathZones)
        zonesRequest?.setListener(makeCallback(zones, LAYER_ZONES))
        zonesRequest?.start()

        return view
    }

    /**
     * Stops all ten requests while paused; onResume restarts these same objects, which are created
     * only in onCreateView.
     */
    override fun onPause() {
        super.onPause()
        rootRequest?.stop(); mapRequest?.stop(); nodesRequest?.stop()
        devicesRequest?.stop(); clientsRequest?.stop(); trafficRulesRequest?.stop()
        lineStylesRequest?.stop(); filesRequest?.stop(); zonesRequest?.stop(); itemsRequest?.stop()
    }

    override fun onResume() {
        super.onResume()
        rootRequest?.start(); mapRequest?.start(); nodesRequest?.start()
        devicesRequest?.start(); clientsRequest?.start(); trafficRulesRequest?.start()
        lineStylesRequest?.start(); filesRequest?.start(); zonesRequest?.start(); itemsRequest?.start()
    }

    /**
     * Uses the same key that onCreateView reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("mapId", mapId)
    }

    override fun refresh() { attach() }

    private fun makeCallback(array: SparseArray<Message>, layer: Int): MessageSync.MessageListener {
        return ItemSyncListener(array, this, layer)
    }

    /**
     * Invalidation is posted to the UI thread, and it is dropped when the fragment has no
     * activity. Only the value 6 suppresses a redraw; loadBitmap passes -1, so a finished download
     * always triggers one.
     */
    fun scheduleRedraw(layer: Int) {
        if (layer != LAYER_FILES) {
            activity?.runOnUiThread { minicanvas.invalidate() }
        }
    }

    /**
     * Requests fields (103, 100) again and merges the reply into mapData when hasIdentity() is
     * false. drawShape calls this whenever it needs an icon and mapData still lacks the Code2
     * string, so it can be sent on every frame until that string arrives.
     */
    private fun requestMapData() {
        val msg = Message(true, 16646157, intArrayOf(103, 100))
        connection?.sendWithCallback(msg) { rsp ->
            if (!rsp.hasIdentity()) {
                mapData.copyFieldsFrom(rsp)
            }
        }
    }

    /**
     * Does its own panning and zooming through canvas transforms and rebuilds every drawable from
     * frag's arrays in each onDraw, keeping no geometry between frames.
     */
    class MiniCanvas(context: Context?, val frag: NetMapFragment) :
        View(context), View.OnTouchListener {

        /**
         * Collects draw operations by kind while buildLayers runs; onDraw paints lines first, then
         * rounded rects, clouds, circles, polygons, bitmaps and texts, so shapes cover links and
         * labels land on top of everything.
         */
        class Layers {
            val lines: ArrayList<Pair<Path, Paint>> = ArrayList()
            val roundRects: ArrayList<Pair<RectF, Paint>> = ArrayList()
            val polygons: ArrayList<Pair<Path, Paint>> = ArrayList()
            val circles: ArrayList<Pair<Circle, Paint>> = ArrayList()
            val clouds: ArrayList<Pair<Cloud, Paint>> = ArrayList()
            val bitmaps: ArrayList<Triple<BitmapPos, Bitmap, Paint>> = ArrayList()
            val texts: ArrayList<Triple<DrawablePos, String, Paint>> = ArrayList()
        }

        data class Circle(val cx: Float, val cy: Float, val radius: Float) {
            override fun toString(): String = "Circle(cx=$cx$cy$radius)"
        }

        /**
         * A cloud is four circles on cy: radius step3 at cx ± step8 and radius step5 at cx ±
         * step3.
         */
        data class Cloud(
            val cx: Float,
            val cy: Float,
            val step3: Float,
            val step5: Float,
            val step8: Float
        ) {
            override fun toString(): String = "Cloud(cx=$cx$cy, step3=$step3, step5=$step5, step8=$step8)"
        }

        /**
         * A null src makes drawBitmap use the whole bitmap, scaled into dst.
         */
        data class BitmapPos(val src: Rect?, val dst: Rect)

        data class DrawablePos(val x: Float, val y: Float) {
            override fun toString(): String = "DrawablePos(x=$x$y)"
        }

        /**
         * shape holds a Shape ordinal as an Int taken straight from node records; any value
         * without its own branch in drawShape, RECTANGLE included, is drawn as a rounded
         * rectangle.
         */
        class Style {
            var labels: ArrayList<String> = ArrayList()

            var fontSize: Float = 14.0f
            var textColor: Int = Color.BLACK
            var shape: Int = Shape.RECTANGLE.ordinal
            var fillColor: Int = -1907998
            var gradient: Boolean = true
            /**
             * -1 means no icon; other values are keys into frag.files and frag.bitmaps.
             */
            var sourceId: Int = -1
            var scale: Float = 1.0f
        }

        /**
         * Node records, shapeForType and drawShape all compare by ordinal, so inserting or
         * reordering entries changes which shape every stored number means.
         */
        enum class Shape {
            RECTANGLE,
            DIAMOND,
            OVAL,
            CLOUD,
            HEXAGON,
            HEXAGON2,
            TRIANGLE,
            TRIANGLE2
        }

        companion object Geometry {

            /**
             * Style 1 uses dashes and gaps four times the width, style 2 equal to the width, style
             * 3 a fixed 15/30/5/5 pattern, and any other style gives a solid line. Example: width
             * 2 with style 1 gives intervals [8, 8].
             */
            fun dashEffect(style: Int, width: Float): DashPathEffect? {
                return when (style) {
                    1 -> DashPathEffect(FloatArray(2) { width * 4f }, 0f)
                    2 -> DashPathEffect(FloatArray(2) { width }, 0f)
                    3 -> DashPathEffect(floatArrayOf(15f, 30f, 5f, 5f), 0f)
                    else -> null
                }
            }

            fun distance(x: Float, y: Float): Float =
                sqrt(x.toDouble().pow(2).toFloat() + y.toDouble().pow(2).toFloat())

            /**
             * Returns the angle of (x, y) in radians within (-π/2, 3π/2): atan covers the right
             * half-plane and π is added when x is negative. An x of 0 is nudged to 1e-6 to avoid
             * dividing by zero, giving about ±π/2 by the sign of y. Example: (-1, 1) gives
             * atan(-1) + π = 3π/4.
             */
            fun angleOf(x: Float, y: Float): Float {
                val dx = if (x == 0f) 1e-6f else x
                val ang = atan((y / dx).toDouble()).toFloat()
                return if (dx < 0f) ang + Math.PI.toFloat() else ang
            }

            /**
             * Rotates (x, y) about the origin by offset radians while keeping its length; for
             * example (1, 0) with offset π/2 gives about (0, 1).
             */
            fun polarPoint(x: Float, y: Float, offset: Float): Pair<Float, Float> {
                val rad = angleOf(x, y) + offset
                val r = distance(x, y)
                return Pair(r * cos(rad.toDouble()).toFloat(), r * sin(rad.toDouble()).toFloat())
            }

            /**
             * Rotates a point given in a local frame and then moves it by (baseX, baseY); drawLink
             * passes x along the link and y across it.
             */
            fun offsetPoint(
                x: Float,
                y: Float,
                baseX: Float,
                baseY: Float,
                angle: Float
            ): Pair<Float, Float> {
                val point = polarPoint(x, y, angle)
                return Pair(baseX + point.first, baseY + point.second)
            }

            /**
             * dpScale multiplies every stored node coordinate and the grid step; textScale
             * multiplies font sizes.
             */
            private const val dpScale: Float = 1.5f
            private const val textScale: Float = 1.25f
            private const val strokeWidth: Float = 1.0f
            private const val padding: Float = 16.0f
            private const val gap: Float = 8.0f
            private const val cornerRadius: Float = 4.0f
            /**
             * The map area is fixed at 10000 × 10000 units before zoom, and the background and
             * grid cover exactly this square.
             */
            private const val canvasWidth: Float = 10000.0f
            private const val canvasHeight: Float = 10000.0f
        }

        /**
         * pointerId is the finger being tracked (-1 when none) and lastX/lastY its last screen
         * position; offsetX/offsetY is the translation applied before scaling and is never
         * positive after a move.
         */
        private var pointerId: Int = -1
        private var lastX: Float = 0f
        private var lastY: Float = 0f
        private var offsetX: Float = 0f
        private var offsetY: Float = 0f
        /**
         * zoom mirrors zoomLevels[zoomIndex]; index 5 is 1.0, the starting level.
         */
        private var zoom: Float = 1f
        private var zoomIndex: Int = 5

        private val zoomLevels: FloatArray =
            floatArrayOf(0.1f, 0.25f, 0.33f, 0.5f, 0.75f, 1f, 1.5f, 2f, 3f, 4f, 5f)

        init {
            this.setOnTouchListener(this)
        }

        /**
         * Single-finger panning: deltas are screen pixels added to offsets that onDraw applies
         * before scaling, so a drag moves the map by the same number of pixels at any zoom.
         * Returning true keeps the view receiving the rest of the gesture.
         */
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            if (event != null) {
                when (event.actionMasked) {

                    MotionEvent.ACTION_DOWN -> {
                        val index = event.actionIndex
                        this.lastX = event.getX(index)
                        this.lastY = event.getY(index)
                        // At ACTION_DOWN only one pointer is down, so index 0 is the same pointer
                        // as actionIndex.
                        this.pointerId = event.getPointerId(0)
                    }

                    MotionEvent.ACTION_MOVE -> {
                        val index = MotionEventCompat.findPointerIndex(event, this.pointerId)
                        val (x, y) = event.getX(index) to MotionEventCompat.getY(event, index)

                        // Example: lastX 100 and a new x of 130 give deltaX 30, moving the map 30
                        // pixels right unless that would make offsetX positive.
                        val deltaX = x - this.lastX
                        val deltaY = y - this.lastY

                        offsetX += deltaX
                        offsetY += deltaY

                        // the map can only be panned towards positive coordinates
                        if (offsetX > 0f) offsetX = 0f
                        if (offsetY > 0f) offsetY = 0f

                        this.invalidate()

                        lastX = x
                        lastY = y
                    }

                    MotionEvent.ACTION_POINTER_UP -> {
                        val upIndex = event.actionIndex
                        // Only lifting the tracked pointer matters; the other pointer at index 0
                        // or 1 takes over, and lastX/lastY are reset to its position so the next
                        // move does not jump by the distance between fingers.
                        if (event.getPointerId(upIndex) == pointerId) {
                            // continue dragging with the remaining pointer
                            val index = if (upIndex == 0) 1 else 0
                            lastX = event.getX(index)
                            lastY = event.getY(index)
                            pointerId = event.getPointerId(index)
                        }
                    }

                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                        pointerId = -1
                    }
                }
            }

            return true
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // Translation comes before scaling, so offsets stay in screen pixels while everything
            // drawn afterwards is in map units multiplied by zoom.
            if ((offsetX + this.width) <= canvasWidth && (offsetY + this.width) <= canvasHeight) {
                canvas.translate(offsetX, offsetY)
            }
            canvas.scale(zoom, zoom)

            val background = Paint()
            background.color = Color.WHITE
            canvas.drawRect(0f, 0f, canvasWidth, canvasHeight, background)
            val fm = Paint.FontMetrics()
            val textPaint = Paint()
            textPaint.color = Color.BLACK
            textPaint.textSize = 16f
            textPaint.typeface = Typeface.SANS_SERIF
            textPaint.getFontMetrics(fm)
            textPaint.isAntiAlias = true
            val gridPaint = Paint()
            gridPaint.style = Paint.Style.STROKE
            // Dividing by zoom keeps grid lines one screen pixel wide after scaling; at zoom 0.5
            // the stroke is 2 units.
            gridPaint.strokeWidth = (1.0f / zoom)

            // grid with a darker line every 8th step
            val step = 18f * dpScale
            var x = 0f
            var lineIndex = 0
            // One loop draws both axes because the area is square; with a step of 27 units that is
            // 371 lines per axis, every 8th one (216 units apart) in the darker colour.
            while (x < canvasWidth) {
                if (lineIndex % 8 == 0) gridPaint.color = -6710887 else gridPaint.color = -2236963
                canvas.drawLine(x, 0f, x, canvasHeight, gridPaint)
                canvas.drawLine(0f, x, canvasWidth, x, gridPaint)
                x += step
                lineIndex++
            }

            // Rebuilt on every frame from the current arrays, so a change to them shows on the
            // next invalidate.
            val layers = this.buildLayers()

            for (line in layers.lines) canvas.drawPath(line.first, line.second)
            for (rect in layers.roundRects) canvas.drawRoundRect(rect.first, 4f, 4f, rect.second)
            for (entry in layers.clouds) {
                val cloud = entry.first
                canvas.drawCircle(cloud.cx - cloud.step8, cloud.cy, cloud.step3, entry.second)
                canvas.drawCircle(cloud.cx - cloud.step3, cloud.cy, cloud.step5, entry.second)
                canvas.drawCircle(cloud.cx + cloud.step3, cloud.cy, cloud.step5, entry.second)
                canvas.drawCircle(cloud.cx + cloud.step8, cloud.cy, cloud.step3, entry.second)
            }
            for (entry in layers.circles) {
                val circle = entry.first
                canvas.drawCircle(circle.cx, circle.cy, circle.radius, entry.second)
            }
            for (polygon in layers.polygons) canvas.drawPath(polygon.first, polygon.second)
            for ((pos, bmp, paint) in layers.bitmaps) {
                canvas.drawBitmap(bmp, pos.src, pos.dst, paint)
            }
            for ((pos, text, paint) in layers.texts) {
                canvas.drawText(text, pos.x, pos.y, paint)
            }
        }

        /**
         * Steps one entry along zoomLevels and redraws; at the last entry (5.0) only the redraw
         * happens. Because scaling follows the translation, the map's origin stays fixed on screen
         * rather than the view centre.
         */
        fun zoomIn() {
            if (zoomIndex + 1 < zoomLevels.size) {
                zoomIndex++
                zoom = zoomLevels[zoomIndex]
            }
            this.invalidate()
        }

        /**
         * Same as zoomIn, with a floor at index 0 (0.1).
         */
        fun zoomOut() {
            if (zoomIndex > 0) {
                zoomIndex--
                zoom = zoomLevels[zoomIndex]
            }
            this.invalidate()
        }

        /**
         * Sizes a shape around (cx, cy) from its labels and optional icon, then adds the shape,
         * the icon and the labels to layers. The box is the widest label plus padding wide and
         * line count times text size plus padding tall, grown by the scaled icon if one is cached.
         * Example: two labels at text size 20, widest 60, no icon: box 76 × 56, so minX is cx − 38
         * and minY is cy − 28.
         */
        private fun drawShape(layers: Layers, cx: Float, cy: Float, style: Style) {
            val fm = Paint.FontMetrics(); val textPaint = Paint(); textPaint.color = -16777216
            textPaint.textSize = style.fontSize * textScale
            textPaint.typeface = Typeface.SANS_SERIF; textPaint.getFontMetrics(fm)
            textPaint.isAntiAlias = true; textPaint.textAlign = Paint.Align.CENTER
            val shapePaint = Paint(); shapePaint.color = style.fillColor; shapePaint.isAntiAlias = true

            var maxX: Float = 0.0f

            for (text in style.labels) {
                val x = textPaint.measureText(text)
                if (maxX < x) maxX = x
            }

            // Line height here is the paint's text size, not the spacing from the font metrics.
            val textHeight: Float = textPaint.textSize * style.labels.size
            var maxY: Float = textHeight + padding
            var maxX2: Float = maxX + padding
            var bmp: Bitmap? = null; var maxY2: Float = 0f; var bmpScaleX: Float = 0f

            // A cached bitmap enlarges the box; otherwise, unless a download is pending, a
            // download starts once the file record and mapData's base path are known, and this
            // frame is drawn without the icon.
            if (style.sourceId == -1) {
                bmp = null
            } else {
                bmp = frag.bitmaps.get(style.sourceId)
                // A pending id with no bitmap goes to the else branch, where bmp is null and the
                // box keeps its label-only size.
                if (bmp == null && !frag.pendingIds.contains(style.sourceId)) {
                    val file = frag.files.get(style.sourceId)
                    if (file == null) {
                        Log.d("dude fileop", "No such file: $file")
                    } else {
                        val map = frag.mapData.getString(NovaDude.Code2, null)
                        // Without the base path no download starts; requestMapData is sent and a
                        // later frame tries again.
                        if (map == null) frag.requestMapData()
                        else {
                            val fullname = file.get(NovaDude.Code1075577, "")
                            // The download path is the base path, then /files/, then the file's
                            // name; a blank name starts no download.
                            if (!fullname.isBlank()) loadBitmap(style.sourceId, "$map/files/$fullname")
                        }
                    }
                    bmp = null
                } else {
                    if (bmp != null) {
                        maxY2 = bmp.height * style.scale; bmpScaleX = bmp.width * style.scale
                        // Height always grows by the full scaled icon height, width only when the
                        // icon plus padding is wider than the labels.
                        maxY += maxY2; if (maxX2 < (bmpScaleX + padding)) maxX2 = bmpScaleX + padding
                    } else {
                        maxY2 = 0f; bmpScaleX = 0f
                    }
                }
            }

            val halfHeight = maxY / 2.0f
            val maxXLocal = maxX2 / 2.0f
            val minX = cx - maxXLocal
            val maxX3 = cx + maxXLocal
            val minY = cy - halfHeight
            val maxY5 = halfHeight + cy

            // The shape number is compared with ordinals; RECTANGLE and numbers without a branch
            // fall to the rounded rectangle.
            val shape = style.shape
            val ordinal = Shape.DIAMOND.ordinal

            when {
                shape == ordinal -> {
                    // Diamond points reach a third of the label width beyond the box on each side
                    // and a third of the text height above and below it.
                    val p = Path(); val f = maxX / 3.0f; val f2 = textHeight / 3.0f
                    p.moveTo(minX - f, cy); p.lineTo(cx, minY - f2)
                    p.lineTo(maxX3 + f, cy); p.lineTo(cx, maxY5 + f2)
                    p.lineTo(minX - f, cy); shapePaint.style = Paint.Style.FILL
                    if (style.gradient) shapePaint.shader = LinearGradient(0f, minY - f2, 0f, maxY5 + f2, -1, style.fillColor, Shader.TileMode.MIRROR)
                    layers.polygons.add(Pair(p, shapePaint))
                }
                shape == Shape.HEXAGON.ordinal -> {
                    // Flat-topped hexagon: top and bottom edges match the box, with side points a
                    // quarter of the label width outside it at cy.
                    val p = Path(); val f3 = maxX / 4; p.moveTo(minX - f3, cy)
                    p.lineTo(minX, minY); p.lineTo(maxX3, minY); p.lineTo(maxX3 + f3, cy)
                    p.lineTo(maxX3, maxY5); p.lineTo(minX, maxY5); p.lineTo(minX - f3, cy)
                    shapePaint.style = Paint.Style.FILL; if (style.gradient) shapePaint.shader = LinearGradient(0f, minY, 0f, maxY5, -1, style.fillColor, Shader.TileMode.MIRROR)
                    layers.polygons.add(Pair(p, shapePaint))
                }
                shape == Shape.HEXAGON2.ordinal -> {
                    // Peaked top and bottom a quarter of the text height beyond the box at cx,
                    // with vertical sides on the box edges.
                    val p = Path(); val f4 = textHeight / 4; p.moveTo(minX, minY)
                    p.lineTo(cx, minY - f4); p.lineTo(maxX3, minY); p.lineTo(maxX3, maxY5)
                    p.lineTo(cx, maxY5 + f4); p.lineTo(minX, maxY5); p.lineTo(minX, maxY5); p.lineTo(minX, minY)
                    shapePaint.style = Paint.Style.FILL; if (style.gradient) shapePaint.shader = LinearGradient(0f, minY, 0f, maxY5, -1, style.fillColor, Shader.TileMode.MIRROR)
                    layers.polygons.add(Pair(p, shapePaint))
                }
                shape == Shape.TRIANGLE2.ordinal -> {
                    // Downward triangle: base along the box top widened by f5 on each side, apex
                    // 2·f5 below the box bottom, where f5 is a quarter of the larger of label
                    // width and text height.
                    val p = Path(); val f5 = Math.max(maxX / 4.0f, textHeight / 4.0f); val f6 = maxY5 + (f5 * 2.0f)
                    p.moveTo(cx, f6); p.lineTo(minX - f5, minY); p.lineTo(f5 + maxX3, minY); p.lineTo(cx, f6)
                    shapePaint.style = Paint.Style.FILL; if (style.gradient) shapePaint.shader = LinearGradient(0f, minY, 0f, f6, -1, style.fillColor, Shader.TileMode.MIRROR)
                    layers.polygons.add(Pair(p, shapePaint))
                }
                shape == Shape.OVAL.ordinal -> {
                    // Drawn as a circle whose radius is half the box width, whatever the box
                    // height.
                    val f7 = cy
                    shapePaint.shader = LinearGradient(0f, f7 - maxXLocal, 0f, f7 + maxXLocal, -1, style.fillColor, Shader.TileMode.MIRROR)
                    layers.circles.add(Pair(Circle(cx, f7, maxXLocal), shapePaint))
                }
                shape == Shape.CLOUD.ordinal -> {
                    // Unit r is the larger of width/16 and height/8; outer circles of radius 3r
                    // sit 8r from the centre and inner ones of radius 5r sit 3r from it, so the
                    // cloud spans 22r across. Example: a 160 × 40 box gives r = 10 and a span of
                    // 220.
                    val maxCloudRad = Math.max(maxX2 / 16, maxY / 8.0f)
                    val rad3 = 3 * maxCloudRad; val rad5 = 5 * maxCloudRad; val rad8 = 8.0f * maxCloudRad
                    if (style.gradient) shapePaint.shader = LinearGradient(0f, cy - rad5, 0f, cy + rad5, -1, style.fillColor, Shader.TileMode.MIRROR)
                    layers.clouds.add(Pair(Cloud(cx, cy, rad3, rad5, rad8), shapePaint))
                }
                shape == Shape.TRIANGLE.ordinal -> {
                    // Upward triangle: base along the box bottom widened by f8 on each side, apex
                    // 2·f8 above the box top.
                    val p = Path(); val f8 = Math.max(maxX / 4.0f, textHeight / 4.0f); val f9 = minY - (f8 * 2.0f)
                    p.moveTo(cx, f9); p.lineTo(maxX3 + f8, maxY5); p.lineTo(minX - f8, maxY5); p.lineTo(cx, f9)
                    shapePaint.style = Paint.Style.FILL; if (style.gradient) shapePaint.shader = LinearGradient(0f, f9, 0f, maxY5, -1, style.fillColor, Shader.TileMode.MIRROR)
                    layers.polygons.add(Pair(p, shapePaint))
                }
                else -> {
                    // Bounds equal the box; onDraw rounds the corners with radius 4.
                    val rect = RectF(minX, minY, maxX3, maxY5)
                    if (style.gradient) shapePaint.shader = LinearGradient(0f, minY, 0f, maxY5, -1, style.fillColor, Shader.TileMode.MIRROR)
                    layers.roundRects.add(Pair(rect, shapePaint))
                }
            }

            // The icon is centred on cx and placed gap units below the box top, at its stated
            // scaled size; textPaint serves only as the bitmap paint.
            if (bmp != null) {
                val left = (cx - bmpScaleX / 2.0f).toInt()
                val topYInt = (minY + gap).toInt()
                val rc = Rect(left, topYInt, (left + bmpScaleX).toInt(), (topYInt + maxY2).toInt())
                layers.bitmaps.add(Triple(BitmapPos(null, rc), bmp, textPaint))
            }

            // labels are laid out bottom-up, starting from the shape's lower edge
            val lineHeight = textHeight / style.labels.size
            // The last label's baseline sits half a padding above the box bottom and each earlier
            // one a text size higher; box bottom 100, padding 16, text size 20 and two labels give
            // baselines 92 and 72. With no labels lineHeight is NaN, but the loop adds nothing.
            var textY = maxY5 - (padding / 2.0f)
            for (text in style.labels.reversed()) {
                layers.texts.add(Triple(DrawablePos(cx, textY), text, textPaint))
                textY -= lineHeight
            }
        }

        /**
         * Builds a Style from one node record and passes it to drawShape at the stored position
         * times dpScale. The fill comes from the linked device's or map item's status (1 to 4,
         * anything else uses colour 0); a device without an own icon borrows its client's icon and
         * scale. An optional field's first byte overrides the font size.
         */
        private fun drawNode(layers: Layers, element: Message) {
            val item = element.findField(NovaDude.Code1072580).getInt()
            val posX = element.findField(NovaDude.Code1072581).getInt()
            val x = posX * dpScale
            val y = element.findField(NovaDude.Code1072582).getInt() * dpScale
            element.findField(NovaDude.Code1072578).getInt()
            val itemType = element.findField(NovaDude.Code1072579).getInt()
            val customShape = element.getBooleanOrDefault(NovaDude.Code1072590, false)
            val shape = element.getIntOrDefault(NovaDude.Code1072599, 0)
            val ownIcon = element.getBooleanOrDefault(NovaDude.Code1072592, false)
            val ownScale = element.getBooleanOrDefault(NovaDude.Code1072593, false)
            val scalePercent = element.getIntOrDefault(NovaDude.Code1072602, 100)
            val iconId = element.getIntOrDefault(NovaDude.Code1072601, -1)
            val label = element.get(NovaDude.Code1072577, "")
            // Splitting on CR and LF and dropping blank parts means CRLF line endings leave no
            // empty labels.
            val parts = label.split('\r', '\n')
            val labels = ArrayList<String>()
            for (part in parts) {
                if (!part.isBlank()) labels.add(part)
            }

            val style = NetMapFragment.MiniCanvas.Style()
            style.labels.addAll(labels)
            style.shape = shape
            style.gradient = true
            style.sourceId = iconId
            // A percent value, so 150 gives 1.5; drawShape applies it to the icon's width and
            // height.
            style.scale = if (ownScale) scalePercent / 100.0f else 1.0f
            style.fillColor = -4342339
            style.fontSize = 11.0f * textScale

            if (element.getBooleanOrDefault(NovaDude.Code1072591, false)) {
                val raw = element.getByteArrayOrDefault(NovaDude.Code1072600, byteArrayOf(11))
                // The byte is read unsigned (0 to 255) and multiplied by textScale, so 12 becomes
                // 15; drawShape multiplies by textScale again, making the paint size 18.75.
                if (raw.isNotEmpty()) style.fontSize = (raw[0].toInt() and 255) * textScale
            }
            // Without the custom-shape flag the stored shape is replaced by one derived from the
            // item type.
            if (!customShape) style.shape = this.shapeForType(itemType)

            // Each status colour uses the node's own value only when its enable flag is set, else
            // a fixed default; all go through toArgb, so stored values have red and blue in
            // swapped positions.
            val statusColor0 = toArgb(if (element.getBooleanOrDefault(NovaDude.Code1072587, false)) element.getIntOrDefault(NovaDude.Code1072597, 12434877) else 12434877)
            val statusColor1 = toArgb(if (element.getBooleanOrDefault(NovaDude.Code1072584, true)) element.getIntOrDefault(NovaDude.Code1072594, 1167387) else 1167387)
            val statusColor4 = toArgb(if (element.getBooleanOrDefault(NovaDude.Code1072588, false)) element.getIntOrDefault(NovaDude.Code1072598, 16749867) else 16749867)
            val statusColor2 = toArgb(if (element.getBooleanOrDefault(NovaDude.Code1072585, false)) element.getIntOrDefault(NovaDude.Code1072595, 33023) else 33023)
            val statusColor3 = toArgb(if (element.getBooleanOrDefault(NovaDude.Code1072586, false)) element.getIntOrDefault(NovaDude.Code1072596, 395007) else 395007)

            // Only types 0 and 2 look up a status, and only when the referenced record has
            // arrived; type 1 uses its own colour and other types keep the fill set above.
            when (itemType) {
                0 -> { // device
                    val device = frag.devices.get(item)
                    if (device != null) {
                        val status = device.findField(NovaDude.Code1056603).getInt()
                        when (status) {
                            1 -> style.fillColor = statusColor1
                            2 -> style.fillColor = statusColor2
                            3 -> style.fillColor = statusColor3
                            4 -> style.fillColor = statusColor4
                            else -> style.fillColor = statusColor0
                        }

                        // The client supplies the icon only when the node has no own icon, and its
                        // scale only when the node has no own scale; a missing client leaves the
                        // node's icon id unchanged.
                        if (!ownIcon) {
                            val clientId = device.getIntOrDefault(NovaDude.Code1056588, -1)
                            if (clientId != -1) {
                                val client = frag.clients.get(clientId)
                                if (client != null) {
                                    style.sourceId = client.getIntOrDefault(NovaDude.Code1058579, -1)
                                    if (!ownScale) style.scale = client.getIntOrDefault(NovaDude.Code1058580, 100) / 100.0f
                                }
                            }
                        }
                    }
                }
                1 -> { // cloud
                    style.fillColor = toArgb(if (element.getBooleanOrDefault(NovaDude.Code1072584, false)) element.getIntOrDefault(NovaDude.Code1072594, 4521983) else 4521983)
                }
                2 -> { // item
                    val mapItem = frag.items.get(item)
                    if (mapItem != null) {
                        val status = mapItem.getIntOrDefault(NovaDude.Code1073659, -1)
                        when (status) {
                            1 -> style.fillColor = statusColor1
                            2 -> style.fillColor = statusColor2
                            3 -> style.fillColor = statusColor3
                            4 -> style.fillColor = statusColor4
                            else -> style.fillColor = statusColor0
                        }
                    }
                }
            }
            this.drawShape(layers, x, y, style)
        }

        /**
         * Adds a link only when both end records exist in frag.nodes and both belong to mapId;
         * otherwise nothing is drawn. Dash pattern and width come from the traffic rule's line
         * style, an own-width flag on the link overrides the width, and non-blank labels are drawn
         * as a flat rectangle at the midpoint.
         */
        private fun drawLink(layers: Layers, element: Message, mapId: Int) {
            val from = element.findField(NovaDude.Code1072603).getInt()
            val to = element.findField(NovaDude.Code1072604).getInt()
            val msgA = frag.nodes.get(from)
            val msgB = frag.nodes.get(to)

            if (msgA == null || msgB == null) return
            val mapIdA = msgA.getIntOrDefault(NovaDude.Code1072576, -1)
            val mapIdB = msgB.getIntOrDefault(NovaDude.Code1072576, -1)
            if (mapIdA != mapId || mapIdB != mapId) return

            val xA = frag.nodes.get(from).findField(NovaDude.Code1072581).getInt() * dpScale
            val yA = frag.nodes.get(from).findField(NovaDude.Code1072582).getInt() * dpScale
            val xB = frag.nodes.get(to).findField(NovaDude.Code1072581).getInt() * dpScale
            val yB = frag.nodes.get(to).findField(NovaDude.Code1072582).getInt() * dpScale

            val linePaint = Paint()
            linePaint.style = Paint.Style.STROKE
            linePaint.strokeWidth = strokeWidth
            linePaint.isAntiAlias = true

            // The colour defaults to 0, which toArgb turns into opaque black.
            val col = if (element.getBooleanOrDefault(NovaDude.Code1072584, false)) element.getIntOrDefault(NovaDude.Code1072594, 0) else 0
            linePaint.color = toArgb(col)

            var trafficRuleStyle = 0
            var scale = 1.0f
            val trafficRuleId = element.getIntOrDefault(NovaDude.Code1072605, -1)
            if (trafficRuleId != -1) {
                val trafficRule = frag.trafficRules.get(trafficRuleId)
                val lineStyleId = if (trafficRule != null) trafficRule.getIntOrDefault(NovaDude.Code1070582, -1) else -1
                if (lineStyleId != -1) {
                    val lineStyle = frag.lineStyles.get(lineStyleId)
                    if (lineStyle != null) {
                        trafficRuleStyle = lineStyle.getIntOrDefault(NovaDude.Code1071576, 0)
                        // Width is the line style's number times strokeWidth (1), so 3 gives 3
                        // units.
                        scale = lineStyle.getIntOrDefault(NovaDude.Code1071577, 1) * strokeWidth
                    }
                }
            }
            if (element.getBooleanOrDefault(NovaDude.Code1072606, false)) {
                scale = element.getIntOrDefault(NovaDude.Code1072607, 1) * strokeWidth
            }

            // Style 3 draws a filled arrow instead of a stroke; its outline is built in a frame
            // where x runs from A towards B and y across the link, then rotated by the link angle
            // and moved to A. Example: a link 100 long with scale 1 has wid 3, and the tip p3
            // lands exactly on B.
            if (trafficRuleStyle == 3) { // filled arrow from A towards B
                linePaint.strokeWidth = 1.0f; linePaint.pathEffect = null; linePaint.style = Paint.Style.FILL
                val dist = distance(xA - xB, yA - yB); val wid = dpScale * (2.0f * scale); val ang = angleOf(xB - xA, yB - yA)
                val p1 = offsetPoint((0.65f * dist) - (3.0f * wid), (0.1f * dist) - wid, xA, yA, ang)
                val p2 = offsetPoint((0.35f * dist) - wid, (-0.1f * dist) - wid, xA, yA, ang)
                val p3 = offsetPoint(dist, 0.0f, xA, yA, ang)
                val p4 = offsetPoint((0.35f * dist) + (3.0f * wid), (-0.1f * dist) + wid, xA, yA, ang)
                val p5 = offsetPoint((0.65f * dist) + wid, (0.1f * dist) + wid, xA, yA, ang)

                val p = Path(); p.moveTo(xA, yA); p.lineTo(p1.first, p1.second); p.lineTo(p2.first, p2.second)
                p.lineTo(p3.first, p3.second); p.lineTo(p4.first, p4.second); p.lineTo(p5.first, p5.second); p.lineTo(xA, yA)
                layers.lines.add(Pair(p, linePaint))
            } else {
                // For styles 1 and 2 the dash length grows with the line width; style 0 or a
                // missing rule gives a solid line.
                linePaint.strokeWidth = scale; linePaint.pathEffect = dashEffect(trafficRuleStyle, scale)
                val p = Path(); p.moveTo(xA, yA); p.lineTo(xB, yB); layers.lines.add(Pair(p, linePaint))
            }

            val midX = (xA + xB) / 2.0f; val midY = (yA + yB) / 2.0f
            val label = element.get(NovaDude.Code1072577, "")
            val parts = label.split('\r', '\n')
            val labels = ArrayList<String>()
            for (part in parts) {
                if (!part.isBlank()) labels.add(part)
            }

            if (labels.isNotEmpty()) {
                val style = NetMapFragment.MiniCanvas.Style()
                style.labels.addAll(labels)
                style.shape = Shape.RECTANGLE.ordinal
                style.gradient = false

                val col2 = if (element.getBooleanOrDefault(NovaDude.Code1072585, false)) element.getIntOrDefault(NovaDude.Code1072595, 14869218) else 14869218
                style.fillColor = toArgb(col2)
                style.textColor = Color.BLACK
                // Link labels start at 9, which drawShape turns into 11.25; the override byte is
                // multiplied by textScale here and again in drawShape.
                style.fontSize = 9.0f

                if (element.getBooleanOrDefault(NovaDude.Code1072591, false)) {
                    val raw = element.getByteArrayOrDefault(NovaDude.Code1072600, byteArrayOf(9))
                    if (raw.isNotEmpty()) style.fontSize = (raw[0].toInt() and 255) * textScale
                }
                this.drawShape(layers, midX, midY, style)
            }
        }

        /**
         * Visits every node record once: records of other maps are skipped, those whose
         * Code1072578 value is 1 become links, and all others become shapes. SparseArray order is
         * ascending by key, so within one kind a higher key paints over a lower one.
         */
        fun buildLayers(): Layers {
            val layers = Layers()
            val nodesSize = frag.nodes.size()
            for (i in 0 until nodesSize) {
                val msg = frag.nodes.valueAt(i)
                val mapId = msg.getIntOrDefault(NovaDude.Code1072576, -1)
                if (mapId != frag.mapId) continue

                val size = msg.getIntOrDefault(NovaDude.Code1072578, -1)
                if (size == 1) drawLink(layers, msg, mapId)
                else drawNode(layers, msg)
            }
            return layers
        }

        /**
         * Marks the id pending, streams the file into memory and on finish decodes it: names
         * ending in .svg are rendered into an ARGB bitmap at their document size, others go
         * through BitmapFactory. The result is cached in frag.bitmaps, the pending mark is cleared
         * and a redraw is forced with layer -1.
         */
        private fun loadBitmap(id: Int, path: String) {
            frag.pendingIds.add(id)
            val output = ByteArrayOutputStream()
            val listener = object : RouterConnection.TransferListener {
                override fun onStart() {}
                override fun onProgress(value: Int) {}
                override fun onSize(value: Int) {}
                override fun onFinish() {
                    val bytes = output.toByteArray()
                    val bitmap = if (path.endsWith(".svg")) {
                        val svg = SVG.getFromString(String(bytes, Charsets.UTF_8))
                        // without width and height (-1) the view box gives the size
                        val width = ceil((if (svg.documentWidth < 0) svg.documentViewBox.width() else svg.documentWidth).toDouble()).toFloat().toInt()
                        val height = ceil((if (svg.documentHeight < 0) svg.documentViewBox.height() else svg.documentHeight).toDouble()).toFloat().toInt()
                        // Rendered at one pixel per document unit; drawShape then scales the
                        // bitmap by style.scale.
                        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { svg.renderToCanvas(Canvas(it)) }
                    } else {
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    }
                    frag.bitmaps.put(id, bitmap)
                    frag.pendingIds.remove(id)
                    frag.scheduleRedraw(-1)
                }
                override fun isCancelled(): Boolean {
                    frag.pendingIds.remove(id)
                    return false
                }
            }
            frag.connection?.downloadToStream(path, output, listener)
        }

        /**
         * Default shape for an item type; 0 and unknown types give a rectangle.
         */
        private fun shapeForType(type: Int): Int = when (type) {
            0 -> Shape.RECTANGLE.ordinal
            1 -> Shape.CLOUD.ordinal
            2 -> Shape.OVAL.ordinal
            3 -> Shape.DIAMOND.ordinal
            else -> Shape.RECTANGLE.ordinal
        }

        // swaps the red and blue channels and sets full alpha
        private fun toArgb(color: Int): Int = ((color and 255) shl 16) or Color.BLACK or (color and 65280) or ((color and 16711680) shr 16)
    }

    /**
     * These layer ids only steer scheduleRedraw, where the value 6 is the one that posts no
     * redraw.
     */
    companion object {
        private const val LAYER_NODES = 1
        private const val LAYER_DEVICES = 2
        private const val LAYER_CLIENTS = 3
        private const val LAYER_TRAFFIC_RULES = 4
        private const val LAYER_LINE_STYLES = 5
        private const val LAYER_FILES = 6
        private const val LAYER_ZONES = 6
        private const val LAYER_ITEMS = 0
    }
}
