/*
 * A labelled text field built from the view_input layout, with a title, an edit field, an optional
 * tips line and a button that shows or hides a password. Callers set it up by chaining the
 * setters, which each return the view; title, hint, tips, length and input mode all live in the
 * child views and are not kept as fields. Focus changes recolor the title. While the show-password
 * button is visible, a text watcher strips spaces, question marks, quotes and backslashes from
 * what is typed. The password button is shown by enablePasswordMode, and tapping it switches the
 * field between hidden and visible password input.
 */
package com.valvonex.sdwan.ui.view

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.sdwan.sslvpn.R

class InputView constructor(context: Context,
                            attrs: AttributeSet? = null,
                            defStyle: Int = 0) : ConstraintLayout(context, attrs, defStyle) {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        View.inflate(context, R.layout.view_input, this)
        // 输入框焦点改变监听
        val inputView = findViewById<EditText>(R.id.et_input)
        inputView.onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(p0: View?, hasFocus: Boolean) {
                // Focus turns the title blue, and losing focus returns it to near black.
                val textColor = when (hasFocus) {
                    true -> Color.parseColor("#3293F2")
                    else -> Color.parseColor("#111111")
                }
                findViewById<TextView>(R.id.tv_title).setTextColor(textColor)
            }

        }
        // 输入变化监听
        inputView.addTextChangedListener(object : TextWatcher {
            // Looks the button up again on every change, so any code that makes it visible turns
            // the filtering on.
            override fun afterTextChanged(editable: Editable?) {
                val seeButton = findViewById<ImageView>(R.id.iv_see)
                if (seeButton.visibility != View.VISIBLE || editable == null) {
                    return
                }

                // Returns early when there is nothing to strip, which also ends the pass caused by
                // the rewrite below. Both the ASCII and the full-width question mark are checked.
                if (!editable.contains(" ")
                        && !editable.contains("?")
                        && !editable.contains("？")
                        && !editable.contains("'")
                        && !editable.contains("\"")
                        && !editable.contains("\\")) {
                    return
                }
                // For example "ab c?'d" becomes "abcd", and setContent then moves the cursor to
                // the end.
                val text = editable.toString().replace(" ", "")
                        .replace("?", "")
                        .replace("？", "")
                        .replace("'", "")
                        .replace("\"", "")
                        .replace("\\", "")
                val et = findViewById<EditText>(R.id.et_input)
                // The watcher is detached while the field is rewritten, so setText does not call
                // it again in the middle of its own run.
                et.removeTextChangedListener(this)
                setContent(text)
                et.addTextChangedListener(this)
            }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        })

        // 设置提示框
        val tips = findViewById<TextView>(R.id.tv_tips)
        tips.movementMethod = LinkMovementMethod.getInstance()
        // LinkMovementMethod makes links in the tips clickable, and a transparent highlight color
        // hides the tap highlight.
        tips.highlightColor = Color.TRANSPARENT

        // 点击可见密码按钮事件
        findViewById<ImageView>(R.id.iv_see).setOnClickListener(object : OnClickListener{
            override fun onClick(p0: View?) {
                val see = findViewById<ImageView>(R.id.iv_see)
                // The selected state stores which mode is on: selected means the password is shown
                // as plain text.
                see.isSelected = !see.isSelected
                val text = findViewById<EditText>(R.id.et_input)
                text.inputType = when (see.isSelected) {
                    true -> InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
                    false -> InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                }
                // Puts the cursor back after the last character once the input type has changed.
                text.setSelection(text.text.length)
            }

        })
    }

    /**
     * Leading and trailing whitespace is dropped, so a field holding only spaces yields an empty
     * string.
     */
    fun getInputText() = findViewById<EditText>(R.id.et_input).text.toString().trim()

    /**
     * 是否设置为数字输入模式
     */
    fun setNumericInput(): InputView {
        // This setter and enablePasswordMode each replace the whole input type, so whichever runs
        // last decides it.
        findViewById<EditText>(R.id.et_input).inputType = InputType.TYPE_CLASS_NUMBER
        return this
    }

    /**
     * 是否设置为密码输入模式
     */
    fun enablePasswordMode(): InputView {
        findViewById<EditText>(R.id.et_input).inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        // 添加密码可见切换按钮
        findViewById<ImageView>(R.id.iv_see).visibility = View.VISIBLE
        return this
    }

    /**
     * 设置为仅包含数字、字母及 .@-_: 的输入模式
     */
    fun setAlphanumericInput(): InputView {
        val input = findViewById<EditText>(R.id.et_input)
        // Only these characters can be typed: digits, ASCII letters and . @ - _ :.
        input.keyListener = DigitsKeyListener.getInstance("1234567890" + "qwertyuiopasdfghjklzxcvbnm" + "QWERTYUIOPASDFGHJKLZXCVBNM" + ".@-_:")
        // The raw type sets only the keyboard layout the IME offers and leaves the digits key
        // listener in place.
        input.setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        return this
    }

    /**
     * 设置输入框文本内容
     */
    fun setContent(content: CharSequence) {
        val et = findViewById<EditText>(R.id.et_input)
        et.setText(content)
        // The cursor is placed after the text the field holds: setText fires the text watcher,
        // which in password mode may strip characters, and the length filter may cut it.
        et.setSelection(et.text.length)
    }

    /**
     * 设置输入框提示内容
     */
    fun setHint(hint: CharSequence): InputView {
        findViewById<EditText>(R.id.et_input).hint = hint
        return this
    }

    /**
     * 设置最大输入长度
     */
    fun setMaxLength(length: Int): InputView {
        val et = findViewById<EditText>(R.id.et_input)
        // Other filters are kept in their order and the new length limit goes at the end. If
        // setMaxLength(20) and then setMaxLength(10) are called, only the limit of 10 stays.
        val oldFilters: Array<InputFilter>? = et.filters
        val finalFilters: MutableList<InputFilter> = ArrayList()
        if (oldFilters != null) {
            finalFilters.addAll(oldFilters)
            // Only the first LengthFilter found is removed.
            val lengthFilter = oldFilters.find { it is InputFilter.LengthFilter }
            if (lengthFilter != null) {
                finalFilters.remove(lengthFilter)
            }
        }
        finalFilters.add(InputFilter.LengthFilter(length))
        et.filters = finalFilters.toTypedArray()
        return this
    }

    /**
     * 是否设置提示内容
     */
    fun setTips(tips: CharSequence): InputView {
        val view = findViewById<TextView>(R.id.tv_tips)
        // Null-safe empty check: empty tips hide the line entirely (GONE, taking no space), and
        // any other value shows it.
        if (!TextUtils.isEmpty(tips)) {
            view.text = tips
            view.visibility = View.VISIBLE
        } else {
            view.visibility = View.GONE
        }
        return this
    }

    /**
     * 设置输入框标题
     */
    fun setTitle(title: CharSequence): InputView {
        findViewById<TextView>(R.id.tv_title).text = title
        // 同样设置为Hint
        setHint(title)
        return this
    }
}
