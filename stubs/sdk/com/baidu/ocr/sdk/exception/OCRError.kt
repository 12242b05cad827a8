// Stand-in for the Baidu OCR SDK's OCRError, written from this project's calls.
package com.baidu.ocr.sdk.exception

class OCRError(message: String, cause: Throwable? = null) : Exception(message, cause)
