/*
 * The catalog section a row belongs to.
 */
package com.velrorix.firetv

enum class MediaKind {
    LIVE,
    MOVIE,
    SERIES
}
