package com.jaltevio.domain.model

/** An article tag; a followed tag is stored as a topic (see helper.TacoHelper.encodeTagTopicKey). */
data class Tag(val id: Int, val name: String)
