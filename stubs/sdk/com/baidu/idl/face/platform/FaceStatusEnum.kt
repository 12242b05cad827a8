// Stand-in for the Baidu face liveness SDK's FaceStatusEnum, written from this project's calls.
package com.baidu.idl.face.platform

enum class FaceStatusEnum {
    OK,
    Error_DetectTimeout,
    Error_LivenessTimeout,
    Error_Timeout
}
