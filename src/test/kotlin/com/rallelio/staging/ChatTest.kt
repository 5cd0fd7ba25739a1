/*
 * Covers agent decisions and chats through the UI, and one test straight through the API client.
 * Chat jobs run only when polled: the first GET of a queued job appends the agent's reply, or
 * marks the job failed for an unavailable agent. talkTo is the shared path from home to a sent
 * message.
 */
package com.rallelio.staging

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class ChatTest : AppDriver() {
    private fun talkTo(agent: String, words: String) {
        home()
        click(agent)
        click(R.string.talk_now)
        see(R.string.message_label)
        type(R.string.message_label, words)
        click(R.string.send_message)
    }

    @Test fun likedAgentKeepsTheDecision() {
        home()
        click("Mateo")
        click("Me gusta")
        // Waits for the API to record the decision before relaunching, so the selected state shown
        // afterwards must come from the server.
        until { api.accounts.getValue("ana@example.es").decisions["agent-mateo"] == "like" }
        launch()
        click("Mateo")
        see(R.string.talk_now)
        ui.onNodeWithText("Me gusta").assertIsSelected()
    }

    @Test fun talkNowSendsAndShowsTheAgentsReply() {
        talkTo("Lucía", "¿Qué dibujas hoy?")
        see("Dices «¿Qué dibujas hoy?»")
    }

    @Test fun failedJobShowsAiUnavailable() {
        // Inés is created unavailable, so her job fails with error code ai_unavailable.
        talkTo("Inés", "Hola")
        see(R.string.ai_unavailable)
    }

    @Test fun finishedJobHasNoErrorCode() {
        val token = account()
        val client = RallelioApi(api.baseUrl)
        val chat = client.openChat(token, "agent-lucia")
        // The first poll runs the queued job, so this single chatJob call already sees completed
        // with a null error code.
        assertEquals(ChatJob("completed", null), client.chatJob(token, chat, client.sendMessage(token, chat, "Hola").jobId))
    }

    @Test fun reopenedConversationShowsItsHistoryAndResumeRenewsIt() {
        talkTo("Lucía", "Buenos días")
        see("Dices «Buenos días»")
        click(R.string.back)
        click("Chats")
        click("Lucía")
        see("Dices «Buenos días»")
        val before = store.refreshToken()
        scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        until { store.refreshToken() != before }
        see("Buenos días")
    }
}
