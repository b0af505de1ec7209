/*
 * One catalog row. seriesId is set only for Xtream series, whose episodes are fetched by it; it is
 * null everywhere else.
 */
package com.velrorix.firetv

data class IptvChannel(
    val id: String,
    val name: String,
    val categoryName: String,
    val streamUrl: String,
    val logo: String,
    val kind: MediaKind,
    val seriesId: String? = null
)
