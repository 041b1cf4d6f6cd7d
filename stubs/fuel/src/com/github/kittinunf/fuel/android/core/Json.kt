/*
 * Stand-in for the Fuel 1.x name com.github.kittinunf.fuel.android.core.Json, which the app's code
 * imports but the served Fuel 2.3.1 no longer has: it is the served fuel-json FuelJson
 * (`content` is the raw body text).
 */
package com.github.kittinunf.fuel.android.core

import com.github.kittinunf.fuel.json.FuelJson

typealias Json = FuelJson
