package com.sellalin.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the jobs rest on: reading the model's stream, the prompts, and WriterModel's modes. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    @Test
    fun streamSkipsRoleOnlyNullAndBrokenChunksAndEndsAtDone() {
        val events = listOf(
            """{"choices":[{"delta":{"role":"assistant"}}]}""",
            """{"choices":[{"delta":{"content":null}}]}""",
            """{"choices":[{"delta":{"content":"Hello"}}]}""",
            "not json",
            """{"choices":[{"delta":{"content":" there"}}]}""",
            "[DONE]",
            """{"choices":[{"delta":{"content":" late"}}]}""",
        )
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { out -> out.write(events.joinToString("") { "data: $it\n\n" }.toByteArray()) }
        }
        server.start()
        val before = System.getProperty("sellalin.url")
        System.setProperty("sellalin.url", "http://127.0.0.1:${server.address.port}")
        Config.token = "any"
        try {
            assertEquals(listOf("Hello", " there"), runBlocking { Api.stream(listOf(Msg("user", "x")), "rewrite").toList() })
        } finally {
            server.stop(0)
            if (before == null) System.clearProperty("sellalin.url") else System.setProperty("sellalin.url", before)
        }
    }

    @Test
    fun promptsFrameTheRequestForTheChosenLanguage() {
        val en = Prompts.rewrite("ami ashbo", Tone.Short, OutputLanguage.find("en"))
        assertTrue(en.first().content.startsWith("OUTPUT LANGUAGE: English.\n\n"))
        assertEquals("User input:\nami ashbo\n\nTone: ${Tone.Short.instruction}\nWrite the final text in English.", en.last().content)

        val bn = Prompts.rewrite("ami ashbo", null, OutputLanguage.find("bn"))
        assertTrue(bn.first().content.startsWith("OUTPUT LANGUAGE: Bangla, in Bengali script (বাংলা). Every answer"))
        assertTrue(bn[1].content.endsWith("Write the final text in English."))
        assertEquals(
            "User input:\nami ashbo\n\nWrite the final text in Bangla, in Bengali script (বাংলা). " +
                "Use Bengali letters only (বাংলা হরফ), never English letters: Bangla output is never Banglish.",
            bn.last().content,
        )

        val reply = Prompts.reply("Are you coming?", "", Tone.Formal, OutputLanguage.find("bn"))
        assertEquals(
            "Received message:\nAre you coming?\n\nMy idea: (none, suggest a reply)\n\n" +
                "Write my reply in Bangla, in Bengali script (বাংলা).\nTone: ${Tone.Formal.instruction}",
            reply.last().content,
        )
    }

    @Test
    fun startRewritesOwnTextAndRepliesToAMessageOnlyTheFirstTime() {
        val own = WriterModel().apply { start("ami ashbo", editable = true, auto = false) }
        own.start("something else", editable = true, auto = false)
        assertEquals(WriterModel.Mode.Rewrite, own.mode)
        assertEquals("ami ashbo", own.input)

        val message = WriterModel().apply { start("kal ki hobe?", editable = false, auto = false) }
        assertEquals(WriterModel.Mode.Reply, message.mode)
        assertEquals("kal ki hobe?", message.source)
        assertEquals("", message.input)
    }

    @Test
    fun switchModeBringsBackEachModesOwnText() {
        val model = WriterModel().apply { start("ami ashbo", editable = true, message = "kal ki hobe?", auto = false) }
        model.switchMode(WriterModel.Mode.Reply)
        assertEquals("kal ki hobe?", model.source)
        assertEquals("", model.input)

        model.input = "ha"
        model.switchMode(WriterModel.Mode.Rewrite)
        assertEquals("ami ashbo", model.source)
        assertEquals("ami ashbo", model.input)
        assertEquals("", model.result)
    }
}
