/*
 * Three named tracking distances, each carrying a fixed Double value.
 */
package jp.co.telvezo.aicfm.util

enum class TrackingMinDistance(val value: Double) {
    SHORT(0.005),
    MIDDLE(0.001),
    LONG(0.0005)
}
