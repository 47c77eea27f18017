package com.cyrenix.kaogong.ui.components

/** 富文本（HTML 片段）→ 纯文本：换行标签转换行，其余标签去掉，常见实体还原；null → "" */
fun plain(html: String?): String {
    if (html == null) return ""
    return html
        .replace(Regex("(?i)<br\\s*/?>|</p>|</div>"), "\n")
        .replace(Regex("<[^>]*>"), "")
        .replace("&nbsp;", " ")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&amp;", "&")
        .trim()
}
