/*
 * Enumerates the four edges of a view: Left, Right, Top and Bottom.
 */
package com.valrolio.rtrivr2.adapter.enums;

public enum DragEdge {
    Left,
    Right,
    Top,
    Bottom
}
