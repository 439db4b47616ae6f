/*
 * Asks the user for privacy consent once and remembers the answer in the "app_settings"
 * preferences under "privacy_agreed". If consent is missing, a welcome bottom sheet is shown.
 * Agreeing on it saves the flag, calls UmengManger.initUmeng and runs the caller's callback.
 * Disagreeing opens a second warning sheet on top, which offers agree (the same steps, closing
 * both sheets) or exit (finishes the activity). Both sheets can't be cancelled or dragged, so only
 * their buttons close them. The two policy titles in each body text are clickable spans that open
 * web pages through openUrlInBrowser.
 */
package com.draveLio.androidApp.util

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.draveLio.androidApp.R
import com.draveLio.androidApp.umeng.UmengManger

class PrivacyDialogManager(private val activity: FragmentActivity) {
    
    /**
     * Lazy, so the preferences file is first opened by hasUserAgreedToPrivacy on the first
     * showPrivacyDialogIfNeeded call.
     */
    private val sharedPreferences by lazy {
        activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    }
    
    /**
     * Kept as fields so the warning sheet's agree handler can also dismiss the welcome sheet still
     * open beneath it.
     */
    private var welcomeDialog: BottomSheetDialog? = null
    private var warningDialog: BottomSheetDialog? = null
    
    /**
     * When consent is already stored, onAgree runs at once and synchronously. Otherwise it runs
     * only after an agree tap, and never if the user exits. Each call without consent builds a new
     * dialog.
     */
    fun showPrivacyDialogIfNeeded(onAgree: () -> Unit) {
        if (!hasUserAgreedToPrivacy()) {
            // 确保在 UI 线程上显示对话框
            Handler(Looper.getMainLooper()).post {
                // Posting also defers the dialog, so the caller returns before the sheet appears.
                showWelcomeDialog(onAgree)
            }
        } else {
            onAgree()
        }
    }
    
    private fun showWelcomeDialog(onAgree: () -> Unit) {
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_privacy_welcome, null)
        // Non-cancelable plus non-draggable means back press, outside taps and swipes do nothing;
        // only the buttons can close the sheet.
        welcomeDialog = BottomSheetDialog(activity, R.style.TransparentBottomSheetDialog).apply {
            setContentView(dialogView)
            setCancelable(false)
            // 禁用滑动手势
            behavior.isDraggable = false
        }
        
        // Setup text with links
        val textView = dialogView.findViewById<TextView>(R.id.tvContent)
        setupPrivacyText(textView)
        
        welcomeDialog?.show()
        
        // Setup button click listeners
        dialogView.findViewById<Button>(R.id.btnAgree).setOnClickListener {
            // The flag is persisted before dismissing, so any later showPrivacyDialogIfNeeded call
            // goes straight to onAgree. apply() updates the in-memory value at once and writes to
            // disk in the background.
            setUserAgreedToPrivacy()
            // 初始化友盟统计
            UmengManger.initUmeng(dialogView.context, true)
            welcomeDialog?.dismiss()
            onAgree()
        }
        
