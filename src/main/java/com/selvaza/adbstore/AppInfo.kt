/*
 * Holds one store app's id, package, icon, download URL and title.
 */
package com.selvaza.adbstore

data class AppInfo(
    val appid: String,
    val packname: String,
    val appico: String,
    val downurl: String,
    val apptitle: String
)
