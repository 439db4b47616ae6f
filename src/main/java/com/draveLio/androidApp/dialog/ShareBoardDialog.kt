/*
 * Shows a full-window share board pinned to the bottom, with four share targets and a cancel
 * action. onCreateView inflates the binding, and onViewCreated then wires the clicks on it. Each
 * target button passes the hosting activity, a SHARE_MEDIA constant and the current listener to
 * the ShareUtil singleton's platformShare. The cancel button and the root view both dismiss the
 * board and log a "share" event. onCreateDialog removes the title and padding and stretches the
 * window over the screen.
 */
package com.draveLio.androidApp.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.umeng.socialize.bean.SHARE_MEDIA
import com.draveLio.androidApp.databinding.DialogShareBoardBinding
import com.draveLio.androidApp.umeng.UmengManger
import com.draveLio.androidApp.util.ShareUtil

class ShareBoardDialog : DialogFragment() {
    /**
     * Stays null until setShareListener is called; whatever it holds when a button is tapped is
     * what platformShare receives.
     */
    private var mShareListener: ShareUtil.OnGetShareInfoListener? = null
    /**
     * Assigned in onCreateView, so onViewCreated can rely on it, but nothing may read it before
     * the view exists.
     */
    private lateinit var mViewBinding: DialogShareBoardBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mViewBinding = DialogShareBoardBinding.inflate(inflater, container, false)
        return mViewBinding.root
    }

    /**
     * Works before or after the board is shown, because the click lambdas read the field when
     * tapped instead of capturing it when wired.
     */
    fun setShareListener(l: ShareUtil.OnGetShareInfoListener) {
        mShareListener = l
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mViewBinding.apply {
            shareWx.setOnClickListener {
                ShareUtil.getInstance()
                    .platformShare(requireActivity(), SHARE_MEDIA.WEIXIN, mShareListener)
            }
            shareCircle.setOnClickListener {
                ShareUtil.getInstance()
                    .platformShare(requireActivity(), SHARE_MEDIA.WEIXIN_CIRCLE, mShareListener)
            }
            shareQq.setOnClickListener {
                ShareUtil.getInstance()
                    .platformShare(requireActivity(), SHARE_MEDIA.QQ, mShareListener)
            }
            shareQzone.setOnClickListener {
                ShareUtil.getInstance()
                    .platformShare(requireActivity(), SHARE_MEDIA.QZONE, mShareListener)
            }
            // The root view reuses the cancel handler, so a tap outside the buttons dismisses the
            // board and reports the same cancel event.
            shareCancel.setOnClickListener(mCancelClickListener)
            shareRoot.setOnClickListener(mCancelClickListener)
        }
    }
    /**
     * Initialized during construction, so it already exists when onViewCreated attaches it to both
     * views.
     */
    private val mCancelClickListener =
        View.OnClickListener {
            // Dismissing with state loss allowed avoids an IllegalStateException if the host has
            // already saved its state.
            dismissAllowingStateLoss()
            // The event payload records a cancel click together with the page source that
            // ShareUtil derives from the activity.
            val data = HashMap<String, String>()
            data["click"] = "cancel"
            data["src"] = ShareUtil.getPageSource(activity)
            UmengManger.onParamsShowEvent(requireContext(), "share", data)
        }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The title feature is requested here, before the dialog's content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        val window = dialog.window
        if (window != null) {
            // Removing the decor padding plus MATCH_PARENT on both axes lets the content reach the
            // screen edges, while BOTTOM gravity keeps the board at the foot.
            window.decorView.setPadding(0, 0, 0, 0)
            val lp = window.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.MATCH_PARENT
            lp.gravity = Gravity.BOTTOM
            window.attributes = lp
            val shadowColor = Color.parseColor("#CC000000")
            // This drawable fills the whole window, so it serves as the shaded backdrop behind the
            // board.
            window.setBackgroundDrawable(ColorDrawable(shadowColor))
        }
        return dialog
    }
}
