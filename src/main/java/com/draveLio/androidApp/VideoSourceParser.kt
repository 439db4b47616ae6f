/*
 * Scrapes playback lines and episode links from a page already loaded in a WebView and returns
 * them as VideoData. parseVideoSources works out the page's host and directory, waits 1500 ms, and
 * runs an injected script that gathers line names and episode anchors into a JSON string. It then
 * unescapes that string and passes it to parseJsonToVideoData. That parser builds the VideoSource
 * and Episode lists and sends each line through splitDuplicateEpisodes, which uses the three
 * extractor helpers to find repeated episode titles and regroup such a line by URL segment. Parse
 * failures end in an empty VideoData handed to the same callback.
 */
package com.draveLio.androidApp

import android.util.Log
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject

// WebView视频源解析器
class VideoSourceParser {


    private fun extractBaseUrl(url: String): String {
        return try {
            val regex = Regex("(https?://[^/]+)")
            regex.find(url)?.value ?: url
        } catch (e: Exception) {
            Log.e("VideoSourceParser", "提取baseUrl失败", e)
            url
        }
    }

    // 用于解析网页中的视频源
    fun parseVideoSources(
        webView: WebView,
        pageUrl: String,  // 作为参数传入
        callback: (VideoData) -> Unit
    ) {
        val baseUrl = extractBaseUrl(pageUrl)
        val basePath = pageUrl.substringBeforeLast("/") + "/"
        Log.d("WebViewParse", "进入播放页面进行线路提取的URL为$pageUrl")
        Log.d("WebViewParse", "提取的基础URL为$baseUrl")


        // The 1500 ms delay gives the page time to render its lists before the DOM is queried. The
        // block runs on the WebView's thread, where evaluateJavascript must be called.
        webView.postDelayed({
            // The script takes line names from tab elements, deduplicated and without "APP", or
            // from playlist container titles when no tab matches. It pairs the i-th name with the
            // i-th container, falling back to the first container. It keeps anchors whose href has
            // digits, a separator and digits (e.g. 23231-1), contains neither "app" nor
            // "javascript:", and whose text has only letters, digits, punctuation and spaces. It
            // resolves these against the values above, dedups them by URL, sorts them by the first
            // number in the title, and emits only lines that have episodes.
            webView.evaluateJavascript("""
               (function() {
            var result = {
                title: document.title,
                url: window.location.href,
                sources: []
            };

            // 扩展选择器模式
            var patterns = {
                sourceTabs: [
                    '.tab-item',
                    '.source-item',
                    '.num-tab-item',
                    '[class*="tab-item"]',
                    '[class*="source-item"]',
                    '[id*="tab"]',
         
                ],
                playLists: [
                    '[id*="playList"]',
                    '[class*="dslist"]',
                    '[class*="fed-part"]',
                    '.playlist',
                    '.play-list',
                    '.play_list',
                    '.episode-list',
                    '.num-list',
                    '[class*="play__list"]',
                    '[class*="play_list"]',
                    '[class*="playlist"]',
                    '[class*="play-list"]',
                    '[class*="episode"]',
                    '[id*="playlist"]',
                    // 添加新的选择器模式
                    '[class*="play-tab"]',
                ]
            };
            
            // 处理URL的函数
                function resolveUrl(href) {
                    if (!href) return '';
                    if (href.startsWith('http://') || href.startsWith('https://')) {
                        return href;
                    }
                    if (href.startsWith('/')) {
                        return '$baseUrl' + href;
                    }
                    return '$basePath' + href;  // 使用完整的基础路径
                }
                
                // 🆕 新增：检查 URL 是否有至少 2 段分隔符
                function hasMultipleSegments(href) {
                    // 提取路径中的数字段：匹配 数字-数字 或 数字_数字_数字 等模式
                    // 例如：/detail/23231-1-2.html → true
                    //      /detail/34233.html → false
                   var segmentPattern = /\d+[-_\/]\d+/;
                    return segmentPattern.test(href);
                }

                // 清理文本，增加更严格的清理规则
                function cleanText(text) {
                    if (!text) return '';
                    return text
                    .replace(/[\s\n]+/g, '')  // 移除所有空白字符和换行
                    .replace(/(播放|线路|源)*$/g, '') // 移除结尾的常见词
                    .trim();
                }
                // 去除色情等异常线路
                function containsSpecialCharacters(text) {
                    if (!text) return true;
                    // 检查是否包含除了字母、数字、标点和空格以外的字符
                    return /[^\p{L}\p{N}\p{P}\s]/gu.test(text);
                }

                    // 获取所有播放线路标签
                    var sourceTabs = [];
                    patterns.sourceTabs.forEach(function(selector) {
                        document.querySelectorAll(selector).forEach(function(tab) {
                            var name = cleanText(tab.textContent);
                            if (name && !name.includes('APP') && !sourceTabs.includes(name)) {
                                sourceTabs.push(name);
                            }
                        });
                    });

                    // 如果找不到播放线路标签，从播放列表容器获取
                    if (sourceTabs.length === 0) {
                        patterns.playLists.forEach(function(selector) {
                            var containers = document.querySelectorAll(selector);
                            containers.forEach(function(container, index) {
                                var titleEl = container.querySelector('.title') || 
                                            container.previousElementSibling?.querySelector('.title') ||
                                            container.parentElement?.querySelector('.title');
                                
                                var name = titleEl ? cleanText(titleEl.textContent) : '线路' + (index + 1);
                                if (!sourceTabs.includes(name)) {
                                    sourceTabs.push(name);
                                }
                            });
                        });
                    }

                    // 确保至少有一个播放线路
                    if (sourceTabs.length === 0) {
                        sourceTabs.push({
                            name: "默认线路",
                            episodes: []
                        });
                    }

                    // 获取所有播放列表容器
                    var playListContainers = [];
                    patterns.playLists.forEach(function(selector) {
                        document.querySelectorAll(selector).forEach(function(container) {
                        
                         // 🔥 排除线路标签容器
                        if (container.classList.contains('group-switch') || 
                            container.classList.contains('group-switch-item') ||
                            container.classList.contains('swiper-slide')) {
                            return;
                        }
                        
                            if (!playListContainers.includes(container)) {
                                playListContainers.push(container);
                            }
                        });
                    });

                    // 处理每个播放线路
                    sourceTabs.forEach(function(sourceName, index) {
                        var episodes = [];
                        var container = playListContainers[index] || playListContainers[0];
                        
                        if (container) {
                            var links = container.getElementsByTagName('a');
                            Array.from(links).forEach(function(link) {
                                var href = link.getAttribute('href');
                                var text = cleanText(link.textContent);
                                
                                if (href && 
                                !href.includes('javascript:') && 
                                !href.includes('app') && 
                                !href.includes('APP')&& 
                                !containsSpecialCharacters(link.textContent) &&
                                 hasMultipleSegments(href)){
//                                    if (href.startsWith('/')) {
//                                        href = '$baseUrl' + href;  // 使用提取的baseUrl
//                                    }
                                    var fullUrl = resolveUrl(href);  // 使用新的URL解析函数
                                    if (!episodes.some(ep => ep.url === fullUrl)) {
                                        episodes.push({
                                            title: text || '未命名',
                                            url: fullUrl
                                        });
                                    }
                                }
                            });
                            
                            // 对剧集进行排序
                            if (episodes.length > 0) {
                                episodes.sort(function(a, b) {
                                    var numA = parseInt(a.title.match(/\d+/) || [0]);
                                    var numB = parseInt(b.title.match(/\d+/) || [0]);
                                    return numA - numB;
                                });
                            }
                        }

                        if (episodes.length > 0) {
                            result.sources.push({
                                name: sourceName,
                                episodes: episodes
                            });
                        }
                        // 确保至少有一个播放线路
                        if (episodes.length === 0) {
                           episodes.push('默认剧集');
                        }
                    });

                    return JSON.stringify(result);
                })();
            """) { jsResult ->
                try {
                    // evaluateJavascript delivers the returned string JSON-encoded, e.g.
                    // "{\"title\":\"x\"}". Trimming the outer quotes and unescaping \" yields
                    // {"title":"x"}; any other escape sequences are left for the JSON parser.
                    val cleaned = jsResult.trim('"')
                        .replace("\\\"", "\"")

                    Log.d("WebViewParse", "JavaScript返回的原始数据: $cleaned")
                    // If the script errors or returns something other than a JSON object,
                    // JSONObject throws inside parseJsonToVideoData. That method then returns an
                    // empty VideoData instead of this block reaching its catch.
                    val data = parseJsonToVideoData(cleaned)
                    Log.d("WebViewParse", "解析后的VideoData: title=${data.title}, hasEpisodes=${data.hasEpisodes}, 源数量=${data.sources.size}, 源详情=${
                        data.sources.joinToString {
                            "${it.name}(${it.episodes.size}集: [${it.episodes.joinToString { ep -> ep.title }}])"
                        }
                    }")

                    // The callback runs on the thread that evaluateJavascript reports results on,
                    // which is the UI thread.
                    callback(data)
                } catch (e: Exception) {
                    // Exceptions raised in this block still end in a callback, with an empty title
                    // and no sources.
                    Log.e("VideoSourceParser", "解析失败", e)
                    callback(VideoData("", emptyList()))
                }
            }
        }, 1500)
    }

