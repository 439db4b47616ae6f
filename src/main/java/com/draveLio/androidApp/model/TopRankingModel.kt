package com.draveLio.androidApp.model

/**
 * 排行榜电影
 * @param ranking 排行榜
 * @param movies 电影(可能没有)
 * @param tags 标签集合
 */
data class TopRankingModel(
  val ranking: List<RankingItem>,
  val movies: List<MovieItem>?,
  val tags: List<TagItem>
)
