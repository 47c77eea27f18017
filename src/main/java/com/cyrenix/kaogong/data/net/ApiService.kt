/*
 * Declares the app's HTTP API as Retrofit suspend functions, grouped by config, auth, practice,
 * collections, papers and stats, profile and AI. Every call yields an ApiResp envelope whose data
 * field carries the typed payload, or Unit for calls that only report success. Paths have no
 * leading slash, so they resolve relative to the base URL including its path. Query parameters
 * with Kotlin defaults are still sent, because the default fills in the argument before Retrofit
 * sees it.
 */
package com.cyrenix.kaogong.data.net

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    // --- 运营配置 / 版本 ---
    @GET("api/app/public/config")
    suspend fun publicConfig(): ApiResp<PublicConfig>

    /**
     * The client's versionCode goes in the query string, and the server decides which VersionInfo
     * comes back.
     */
    @GET("api/app/public/version")
    suspend fun version(@Query("versionCode") versionCode: Int): ApiResp<VersionInfo>

    @GET("api/app/public/announcements/{id}")
    suspend fun announcement(@Path("id") id: Long): ApiResp<Announcement>

    // --- 鉴权 ---
    @POST("api/app/auth/register")
    suspend fun register(@Body body: RegisterReq): ApiResp<TokenResp>

    @POST("api/app/auth/login")
    suspend fun login(@Body body: LoginReq): ApiResp<TokenResp>

    @POST("api/app/auth/refresh")
    suspend fun refresh(@Body body: RefreshReq): ApiResp<TokenResp>

    /**
     * Logout takes a plain string map rather than a typed request, so the caller sets the key
     * names.
     */
    @POST("api/app/auth/logout")
    suspend fun logout(@Body body: Map<String, String>): ApiResp<Unit>

    // --- 首页 / 知识点 ---
    @GET("api/app/subjects")
    suspend fun subjects(): ApiResp<List<Subject>>

    @GET("api/app/home")
    suspend fun home(@Query("subjectId") subjectId: Long): ApiResp<HomeData>

    @GET("api/app/subjects/{id}/keypoints")
    suspend fun keypoints(@Path("id") subjectId: Long): ApiResp<List<KeypointNode>>

    // --- 做题 ---
    @POST("api/app/exercises")
    suspend fun createExercise(
        @Body body: CreateExerciseReq,
        @Header("Idempotency-Key") idemKey: String,
    ): ApiResp<CreateExerciseResp>

    /**
     * Reads back an exercise by id; the create call above is the only one here that sends an
     * Idempotency-Key header.
     */
    @GET("api/app/exercises/{id}")
    suspend fun exercise(@Path("id") id: Long): ApiResp<ExerciseDetail>

    /**
     * Saving uses PUT with the same SaveAnswersReq body that submit posts, but returns no payload.
     */
    @PUT("api/app/exercises/{id}/answers")
    suspend fun saveAnswers(@Path("id") id: Long, @Body body: SaveAnswersReq): ApiResp<Unit>

    /**
     * Submitting returns the Report directly, the same type the report endpoint serves later.
     */
    @POST("api/app/exercises/{id}/submit")
    suspend fun submit(@Path("id") id: Long, @Body body: SaveAnswersReq): ApiResp<Report>

    @GET("api/app/exercises/{id}/report")
    suspend fun report(@Path("id") id: Long): ApiResp<Report>

    @GET("api/app/exercises/{id}/solutions")
    suspend fun solutions(
        @Path("id") id: Long,
        @Query("onlyWrong") onlyWrong: Boolean = false,
    ): ApiResp<List<SolutionItem>>

    // --- 收藏 / 错题 / 笔记 ---
    @GET("api/app/favorites")
    suspend fun favorites(
        @Query("subjectId") subjectId: Long,
        @Query("page") page: Int = 1, @Query("size") size: Int = 50,
    ): ApiResp<List<QuestionListItem>>

    /**
     * Without arguments this requests page 1 with 50 items, like favorites and papers.
     */
    @GET("api/app/wrong-questions")
    suspend fun wrongQuestions(
        @Query("subjectId") subjectId: Long,
        @Query("page") page: Int = 1, @Query("size") size: Int = 50,
    ): ApiResp<List<QuestionListItem>>

    /**
     * Favoriting is a PUT on the question id, and unfavorite is a DELETE on the same path.
     */
    @PUT("api/app/favorites/{qid}")
    suspend fun favorite(@Path("qid") questionId: Long): ApiResp<Unit>

    @DELETE("api/app/favorites/{qid}")
    suspend fun unfavorite(@Path("qid") questionId: Long): ApiResp<Unit>

    @DELETE("api/app/wrong-questions/{qid}")
    suspend fun removeWrong(@Path("qid") questionId: Long): ApiResp<Unit>

    @PUT("api/app/notes/{qid}")
    suspend fun saveNote(@Path("qid") questionId: Long, @Body body: NoteReq): ApiResp<Unit>

    @DELETE("api/app/notes/{qid}")
    suspend fun deleteNote(@Path("qid") questionId: Long): ApiResp<Unit>

    // --- 模拟卷 / 历史 / 统计 ---
    @GET("api/app/papers")
    suspend fun papers(
        @Query("subjectId") subjectId: Long, @Query("type") type: String,
        @Query("page") page: Int = 1, @Query("size") size: Int = 50,
    ): ApiResp<List<PaperItem>>

    /**
     * History is a GET on the same path that createExercise POSTs to, with a smaller default page
     * size of 30.
     */
    @GET("api/app/exercises")
    suspend fun history(@Query("page") page: Int = 1, @Query("size") size: Int = 30): ApiResp<List<HistoryItem>>

    @DELETE("api/app/exercises/{id}")
    suspend fun deleteExercise(@Path("id") id: Long): ApiResp<Unit>

    @GET("api/app/stats/daily")
    suspend fun daily(@Query("days") days: Int = 30): ApiResp<List<DayStat>>

    @POST("api/app/questions/{qid}/feedback")
    suspend fun feedback(@Path("qid") questionId: Long, @Body body: FeedbackReq): ApiResp<Unit>

    // --- 我 ---
    @GET("api/app/me")
    suspend fun me(): ApiResp<Profile>

    /**
     * Uses PATCH rather than PUT, on the same me path the profile is read from.
     */
    @PATCH("api/app/me")
    suspend fun updateProfile(@Body body: UpdateProfileReq): ApiResp<Unit>

    @POST("api/app/me/password")
    suspend fun changePassword(@Body body: ChangePasswordReq): ApiResp<Unit>

    // --- AI ---
    @GET("api/app/ai/quota")
    suspend fun aiQuota(): ApiResp<AiQuota>

    @POST("api/app/ai/question")
    suspend fun aiQuestion(@Body body: AiQuestionReq): ApiResp<AiStartResp>

    @POST("api/app/ai/study-advice")
    suspend fun aiAdvice(@Body body: AiAdviceReq): ApiResp<AiStartResp>

    @GET("api/app/ai/conversations")
    suspend fun aiConversations(@Query("page") page: Int = 1, @Query("size") size: Int = 50): ApiResp<List<AiConversation>>

    @GET("api/app/ai/conversations/{id}/messages")
    suspend fun aiMessages(@Path("id") id: Long): ApiResp<List<AiMsg>>

    /**
     * A follow-up posts to the conversation's messages and returns one AiMsg, while the GET on
     * that path lists them all.
     */
    @POST("api/app/ai/conversations/{id}/messages")
    suspend fun aiFollow(@Path("id") id: Long, @Body body: AiFollowReq): ApiResp<AiMsg>

    /**
     * Rating takes a message id, not a conversation id.
     */
    @POST("api/app/ai/messages/{id}/rating")
    suspend fun aiRate(@Path("id") id: Long, @Body body: AiRateReq): ApiResp<Unit>
}
