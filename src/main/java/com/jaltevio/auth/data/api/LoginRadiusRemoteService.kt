/*
 * Builds the proxy's Retrofit client for a base URL, with Moshi reading the JSON through Kotlin
 * reflection and RxJava 2 types as results. Every call carries an apikey query, and the three POST
 * calls also add an Authorization header. Calls that return Response<...> hand back any status for
 * the caller to check, while the others fail their stream on an HTTP error status.
 */
package com.jaltevio.auth.data.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import consent.ConsentForms
import dto.TokenResponse
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url

/** The sign-in proxy: the calls that need the service's secret, and its app config. */
object LoginRadiusRemoteService {

    @JvmSuppressWildcards
    interface Endpoints {
        @POST("sso/sott")
        fun generateSott(@Header("Authorization") auth: String, @Body body: Map<String, String>, @Query("apikey") apiKey: String): Observable<SottResponse>

        @POST("sso/token")
        fun refreshToken(@Header("Authorization") auth: String, @Body body: Map<String, String>, @Query("apikey") newsApiKey: String): Single<Response<TokenResponse>>

        @GET
        fun socialProviders(@Url configUrl: String, @Query("apikey") apiKey: String): Single<AppInfo>

        @POST("sso/unlink")
        fun unlinkAccount(@Header("Authorization") auth: String, @Body body: Map<String, String>, @Query("apikey") secret: String): Single<Response<Unit>>

        @GET("sso/consents")
        fun consentForms(@Query("apikey") apiKey: String): Observable<ConsentForms>

        @PUT("sso/consents")
        fun updateConsents(@Query("apikey") apiKey: String, @Query("access_token") accessToken: String, @Body consents: ConsentForms): Observable<Response<Unit>>
    }

    data class SottResponse(val sott: String)
    /**
     * These are read by the Kotlin reflection adapter, so a non-null field missing from the JSON
     * fails the parse instead of being left null.
     */
    data class AppInfo(val socialSchema: SocialSchema)
    data class SocialSchema(val providers: List<Provider>)
    data class Provider(val name: String, val endpoint: String)

    /**
     * Each call builds a new Retrofit and Moshi instance, so keeping the returned Endpoints avoids
     * building them again.
     */
    fun endpoints(baseUrl: String): Endpoints = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(Endpoints::class.java)
}
