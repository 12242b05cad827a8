/*
 * Adapts three callback-based Baidu OCR SDK calls to coroutines. Each call creates a
 * CompletableDeferred, passes a listener that completes it from onResult or onError, and returns
 * it at once. Errors are logged through Timber and turned into a null result. So these deferreds
 * never complete exceptionally, and awaiting callers must check for null.
 */
package com.tornevel.rescue.extension

import android.content.Context
import com.baidu.ocr.sdk.OCR
import com.baidu.ocr.sdk.OnResultListener
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.AccessToken
import com.baidu.ocr.sdk.model.IDCardParams
import com.baidu.ocr.sdk.model.IDCardResult
import com.baidu.ocr.sdk.model.OcrRequestParams
import com.baidu.ocr.sdk.model.OcrResponseResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import timber.log.Timber

fun OCR.initAccessTokenWithAkSk(context: Context, ak:String, sk:String): Deferred<AccessToken?> {
    val deferred = CompletableDeferred<AccessToken?>()
    // An initialisation failure also completes the deferred, with null, so an awaiting caller is
    // never left suspended.
    initAccessTokenWithAkSk(object :OnResultListener<AccessToken>{
        override fun onResult(result: AccessToken?) {
            deferred.complete(result)

        }

        override fun onError(error: OCRError?) {
            Timber.i("baidu ocr init with ak sk error: $error")
            deferred.complete(null)
        }
    }, context, ak, sk)
    return deferred
}

fun OCR.recognizeIDCard(params: IDCardParams): Deferred<IDCardResult?> {
    val deferred = CompletableDeferred<IDCardResult?>()
    recognizeIDCard(params, object :OnResultListener<IDCardResult>{
        override fun onResult(result: IDCardResult?) {
            Timber.i("OCR result: $result")
            deferred.complete(result)
        }

        override fun onError(error: OCRError?) {
            Timber.i("OCR error: $error")
            deferred.complete(null)
        }
    })
    return deferred
}

fun OCR.recognizeDriveCard(params: OcrRequestParams): Deferred<OcrResponseResult?> {
    val deferred = CompletableDeferred<OcrResponseResult?>()
    // Calls the SDK's recognizeVehicleLicense. Unlike recognizeIDCard, a successful result is not
    // logged.
    recognizeVehicleLicense(params, object :OnResultListener<OcrResponseResult>{
        override fun onResult(result: OcrResponseResult?) {
            deferred.complete(result)
        }

        override fun onError(error: OCRError?) {
            Timber.i("OCR error: $error")
            deferred.complete(null)
        }
    })
    return deferred
}
