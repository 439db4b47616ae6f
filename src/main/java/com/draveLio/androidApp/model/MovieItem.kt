package com.draveLio.androidApp.model

/**
 * One entry of a movie ranking list. leadActors, region, category, genre, coverImg, webUrl and
 * description may be null, while actors and tags are declared non-null. releaseYear is kept as a
 * String, not a number.
 */
data class MovieItem(
    val movieRankListId: Int,         // 榜单ID (int)
    val ranking: Int,                 // 排名 (int)
    val title: String,                // 标题 (String)
    val leadActors: List<String>?,           // 领衔主演 (可能为空，使用问号)
    val actors: List<String>,                // 演员表
    val score: Float,                 // 评分 (float)
    val region: String?,              // 地区 (可能为空)
    val category: String?,            // 电影大类 (可能为空)
    val genre: String?,               // 电影类型 (可能为空)
    val releaseYear: String?,        // 发行年份
    val heatValue: Int,               // 热度值 (int)
    val coverImg: String?,            // 封面地址 (可能为空)
    val webUrl: String?,              // 网址 (可能为空)
    val description: String?,          // 影视详情信息 (可能为空)
    val tags: List<String>
)
