/*
 * Six plain tone constants with no fields or behavior, ordered as declared.
 */
package com.synoza.mytheseus.hub

enum class Tone {
    NEEDS_YOU,
    WORKING,
    ATTENTION,
    PROBLEM,
    DONE,
    QUIET,
}
