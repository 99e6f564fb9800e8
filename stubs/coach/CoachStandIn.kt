/*
 * Stand-in for the coach service (BuildConfig.ANDROID_COACH_URL, or a development address set in
 * Settings) and for the model download server (BuildConfig.ANDROID_MODEL_URL); see README.
 * A small HTTP server on 127.0.0.1 that computes every reply from its request: health, quota
 * (counted per X-TT-Install), analyze, practice-script, speech (spoken by Debian's flite), and
 * redeem, which always refuses: beta access is an activation check. Model files are served from
 * [models], with Range requests answered 206 and their Content-Range.
 */
package com.mitenor.talkthrough

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Computes each reply from the request alone, apart from per-install use counters held in memory
 * for the life of the process and keyed by the X-TT-Install header, or "unknown" when it is
 * absent. start marks itself started before binding, so a failed bind is not retried in the same
 * process. coach checks in order: method, redeem, unknown endpoint, then allowance. The allowance
 * is counted before the body is decoded, so a request whose body fails to decode still uses one,
 * and reply turns that failure into a 400. model honours only an open-ended "bytes=N-" range; a
 * start at or past the file size gets a plain 200 with the whole file.
 */
object CoachStandIn {
    const val PORT = 18765
    const val COACH = "http://127.0.0.1:$PORT/coach/android"

    /** The folder whose files are served under the model URL. */
    val models = File(System.getProperty("java.io.tmpdir"), "talkthrough-models").apply { mkdirs() }

    private val allowances = intArrayOf(20, 50, 100, 10) // detailed, quick, speech, script
    private val used = ConcurrentHashMap<String, IntArray>()
    private var started = false

