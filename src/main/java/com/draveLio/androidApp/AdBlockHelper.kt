/*
 * Decides which WebView resource requests get an empty body instead of a network load, and injects
 * JavaScript that removes or hides ad-like page elements. shouldBlockRequest tries path keywords
 * first, then host indicators, and returns createEmptyResponse on a match or null to let the load
 * proceed. Page cleanup goes through injectAllBlockingScripts, which evaluates five scripts in a
 * fixed order, each wrapped in its own try/catch by injectScript. The only data shared between the
 * Kotlin side and the scripts is PROTECTED_ELEMENTS, which is spliced into the dynamic blocker's
 * source each time it is built.
 */
package com.draveLio.androidApp

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.io.ByteArrayInputStream

class AdBlockHelper(private val context: Context) {

    companion object {
        private const val TAG = "AdBlockHelper"

        // 将常用字符串提取为常量
        private const val BLOCKED_MIME_TYPE = "text/plain"
        private const val ENCODING = "utf-8"
        private const val EMPTY_RESPONSE_BODY = ""

        /**
         * Spliced into the dynamic element blocker as a JavaScript array of quoted strings, e.g.
         * ['player', 'video-player', ...]. That script checks each name against the element's
         * lowercased class and id, so a class "DPlayer-wrap" contains "dplayer" and that element
         * is never removed there.
         */
        private val PROTECTED_ELEMENTS = setOf(
            "player",      // 基础播放器类名
            "video-player",// 视频播放器容器
            "video-container", // 视频容器
            "dplayer",     // DPlayer专用
            "videobox",    // 视频盒子
            "video-box",   // 视频盒子备选
            "video-wrapper",// 视频包装器
            "videoWrapper", // 视频包装器驼峰命名
            "main-player", // 主播放器
            "mainPlayer",  // 主播放器驼峰命名
            "jp-video",    // jPlayer基础
            "plyr"         // Plyr播放器
        )
    }

    /**
     * 广告请求拦截器
     */
    fun shouldBlockRequest(request: WebResourceRequest?): WebResourceResponse? {
        // A null request or null URL yields null, which tells the WebView to load the resource
        // normally; only a non-null response replaces the load.
        val url = request?.url?.toString() ?: return null
        Log.d(TAG, "Checking URL: $url")

        // 检查是否是已知的广告资源
        if (isAdResource(url)) {
            Log.d(TAG, "Blocked ad resource: $url")
            return createEmptyResponse()
        }

        if (isAdDomain(url)) {
            Log.d(TAG, "Blocked ad domain: $url")
            return createEmptyResponse()
        }

        return null
    }

    /**
     * 检查URL路径是否匹配广告规则
     */
    private fun isAdResource(url: String): Boolean {
        val urlLower = url.lowercase()

        // 常见的广告路径关键字（带 / 边界）
        val adPaths = setOf(
            "ad", "ads", "banner", "popup", "sponsor",
            "analytics", "track", "pixel", "stat", "banner",
            "300x250", "728x90", "160x600"
        )

        // 检查URL路径中是否包含广告目录
        return adPaths.any { pattern ->
            urlLower.contains("/$pattern/") ||   // /ad/ 或 /ads/
                    urlLower.contains(".$pattern.") || // .ad. 或 .ads.
                    urlLower.contains("/$pattern.") || // /ad.js
                    urlLower.contains("?$pattern=") || urlLower.contains("&$pattern=") // ?ad=1
        }
    }

    /**
     * 检查域名是否为广告域名
     */
    private fun isAdDomain(url: String): Boolean {
        try {
            // A URL without a host, such as an opaque data: URI, returns false here and so is
            // never blocked by domain.
            val host = Uri.parse(url).host?.lowercase() ?: return false

            // 主要广告特征
            val adIndicators = setOf(
                "ad.", "ads.", "adserver.", "advertising.",
                "analytics.", "stat.", "stats.", "pixel.",
                "track.", "tracker.", "doubleclick.net",
                "googleadservices.com", "googlesyndication.com",
                // 常见CDN和追踪
                "cnzz.com", "umeng.com", "51.la", "51yes.com",
                "adm.", "admob.", "adsense.", "banner.",
                "counting.", "counter.", "click.", "clicktrack.",
                "collect.", "counter.", "feedback.", "stat.",
                "tongji.", "track.", "traffic.", "visit.",
                "webstat.", "weblog.", "mmstat.com",
                // 国内常见统计
                "51yes.com"
            )

            // An indicator must start the host or follow a dot, so "cdn.ad.example.com" matches "ad.".
            // Entries listed twice have no extra effect because this is a set.
            return adIndicators.any { host.startsWith(it) || host.contains(".$it") }
        } catch (e: Exception) {
            // Any exception is logged and treated as "not an ad domain", so a parsing failure lets
            // the request load rather than blocking it.
            Log.e(TAG, "Error parsing URL: $url", e)
            return false
        }
    }

