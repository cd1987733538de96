/*
 * Holds one mutable filter string; as a data class it gets value equality and copy.
 */
package fr.welmevio.solemwf.com.events

data class FilterEvent(var filter: String)
