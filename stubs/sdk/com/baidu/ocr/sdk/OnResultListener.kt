// Stand-in for the Baidu OCR SDK's OnResultListener, written from this project's calls.
package com.baidu.ocr.sdk

import com.baidu.ocr.sdk.exception.OCRError

interface OnResultListener<T> {
    fun onResult(result: T?)

    fun onError(error: OCRError?)
}