    /**
     * A missing "title" gives "", and a missing or non-array "sources" gives no lines. A line
     * without name or episodes, or an episode without title or url, makes a get* call throw, and
     * the whole result is discarded as an empty VideoData.
     */
    private fun parseJsonToVideoData(jsonString: String): VideoData {
        return try {
            val json = JSONObject(jsonString)
            Log.d("WebViewParse", "开始解析JSON数据")

            val title = json.optString("title", "")
            Log.d("WebViewParse", "解析到标题: $title")

            val sources = mutableListOf<VideoSource>()
            val sourcesArray: JSONArray? = json.optJSONArray("sources")

            sourcesArray?.let { array ->
                for (i in 0 until array.length()) {
                    val sourceObj = array.getJSONObject(i)
                    val sourceName = sourceObj.getString("name")
                    val episodesArray = sourceObj.getJSONArray("episodes")

                    val episodes = mutableListOf<Episode>()
                    for (j in 0 until episodesArray.length()) {
                        val epObj = episodesArray.getJSONObject(j)
                        episodes.add(Episode(epObj.getString("title"), epObj.getString("url")))
                    }

                    sources.add(VideoSource(sourceName, episodes))
                }
            }

            // Each parsed line may expand into several lines here. A line with no repeated titles
            // comes back as a one-element list, so it passes through unchanged.
            val splitSources = sources.flatMap { splitDuplicateEpisodes(it) }

            VideoData(title, splitSources, null)
        } catch (e: Exception) {
            Log.e("VideoSourceParser", "JSON解析失败", e)
            VideoData("", emptyList())
        }
    }