    /** Starts the server once; where another copy already listens on the port, that one serves. */
    @Synchronized
    fun start() {
        if (started) return
        started = true
        val server = try {
            HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0)
        } catch (_: BindException) {
            return
        }
        server.createContext("/coach/android/") { reply(it) { coach(it) } }
        server.createContext("/models/android/speech/v1/") { reply(it) { model(it) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    private fun reply(exchange: HttpExchange, handle: () -> Unit) {
        try {
            handle()
        } catch (error: Exception) {
            send(exchange, 400, """{"error":{"message_zh":"请求无法处理：${error.message?.replace("\"", "'")}"}}""")
        } finally {
            exchange.close()
        }
    }

    private fun send(exchange: HttpExchange, code: Int, body: String, type: String = "application/json; charset=utf-8") =
        send(exchange, code, body.encodeToByteArray(), type)

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun quota(install: String): Quota {
        val count = used.getOrPut(install) { IntArray(4) }
        return Quota(
            tier = "beta",
            detailedAllowance = allowances[0], detailedLeft = allowances[0] - count[0],
            quickAllowance = allowances[1], quickLeft = allowances[1] - count[1],
            speechAllowance = allowances[2], speechLeft = allowances[2] - count[2],
            scriptAllowance = allowances[3], scriptLeft = allowances[3] - count[3],
            counted = true,
        )
    }

    /** Counts one use of [kind]; false when none is left. */
    private fun use(install: String, kind: Int): Boolean {
        val count = used.getOrPut(install) { IntArray(4) }
        synchronized(count) {
            if (count[kind] >= allowances[kind]) return false
            count[kind]++
            return true
        }
    }

    private fun coach(exchange: HttpExchange) {
        val install = exchange.requestHeaders.getFirst("X-TT-Install") ?: "unknown"
        val body = exchange.requestBody.readBytes().decodeToString()
        val kind = mapOf("analyze" to 0, "practice-script" to 3, "speech" to 2)
        val name = exchange.requestURI.path.substringAfterLast('/')
        if (name == "health" && exchange.requestMethod == "GET") return send(exchange, 200, """{"ok":true}""")
        if (exchange.requestMethod != "POST") return send(exchange, 405, """{"error":{"message_zh":"请求方法不对。"}}""")
        if (name == "redeem") return send(exchange, 403, """{"error":{"message_zh":"邀请码无效：在线分析需要有效的内测邀请码。"}}""")
        if (name !in kind.keys + "quota") return send(exchange, 404, """{"error":{"message_zh":"没有这个接口。"}}""")
        if (name in kind && !use(install, kind.getValue(name))) {
            return send(exchange, 429, """{"error":{"message_zh":"本期的使用次数已用完。"}}""")
        }
        when (name) {
            "quota" -> send(exchange, 200, """{"quota":${JsonCodec.encodeToString(Quota.serializer(), quota(install))}}""")
            "analyze" -> {
                val request = JsonCodec.decodeFromString(CoachRequest.serializer(), body)
                val reply = AnalysisReply(analyze(request), UUID.randomUUID().toString(), "detailed", quota(install))
                send(exchange, 200, JsonCodec.encodeToString(AnalysisReply.serializer(), reply))
            }
            "practice-script" -> {
                val request = JsonCodec.decodeFromString(CoachRequest.serializer(), body)
                val reply = ScriptReply(script(request), quota(install))
                send(exchange, 200, JsonCodec.encodeToString(ScriptReply.serializer(), reply))
            }
            "speech" -> {
                val request = JsonCodec.parseToJsonElement(body).jsonObject
                val text = request.getValue("text").jsonPrimitive.content
                val voice = if (request["voice"]?.jsonPrimitive?.content == "male") "rms" else "slt"
                val wav = File.createTempFile("speech-", ".wav")
                try {
                    ProcessBuilder("flite", "-voice", voice, "-t", text, "-o", wav.path).start().waitFor()
                    send(exchange, 200, wav.readBytes(), "audio/wav")
                } finally {
                    wav.delete()
                }
            }
        }
    }

    private fun model(exchange: HttpExchange) {
        val file = File(models, exchange.requestURI.path.substringAfterLast('/'))
        if (!file.isFile) return send(exchange, 404, "no such model file", "text/plain")
        val size = file.length()
        val from = Regex("bytes=(\\d+)-").find(exchange.requestHeaders.getFirst("Range").orEmpty())
            ?.groupValues?.get(1)?.toLong()?.takeIf { it < size }
        exchange.responseHeaders.add("Content-Type", "application/octet-stream")
        if (from != null) exchange.responseHeaders.add("Content-Range", "bytes $from-${size - 1}/$size")
        exchange.sendResponseHeaders(if (from != null) 206 else 200, size - (from ?: 0))
        file.inputStream().use { input ->
            input.skip(from ?: 0)
            input.copyTo(exchange.responseBody)
        }
    }

    private val hesitations = setOf("um", "uh", "hmm", "er", "ah", "erm", "umm")
    private val stopWords = setOf(
        "about", "after", "again", "because", "before", "being", "could", "every", "first", "their",
        "there", "these", "those", "through", "today", "where", "which", "while", "would", "really",
        "basically", "actually", "think", "thing", "things", "going",
    )

    private fun bare(word: String) = word.lowercase().trim('.', ',', '?', '!', ';', ':', '"')

    /** The text without hesitations and immediate repeats, as one sentence. */
    private fun clean(text: String): String {
        val kept = mutableListOf<String>()
        for (word in text.split(Regex("\\s+")).filter(String::isNotBlank)) {
            if (bare(word) in hesitations || bare(word) == kept.lastOrNull()?.let(::bare)) continue
            kept += word.trimEnd(',')
        }
        val sentence = kept.joinToString(" ").replaceFirstChar(Char::uppercaseChar)
        return if (sentence.isEmpty() || sentence.last() in ".?!") sentence else "$sentence."
    }

    private fun contentWords(text: String) =
        text.split(Regex("\\s+")).map(::bare).filter { it.length >= 5 && it !in stopWords && it.all(Char::isLetter) }

    private fun analyze(request: CoachRequest): CoachAnalysis {
        val segments = request.segments.filter { it.text.isNotBlank() }
        val all = segments.joinToString(" ") { it.text }
        val wordCount = all.split(Regex("\\s+")).count { bare(it).isNotEmpty() && bare(it) !in hesitations }
        val rewrites = segments.mapNotNull { segment ->
            val words = segment.text.split(Regex("\\s+")).map(::bare)
            val halting = words.any { it in hesitations } || words.zipWithNext().any { (a, b) -> a.isNotEmpty() && a == b }
            if (!halting) return@mapNotNull null
            Rewrite(segment.id, segment.text, clean(segment.text), "fluency", "去掉填充词和重复，让这句更干脆。")
        }
        val topics = contentWords(all).groupingBy { it }.eachCount().entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenByDescending { it.key.length }.thenBy { it.key }).map { it.key }.take(2)
        val questions = topics.map { "Could you tell us more about the $it?" }
            .ifEmpty { listOf("What is the one point you want us to remember?") }
        val measures = request.measures
        val pace = measures.wordsPerMinute?.let { wpm ->
            "语速约 ${wpm.toInt()} 词/分钟，" + when {
                wpm > 160 -> "偏快，关键处可以放慢。"
                wpm < 100 -> "偏慢，可以更连贯一些。"
                else -> "适中。"
            }
        } ?: "录音太短，无法估计语速。"
        val pauses = "停顿 ${measures.pauseCount} 次" +
            (measures.longestPauseSeconds?.let { "，最长 ${"%.1f".format(it)} 秒" } ?: "") + "，填充词 ${measures.hesitation} 个。"
        val card = request.scenario.card?.let { card ->
            val asked = contentWords(request.scenario.question.orEmpty()).toSet()
            val first = contentWords(segments.firstOrNull()?.text.orEmpty()).toSet()
            val onQuestion = asked.isEmpty() || contentWords(all).any { it in asked }
            CardReview(
                answerFirst = asked.isEmpty() || first.any { it in asked },
                onQuestion = onQuestion,
                fitsType = card.type,
                explanationZh = if (onQuestion) "回答扣住了问题。先给结论，再补细节。" else "回答离题了，先直接回应问题。",
                rewriteEn = segments.firstOrNull()?.let { clean(it.text) },
                rescueEn = "Let me answer that directly: " + (request.scenario.question ?: "my main point is this."),
            )
        }
        return CoachAnalysis(
            structure = Structure(
                verdict = if (segments.size >= 3) "clear" else "thin",
                explanationZh = "共 ${segments.size} 段、$wordCount 个词。" +
                    if (segments.size >= 3) "开头、展开和结尾都在。" else "内容偏少，可以补上背景、要点和结论。",
                exampleEn = segments.firstOrNull()?.let { clean(it.text) },
            ),
            rewrites = rewrites,
            questions = questions,
            deliveryNoteZh = "$pace$pauses",
            title = all.split(Regex("\\s+")).filter { bare(it) !in hesitations }.take(6).joinToString(" "),
            suggestedTerms = segments.flatMap { it.unsureWords }.distinctBy(String::lowercase),
            cardReview = card,
        )
    }

    private fun script(request: CoachRequest): PracticeScript {
        val sentences = request.segments.map { clean(it.text) }.filter { it.any(Char::isLetter) }.mapIndexed { index, text ->
            // the key phrase: the longest run of content words, at most three, as a code-point range
            val words = Regex("\\S+").findAll(text).toList()
            var best: IntRange? = null
            var i = 0
            while (i < words.size) {
                var j = i
                while (j < words.size && j - i < 3 && contentWords(words[j].value).isNotEmpty()) j++
                if (j > i && (best == null || j - i > best.count())) best = i until j
                i = maxOf(j, i + 1)
            }
            val phrases = best?.let { range ->
                val from = words[range.first].range.first
                val to = words[range.last].range.last + 1 - (if (words[range.last].value.last() in ".,?!") 1 else 0)
                listOf(KeyPhrase(text.substring(from, to), text.codePointCount(0, from), text.codePointCount(0, to)))
            }.orEmpty()
            ScriptSentence(index + 1, text, phrases)
        }
        return PracticeScript(sentences, sentences.sumOf { s -> s.text.split(Regex("\\s+")).count { it.isNotBlank() } })
    }
}