    /**
     * Blocked requests still get a well-formed reply: an empty UTF-8 text/plain stream, so the
     * page receives no content and the WebView does not fetch the original resource.
     */
    private fun createEmptyResponse(): WebResourceResponse {
        return WebResourceResponse(
            BLOCKED_MIME_TYPE,
            ENCODING,
            ByteArrayInputStream(EMPTY_RESPONSE_BODY.toByteArray(Charsets.UTF_8))
        )
    }

    /**
     * Every script acts only on the document that is present at call time, so this must be called
     * again after each new page load. With a null WebView, each step does nothing.
     */
    fun injectAllBlockingScripts(webView: WebView?) {
        // 注入防劫持脚本（优先注入）
        injectAntiHijackScript(webView)

        Log.d(TAG, "Injecting all blocking scripts")

        // Order matters for window.open. The anti-hijack wrapper is installed first, then
        // injectPopupBlocker assigns its own window.open that returns null, and the later
        // assignment is the one page code sees.
        injectQuickBlocker(webView)
        injectPopupBlocker(webView)
        injectEnhancedCSSRules(webView)
        injectDynamicElementBlocker(webView)
    }

    private fun injectAntiHijackScript(webView: WebView?) {
        // Blocks window.open only while isUserClick is false and either a scroll happened within
        // THRESHOLD or a touch ended within PROTECTION_TIME. Example: touchstart at t, touchend at
        // t+200, open at t+1300. The flag was cleared at t+1000 and 1300 − 200 = 1100 < 1500, so
        // the call returns null. Scrolls are only timed while the flag is off, and a link click
        // keeps the flag on for just 100 ms.
        val jsCode = """
        (function() {
            let lastScrollTime = 0;
            let lastTouchTime = 0;
            let touchEndTime = 0;  // 新增：触摸结束时间
            let isUserClick = false;
            const THRESHOLD = 1000;
            const PROTECTION_TIME = 1500;  // 新增：保护期时间
            
            // 监听用户点击
            document.addEventListener('mousedown', function(e) {
                isUserClick = true;
                setTimeout(() => { isUserClick = false; }, 1000);
            }, true);
            
            document.addEventListener('touchstart', function(e) {
                isUserClick = true;
                lastTouchTime = Date.now();
                setTimeout(() => { isUserClick = false; }, 1000);
            }, true);
            
            // 新增：监听触摸结束
            document.addEventListener('touchend', function(e) {
                touchEndTime = Date.now();
            }, true);
            
            // 监听滚动事件
            document.addEventListener('scroll', function() {
                if (!isUserClick) {
                    lastScrollTime = Date.now();
                }
            }, true);
            
            function shouldBlockNavigation() {
                const now = Date.now();
                // 增加了触摸结束后的保护期检查
                return !isUserClick && (
                    (now - lastScrollTime < THRESHOLD) ||
                    (now - touchEndTime < PROTECTION_TIME)
                );
            }
            
            // 拦截可疑的跳转
            const originalOpen = window.open;
            window.open = function(url, target, features) {
                if (shouldBlockNavigation()) {
                    console.log('Blocked non-user-initiated window.open');
                    return null;
                }
                return originalOpen.call(window, url, target, features);
            };
            
            // 监听链接点击
            document.addEventListener('click', function(e) {
                const target = e.target.closest('a');
                if (target && target.href) {
                    isUserClick = true;
                    setTimeout(() => { isUserClick = false; }, 100);
                }
            }, true);
           
        })();
    """.trimIndent()

        injectScript(webView, jsCode)
    }

