/*
 * Immutable record of a name, full path and directory flag, compared by value on all three fields.
 */
package com.selvaza.adbstore

data class UsbEntry(
    val name: String,
    val fullPath: String,
    val isDir: Boolean
)
