// Stand-in for the listener of iData's scanner SDK, a vendor jar that no registry serves.
package android.os

interface IScanListener {
    fun onScanResults(data: String?, type: Int, decodeTime: Long, keyDownTime: Long, imagePath: String?)
}
