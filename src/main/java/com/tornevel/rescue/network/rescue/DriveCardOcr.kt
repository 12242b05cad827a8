/*
 * Gson maps log_id, words_result and words_result_num here, and each recognized field inside
 * WordsResult is an object holding its text under words.
 */
package com.tornevel.rescue.network.rescue

import com.google.gson.annotations.SerializedName

data class DriveCardOcr(
    @SerializedName("log_id")
    val logId: Long,
    @SerializedName("words_result")
    val wordsResult: WordsResult,
    @SerializedName("words_result_num")
    val wordsResultNum: Int
){
    /**
     * The JSON keys are Chinese field labels, mapped onto engine, plate, date and vin.
     */
    data class WordsResult(
        @SerializedName("发动机号码")
        val engine: Data,
        @SerializedName("号牌号码")
        val plate: Data,
        @SerializedName("注册日期")
        val date: Data,
        @SerializedName("车辆识别代号")
        val vin: Data
    ) {
        data class Data(
            @SerializedName("words")
            val words: String
        )
    }
}
