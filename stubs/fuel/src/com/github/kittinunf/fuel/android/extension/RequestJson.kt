/*
 * Stand-in for the Fuel 1.x extension com.github.kittinunf.fuel.android.extension.responseJson,
 * which the app's code imports but the served Fuel 2.3.1 no longer has: it hands on to the served
 * fuel-json responseJson. With fuel-android on the classpath, the handler runs on the Android main
 * thread (Fuel's callback executor).
 */
package com.github.kittinunf.fuel.android.extension

import com.github.kittinunf.fuel.android.core.Json
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.github.kittinunf.fuel.json.responseJson as fuelJsonResponseJson
import com.github.kittinunf.result.Result

fun Request.responseJson(handler: (Request, Response, Result<Json, FuelError>) -> Unit): CancellableRequest =
    fuelJsonResponseJson(handler)
