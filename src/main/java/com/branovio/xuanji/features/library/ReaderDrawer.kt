package com.branovio.xuanji.features.library

/**
 * Private, so only code in this file can use these values.
 */
private enum class ReaderDrawer { Typography, Chapters }
