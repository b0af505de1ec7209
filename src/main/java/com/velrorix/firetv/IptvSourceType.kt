/*
 * How a profile reaches its catalog; stored by name in the profile list.
 */
package com.velrorix.firetv

enum class IptvSourceType {
    M3U_URL,
    XTREAM
}
