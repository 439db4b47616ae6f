/*
 * Shows a full-screen image popup at most once per 24 hours, and only after the user has agreed to
 * the privacy terms. The companion's showDialog checks consent and the stored last-shown time,
 * then fetches the popup model over the network. Only when the model has an image URL does it put
 * the model into the arguments, show the dialog and record the time. Once the view exists, the
 * model drives the image load, the click-through to WebViewActivity, and a timer that closes the
 * dialog after the model's duration in seconds.
 */
package com.draveLio.androidApp.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.draveLio.androidApp.R
import com.draveLio.androidApp.WebViewActivity
import com.draveLio.androidApp.databinding.DialogIndexResBinding
import com.draveLio.androidApp.model.IndexPopModel
import com.draveLio.androidApp.net.RetrofitManager
import com.draveLio.androidApp.net.api.RetrofitApiService
import com.draveLio.androidApp.net.response.BaseResponse
import com.draveLio.androidApp.umeng.UmengManger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Instances are made only through showDialog, which checks privacy consent and the once-per-day
 * limit first. The constructor stays public and the model is kept in the arguments, so that the
 * system can make the dialog again after a rotation or a restored process.
 */
class IndexResDialog : DialogFragment() {
    /**
     * Set from the arguments in onCreateView; while it is null, no image, click-through or timer
     * is set up.
     */
    private var mIndexPopModel: IndexPopModel? = null
    /**
     * Kept so that onDestroy can cancel it; it stays null when there is no model.
     */
    private var mCountDownTimer: CountDownTimer? = null
    private lateinit var mViewBinding: DialogIndexResBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mViewBinding = DialogIndexResBinding.inflate(inflater, container, false)
        // Replaces any value already in the field with the copy from the arguments; onViewCreated
        // runs after this and depends on it.
        mIndexPopModel = arguments?.getSerializable(KEY_MODEL) as IndexPopModel?
        UmengManger.onShowEvent(requireContext(), "popup", null, "homepage")
        return mViewBinding.root
    }

    fun setIndexPopModel(model: IndexPopModel) {
        this.mIndexPopModel = model
        // showDialog calls this before show, so onCreateView finds the model in the arguments.
        arguments = Bundle().apply { putSerializable(KEY_MODEL, model) }
    }

    fun isShowDialog(context: Context): Boolean {
        val preferences: SharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // Defaults to 0 when nothing has been saved yet, so the first check gives a huge elapsed
        // time and returns true.
        val saveLongTime = preferences.getLong(SHOW_DIALOG_TIME, 0L)
        // Example: a popup shown 23 hours ago gives 82,800,000 ms, which is not above the limit,
        // so the result is false; exactly 24 hours is also false because the test is strict.
        val showTime = System.currentTimeMillis() - saveLongTime

        // 限制一天只显示一次 24 * 60 * 60 * 1000
        return showTime > 86400000
    }

    fun saveShowDialogTime(context: Context) {
        val preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putLong(SHOW_DIALOG_TIME, System.currentTimeMillis())
        // commit writes synchronously, so the new time is stored before the network callback
        // returns.
        editor.commit()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All three steps use the model restored in onCreateView, and each does nothing if that
        // model is null.
        startCountDownTimer()
        initView()
        initEvent()
    }

    private fun initView() {
        mIndexPopModel?.apply {
            Glide.with(mViewBinding.ivContent)
                .load(imageUrl)
                .centerCrop()                               // 保持比例填充
                .placeholder(R.drawable.ic_placeholder)    // 加载中占位图
                .error(R.drawable.ic_error)                // 失败占位图
                .into(mViewBinding.ivContent)
        }
    }

    private fun initEvent() {
        // 关闭
        mViewBinding.tvConfirm.setOnClickListener {
            // The state-loss variant lets the close still work after the host's state has been
            // saved.
            dismissAllowingStateLoss()
        }
        mViewBinding.ivContent.setOnClickListener {
            // Inside this block the model is this, and it is the clicked view from the listener.
            mIndexPopModel?.apply {
                // Opens redirectUrl in WebViewActivity, marked as a URL and tagged with popup as
                // its source.
                val intent = Intent(requireContext(), WebViewActivity::class.java).apply {
                    putExtra("key_page_source", "popup")
                    putExtra("SEARCH_QUERY", redirectUrl)
                    putExtra("IS_URL", true)
                }
                requireContext().startActivity(intent)
                dismissAllowingStateLoss()
                UmengManger.clickEvent(it.context, "popup_open")
            }
        }
    }

    private fun startCountDownTimer() {
        mIndexPopModel?.apply {
            // Converts seconds to milliseconds, so 5 gives 5000 ms; the Long multiplication avoids
            // Int overflow.
            val duration = this@apply.duration * 1000L
            // Ticks every second, but only onFinish does anything; a duration of 0 or less
            // finishes almost at once.
            mCountDownTimer = object : CountDownTimer(duration, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    dismissAllowingStateLoss()
                }
            }
            mCountDownTimer?.start()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Reports popup_close on every dismissal: the button, the timer or a click-through.
        UmengManger.clickEvent(requireContext(), "popup_close")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a running timer so that onFinish cannot dismiss the dialog after the fragment is
        // destroyed.
        mCountDownTimer?.cancel()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Must be requested before the dialog's content is set, which happens later when the
        // fragment attaches its view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val window = dialog.window
        window?.apply {
            // 不要加 FLAG_FULLSCREEN
            decorView.setPadding(0, 0, 0, 0) // 去掉内边距

            val params = attributes
            params.apply {
                // Full width and height, together with the null background below, make the dialog
                // cover the window without the default frame.
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
                gravity = Gravity.CENTER
                dimAmount = 0.8f // 弹窗背景黑色透明度
            }

            // dimAmount takes effect only with FLAG_DIM_BEHIND; 0.8 darkens whatever lies behind
            // the dialog by 80 percent.
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

            attributes = params
            setBackgroundDrawable(null)
        }
        return dialog
    }

    companion object {
        private const val SHOW_DIALOG_TIME = "showIndexDialogTime"
        private const val KEY_MODEL = "indexPopModel"
        fun showDialog(context: Context, fragmentManager: FragmentManager) {
            val preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            // A missing privacy_agreed flag counts as not agreed, so nothing is fetched or shown.
            if (!preferences.getBoolean("privacy_agreed", false)) {
                return
            }
            val dialog = IndexResDialog()
            if (!dialog.isShowDialog(context)) {
                return
            }
            RetrofitManager.create(RetrofitApiService::class.java)
                .getIndexPopData()
                .enqueue(object : Callback<BaseResponse<IndexPopModel>> {
                    override fun onResponse(call: Call<BaseResponse<IndexPopModel>?>, response: Response<BaseResponse<IndexPopModel>?>) {
                        // A missing body or data, or a null or empty imageUrl, ends here without
                        // saving the time, so the next call tries again.
                        response.body()?.data?.let {
                            if (TextUtils.isEmpty(it.imageUrl)) {
                                return
                            }
                            dialog.setIndexPopModel(it)
                            dialog.show(fragmentManager, null)
                            // The time is saved only after a usable response has been shown, so
                            // the 24-hour limit counts from the last actual display.
                            dialog.saveShowDialogTime(context)
                        }
                    }

                    override fun onFailure(call: Call<BaseResponse<IndexPopModel>?>, t: Throwable) {
                    }
                })
        }
    }
}