    private fun injectQuickBlocker(webView: WebView?) {
        // Removes an element only when it matches a selector and its computed style is fixed with
        // a z-index above 100; a z-index of "auto" converts to NaN and fails the comparison. The
        // check runs immediately, again at DOMContentLoaded if the page is still loading, and then
        // five times at 200 ms intervals, so it stops about one second after injection.
        val jsCode = """
        (function() {
            function quickRemoveAds() {
                const selectors = [
                    '[style*="position: fixed"]',
                    '[style*="position:fixed"]',
                    '[class*="ad-"]:not([class*="player"])',
                    '[class*="popup"]:not([class*="video"])',
                    '[class*="float"]'
                ];
                
                selectors.forEach(selector => {
                    document.querySelectorAll(selector).forEach(el => {
                        const style = window.getComputedStyle(el);
                        if (style.position === 'fixed' && style.zIndex > 100) {
                            el.remove();
                        }
                    });
                });
            }
            
            // 立即执行
            quickRemoveAds();
            
            // DOM加载完成时执行
            if (document.readyState === 'loading') {
                document.addEventListener('DOMContentLoaded', quickRemoveAds);
            }
            
            // 快速轮询（前1秒内每200ms检查一次）
            let checkCount = 0;
            const quickInterval = setInterval(() => {
                quickRemoveAds();
                checkCount++;
                if (checkCount >= 5) {
                    clearInterval(quickInterval);
                }
            }, 200);
        })();
    """.trimIndent()

        injectScript(webView, jsCode)
    }

    fun injectPopupBlocker(webView: WebView?) {
        // removeAds skips VIDEO and IFRAME elements and any element containing one. A fixed
        // element covering over half the viewport width and 30% of its height goes with no keyword
        // needed: in a 360×640 viewport a fixed 400×300 box passes, since 400 > 180 and 300 > 192.
        // The other three cases need an ad keyword in the class or id, plus either a high z-index
        // (fixed or absolute) or a fixed size under 100×100. The observer cleans only when element
        // nodes are added, so style or class changes are caught by the one-second interval or the
        // pass after a click.
        val jsCode = """
        (function() {
            // 拦截弹窗
            window.open = function() { return null; };
            
            function isAdPopup(element) {
                if (!element || !element.tagName) return false;
                
                // 跳过视频相关元素
                if (element.tagName === 'VIDEO' || 
                    element.tagName === 'IFRAME' || 
                    element.querySelector('video, iframe')) {
                    return false;
                }
                
                const style = window.getComputedStyle(element);
                const classes = (element.getAttribute('class') || '').toLowerCase();
                const id = (element.id || '').toLowerCase();
                
                // 基本特征检查
                const isFixed = style.position === 'fixed';
                const isAbsolute = style.position === 'absolute';
                const zIndex = parseInt(style.zIndex);
                const hasHighZIndex = !isNaN(zIndex) && zIndex > 100;
                
                // 尺寸检查
                const width = element.offsetWidth;
                const height = element.offsetHeight;
                const viewportWidth = window.innerWidth;
                const viewportHeight = window.innerHeight;
                
                // 广告关键词
                const adKeywords = [
                    'ad', 'ads', 'adv', 'banner', 'pop', 'float', 'fixed',
                    'overlay', 'modal', 'dialog', 'sponsor', 'promotion'
                ];
                
                // 特征组合判断
                const hasAdKeyword = adKeywords.some(keyword => 
                    classes.includes(keyword) || id.includes(keyword)
                );
                
                const isOverlay = width > viewportWidth * 0.5 && height > viewportHeight * 0.3;
                const isSmallFloat = width < 100 && height < 100;
                
                return (isFixed && hasHighZIndex && hasAdKeyword) || 
                       (isFixed && isOverlay) ||
                       (isFixed && isSmallFloat && hasAdKeyword) ||
                       (isAbsolute && hasHighZIndex && hasAdKeyword);
            }
            
            function removeAds() {
                const elements = document.querySelectorAll('*');
                let removed = 0;
                
                elements.forEach(element => {
                    if (isAdPopup(element)) {
                        console.log('Removing:', {
                            tag: element.tagName,
                            class: element.className,
                            id: element.id,
                            position: window.getComputedStyle(element).position,
                            zIndex: window.getComputedStyle(element).zIndex
                        });
                        element.remove();
                        removed++;
                    }
                });
                
                if (removed > 0) {
                    console.log('Removed ' + removed + ' ad elements');
                }
            }
            
            // 立即执行清理
            removeAds();
            
            // 监听DOM变化
            new MutationObserver((mutations) => {
                let shouldClean = false;
                mutations.forEach(mutation => {
                    mutation.addedNodes.forEach(node => {
                        if (node.nodeType === 1) {
                            shouldClean = true;
                        }
                    });
                });
                
                if (shouldClean) {
                    removeAds();
                }
            }).observe(document.body, {
                childList: true,
                subtree: true,
                attributes: true,
                attributeFilter: ['style', 'class']
            });
            
            // 定期清理
            setInterval(removeAds, 1000);
            
            // 点击事件触发清理
            document.addEventListener('click', () => {
                setTimeout(removeAds, 100);
            }, true);
        })();
    """.trimIndent()

        injectScript(webView, jsCode)
    }

