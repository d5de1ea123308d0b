/*
 * Builds the client behind PerfectGymApi. It is an OkHttp client that sets the app's User-Agent on
 * each request and passes it through a performance interceptor, wrapped in Retrofit with
 * converters and an RxJava 2 adapter. EmptyAndFileConverters is registered before Gson, so it gets
 * the first chance at each type and hands any other type on by returning null.
 */
package com.talsatro.perfectgym.api

import com.talsatro.perfectgym.config.Config
import com.talsatro.perfectgym.data.EmptyResponse
import com.talsatro.perfectgym.util.gson
import io.reactivex.schedulers.Schedulers
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.lang.reflect.Type

fun createPerfectGymApi(config: Config, userAgent: String, performanceInterceptor: Interceptor): PerfectGymApi {
    // Application interceptors run in the order added, so the performance interceptor already sees
    // the User-Agent; header() replaces any earlier value.
    val client = OkHttpClient.Builder()
            .addInterceptor { it.proceed(it.request().newBuilder().header("User-Agent", userAgent).build()) }
            .addInterceptor(performanceInterceptor)
            .build()
    // Single results are subscribed on the io scheduler, so each request leaves the caller's
    // thread.
    return Retrofit.Builder()
            .baseUrl(config.apiBaseUrl)
            .client(client)
            .addConverterFactory(EmptyAndFileConverters)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()
            .create(PerfectGymApi::class.java)
}

/** EmptyResponse ignores whatever body comes; a File goes out as a JPEG part. */
private object EmptyAndFileConverters : Converter.Factory() {
    private val jpeg = "image/jpeg".toMediaType()

    /**
     * Closing the body without reading it lets the status alone decide success.
     */
    override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? =
            if (type == EmptyResponse::class.java) Converter<ResponseBody, EmptyResponse> { it.close(); EmptyResponse } else null

    override fun requestBodyConverter(type: Type, parameterAnnotations: Array<out Annotation>, methodAnnotations: Array<out Annotation>,
                                      retrofit: Retrofit): Converter<*, RequestBody>? =
            if (type == File::class.java) Converter<File, RequestBody> { it.asRequestBody(jpeg) } else null
}
