/*
 * Mutable user record whose string properties all default to empty, never null.
 */
package com.garmevik.shengkaiclient.model

/**
 * This is a plain class, so equals and toString fall back to identity-based defaults.
 */
class MyUser {
    var SPlatform: String = ""
    var ID: String = ""
    var SId: String = ""
    var CId: String = ""
    var CCat: String = ""
    var SAvatar: String = ""
    var SName: String = ""
    var Mobile: String = ""
    var SRegTime: String = ""
    var CName: String = ""
    var Times: String = ""
    var Duration: String = ""
    var VDuration: String = ""
    var Date: String = ""
    var Remark: String = ""
}
