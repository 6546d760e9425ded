/*
 * Declares two display modes, LayDown and PullOut, with no further behavior.
 */
package com.valrolio.rtrivr2.adapter.enums;

public enum ShowMode {
    LayDown,
    PullOut
}