    fun injectEnhancedCSSRules(webView: WebView?) {
        // Hides rather than removes: matching elements stay in the DOM with display:none
        // !important. Matching uses attribute substrings only, without the computed-style or
        // protected-name checks the other scripts apply. The script needs document.head to exist
        // when it runs.
        val jsCode = """
        var style = document.createElement('style');
        style.type = 'text/css';
        style.innerHTML = `/* 基础广告样式 */
[class*="ad-"],
[class*="ads-"],
[class*="adbox"],
[id*="ad-"],
[id*="ads-"],
[id*="adbox"],
[class*="float"],
[class*="popup"],
[class*="overlay"],
[style*="position: fixed"] {
    display: none !important;
}`;
        document.head.appendChild(style);
    """.trimIndent()

        injectScript(webView, jsCode)
    }

    private fun injectDynamicElementBlocker(webView: WebView?) {
        // An element is removed only if its class or id string starts with one of adPatterns
        // (case-insensitive), it is not protected, and its computed style is fixed with a z-index
        // above 9999. Example: class "adbox top" at z-index 10000 is removed, while "top adbox" is
        // kept because the patterns are anchored at the start. Any observed mutation, including a
        // style, class or id change, triggers a full-document pass.
        val jsCode = """
            (function() {
                const adPatterns = [
                    /^ad-container/i,
                    /^adbox/i,
                    /^popup-ads/i,
                    /^overlay-ad/i
                ];
                
                // 使用与 PopupBlocker 相同的保护元素逻辑
                const PROTECTED_SELECTORS = [${PROTECTED_ELEMENTS.joinToString(", ") { "'$it'" }}];
                
                function isProtectedElement(element) {
                    if (!element) return false;
                    const className = (element.getAttribute('class') || '').toLowerCase();
                    const id = (element.id || '').toLowerCase();
                    
                    return PROTECTED_SELECTORS.some(selector => 
                        className.includes(selector) || id.includes(selector)
                    );
                }
                
                function isAdElement(element) {
                    if (!element || isProtectedElement(element)) return false;
                    
                    const classes = element.className || '';
                    const id = element.id || '';
                    
                    if (adPatterns.some(pattern => pattern.test(classes) || pattern.test(id))) {
                        const style = window.getComputedStyle(element);
                        return style.position === 'fixed' && parseInt(style.zIndex) > 9999;
                    }
                    
                    return false;
                }
                
                function cleanupAds() {
                    let removedCount = 0;
                    document.querySelectorAll('*').forEach(element => {
                        if (isAdElement(element)) {
                            element.remove();
                            removedCount++;
                        }
                    });
                    
                    if (removedCount > 0) {
                        console.log('移除了 ' + removedCount + ' 个动态广告元素');
                    }
                }
                
                // 初始清理
                cleanupAds();
                
                // 持续监控
                new MutationObserver(() => cleanupAds()).observe(
                    document.body,
                    {
                        childList: true,
                        subtree: true,
                        attributes: true,
                        attributeFilter: ['style', 'class', 'id']
                    }
                );
            })();
        """.trimIndent()

        injectScript(webView, jsCode)
    }

    // 辅助方法：通用的脚本注入方法
    private fun injectScript(webView: WebView?, script: String) {
        // The try/catch prints a script error to the console instead of letting it propagate, and
        // the null callback discards the script's result.
        webView?.evaluateJavascript(
            "javascript:try { $script } catch(e) { console.error(e); }",
            null
        )
    }
}
