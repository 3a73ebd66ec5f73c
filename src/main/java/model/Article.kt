package model

import com.jaltevio.domain.model.ArticleUi

/** An article loaded by the id it was asked for, as stored. */
data class Article(val id: String, val articleUi: ArticleUi)
