/*
 * The red-packet mode state that AppGlobals.hongbaoInfo holds; nothing reads any member of it yet.
 */
package com.obdara.app.modes;

public class HongbaoMode {
}
