// Stand-in for esafirm ImagePicker's Image, written from this project's calls.
package com.esafirm.imagepicker.model

class Image(val path: String)
