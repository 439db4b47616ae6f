/*
 * Holds a format name paired with its list of MIME type strings.
 */
package com.draveLio.androidApp.entity

class VideoFormat(var name: String, var mimeList: List<String>) {

}
