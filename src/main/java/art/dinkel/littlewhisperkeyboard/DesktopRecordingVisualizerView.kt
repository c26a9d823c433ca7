/*
 * Animated recording indicator: callers push each new amplitude and style through updateFrame,
 * which stores them, advances a shared phase and requests a redraw. onDraw turns the amplitude
 * into a volume between 0.02 and 1 and hands it to one of four drawing routines chosen by style.
 * Every routine reads the same phase, so the pictures move only as often as frames are pushed. The
 * two paints are reused across routines, and each routine that sets a shadow clears it before
 * returning, so no glow leaks into the next draw.
 */
package art.dinkel.littlewhisperkeyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class DesktopRecordingVisualizerView(context: Context) : View(context) {
    private var amplitude = 0

    /**
     * Grows by 0.22 radians per frame without bound; it is only ever used inside sin, so its size
     * does not matter.
     */
    private var phase = 0f
    private val strokePaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private var style = VisualizerStyle.WAVE

    fun updateFrame(amplitude: Int, style: VisualizerStyle) {
        this.amplitude = amplitude.coerceAtLeast(0)
        this.style = style
        phase += 0.22f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Clamping to at least 1 keeps x / width in drawSine from dividing by zero before the view
        // is laid out.
        val width = width.toFloat().coerceAtLeast(1f)
        val height = height.toFloat().coerceAtLeast(1f)
        val volume = normalizedVolume()
        when (style) {
            VisualizerStyle.WAVE -> drawWave(canvas, width, height, volume)
            VisualizerStyle.BARS -> drawBars(canvas, width, height, volume)
            VisualizerStyle.PULSE -> drawPulse(canvas, width, height, volume)
            VisualizerStyle.LINE -> drawLine(canvas, width, height, volume)
        }
    }

    /**
     * Scales so that 18,000 fills the range: 9,000 gives 0.5, 36,000 is capped at 1, and silence
     * still gives 0.02, so the shapes never go fully flat.
     */
    private fun normalizedVolume(): Float =
        min(1f, max(0.02f, amplitude / 18_000f))

    private fun drawWave(canvas: Canvas, width: Float, height: Float, volume: Float) {
        drawSine(height, volume, width, canvas, 1.0f, 0f, CYAN, 3f, true)
        drawSine(height, volume, width, canvas, 0.6f, (PI / 4).toFloat(), MAGENTA_SOFT, 2f, false)
        drawSine(height, volume, width, canvas, 0.3f, (PI / 2).toFloat(), BLUE_SOFT, 1f, false)
    }

    private fun drawSine(
        height: Float,
        volume: Float,
        width: Float,
        canvas: Canvas,
        multiplier: Float,
        offset: Float,
        color: Int,
        lineWidth: Float,
        glow: Boolean,
    ) {
        strokePaint.color = color
        strokePaint.strokeWidth = lineWidth
        strokePaint.setShadowLayer(if (glow) 12f else 0f, 0f, 0f, CYAN)
        val centerY = height / 2f
        // The +1 keeps a visible wiggle at the lowest volume. With height 100, volume 0.5 and
        // multiplier 1, the peak is 100 * 0.5 / 2.2 + 1 ≈ 23.7 px.
        val amplitudePx = volume * height / 2.2f * multiplier + 1f
        val path = Path()
        var x = 0f
        while (x <= width) {
            val normalizedX = x / width
            // The taper is zero at both edges, pinning each curve to the center line there. The
            // sine below spans two full cycles across the width and is sampled every 2 px.
            val taper = sin(PI * normalizedX).toFloat()
            val y = centerY + sin(PI.toFloat() * normalizedX * 4f + phase + offset) * amplitudePx * taper
            if (x == 0f) path.moveTo(x, y) else path.lineTo(x, y)
            x += 2f
        }
        canvas.drawPath(path, strokePaint)
        strokePaint.clearShadowLayer()
    }

    private fun drawBars(canvas: Canvas, width: Float, height: Float, volume: Float) {
        fillPaint.setShadowLayer(8f, 0f, 0f, CYAN_SOFT)
        val barWidth = 4f * resources.displayMetrics.density.coerceAtLeast(1f)
        val spacing = 2f * resources.displayMetrics.density.coerceAtLeast(1f)
        // At least four bars are drawn, even if they overflow a very narrow view.
        val count = max(4, (width / (barWidth + spacing)).toInt())
        repeat(count) { index ->
            val x = index * (barWidth + spacing)
            val distance = sin(phase + index * 0.55f)
            // distance in -1..1 maps to a weight of 0.45..1, so factor runs from 0.35 up to 1 at
            // full volume and peak weight; bars never fall below 35 percent of the scale.
            val factor = 0.35f + 0.65f * volume * (0.45f + ((distance + 1f) / 2f) * 0.55f)
            // At factor 1 a bar takes 80 percent of the height; the 2 px floor keeps tiny views
            // drawable.
            val barHeight = max(2f, height * factor * 0.8f)
            val top = (height - barHeight) / 2f
            // Hue runs from 180 toward 240 across the bars, drawn at alpha 210, with brightness
            // rising with factor.
            val hue = 180f + index.toFloat() / count * 60f
            fillPaint.color = Color.HSVToColor(210, floatArrayOf(hue, 1f, 0.6f + factor * 0.4f))
            canvas.drawRoundRect(x, top, x + barWidth, top + barHeight, barWidth / 2f, barWidth / 2f, fillPaint)
        }
        fillPaint.clearShadowLayer()
    }

    private fun drawPulse(canvas: Canvas, width: Float, height: Float, volume: Float) {
        val centerX = width / 2f
        val centerY = height / 2f
        // Both circles grow with volume on top of a fixed density-scaled base. The inner white dot
        // grows at 30 percent of this rate and is drawn after the shadow is cleared, so only the
        // outer disc glows.
        val radius = min(width, height) * volume * 0.28f
        fillPaint.color = CYAN_PULSE
        fillPaint.setShadowLayer(15f, 0f, 0f, CYAN)
        canvas.drawCircle(centerX, centerY, 8f * resources.displayMetrics.density + radius, fillPaint)
        fillPaint.clearShadowLayer()
        fillPaint.color = Color.argb(230, 255, 255, 255)
        canvas.drawCircle(centerX, centerY, 4f * resources.displayMetrics.density + radius * 0.3f, fillPaint)
    }

    private fun drawLine(canvas: Canvas, width: Float, height: Float, volume: Float) {
        val points = 20
        val centerY = height / 2f
        val path = Path()
        path.moveTo(0f, centerY)
        for (index in 1..points) {
            val x = width * index / points
            // Only points 5 to 15 swing with volume, the rest jitter by 1 px, and the last point
            // is forced back to center, so the line starts and ends on the midline.
            val centerPosition = index in 5..15
            val energy = if (centerPosition) height * volume * 0.28f else 1f
            val y = if (index == points) centerY else centerY + sin(phase * 1.8f + index * 1.73f) * energy
            path.lineTo(x, y)
        }
        strokePaint.color = CYAN
        strokePaint.strokeWidth = 2f * resources.displayMetrics.density.coerceAtLeast(1f)
        strokePaint.setShadowLayer(8f, 0f, 0f, CYAN_SOFT)
        canvas.drawPath(path, strokePaint)
        strokePaint.clearShadowLayer()
    }

    companion object {
        private val CYAN = Color.rgb(0, 255, 255)
        private val CYAN_SOFT = Color.argb(204, 0, 255, 255)
        private val CYAN_PULSE = Color.argb(204, 0, 255, 255)
        private val MAGENTA_SOFT = Color.argb(153, 255, 0, 255)
        private val BLUE_SOFT = Color.argb(153, 0, 100, 255)
    }
}
