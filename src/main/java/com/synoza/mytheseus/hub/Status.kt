package com.synoza.mytheseus.hub

/** Install status of an app in the library. */
internal enum class Status { UPDATE, INSTALLED, NOT_INSTALLED }
