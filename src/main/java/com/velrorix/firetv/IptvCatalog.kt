/*
 * A loaded catalog, already split into its three sections.
 */
package com.velrorix.firetv

data class IptvCatalog(
    val live: List<IptvChannel>,
    val movies: List<IptvChannel>,
    val series: List<IptvChannel>
)
