package dev.nymph.auto.ui

/** The 取位 overlay's two canvas modes. */
enum class PickerMode { POINT, REGION }
