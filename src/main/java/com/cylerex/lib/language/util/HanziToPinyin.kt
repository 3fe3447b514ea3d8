package com.cylerex.lib.language.util

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType

/** Turns a Han character into its pinyin, in upper case, for the section letters. */
class HanziToPinyin private constructor() {

    class Token(val type: Int, val target: String?)

    private val format = HanyuPinyinOutputFormat().apply {
        caseType = HanyuPinyinCaseType.UPPERCASE
        toneType = HanyuPinyinToneType.WITHOUT_TONE
    }

    /** A token of type PINYIN for a Han character, else one of type UNKNOWN holding the character. */
    fun getToken(c: Char): Token {
        val pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format)?.firstOrNull()
        return if (pinyin.isNullOrEmpty()) Token(UNKNOWN, c.toString()) else Token(PINYIN, pinyin)
    }

    companion object {
        const val PINYIN = 2
        const val UNKNOWN = 3

        private val sInstance = HanziToPinyin()

        @JvmStatic
        fun getInstance(): HanziToPinyin = sInstance
    }
}
