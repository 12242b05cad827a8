/*
 * Describes a vehicle model read from JSON and converts it to the shared Model type. Brand, series
 * and brand image are body properties, so they are set after construction and are left out of
 * equals, hashCode, toString and copy.
 */
package com.tornevel.rescue.network.rescue

import com.google.gson.annotations.SerializedName
import com.tornevel.rescue.network.dto.Model
import java.io.Serializable

data class VehicleModel constructor(
        /**
         * 制车型号名称
         */
        @SerializedName("model_name")
        var modelName: String,

        /**
         * 销售型号名
         */
        @SerializedName("sale_name")
        var saleName: String,

        /**
         * 排量
         */
        @SerializedName("displacement")
        var displacement: String,

        /**
         * 上市年份 [起始， 结束], 2016-2019, 2016-至今
         */
        @SerializedName("market_year")
        var marketYear: Map<String, String>,

        /**
         * 年款
         */
        var year: String = "",

        /**
         * 制车型号ID
         */
        var modelId: String = ""
) : Serializable {
        var brand: String  = ""
        var series: String = ""
        var brandUrl: String = ""
        /**
         * Copies fields into Model; brand, series and brandUrl stay empty unless assigned before
         * this call, and year and marketYear are not passed on.
         */
        fun toCommonModel() = Model(
                modelId = modelId,
                saleName = saleName,
                modelName = modelName,
                displacement = displacement,
                brandName = brand,
                seriesName = series,
                brandImg = brandUrl
        )
}
