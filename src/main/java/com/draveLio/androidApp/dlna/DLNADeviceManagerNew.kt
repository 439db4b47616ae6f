/*
 * Keeps one process-wide UPnP control point that finds renderers able to take a cast and reports
 * them to a single listener on the main thread. startDiscovery installs the listener, posts
 * onStarted, and hands creation and start of the control point to one daemon worker thread. After
 * that, device additions and removals post the filtered list, and a delayed finishRunnable closes
 * the search window. stopDiscovery cancels that timer, drops the listener and stops the control
 * point on the same worker. The selected device is kept separately and survives stopDiscovery.
 */
package com.draveLio.androidApp.dlna

import android.os.Handler
import android.os.Looper
import android.util.Log
import org.cybergarage.upnp.ControlPoint
import org.cybergarage.upnp.Device
import org.cybergarage.upnp.UPnP
import org.cybergarage.upnp.device.DeviceChangeListener
import org.cybergarage.upnp.ssdp.SSDPSearchResponseSocketList
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.StandardSocketOptions
import java.util.concurrent.Executors

/**
 * DLNA 设备管理：用 UPnP 控制点（org.cybergarage.upnp）搜索局域网内可投屏的设备（带 AVTransport 服务的 MediaRenderer），
 * 并记住当前选中的投屏设备。所有回调都在主线程。
 */
class DLNADeviceManagerNew private constructor() {

    /** 设备搜索回调 */
    interface MediaRenderDeviceChangeListener {
        fun onStarted()
        fun onDeviceListChanged(devices: List<Device>)
        fun onFinished()
    }

    companion object {
        private const val TAG = "DLNADeviceManager"
        private const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
        // 一次搜索的时长（M-SEARCH 的 MX 为 3 秒，设备在此之内应答）
        private const val SEARCH_DURATION_MS = 8000L

        @Volatile
        private var instance: DLNADeviceManagerNew? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance is set, and
         * the second check inside synchronized stops two racing threads from creating two
         * managers.
         */
        fun getInstance(): DLNADeviceManagerNew {
            return instance ?: synchronized(this) {
                instance ?: DLNADeviceManagerNew().also { instance = it }
            }
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    // 控制点的启动、搜索、停止都有网络操作，放在后台线程
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "dlna-discovery").apply { isDaemon = true }
    }
    private var controlPoint: ControlPoint? = null
    @Volatile
    private var listener: MediaRenderDeviceChangeListener? = null
    /**
     * Per-search flag cleared by startDiscovery. It tells finishRunnable whether the listener
     * already received any list during this window.
     */
    @Volatile
    private var reportedThisSearch = false
    @Volatile
    private var mCurrentDevice: Device? = null

    private val finishRunnable = Runnable {
        val l = listener ?: return@Runnable
        // 整次搜索没有找到设备时，也给出一次（空）列表
        if (!reportedThisSearch) l.onDeviceListChanged(renderers())
        l.onFinished()
    }

    private val deviceChangeListener = object : DeviceChangeListener {
        override fun deviceAdded(dev: Device) {
            Log.i(TAG, "发现设备: ${dev.friendlyName} (${dev.deviceType})")
            reportDevices()
        }

        override fun deviceRemoved(dev: Device) {
            Log.i(TAG, "设备离线: ${dev.friendlyName}")
            reportDevices()
        }
    }

    /**
     * 开始搜索；再次调用会换成新的回调并重新搜索。
     */
    fun startDiscovery(listener: MediaRenderDeviceChangeListener) {
        // Cancelling the previous search's pending finish first stops an old 8-second timer from
        // ending this new search early.
        mainHandler.removeCallbacks(finishRunnable)
        this.listener = listener
        reportedThisSearch = false
        // The identity check drops this onStarted if a later startDiscovery or stopDiscovery
        // replaced the listener before the post ran.
        mainHandler.post { if (this.listener === listener) listener.onStarted() }
        worker.execute {
            try {
                // controlPoint is written only on the single worker thread. So it is created at
                // most once, and deviceChangeListener is registered once.
                val cp = controlPoint ?: newControlPoint().also { controlPoint = it }
                // 上次搜索已知的设备先显示出来
                if (renderers().isNotEmpty()) reportDevices()
                // start() 会先 stop() 再打开套接字，并发出 M-SEARCH
                if (!cp.start()) Log.e(TAG, "控制点启动失败")
            } catch (e: Exception) {
                Log.e(TAG, "搜索设备失败", e)
            }
        }
        // The window is counted from this call, not from the moment cp.start() returns, so a slow
        // start shortens the time devices have to answer.
        mainHandler.postDelayed(finishRunnable, SEARCH_DURATION_MS)
    }

    /** 停止搜索：不再回调，关闭控制点的套接字（已选中的设备仍可控制） */
    fun stopDiscovery() {
        mainHandler.removeCallbacks(finishRunnable)
        listener = null
        worker.execute {
            try {
                controlPoint?.stop()
            } catch (e: Exception) {
                Log.e(TAG, "停止搜索失败", e)
            }
        }
    }

    fun setCurrentDevice(device: Device?) {
        mCurrentDevice = device
    }

    fun getCurrentDevice(): Device? = mCurrentDevice

    /** 控制点已知设备中可投屏的（有 AVTransport 服务） */
    private fun renderers(): List<Device> {
        val list = controlPoint?.deviceList ?: return emptyList()
        return (0 until list.size).map { list.getDevice(it) }
            .filter { it.getService(AV_TRANSPORT) != null }
    }

    private fun reportDevices() {
        val devices = renderers()
        mainHandler.post {
            val l = listener ?: return@post
            // Set on the main thread only when a listener actually receives a list, so reports
            // posted while no listener is set do not count.
            reportedThisSearch = true
            l.onDeviceListChanged(devices)
        }
    }

    private fun newControlPoint(): ControlPoint {
        val cp = object : ControlPoint() {
            override fun search(target: String?, mx: Int) {
                pinSearchSockets(this)
                super.search(target, mx)
            }
        }
        cp.addDeviceChangeListener(deviceChangeListener)
        return cp
    }

    /**
     * upnp-stack 1.8.0 opens its M-SEARCH sockets on the wildcard address, so the search would leave
     * by the default route only, whatever host interfaces the stack is set to (HostInterface). Each
     * socket is pinned to the interface of the host address it was opened for, with the stack's
     * multicast TTL; on a stack set to loopback the search stays on this machine.
     */
    private fun pinSearchSockets(cp: ControlPoint) {
        try {
            // The socket list is a private field of ControlPoint and is read by reflection. If the
            // field is absent, the catch below handles it, and the search uses the default route.
            val field = ControlPoint::class.java.getDeclaredField("ssdpSearchResponseSocketList")
            field.isAccessible = true
            val sockets = field.get(cp) as SSDPSearchResponseSocketList
            for (i in 0 until sockets.size) {
                val socket = sockets.getSSDPSearchResponseSocket(i)
                // A local address with no matching interface leaves that socket unpinned, and the
                // loop moves on.
                val nif = NetworkInterface.getByInetAddress(InetAddress.getByName(socket.localAddress)) ?: continue
                socket.datagramSocket.setOption(StandardSocketOptions.IP_MULTICAST_IF, nif)
                socket.datagramSocket.setOption(StandardSocketOptions.IP_MULTICAST_TTL, UPnP.getTimeToLive())
            }
        } catch (e: Throwable) {
            // 旧系统没有 DatagramSocket.setOption：按默认路由搜索
            Log.w(TAG, "M-SEARCH 套接字未绑定到网卡", e)
        }
    }
}
