/*
 * Lists the user's messages. onCreate wires the back button and a RecyclerView with MsgAdapter,
 * then starts a single load. getMessages awaits RescueService.getMessages in a UI coroutine. It
 * turns a failed result into a thrown exception, signing out first when the result is
 * unauthorized, and passes the message list to the adapter. The adapter's refreshAll also toggles
 * the empty-state group, so the empty view follows each refresh.
 */
package com.tornevel.rescue.module.me

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.tornevel.rescue.App
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.base.RecyclerAdapter
import com.tornevel.rescue.base.launchUI
import com.tornevel.rescue.extension.dateTimeFormat
import com.tornevel.rescue.network.FailAttitude
import com.tornevel.rescue.network.rescue.Message
import com.tornevel.rescue.network.rescue.RescueService

import kotlinx.android.synthetic.main.activity_messages.*
import kotlinx.android.synthetic.main.item_message.view.*
import kotlinx.coroutines.Job

import timber.log.Timber

/**
 * 消息列表
 */
class MessagesActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarDark()
        setContentView(R.layout.activity_messages)
        // Must precede getMessages, because the load casts msgRv.adapter to MsgAdapter and does
        // nothing if no adapter is set.
        initView()
        getMessages()
    }

    private fun initView() {
        backIv.setOnClickListener {
            finish()
        }

        initMessages()
    }

    private fun initMessages() {
        msgRv.layoutManager = LinearLayoutManager(msgRv.context)
        msgRv.adapter = MsgAdapter()
    }

    private fun getMessages(): Job = launchUI {
        val result = RescueService.getMessages().await()
        // A local constant, so the when below always takes the TOAST branch: the error text is
        // toasted, then thrown.
        val attitude = FailAttitude.TOAST
        val message: Message = if (result.success) {
            result.data
        } else {
            // Checked before the attitude, so an unauthorized result signs out regardless of the
            // failure mode.
            if (result.unauthorized) {
                App.signout()
                throw Exception(result.message)
            }
            when (attitude) {
                FailAttitude.LOG -> {
                    Timber.i(result.message)
                    throw Exception(result.message)
                }
                FailAttitude.TOAST -> {
                    App.toast(result.message)
                    throw Exception(result.message)
                }
                FailAttitude.IGNORE -> Message::class.java.newInstance()
                FailAttitude.NULL -> throw Exception(result.message)
            }
        }
        // A null list counts as empty, which shows the empty-state group.
        val list = message.list ?: emptyList()
        (msgRv.adapter as? MsgAdapter)?.refreshAll(list.toMutableList())
    }

    /**
     * Inner, so it can use the activity as the inflation context and reach emptyGroup.
     */
    private inner class MsgAdapter: RecyclerAdapter<Message.MessageContent>() {

        override fun createView(parent: ViewGroup, viewType: Int): View {
            return LayoutInflater.from(this@MessagesActivity)
                .inflate(R.layout.item_message, parent, false)
        }

        override fun View.bindView(data: Message.MessageContent, position: Int) {
            msgTitleTv.text = data.title
            msgContentTv.text = data.content
            msgTimeTv.text = data.createTime.dateTimeFormat()
        }

        override fun refreshAll(data: MutableList<Message.MessageContent>) {
            super.refreshAll(data)
            // Runs after super.refreshAll and checks the list that was passed in.
            emptyGroup.visibility = if (data.isEmpty()) View.VISIBLE else View.GONE
        }
    }
}
