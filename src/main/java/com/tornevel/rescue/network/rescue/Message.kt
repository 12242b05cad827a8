/*
 * Describes one page of a paged message listing, with the page's entries nested as MessageContent;
 * list may be null.
 */
package com.tornevel.rescue.network.rescue

import com.google.gson.annotations.SerializedName

data class Message(
        @SerializedName("page_no")
        val pageNo: Int,
        @SerializedName("total_count")
        val totalCount: Int,
        @SerializedName("page_size")
        val pageSize: Int,
        @SerializedName("total_pages")
        val totalPages: Int,
        val list: List<MessageContent>?) {
    /**
     * createTime is read from the JSON key creat_time.
     */
    data class MessageContent(
            @SerializedName("creat_time")
            val createTime: String,
            val id: String,
            val content: String,
            val title: String)
}