        dialogView.findViewById<Button>(R.id.btnDisagree).setOnClickListener {
            // The welcome sheet stays open underneath; each tap builds a new warning sheet and
            // overwrites warningDialog.
            showWarningDialog(onAgree)
        }
    }
    
    private fun setupPrivacyText(textView: TextView) {
        // Both bracketed titles must appear verbatim in this text, because the spans below are
        // located with indexOf.
        val fullText = "欢迎使用小夸搜剧！在您使用小夸搜剧服务之前，请仔细阅读《小夸搜剧隐私政策》，《用户协议》；帮助您知晓我们提供的服务和收集、处理个人信息的方式。我们将按照法律法规的要求，通过相应的安全举措，尽力保护您的个人信息安全可控。\n\n点击\"同意\"即代表您同意相关协议和约定"
        val spannableString = SpannableString(fullText)
        
        // Setup clickable spans for links
        val privacyPolicyText = "《小夸搜剧隐私政策》"
        val userAgreementText = "《用户协议》"
        
        // indexOf returns the first match, or -1 if a title is missing; a -1 start would make
        // setSpan throw.
        val privacyPolicyStart = fullText.indexOf(privacyPolicyText)
        val privacyPolicyEnd = privacyPolicyStart + privacyPolicyText.length
        
        val userAgreementStart = fullText.indexOf(userAgreementText)
        val userAgreementEnd = userAgreementStart + userAgreementText.length
        
        // Add clickable spans
        spannableString.setSpan(
            PrivacyTextLinkSpan {
                openPrivacyPolicy()
            },
            privacyPolicyStart,
            privacyPolicyEnd,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        
        spannableString.setSpan(
            PrivacyTextLinkSpan {
                openUserAgreement()
            },
            userAgreementStart,
            userAgreementEnd,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        
        // LinkMovementMethod is what routes taps to the spans' onClick. A transparent highlight
        // hides the pressed-link background.
        textView.text = spannableString
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.highlightColor = Color.TRANSPARENT
    }
    
    /**
     * Same span setup as setupPrivacyText, but applied to the warning text and using
     * WarningTextLinkSpan.
     */
    private fun setupWarningText(textView: TextView) {
        val fullText = "您同意《小夸搜剧隐私政策》，《用户协议》后即可使用我们的全部服务，我们会充分保护您的信息安全。如您拒绝，将无法使用我们提供的完整服务"
        val spannableString = SpannableString(fullText)
        
        // Setup clickable spans for links
        val privacyPolicyText = "《小夸搜剧隐私政策》"
        val userAgreementText = "《用户协议》"
        
        val privacyPolicyStart = fullText.indexOf(privacyPolicyText)
        val privacyPolicyEnd = privacyPolicyStart + privacyPolicyText.length
        
        val userAgreementStart = fullText.indexOf(userAgreementText)
        val userAgreementEnd = userAgreementStart + userAgreementText.length
        
        // Add clickable spans
        spannableString.setSpan(
            WarningTextLinkSpan {
                openPrivacyPolicy()
            },
            privacyPolicyStart,
            privacyPolicyEnd,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        
        spannableString.setSpan(
            WarningTextLinkSpan {
                openUserAgreement()
            },
            userAgreementStart,
            userAgreementEnd,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        
        textView.text = spannableString
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.highlightColor = Color.TRANSPARENT
    }
    
    private fun openPrivacyPolicy() {
        val privacyPolicyUrl = "https://docs.app.example/docx/privacy-policy"
        openUrlInBrowser(privacyPolicyUrl)
    }
    
    private fun openUserAgreement() {
        val userAgreementUrl = "https://docs.app.example/docx/user-agreement"
        openUrlInBrowser(userAgreementUrl)
    }
    
    /**
     * An ACTION_VIEW intent with an http(s) Uri goes to whatever app handles web links. If
     * startActivity throws, for example because no such app exists, a short toast is shown and the
     * dialog stays open.
     */
    private fun openUrlInBrowser(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            // If no browser is available, show a toast
            android.widget.Toast.makeText(activity, "无法打开链接", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Here show() comes after the listeners are attached, whereas the welcome sheet is shown
     * before its listeners are set.
     */
    private fun showWarningDialog(onAgree: () -> Unit) {
        val dialogView =
            LayoutInflater.from(activity).inflate(R.layout.dialog_privacy_warning, null)
        warningDialog = BottomSheetDialog(activity, R.style.TransparentBottomSheetDialog).apply {
            setContentView(dialogView)
            setCancelable(false)
            // 禁用滑动手势
            behavior.isDraggable = false
        }

        // Setup text with links
        val textView = dialogView.findViewById<TextView>(R.id.tvWarningContent)
        setupWarningText(textView)

        // Setup button click listeners
        dialogView.findViewById<Button>(R.id.btnAgree).setOnClickListener {
            setUserAgreedToPrivacy()
            // 初始化友盟统计
            UmengManger.initUmeng(dialogView.context, true)
            // Closes the welcome sheet under the warning sheet as well as the warning sheet
            // itself, so no consent UI remains after agreeing.
            welcomeDialog?.dismiss()
            warningDialog?.dismiss()
            welcomeDialog?.dismiss()
            onAgree()
        }

        dialogView.findViewById<Button>(R.id.btnDisagreeAndExit).setOnClickListener {
            // Consent isn't saved, so the next launch asks again.
            activity.finish()
        }

        warningDialog?.show()
    }
    
    private fun hasUserAgreedToPrivacy(): Boolean {
        // Defaults to false, so a fresh install or cleared app data shows the dialog.
        return sharedPreferences.getBoolean("privacy_agreed", false)
    }
    
    private fun setUserAgreedToPrivacy() {
        sharedPreferences.edit()
            .putBoolean("privacy_agreed", true)
            .apply()
    }
}
