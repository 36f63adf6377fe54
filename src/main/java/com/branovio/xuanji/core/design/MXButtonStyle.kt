/*
 * Lists three button styles; the constants carry no data or behaviour.
 */
package com.branovio.xuanji.core.design

public enum class MXButtonStyle { CINNABAR, INK, MINERAL }
