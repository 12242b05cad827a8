// Stands in for the backend's image work: face comparison (RescueApi.faceMatch) computed from the
// pixels of the two pictures, and the pictures the backend would serve (brand logos, WeChat
// avatars, a trip's speed bar) drawn from their key or data.
package com.tornevel.gateway

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.math.abs

internal object Pictures {

    /**
     * Alike when the 8x8 average hashes differ in at most 10 of 64 bits and the mean brightness
     * differs by less than 48 (of 255); false when either picture cannot be decoded.
     */
    fun alike(a: ByteArray, b: ByteArray): Boolean {
        val ha = hash(a) ?: return false
        val hb = hash(b) ?: return false
        return java.lang.Long.bitCount(ha.first xor hb.first) <= 10 && abs(ha.second - hb.second) < 48
    }

    private fun hash(bytes: ByteArray): Pair<Long, Double>? {
        val img = try {
            ImageIO.read(ByteArrayInputStream(bytes))
        } catch (e: Exception) {
            null
        } ?: return null
        val sum = DoubleArray(64)
        val n = IntArray(64)
        for (y in 0 until img.height) for (x in 0 until img.width) {
            val c = img.getRGB(x, y)
            val i = (y * 8 / img.height) * 8 + x * 8 / img.width
            sum[i] += 0.299 * (c shr 16 and 255) + 0.587 * (c shr 8 and 255) + 0.114 * (c and 255)
            n[i]++
        }
        val cells = DoubleArray(64) { if (n[it] == 0) 0.0 else sum[it] / n[it] }
        val mean = cells.average()
        var h = 0L
        cells.forEachIndexed { i, v -> if (v > mean) h = h or (1L shl i) }
        return h to mean
    }

    /** A round badge whose colour is derived from the key. */
    fun badge(key: String): ByteArray {
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB)
        img.createGraphics().apply {
            color = Color.getHSBColor((key.hashCode() and 0xffff) / 65535f, 0.55f, 0.85f)
            fillOval(0, 0, 96, 96)
            dispose()
        }
        return png(img)
    }

    /** One column per slice of the trip, green (standing) to red (80 km/h and more). */
    fun speedBar(speeds: List<Int>): ByteArray {
        val img = BufferedImage(240, 8, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until img.width) {
            val speed = speeds.getOrElse(x * speeds.size / img.width) { 0 }
            val rgb = Color.getHSBColor((1f - speed.coerceIn(0, 80) / 80f) / 3f, 0.8f, 0.9f).rgb
            for (y in 0 until img.height) img.setRGB(x, y, rgb)
        }
        return png(img)
    }

    private fun png(img: BufferedImage) = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}
