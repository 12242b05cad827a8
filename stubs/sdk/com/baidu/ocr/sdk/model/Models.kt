// Stand-in for the Baidu OCR SDK's request and result models, written from this project's calls.
package com.baidu.ocr.sdk.model

import java.io.File

class AccessToken(val accessToken: String)

class IDCardParams {
    internal var image: File? = null
    internal var side: String? = null

    fun setImageFile(file: File?) {
        image = file
    }

    fun setIdCardSide(side: String) {
        this.side = side
    }
}

class OcrRequestParams {
    internal var image: File? = null

    fun setImageFile(file: File) {
        image = file
    }
}

/** One recognised text field. A field the picture does not show has empty [words]. */
data class Word(val words: String)

data class IDCardResult(
    val name: Word,
    val idNumber: Word,
    val issueAuthority: Word,
    val signDate: Word,
    val expiryDate: Word
)

/** [jsonRes] is the service's JSON answer as text. */
class OcrResponseResult(val jsonRes: String)
