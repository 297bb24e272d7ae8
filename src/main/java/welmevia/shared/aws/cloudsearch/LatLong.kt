/*
 * Coordinate pair that prints as "latitude,longitude", each formatted with the "%#.6f" pattern.
 */
package welmevia.shared.aws.cloudsearch

import welmevia.shared.kotlin.extensions.format

data class LatLong(val latitude: Double, val longitude: Double) {
    override fun toString(): String {
        return StringBuilder().append(latitude.format("%#.6f")).append(',').append(longitude.format("%#.6f")).toString()
    }
}
