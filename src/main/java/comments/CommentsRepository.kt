package comments

import com.jaltevio.domain.model.ArticleUi
import com.jaltevio.news.remote.RemoteService
import commentdata.CommentCount
import commentdata.SiteInfo
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The comments service at [baseUrl]: the comments site of a web host (`comments/sites/<host>`,
 * {"siteName": ...}) and a site's comment counts (`comments/counts/<siteName>`, [{"key", "count"}]).
 */
class CommentsRepository(baseUrl: String, okHttpClient: OkHttpClient) {
    private val service = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create(RemoteService.moshi))
        .build()
        .create(Service::class.java)

    /** The comments site of [host]; null when the service knows none or can't be reached. */
    suspend fun getSiteInfo(host: String): SiteInfo? =
        runCatching { service.site("comments/sites/$host") }.getOrNull()

    /** The counts of the [articles] (keyed as the site keeps them) on the page at [url]; throws when the service fails. */
    suspend fun getCommentCounts(siteInfo: SiteInfo, articles: Map<String, ArticleUi>, url: String): List<CommentCount> =
        service.counts("comments/counts/${siteInfo.siteName}", articles.keys.joinToString(","), url)

    private interface Service {
        @GET
        suspend fun site(@Url url: String): SiteInfo

        @GET
        suspend fun counts(@Url url: String, @Query("keys") keys: String, @Query("url") pageUrl: String): List<CommentCount>
    }
}
