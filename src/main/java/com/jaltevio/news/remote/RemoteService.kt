/*
 * Builds the Retrofit client for the news API and holds the Moshi instance that the Instagram and
 * comments clients reuse. Moshi consults ArticleContentDto's factory before
 * KotlinJsonAdapterFactory because it was added first. create wires the base URL, the caller's
 * OkHttp client, Moshi parsing and RxJava 2 call types into an Endpoints implementation, whose
 * Single and Observable results send their request when subscribed.
 */
package com.jaltevio.news.remote

import com.jaltevio.news.remote.model.ArticleResponseDto
import com.jaltevio.news.remote.model.AuthorBioResponseDto
import com.jaltevio.news.remote.model.ConfigResponseDto
import com.jaltevio.news.remote.model.content.ArticleContentDto
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.Url

/** The news API, reached through Retrofit at the flavor's server URL. */
object RemoteService {

    /** The one Moshi instance the API's answers are read with. */
    val moshi: Moshi = Moshi.Builder()
        .add(ArticleContentDto.ADAPTER_FACTORY).add(KotlinJsonAdapterFactory()).build()

    /**
     * Retrofit requires baseUrl to end in a slash, or the builder throws.
     */
    fun create(baseUrl: String, okHttpClient: OkHttpClient): Endpoints = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(Endpoints::class.java)

    interface Endpoints {
        @GET("config.json")
        fun getConfig(): Single<ConfigResponseDto>

        @GET
        fun getArticle(@Url url: String): Observable<ArticleResponseDto>

        @GET
        fun getAuthorBio(@Url url: String): Observable<AuthorBioResponseDto>

        /** A topic's feed: its articles, in order. */
        @GET
        fun getTopicFeed(@Url url: String): Single<List<ArticleResponseDto>>

        /** The remote flags, by name. */
        @GET("remote_config.json")
        fun getRemoteConfig(): Single<Map<String, Boolean>>
    }
}
