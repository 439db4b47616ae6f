/*
 * A one-method callback that receives video info as any nullable value.
 */
package com.draveLio.androidApp.interfaces

interface VideoCallback {
    fun videoInfo (videoInfo:Any?)
}
