// Stand-in for the Getui push SDK's message classes, written from this project's calls.
package com.igexin.sdk.message

/** A transmitted (pass-through) message; [payload] is what the sender put in it. */
class GTTransmitMessage(var payload: ByteArray? = null)

class GTNotificationMessage(
    var title: String? = null,
    var content: String? = null,
    var taskId: String? = null,
    var messageId: String? = null
)

class GTCmdMessage
