/*
 * Identifies which reader drawer is shown: typography or chapters.
 */
package com.branovio.xuanji.features.library

internal enum class ReaderDrawer { Typography, Chapters }
