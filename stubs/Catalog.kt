// Stand-in for the app's backend, which cannot be had: the catalogue part. It reads the fixed
// content (subjects, keypoints, questions, papers, announcements, config, latest version) from
// stubs/catalog.json; nothing here answers a request by itself.
package com.cyrenix.kaogong.stub

import com.cyrenix.kaogong.data.net.*
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.*

@Serializable
internal class CatVersion(
    val versionCode: Int, val versionName: String, val minVersionCode: Int = 0,
    val downloadUrl: String? = null, val changelog: String? = null,
)

@Serializable
internal class CatKeypoint(val id: Long, val subjectId: Long, val parentId: Long? = null, val name: String)

@Serializable
internal class CatQuestion(
    val id: Long, val subjectId: Long, val type: Int, val stem: String,
    val options: List<String> = emptyList(), val material: Material? = null,
    val difficulty: Int = 3, val source: String? = null,
    val correctAnswer: JsonObject, val solution: String? = null,
    val keypoints: List<Long> = emptyList(), val stats: QStats = QStats(),
)

@Serializable
internal class CatPaper(
    val id: Long, val subjectId: Long, val name: String, val paperType: String,
    val year: Int? = null, val region: String? = null, val durationMinutes: Int,
    val totalScore: Double, val questionIds: List<Long>, val membersOnly: Boolean = false,
)

@Serializable
internal class CatAnnouncement(
    val id: Long, val title: String, val content: String = "",
    val isTop: Boolean = false, val publishedAt: String? = null,
)

@Serializable
internal class Catalog(
    val config: PublicConfig,
    val version: CatVersion,
    val subjects: List<Subject>,
    val keypoints: List<CatKeypoint>,
    val questions: List<CatQuestion>,
    val papers: List<CatPaper>,
    val announcements: List<CatAnnouncement>,
) {
    val question = questions.associateBy { it.id }
    val keypoint = keypoints.associateBy { it.id }
    val subject = subjects.associateBy { it.id }

    /** The node and every node below it. */
    fun subtree(id: Long): Set<Long> =
        setOf(id) + keypoints.filter { it.parentId == id }.flatMap { subtree(it.id) }

    /** Questions under a keypoint (its own and its children's), in catalogue order. */
    fun questionsUnder(id: Long): List<CatQuestion> {
        val ids = subtree(id)
        return questions.filter { q -> q.keypoints.any { it in ids } }
    }

    /** Option labels of a choice list: A/B/C… or √/× for true/false. */
    fun labels(q: CatQuestion, choices: Collection<Int>): String =
        choices.sorted().joinToString("") { if (q.type == 5) (if (it == 0) "√" else "×") else ('A' + it).toString() }

    fun correctChoices(q: CatQuestion): Set<Int> =
        (q.correctAnswer["choices"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.intOrNull }?.toSet() ?: emptySet()

    fun isObjective(q: CatQuestion) = q.type == 1 || q.type == 2 || q.type == 5

    /** The app's Question; [full] = with answer and solution (after submission / in lists). */
    fun toQuestion(q: CatQuestion, full: Boolean, stats: QStats?): Question = Question(
        id = q.id, type = q.type, typeName = TYPE_NAMES[q.type] ?: "主观题", stem = q.stem,
        options = q.options, material = q.material, difficulty = q.difficulty, source = q.source,
        correctAnswer = if (full) q.correctAnswer else null,
        correctLabel = if (full && isObjective(q)) labels(q, correctChoices(q)) else null,
        solution = if (full) q.solution else null,
        keypoints = q.keypoints.mapNotNull { keypoint[it] }.map { IdName(it.id, it.name) },
        stats = stats,
        subjectName = subject[q.subjectId]?.name ?: "",
    )

    companion object {
        val TYPE_NAMES = mapOf(1 to "单选题", 2 to "多选题", 5 to "判断题", 6 to "简答题")

        fun load(file: File): Catalog = appJson.decodeFromString(serializer(), file.readText())
    }
}