    // 按URL模式拆分含重复剧集的线路
    private fun splitDuplicateEpisodes(source: VideoSource): List<VideoSource> {
        // 标准化标题：去掉前导零，用于检测重复
        val episodesByTitle = source.episodes.groupBy { episode ->
            extractNormalizedNumber(episode.title)
        }

        // 检查是否有重复
        val hasDuplicates = episodesByTitle.any { (_, episodes) -> episodes.size > 1 }

        // A line is returned as is only when every normalized title in it is unique.
        if (!hasDuplicates) {
            Log.d("VideoSourceParser", "线路 ${source.name} 无重复剧集，保持原样")
            return listOf(source)
        }

        // All episodes are regrouped by extractUrlPattern, not just the repeated ones. For
        // example, "第01集" at .../100-1-1.html and "第1集" at .../100-2-1.html both normalize to
        // "第1集", and their URL keys "1" and "2" put them on separate lines.
        Log.d("VideoSourceParser", "线路 ${source.name} 检测到重复剧集，开始拆分")

        // 有重复，需要拆分
        val duplicateGroups = episodesByTitle.values.flatten().groupBy { episode ->
            extractUrlPattern(episode.url)
        }.values

        // Every resulting line keeps the original name, and groupBy keeps keys in first-seen
        // order. Episodes within each group are re-sorted by the first number in their title; the
        // sort is stable for equal numbers.
        return duplicateGroups.map { episodes ->
            VideoSource(
                name = source.name,
                episodes = episodes.sortedBy { extractNumberForSorting(it.title) }
            )
        }.also { splitLines ->
            Log.d("VideoSourceParser", "线路 ${source.name} 拆分为 ${splitLines.size} 个线路")
            splitLines.forEachIndexed { i, line ->
                Log.d("VideoSourceParser", "  线路${i + 1}: ${line.episodes.size}集")
            }
        }
    }

    // 标准化标题，用于检测重复
    private fun extractNormalizedNumber(title: String): String {
        // 提取数字并标准化（去掉前导零）
        val numberRegex = Regex("(\\D)0+(\\d+)")
        // The regex strips zeros that follow a non-digit: "第01集" becomes "第1集", and "第00集" becomes
        // "第0集" because \d+ must keep at least one digit. "第10集" is untouched. A number at the
        // very start of a title, like "01", has no non-digit before it and keeps its zeros.
        return numberRegex.replace(title) { match ->
            val prefix = match.groupValues[1]
            val num = match.groupValues[2]
            prefix + (num.ifEmpty { "0" })
        }
    }

    // 提取URL模式，用于拆分线路
    private fun extractUrlPattern(url: String): String {
        // 提取URL中的纯数字段
        val parts = url.substringBeforeLast(".").replace("-", "/").replace("_", "/").split("/")
        val relevantParts = parts.filter { it.isNotEmpty() && it.all { ch -> ch.isDigit() } }

        // The key is the second-to-last numeric part, "2" in that example, so URLs that differ
        // only in that segment land on separate lines. With fewer than two numeric parts, the
        // URL's hashCode string becomes the key, which normally keeps distinct URLs in separate
        // groups.
        return if (relevantParts.size >= 2) {
            // 取倒数第二个纯数字段
            relevantParts[relevantParts.size - 2]
        } else {
            // 如果提取不到，返回URL的hash
            url.hashCode().toString()
        }
    }

    // 辅助方法：从标题提取数字用于排序
    private fun extractNumberForSorting(title: String): Int {
        val regex = Regex("\\d+")
        // Returns the first run of digits as an Int: "第12集" gives 12. A title with no digits, or
        // with a run too long for Int (toIntOrNull gives null), gives 0, so such titles sort
        // first.
        return regex.find(title)?.value?.toIntOrNull() ?: 0
    }
}
