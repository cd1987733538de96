/*
 * Enumerates sensor module group kinds, each paired with a fixed string value.
 */
package fr.welmevio.solemwf.fragments

enum class SensorModuleGroupType constructor(val value: String) {
    WEATHER_STATION("weather-station");
}
