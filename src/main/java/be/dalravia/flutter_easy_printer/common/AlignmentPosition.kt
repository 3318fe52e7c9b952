/*
 * Horizontal placement parsed by alignmentFromString, which falls back to Left.
 */
package be.dalravia.flutter_easy_printer.common

enum class AlignmentPosition {
    Left, Center, Right
}
