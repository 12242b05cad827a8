// Stand-in for theartofdev Android-Image-Cropper's CropImageView, written from this project's calls
// (only its CropShape is used).
package com.theartofdev.edmodo.cropper

class CropImageView private constructor() {
    enum class CropShape {
        RECTANGLE,
        OVAL
    }
}
