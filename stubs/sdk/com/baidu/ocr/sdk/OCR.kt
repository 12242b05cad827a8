// Stand-in for the Baidu OCR SDK's OCR client (a cloud service), written from this project's calls.
// Recognition reads what the picture shows from the JSON file beside it (image path + ".json"),
// in the service's answer layout, and answers on a worker thread.
package com.baidu.ocr.sdk

import android.content.Context
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.AccessToken
import com.baidu.ocr.sdk.model.IDCardParams
import com.baidu.ocr.sdk.model.IDCardResult
import com.baidu.ocr.sdk.model.OcrRequestParams
import com.baidu.ocr.sdk.model.OcrResponseResult
import com.baidu.ocr.sdk.model.Word
import org.json.JSONObject
import java.io.File
import java.util.UUID
import kotlin.concurrent.thread

class OCR private constructor() {
    @Volatile
    private var token: AccessToken? = null

    fun initAccessTokenWithAkSk(listener: OnResultListener<AccessToken>, context: Context, ak: String, sk: String) {
        thread {
            if (ak.isBlank() || sk.isBlank()) {
                listener.onError(OCRError("ak and sk are required"))
            } else {
                // Any non-blank keys give a random token here; the SDK gets one from Baidu's
                // service.
                val newToken = AccessToken(UUID.randomUUID().toString().replace("-", ""))
                token = newToken
                listener.onResult(newToken)
            }
        }
    }

    /** ID card layout: {"words_result": {"姓名": {"words": ..}, "公民身份号码", "签发机关", "签发日期", "失效日期"}}. */
    fun recognizeIDCard(params: IDCardParams, listener: OnResultListener<IDCardResult>) {
        // The card side set in the params is ignored here.
        recognize(params.image, listener) { json ->
            val words = JSONObject(json).getJSONObject("words_result")
            fun word(key: String) = Word(words.optJSONObject(key)?.optString("words") ?: "")
            IDCardResult(word("姓名"), word("公民身份号码"), word("签发机关"), word("签发日期"), word("失效日期"))
        }
    }

    /** Vehicle licence: the JSON file's text is the answer (layout of DriveCardOcr). */
    fun recognizeVehicleLicense(params: OcrRequestParams, listener: OnResultListener<OcrResponseResult>) {
        recognize(params.image, listener) { json ->
            JSONObject(json)
            OcrResponseResult(json)
        }
    }

    private fun <T> recognize(image: File?, listener: OnResultListener<T>, parse: (String) -> T) {
        thread {
            val result = try {
                if (token == null) throw IllegalStateException("no access token")
                val seen = File(requireNotNull(image) { "no image file" }.path + ".json")
                parse(seen.readText())
            } catch (e: Exception) {
                listener.onError(OCRError("recognition failed: ${e.message}", e))
                return@thread
            }
            listener.onResult(result)
        }
    }

    companion object {
        private val instance = OCR()

        @JvmStatic
        fun getInstance(context: Context): OCR = instance
    }
}
