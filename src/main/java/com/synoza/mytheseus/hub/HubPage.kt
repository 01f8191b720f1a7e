/*
 * Closed set of five page values with no attached data.
 */
package com.synoza.mytheseus.hub

enum class HubPage { CONNECTION, LIBRARY, CREATE, DETAIL, EDIT }
