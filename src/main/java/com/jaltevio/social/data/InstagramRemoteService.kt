/*
 * Builds the Retrofit client for Instagram's embed lookup; getEmbed only forwards to the endpoint,
 * and answers are parsed with the news API's shared Moshi instance.
 */
package com.jaltevio.social.data

import io.reactivex.Single
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** Instagram's embed endpoint, reached through Retrofit at the flavor's Instagram URL. */
object InstagramRemoteService {

    /**
     * As with the news API, baseUrl must end in a slash for Retrofit to build.
     */
    fun create(baseUrl: String, okHttpClient: OkHttpClient): Endpoints = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create(com.jaltevio.news.remote.RemoteService.moshi))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(Endpoints::class.java)

    /** The embed of one Instagram post; [accessToken] is "<app id>|<client token>". */
    fun getEmbed(endpoints: Endpoints, instagramId: String, accessToken: String): Single<InstagramEmbedResponse> =
        endpoints.getEmbed(instagramId, accessToken)

    interface Endpoints {
        // The id fills the path segment, URL-encoded by Retrofit, and the token travels as the
        // access_token query parameter.
        @GET("instagram_oembed/{id}")
        fun getEmbed(@Path("id") instagramId: String, @Query("access_token") accessToken: String): Single<InstagramEmbedResponse>
    }
}

/**
 * html is null when the answer lacks it.
 */
data class InstagramEmbedResponse(val html: String? = null)
