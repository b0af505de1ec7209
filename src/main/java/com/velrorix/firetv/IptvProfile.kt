/*
 * One saved IPTV source. An M3U profile fills only m3uUrl, an Xtream profile only serverUrl,
 * username and password; the fields a form does not set stay empty.
 */
package com.velrorix.firetv

data class IptvProfile(
    val id: String,
    val name: String,
    val type: IptvSourceType,
    val m3uUrl: String = "",
    val serverUrl: String = "",
    val username: String = "",
    val password: String = ""
)
