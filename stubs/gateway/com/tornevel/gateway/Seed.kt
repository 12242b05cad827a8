// Stands in for the data only the app's backend (RescueApi) would hold: it reads the seed file
// (layout described under its "about" key) and turns its day offsets into dates around today.
package com.tornevel.gateway

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

internal val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
internal fun LocalDateTime.text(): String = format(TIME)

/** Every property has a default, so Gson builds these through the no-argument constructor. */
internal class Seed(
    val brands: List<SeedBrand> = emptyList(),
    val fenceModels: List<String> = emptyList(),
    val videoModels: List<String> = emptyList(),
    val deviceType: String = "",
    val ecallServiceDays: Long = 365,
    val trips: List<SeedTrip> = emptyList(),
    val cases: List<SeedCase> = emptyList(),
    val ecallFlow: List<SeedStatus> = emptyList(),
    val messages: List<SeedMessage> = emptyList(),
    val products: List<SeedProduct> = emptyList(),
    val wechat: List<SeedWechat> = emptyList(),
    val pay: Map<String, String> = emptyMap()
) {
    companion object {
        fun load(file: File): Seed = file.reader(Charsets.UTF_8).use {
            GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
                .fromJson(it, Seed::class.java)
        }
    }
}

internal class SeedBrand(val brandName: String = "", val brandPy: String = "", val factories: List<SeedFactory> = emptyList())
internal class SeedFactory(val factoryName: String = "", val series: List<SeedSeries> = emptyList())
internal class SeedSeries(val seriesName: String = "", val models: List<SeedModel> = emptyList())
internal class SeedModel(
    val modelId: String = "", val modelName: String = "", val saleName: String = "",
    val displacement: String = "", val year: String = ""
)

internal class SeedTrip(
    val id: String = "", val plate: String? = null, val day: Long = 0, val start: String = "00:00:00",
    val voltageMv: Int = 0, val altitude: Double = 0.0, val from: String = "", val to: String = "",
    val points: List<List<Double>> = emptyList(), val events: List<SeedEvent> = emptyList()
)
internal class SeedEvent(val type: Int = 0, val point: Int = 0, val address: String = "")
internal class SeedCase(
    val id: String = "", val plate: String? = null, val day: Long = 0, val time: String = "00:00:00",
    val gps: String? = null, val serviceContent: String = "", val statuses: List<SeedStatus> = emptyList()
)
internal class SeedStatus(
    val min: Long = 0, val receiptStatus: String = "", val serviceContent: String = "",
    val remark: String = "", val canceledReason: String = "", val carCode: String = ""
)
internal class SeedMessage(val day: Long = 0, val time: String = "00:00:00", val title: String = "", val content: String = "")
internal class SeedProduct(val productId: String = "", val name: String = "", val price: Double = 0.0, val year: Int = 1)
internal class SeedWechat(
    val code: String = "", val openid: String = "", val unionid: String = "", val nickname: String = "",
    val headimgurl: String = ""
)

internal fun atDay(today: LocalDate, day: Long, time: String): LocalDateTime =
    today.plusDays(day).atTime(LocalTime.parse(time))

/** Great-circle distance in metres. */
internal fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = Math.toRadians(1.0)
    val a = sin((lat2 - lat1) * r / 2).let { it * it } +
            cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).let { it * it }
    return 2 * 6371000.0 * atan2(sqrt(a), sqrt(1 - a))
}

internal class Point(val time: LocalDateTime, val lat: Double, val lng: Double, val speed: Int, val direction: Int, val altitude: Double)

/** A seed trip placed on the calendar: points as [seconds from start, lat, lng, km/h]. */
internal class Trip(val seed: SeedTrip, today: LocalDate) {
    val points: List<Point> = atDay(today, seed.day, seed.start).let { begin ->
        seed.points.mapIndexed { i, p ->
            val next = seed.points.getOrNull(i + 1) ?: p
            val prev = seed.points.getOrNull(i - 1) ?: p
            val (a, b) = if (next !== p) p to next else prev to p
            val bearing = Math.toDegrees(atan2((b[2] - a[2]) * cos(Math.toRadians(a[1])), b[1] - a[1])).let { (it + 360) % 360 }
            Point(begin.plusSeconds(p[0].toLong()), p[1], p[2], p[3].roundToInt(), bearing.roundToInt(), seed.altitude)
        }
    }
    val id get() = seed.id
    val begin get() = points.first().time
    val end get() = points.last().time
    val mileage: Int = points.zipWithNext { a, b -> distance(a.lat, a.lng, b.lat, b.lng) }.sum().roundToInt()
    fun count(type: Int) = seed.events.count { it.type == type }
    val score: Int get() = (100 - 3 * (count(2) + count(4) + count(8)) - 20 * count(1)).coerceAtLeast(0)
}
