/*
 * Describes one vehicle model record as Gson reads it from JSON, mapping each snake_case key to a
 * camelCase property; it also implements Java Serializable so a whole record can be serialized as
 * one object.
 */
package com.tornevel.rescue.network.dto

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every property is a String with an empty-string default except modelId, which is nullable and
 * has no default, so Kotlin callers must always pass it.
 */
data class Model(
    @SerializedName("id_kyx")
    var idKyx: String = "",
    @SerializedName("id_ly")
    var idLy: String = "",
    @SerializedName("factory_name")
    var factoryName: String = "",
    @SerializedName("brand_name")
    var brandName: String = "",
    @SerializedName("series_name")
    var seriesName: String = "",
    @SerializedName("model_name")
    var modelName: String = "",
    @SerializedName("sale_name")
    var saleName: String = "",
    @SerializedName("year_type")
    var yearType: String = "",
    @SerializedName("market_year")
    var marketYear: String = "",
    @SerializedName("fuel_type")
    var fuelType: String = "",
    @SerializedName("fuel_label")
    var fuelLabel: String = "",
    @SerializedName("fuel_cost")
    var fuelCost: String = "",
    @SerializedName("max_house_power")
    var maxHousePower: String = "",
    @SerializedName("displacement")
    var displacement: String = "",
    @SerializedName("onflow_type")
    var onFlowType: String = "",
    @SerializedName("fuel_box_cap")
    var fuelBoxCap: String = "",
    @SerializedName("brand_img")
    var brandImg: String = "",
    @SerializedName("model_id")
    val modelId: String?
) : Serializable
