package com.xd.intl.web.api

import com.google.gson.JsonObject
import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * The requests a page makes through the SDK's network stack (httpRequest): any url, the page's
 * headers, its params as query (GET) or as a JSON body (POST).
 */
interface WebApi {
    @GET
    fun get(
        @Url url: String,
        @HeaderMap headers: Map<String, @JvmSuppressWildcards Any>,
        @QueryMap params: Map<String, @JvmSuppressWildcards Any>
    ): Single<JsonObject>

    @POST
    fun post(
        @Url url: String,
        @HeaderMap headers: Map<String, @JvmSuppressWildcards Any>,
        @Body body: RequestBody?
    ): Single<JsonObject>
}
