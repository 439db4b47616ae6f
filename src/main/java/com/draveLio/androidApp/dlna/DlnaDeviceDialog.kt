/*
 * A dialog that searches for DLNA media renderers, lists them, casts a video URL to the one the
 * user taps, and then pauses, resumes or stops it. Discovery callbacks fill the device adapter,
 * and a tap stores the chosen device in the DLNADeviceManagerNew singleton. Every control method
 * reads the current device back from that singleton rather than keeping its own copy. The
 * controller's PlayerMonitor callbacks then update the play button text and the title. The
 * controller and the views must exist before the search starts, because the search callbacks write
 * to those views.
 */
package com.draveLio.androidApp.dlna

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.haotsang.dlna_lib.control.IController
import com.haotsang.dlna_lib.control.MultiPointController
import com.draveLio.androidApp.R
import com.draveLio.androidApp.VideoPageRenderer
import org.cybergarage.upnp.Device

/**
 * Acts as its own discovery listener, so startSearch passes this and the onStarted,
 * onDeviceListChanged and onFinished overrides below receive the results.
 */
class DlnaDeviceDialog(context: Context,  private val videoUrl: String = DEFAULT_TEST_URL, private val videoPageRenderer: VideoPageRenderer) : Dialog(context),
    DLNADeviceManagerNew.MediaRenderDeviceChangeListener {
    private lateinit var mTitleView: TextView
    private lateinit var mBtnStop: Button
    private lateinit var mBtnSearch: Button
    private lateinit var mBtnPlay: Button
    private lateinit var mBtnClose: Button
    private lateinit var mTvTip: TextView
    private lateinit var mRvContent: RecyclerView
    private lateinit var mAdapter: DeviceAdapter
    /**
     * Set true only by onStarted, and cleared by onFinished and stopSearch, so it blocks a second
     * search only after the manager has confirmed that one began.
     */
    private var mIsStartSearch: Boolean = false
    /**
     * Last progress reported by the renderer, in seconds, which resumePlay uses as its resume
     * point.
     */
    private var mCurrentTimeSeconds:Int = 0
    /**
     * The device last sent a play command, compared in playVideo to spot a repeat request for the
     * same renderer.
     */
    private var mCastDevice: Device? = null
    private lateinit var mController: MultiPointController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_dlna_device)
        mTitleView = findViewById(R.id.dlna_dialog_title)
        window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setBackgroundDrawableResource(android.R.color.transparent)
        }

        // The controller, the views and the list are built before startSearch, since the discovery
        // callbacks write to mTvTip, mRvContent and mAdapter.
        initController()
        initViews()
        initRecyclerView()
        // Refreshes the title half a second after creation, so that a cast still running on the
        // current device is reflected once its transport state has been queried.
        Handler((Looper.getMainLooper())).postDelayed({
            updateTitleWithPlayingState()
        }, 500);
        startSearch()
    }

    companion object {
        // 可添加测试默认视频 URL
        const val DEFAULT_TEST_URL = "https://vd3.bdstatic.com/mda-rfk1j5869icp1642/hd/cae_h264/1750477116458554205/mda-rfk1j5869icp1642.mp4?auth_key=YOUR_AUTH_KEY&bcevod_channel=searchbox_feed&pd=1&cr=1&cd=0&pt=4&logid=0396780571&vid=5111159672113108964&abtest=all"
    }

    /** 初始化 DLNA 控制器 */
    private fun initController() {
        // 初始化DLNA播放控制器
        mController = MultiPointController()
        // These callbacks keep the play button label in step with the renderer, so togglePlay can
        // rely on isPlaying and isPaused.
        mController.setPlayMonitor(object : IController.PlayerMonitor {
            override fun onPreparing() {
                showToast("开始投屏,请等待...")
            }

            override fun onPlay() {
                showToast("投屏成功，开始播放")
                mBtnPlay.text = "点击暂停"
                updateTitleWithPlayingState()
            }

            override fun onPause() {
                showToast("已暂停投屏")
                updateTitleWithPlayingState()
                mBtnPlay.text = "点击播放"
            }

            override fun onStop() {
                showToast("已停止投屏")
                updateTitleWithPlayingState()
                mBtnPlay.text = "点击播放"
            }

            override fun onError() {
                showToast("投屏智能优化中...")
            }

            override fun onProgressUpdated(currentTime: Int) {
                // Kept so that resuming after a pause continues from the renderer's own position.
                mCurrentTimeSeconds = currentTime
            }

            override fun onSeekComplete() {

            }

            override fun onMuteStatusChanged(currentMuteStatus: Boolean) {
            }

            override fun onPlayItemChanged() {
            }

            fun onTransportStateChanged(currentState: Int) {
            }

            override fun onComplete() {
                showToast("播放完成")
                mBtnPlay.text = "播放"
            }

            override fun onGetMediaDuration(totalTime: Int) {}

            override fun onVolumeChanged(currentVolume: Int) {
            }

            override fun onGetMaxVolume(maxVolume: Int) {
            }
        })
    }

    /** 初始化按钮事件 */
    private fun initViews() {
        mBtnSearch = findViewById(R.id.btn_search_dlna)
        mBtnSearch.setOnClickListener { startSearch() }

        mBtnPlay = findViewById(R.id.btn_play_dlna)
        mBtnPlay.setOnClickListener { togglePlay() }


        mBtnStop = findViewById(R.id.btn_stop_dlna)
        mBtnStop.setOnClickListener { stop() }

        mBtnClose = findViewById(R.id.btn_close_dlna)
        mBtnClose.setOnClickListener {
            dismiss()
        }

        mTvTip = findViewById(R.id.tv_tip_dlna)
    }

    /** 初始化设备 RecyclerView */
    private fun initRecyclerView() {
        mRvContent = findViewById(R.id.rv_content_dlna)
        mRvContent.layoutManager = LinearLayoutManager(context)
        mAdapter = DeviceAdapter()
        mRvContent.adapter = mAdapter
        // The clicked row becomes the current device in the shared manager, is highlighted, and
        // casting starts at once without a separate play tap.
        mRvContent.setOnItemClickListener { _, position ->
            if (position == RecyclerView.NO_POSITION) return@setOnItemClickListener
            val device = mAdapter.getDevice(position)

            DLNADeviceManagerNew.getInstance().setCurrentDevice(device)
            mAdapter.setSelection(position)
            mTvTip.text = "已选择设备: ${device.getFriendlyName()}"
            playVideo(videoUrl)
        }
    }

    /** 刷新标题状态 */
    private fun updateTitleWithPlayingState() {
        val currentDevice = DLNADeviceManagerNew.getInstance().getCurrentDevice()
        if (currentDevice != null) {
            // The transport state is queried first so that isPlaying and isPaused below reflect
            // this device; if it is neither, the title is left as it was.
            mController.getTransportState(currentDevice)
            mCastDevice = currentDevice
            if (mController.isPlaying()) {
                mTitleView.text = "正在(" + currentDevice.getFriendlyName() + ") 上播放"
            } else if (mController.isPaused()) {
                mTitleView.text = "(" + currentDevice.getFriendlyName() + ") 上的投屏已暂停"
            }
        }
    }

    /** 播放/暂停切换 */
    private fun togglePlay() {
        // Three cases: playing leads to pause, paused resumes from the last reported second, and
        // anything else, such as stopped or never started, starts a fresh cast.
        if (mController.isPlaying()) {
            mBtnPlay.text = "暂停中.."
            pause()
        } else if (mController.isPaused()) {
            mBtnPlay.text = "播放中.."
            resumePlay(mCurrentTimeSeconds)
        } else {
            mBtnPlay.text = "播放中.."
            playVideo(videoUrl)
        }
    }

    /** 播放指定视频 */
    private fun playVideo(uri: String) {
        // The guards run in order, empty URL, then a repeat on the same playing renderer, then no
        // device selected, so each returns with its own toast.
        if (uri.isEmpty()) {
            showToast("视频链接为空")
            return
        }

        // A second play request while the same renderer already plays is refused so the stream is not
        // restarted.
        if (mController.isPlaying() && mCastDevice == DLNADeviceManagerNew.getInstance().getCurrentDevice()) {
            showToast("已投屏")
            return
        }

        if (DLNADeviceManagerNew.getInstance().getCurrentDevice() == null) {
            showToast("请先选择设备")
            return
        }

        val device = DLNADeviceManagerNew.getInstance().getCurrentDevice() ?: return

        // The local player is paused and its position, in milliseconds, is carried over, so 93500
        // ms becomes a seek to second 93 on the renderer after play is issued.
        val position = videoPageRenderer.getPositionAndPause()
        mController.play(device, uri)
        mCastDevice = device
        mController.seek(device, (position / 1000).toInt())
    }

    /** 恢复播放 */
    private fun resumePlay(currentTime: Int) {
        val device = DLNADeviceManagerNew.getInstance().getCurrentDevice() ?: return
        // currentTime is mCurrentTimeSeconds, taken from the controller's progress callback.
        mController.resume(device, currentTime)
    }

    /** 暂停播放 */
    private fun pause() {
        if (DLNADeviceManagerNew.getInstance().getCurrentDevice() == null) {
            showToast("请先选中设备，并点击开始投屏")
            return
        }
        // A paused renderer is not sent a second pause command.
        if (mController.isPaused()) {
            return
        }

        val device = DLNADeviceManagerNew.getInstance().getCurrentDevice() ?: return
        mController.pause(device)
    }

    /**
     * isFinished only suppresses the toast when no device is selected, which lets callers stop
     * quietly.
     */
    private fun stop(isFinished: Boolean = false) {
        if (DLNADeviceManagerNew.getInstance().getCurrentDevice() == null) {
            if (!isFinished) {
                showToast("请先选中设备")
            }
            return
        }

        val device = DLNADeviceManagerNew.getInstance().getCurrentDevice()?: return
        // The highlight and the shared current device are both cleared, so later play or pause
        // calls ask the user to choose a device again.
        mAdapter.setSelection(-1)
        mController.stop(device)
        DLNADeviceManagerNew.getInstance().setCurrentDevice(null)
        mTvTip.text = "已停止投屏"
    }

    /** 开始设备搜索 */
    private fun startSearch() {
        // The guard depends on onStarted having already set the flag; taps made before that
        // callback arrives are not blocked.
        if (mIsStartSearch) {
            showToast("搜索中...，请勿重复点击")
            return
        }
        DLNADeviceManagerNew.getInstance().startDiscovery(this)
    }

    /** 停止设备搜索 */
    private fun stopSearch() {
        DLNADeviceManagerNew.getInstance().stopDiscovery()
        mIsStartSearch = false
    }

    override fun dismiss() {
        // Discovery is stopped before the window closes, so the manager does not keep reporting to
        // a dismissed dialog.
        stopSearch()
        super.dismiss()
    }

    private fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    // DLNA 回调
    override fun onStarted() {
        mIsStartSearch = true
        mTvTip.visibility = View.VISIBLE
        mTvTip.text = "搜索中..."
    }

    override fun onDeviceListChanged(devices: List<Device>) {
        // post runs the update on the RecyclerView's UI thread, whichever thread delivers the
        // list.
        mRvContent.post {
            mAdapter.setList(devices)
            // The count reads from the new list, and an empty list switches the tip to its
            // not-found text.
            if (devices.isNotEmpty()) mTvTip.text = "持续搜索中，已找到 ${devices.size} 个设备！"
            else mTvTip.text = "未找到设备"
        }
    }

    override fun onFinished() {
        mTvTip.text = "搜索完成，点击设备投屏"
        mIsStartSearch = false
    }

    /**
     * Shows one row per device using the platform's single-line item layout, with the selected row
     * painted blue.
     */
    class DeviceAdapter : RecyclerView.Adapter<DeviceAdapter.Holder>() {
        private var mDeviceList: List<Device> = mutableListOf()
        /**
         * -1 means no row is selected; stop resets it to that value.
         */
        private var selection: Int = -1

        fun setList(list: List<Device>) {
            mDeviceList = list
            // A whole-list refresh, since the list is swapped wholesale and no per-item changes
            // are tracked.
            notifyDataSetChanged()
        }

        fun getSelection(): Int = selection

        fun setSelection(selection: Int) {
            this.selection = selection
            // Every row is rebound so the old highlight is cleared as well as the new one drawn.
            notifyDataSetChanged()
        }

        fun getDevice(position: Int): Device = mDeviceList[position]

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context).inflate( android.R.layout.simple_list_item_1, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // getOrNull leaves the name empty instead of throwing if the position is past the
            // list's end.
            holder.deviceName.text = mDeviceList.getOrNull(position)?.friendlyName
            holder.deviceName.setTextColor(Color.BLACK)

            holder.itemView.setBackgroundColor(
                if (selection == holder.adapterPosition) Color.BLUE else Color.WHITE
            )
        }

        override fun getItemCount(): Int = mDeviceList.size

        inner class Holder(contentView: View) : RecyclerView.ViewHolder(contentView) {
            var deviceName: TextView = contentView.findViewById(android.R.id.text1)
        }
    }
}

/**
 * 为子项设置点击监听，回调 ViewHolder 与其 adapter 位置
 */
fun RecyclerView.setOnItemClickListener(
    onItemClickListener: ((RecyclerView.ViewHolder, Int) -> Unit)?
) {
    // A click listener is set on each child view as it attaches, so recycled rows receive it
    // again; the listener reports the holder's adapter position at click time.
    addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            onItemClickListener?.also {
                view.setOnClickListener {
                    val holder = getChildViewHolder(it)
                    onItemClickListener(holder, holder.adapterPosition)
                }
            }
        }
        override fun onChildViewDetachedFromWindow(view: View) {
        }
    })
}
