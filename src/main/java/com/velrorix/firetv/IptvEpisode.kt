/*
 * Immutable episode record whose data-class equality compares every field, including streamUrl.
 */
package com.velrorix.firetv

data class IptvEpisode(
    val id: String,
    val title: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val streamUrl: String
)
