/*
 * Builds, in code, a floating step editor card and the small ball it collapses into, and turns
 * user actions into callbacks while the owner handles window placement and focus. The owner fills
 * the form with bind, pushes picked points or regions back with setPoint and setRegion, and reads
 * edits through collect or onSave. applyState swaps between card and ball, and setWindowPos must
 * keep the stored window origin current so each drag starts from the right place.
 * onInterceptTouchEvent records every press and decides when movement becomes a drag, and
 * onTouchEvent reports drag positions and turns a still tap on the ball into onToggle.
 */
package dev.nymph.auto.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import dev.nymph.auto.core.editor.FloatingEditorLayout
import dev.nymph.auto.core.editor.FloatingEditorTheme
import dev.nymph.auto.core.model.Region

/**
 * 非模态悬浮可视化编辑器面板：
 *
 * - 标题栏：标题 + 收起(−) / 关闭(×) 图标按钮。
 * - 步骤导航：「第 i / n 步」+ 上一 / 下一 / ＋新增。
 * - 动作类型：点击 / 长按 / 双击 / 滑动 四个 chip；选滑动时展示终点坐标 + 时长。
 * - 坐标：屏幕百分比；「屏幕拾取起点 / 终点」交由回调处理。
 * - 高级（默认折叠）：框选 / 应用 ROI + 按下时间 / 次数 / 等待 / 描述。
 * - 状态行 + 取消 / 保存。
 * - 收起成球：点球展开；按住拖动时通过 [onDragAbsolute] 回报坐标。
 *
 * 本 View 只承载面板 UI 与「收起/展开 + 拖动手势」，窗口位置与焦点由回调方负责。
 */
class FloatingEditorPanel(context: Context) : LinearLayout(context) {

    // ===== 对外回调 =====
    var onClose: (() -> Unit)? = null          // × / 取消
    var onCollapse: (() -> Unit)? = null       // − ：收起成球
    /**
     * Receives the result of collect() at the moment Save is pressed, so the form holds raw field
     * text and is not parsed or validated here.
     */
    var onSave: ((FloatingEditorLayout.Form) -> Unit)? = null
    var onPrev: (() -> Unit)? = null
    var onNext: (() -> Unit)? = null
    var onAdd: (() -> Unit)? = null
    var onPickPoint: ((target: Int) -> Unit)? = null   // 0=起点, 1=终点
    var onPickRegion: (() -> Unit)? = null
    /**
     * Returns how many script targets the region was applied to; the panel only turns that count
     * into a status message, and a missing callback counts as 0.
     */
    var onApplyRoi: (() -> Int)? = null
    var onToggle: (() -> Unit)? = null                 // 收起状态下点击球

    /** 拖动：起拖时的窗口原点 + 按下 / 当前 raw 坐标。 */
    var onDragAbsolute: ((startWinX: Int, startWinY: Int, downRawX: Float, downRawY: Float, nowRawX: Float, nowRawY: Float) -> Unit)? = null

    /** 点输入框时申请焦点。 */
    var onRequestInputFocus: (() -> Unit)? = null

    /** 输入框失焦后释放焦点。 */
    var onReleaseInputFocus: (() -> Unit)? = null

    /**
     * Changed only through applyState; onTouchEvent reads it so that a tap toggles only while the
     * panel is collapsed.
     */
    var state: FloatingEditorLayout.State = FloatingEditorLayout.State.EXPANDED
        private set

    // —— 收起成球 / 拖动手势状态 ——
    private var downRawX = 0f
    /**
     * Raw screen coordinates of the latest press, kept so every move and release is measured
     * against the same origin.
     */
    private var downRawY = 0f

    /** 起拖时的窗口原点快照。 */
    private var startWinX = 0
    /**
     * Copied from winX/winY at press time, so a drag keeps reporting the same start origin even if
     * setWindowPos updates winX/winY while the window moves.
     */
    private var startWinY = 0

    /** 由 [setWindowPos] 同步的窗口原点。 */
    private var winX = 0
    private var winY = 0
    /**
     * Set once movement passes the drag threshold and kept until release or cancel; while set, the
     * panel intercepts the gesture and forwards moves.
     */
    private var dragging = false
    /**
     * Density used by dp() and strokeW(); updateMetrics can replace it, which affects only sizes
     * computed afterwards, not the views already built in init.
     */
    private var d = resources.displayMetrics.density
    /**
     * Screen height in pixels that feeds the max-height limit of the scroll area and the fallback
     * in measuredExpandedHeight.
     */
    private var cachedSh = resources.displayMetrics.heightPixels
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    // ===== 子视图 =====
    private val collapsedBall: View
    private val expanded: LinearLayout
    private val tvTitle: TextView
    private val tvStep: TextView
    private val etX: EditText
    private val etY: EditText
    private val etX2: EditText
    private val etY2: EditText
    private val etHold: EditText
    private val etDuration: EditText
    private val etTimes: EditText
    private val etWait: EditText
    private val etDesc: EditText
    private val tvStatus: TextView
    private val chips = mutableListOf<TextView>()
    private val swipeRow: LinearLayout
    private val moreBox: LinearLayout
    private val btnMore: TextView
    /**
     * Index of the selected action chip, 0 to 3, matching the order of the kinds list; 3 is swipe.
     */
    private var kind = 0
    private var moreOpen = false
    /**
     * Region from the last bind or setRegion call; it is carried into collect() unchanged and
     * stays null until one of them supplies a value.
     */
    private var pickedRegion: Region? = null

    /**
     * Builds every child view. The closing selectKind(0) has to stay last, because it touches
     * chips, swipeRow, moreBox and btnMore, and those are assigned further down.
     */
    init {
        orientation = VERTICAL
        background = GradientDrawable().apply {
            cornerRadius = dp(FloatingEditorTheme.RADIUS_CARD_DP).toFloat()
            setColor(FloatingEditorTheme.BG)
            setStroke(strokeW(), FloatingEditorTheme.STROKE)
        }
        // 收起球：描边外圈 + 内芯
        collapsedBall = View(context).apply {
            // Two stacked ovals: the outer one carries the ring stroke, at least 2 px, and the
            // inner one is inset 15dp on every side, so in the 40dp ball the inner core is 40 −
            // 2×15 = 10dp across.
            background = LayerDrawable(arrayOf(
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(FloatingEditorTheme.BALL)
                    setStroke((2 * d).toInt().coerceAtLeast(2), FloatingEditorTheme.BALL_RING)
                },
                GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFFF0FDFA.toInt()) },
            )).apply { val i = dp(15); setLayerInset(1, i, i, i, i) }
            contentDescription = "展开悬浮编辑器（按住可拖动）"
            // Hidden until applyState switches to COLLAPSED.
            visibility = GONE
        }
        addView(collapsedBall, LayoutParams(dp(40), dp(40)))

        expanded = LinearLayout(context).apply { orientation = VERTICAL }

        // 限高滚动区域：内容超出最大高度时可滚动
        val scroll =
            MaxHeightScrollView(context).apply {
                isFillViewport = false
                overScrollMode = View.OVER_SCROLL_NEVER
                isVerticalScrollBarEnabled = false
            }

        val col =
            LinearLayout(context).apply {
                orientation = VERTICAL
                setPadding(dp(FloatingEditorTheme.PAD_CARD_DP), dp(6), dp(FloatingEditorTheme.PAD_CARD_DP), dp(10))
            }
        scroll.addView(col)
        // The expanded container holds only the scroll view, and every section is added to col
        // inside it, so the max-height limit covers all the content, including the title bar.
        expanded.addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // —— 标题栏：标题 + 收起/关闭 ——
        val title =
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(FloatingEditorTheme.BAR_H_DP)
                // 上下 padding 为 0，高度由 minimumHeight 决定
                setPadding(dp(3), 0, dp(2), 0)
            }
        // 标题点：小圆点，无描边
        val dot =
            View(context).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(FloatingEditorTheme.ACCENT)
                }
            }
        title.addView(dot, LayoutParams(dp(7), dp(7)).apply { marginEnd = dp(9) })
        tvTitle =
            TextView(context).apply {
                text = "悬浮编辑"
                textSize = FloatingEditorTheme.TEXT_TITLE_SP
                setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                setTextColor(FloatingEditorTheme.TEXT)
            }
        title.addView(tvTitle, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        title.addView(glyphBtn(Glyph.MINUS) { onCollapse?.invoke() })
        title.addView(glyphBtn(Glyph.CLOSE) { onClose?.invoke() })
        col.addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // —— 标题分隔线 ——
        col.addView(
            View(context).apply { setBackground(GradientDrawable().apply { setColor(FloatingEditorTheme.STROKE) }) },
            LayoutParams(LayoutParams.MATCH_PARENT, strokeW()).apply { topMargin = dp(2); bottomMargin = dp(4) },
        )

        // —— 步骤导航 ——
        tvStep =
            TextView(context).apply {
                text = "第 1 / 1 步"
                textSize = FloatingEditorTheme.TEXT_LABEL_SP
                setTextColor(FloatingEditorTheme.OK)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding(0, dp(2), 0, dp(4))
            }
        col.addView(tvStep)
        col.addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                listOf(
                    "上一" to { onPrev?.invoke() },
                    "下一" to { onNext?.invoke() },
                    "＋新增" to { onAdd?.invoke() },
                ).forEach { (label, action) ->
                    addView(
                        outlinedBtn(label) { action() }.apply {
                            textSize = FloatingEditorTheme.TEXT_LABEL_SP
                            setPadding(dp(2), dp(FloatingEditorTheme.PAD_CONTROL_V_DP), dp(2), dp(FloatingEditorTheme.PAD_CONTROL_V_DP))
                        },
                        LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(2) },
                    )
                }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )

        // —— 动作类型 chip ——
        val kinds = listOf("点击", "长按", "双击", "滑动")
        // Each chip's index becomes the kind value passed to selectKind, so the order here decides
        // the numbers: 0 tap, 1 long press, 2 double tap, 3 swipe.
        col.addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                kinds.forEachIndexed { idx, k ->
                    val chip = outlinedBtn(k) { selectKind(idx) }.apply {
                        textSize = FloatingEditorTheme.TEXT_LABEL_SP
                        setPadding(dp(2), dp(FloatingEditorTheme.PAD_CONTROL_V_DP), dp(2), dp(FloatingEditorTheme.PAD_CONTROL_V_DP))
                    }
                    // chips keeps the same index order as kinds, which lets selectKind and
                    // paintChip find the chip for a kind by its position.
                    chips += chip
                    addView(chip, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(2) })
                }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )

        // —— 坐标 ——
        col.addView(sectionLabel("坐标（屏幕百分比）"))
        etX = numberField("X %")
        etY = numberField("Y %")
        col.addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                addView(etX, fieldItem())
                addView(etY, fieldItem())
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
        col.addView(outlinedBtn("屏幕拾取起点") { onPickPoint?.invoke(0) }, wideLp())

        // —— 高级（折叠）——
        btnMore = outlinedBtn("高级 / ROI ⌄") { setAdvancedOpen(!moreOpen) }
        col.addView(btnMore, wideLp())
        moreBox = LinearLayout(context).apply { orientation = VERTICAL; visibility = GONE }
        moreBox.addView(outlinedBtn("框选 ROI 区域") { onPickRegion?.invoke() }, wideLp())
        moreBox.addView(
            outlinedBtn("应用 ROI 到脚本") {
                // When nothing was applied the callback has set the status itself (no region
                // picked, no target, save failure), so only a success is reported here.
                val n = onApplyRoi?.invoke() ?: 0
                if (n > 0) setStatus("✓ 已应用到脚本内 $n 处")
            },
            wideLp(),
        )
        // The swipe end point and duration sit inside the advanced box, which is why choosing
        // swipe also opens that box.
        swipeRow = LinearLayout(context).apply { orientation = VERTICAL }
        swipeRow.addView(sectionLabel("滑动终点 / 时长"))
        etX2 = numberField("终点 X %")
        etY2 = numberField("终点 Y %")
        swipeRow.addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                addView(etX2, fieldItem())
                addView(etY2, fieldItem())
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
        swipeRow.addView(outlinedBtn("屏幕拾取终点") { onPickPoint?.invoke(1) }, wideLp())
        etDuration = numberField("滑动时长 ms")
        swipeRow.addView(etDuration, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Added before the hold, times, wait and description fields, so the swipe inputs appear at
        // the top of the advanced section when visible.
        moreBox.addView(swipeRow)
        etHold = numberField("按下时间 ms")
        etTimes = numberField("重复次数")
        etWait = numberField("执行前等待 ms")
        // Plain text field for the description, with the same tap-to-focus and focus-stroke
        // handling that numberField gives the numeric fields.
        etDesc = EditText(context).apply {
            hint = "动作描述（可选）"
            textSize = FloatingEditorTheme.TEXT_BODY_SP
            setTextColor(FloatingEditorTheme.TEXT)
            setHintTextColor(FloatingEditorTheme.TEXT_MUTED)
            inputType = InputType.TYPE_CLASS_TEXT
            setSingleLine(true)
            minHeight = dp(FloatingEditorTheme.FIELD_MIN_H_DP)
            setPadding(dp(10), dp(6), dp(10), dp(6)); background = fieldBg(false)
            setOnClickListener { requestInputFocus(this) }
            setOnFocusChangeListener { _, hasFocus ->
                background = fieldBg(hasFocus)
                if (!hasFocus) onReleaseInputFocus?.invoke()
            }
        }
        moreBox.addView(sectionLabel("按下时间 / 次数 / 等待"))
        moreBox.addView(etHold, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        moreBox.addView(etTimes, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        moreBox.addView(etWait, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        moreBox.addView(etDesc, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        col.addView(moreBox)

        // —— 只读 / 反馈 ——
        tvStatus =
            TextView(context).apply {
                textSize = FloatingEditorTheme.TEXT_HINT_SP; setTextColor(FloatingEditorTheme.TEXT_MUTED)
                setLines(1); ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(2), dp(4), 0, dp(2))
            }
        col.addView(tvStatus)

        // —— 底栏：取消 / 保存 ——
        col.addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                addView(outlinedBtn("取消") { onClose?.invoke() }, navItem())
                addView(
                    outlinedBtn("保存") { onSave?.invoke(collect()) }.apply {
                        background = GradientDrawable().apply {
                            cornerRadius = dp(FloatingEditorTheme.RADIUS_CONTROL_DP).toFloat()
                            setColor(FloatingEditorTheme.ACCENT)
                        }
                        setTextColor(0xFF052E24.toInt())
                        setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    },
                    navItem(),
                )
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )

        // expanded 加入根布局，宽度固定 168dp
        addView(expanded, LayoutParams(dp(168), LayoutParams.WRAP_CONTENT))
        // 默认选中「点击」
        selectKind(0)
    }

    /**
     * Converts dp to pixels using the current density d, so any value computed after updateMetrics
     * uses the new density.
     */
    private fun dp(v: Int) = FloatingEditorLayout.dp(v, d)
    /**
     * Stroke width of 1dp, rounded down but never below 1 px; at density 0.75 the result would be
     * 0 px, so it becomes 1.
     */
    private fun strokeW() = (1 * d).toInt().coerceAtLeast(1)

    /**
     * Full-width row with a top gap, used for stand-alone buttons.
     */
    private fun wideLp() = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        .apply { topMargin = dp(FloatingEditorTheme.GAP_DP) }
    private fun navItem() = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(FloatingEditorTheme.GAP_DP) }
    private fun fieldItem() = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(FloatingEditorTheme.GAP_DP) }

    /**
     * Builds a new drawable on every call so each field owns its background; focused fields get
     * the STROKE_FOCUS outline.
     */
    private fun fieldBg(focused: Boolean) = GradientDrawable().apply {
        cornerRadius = dp(FloatingEditorTheme.RADIUS_FIELD_DP).toFloat()
        setColor(FloatingEditorTheme.BG_ELEVATED)
        setStroke(strokeW(), if (focused) FloatingEditorTheme.STROKE_FOCUS else FloatingEditorTheme.STROKE)
    }

    /**
     * Styled TextView used as a button; isClickable makes it take the press, so touches on it
     * reach the panel only through onInterceptTouchEvent.
     */
    private fun outlinedBtn(text: String, onClick: () -> Unit) = TextView(context).apply {
        this.text = text
        textSize = FloatingEditorTheme.TEXT_BODY_SP
        setTextColor(FloatingEditorTheme.TEXT_DIM)
        gravity = Gravity.CENTER
        isClickable = true
        minHeight = dp(FloatingEditorTheme.FIELD_MIN_H_DP)
        background = GradientDrawable().apply {
            cornerRadius = dp(FloatingEditorTheme.RADIUS_CONTROL_DP).toFloat()
            setColor(FloatingEditorTheme.CONTROL); setStroke(strokeW(), FloatingEditorTheme.STROKE)
        }
        setPadding(
            dp(FloatingEditorTheme.PAD_CONTROL_H_DP),
            dp(FloatingEditorTheme.PAD_CONTROL_V_DP),
            dp(FloatingEditorTheme.PAD_CONTROL_H_DP),
            dp(FloatingEditorTheme.PAD_CONTROL_V_DP),
        )
        setOnClickListener { onClick() }
    }

    /**
     * Numeric field that also accepts a decimal point, since coordinates are percentages with
     * fractions; the sign flag is not set.
     */
    private fun numberField(hint: String) = EditText(context).apply {
        this.hint = hint
        textSize = FloatingEditorTheme.TEXT_BODY_SP
        setTextColor(FloatingEditorTheme.TEXT)
        setHintTextColor(FloatingEditorTheme.TEXT_MUTED)
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        setSingleLine(true)
        minHeight = dp(FloatingEditorTheme.FIELD_MIN_H_DP)
        setPadding(dp(10), dp(6), dp(10), dp(6)); background = fieldBg(false)
        setOnClickListener { requestInputFocus(this) }
        setOnFocusChangeListener { _, hasFocus ->
            background = fieldBg(hasFocus)
            if (!hasFocus) onReleaseInputFocus?.invoke()
        }
    }

    /**
     * Calls the owner's focus callback first, then posts requestFocus and the soft keyboard
     * request so they run after the current event, once the callback's changes are in place.
     */
    private fun requestInputFocus(et: EditText) {
        onRequestInputFocus?.invoke()
        et.post {
            et.requestFocus()
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /** 区块小标题：强调色短条 + 标签文字。 */
    private fun sectionLabel(text: String) = LinearLayout(context).apply {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        // The top padding is one gap plus 2dp, so each section label stands a little further from
        // the control above it than ordinary rows do.
        setPadding(0, dp(FloatingEditorTheme.GAP_DP + 2), 0, dp(4))
        addView(
            View(context).apply {
                background = GradientDrawable().apply {
                    // A corner radius of one density unit (1dp) rounds the 3dp-wide accent bar
                    // only slightly.
                    cornerRadius = d
                    setColor(FloatingEditorTheme.ACCENT)
                }
            },
            LayoutParams(dp(3), dp(12)),
        )
        addView(
            TextView(context).apply {
                this.text = text
                textSize = FloatingEditorTheme.TEXT_LABEL_SP
                setTextColor(FloatingEditorTheme.TEXT_MUTED)
                setPadding(dp(8), 0, 0, 0)
            },
        )
    }

    /** 线条图标（Canvas 自绘）：收起「−」/关闭「✕」。 */
    private enum class Glyph { MINUS, CLOSE }

    /**
     * Icon button of fixed ICON_BTN_DP size whose glyph is drawn by GlyphView rather than by text.
     */
    private fun glyphBtn(g: Glyph, onClick: () -> Unit): View = GlyphView(context, g).apply {
        isClickable = true; layoutParams = LayoutParams(dp(FloatingEditorTheme.ICON_BTN_DP), dp(FloatingEditorTheme.ICON_BTN_DP)); setOnClickListener { onClick() }
    }

    /**
     * Restyles a chip in place: the selected chip gets an accent fill, accent stroke and bold
     * text, and the others go back to the neutral control look.
     */
    private fun paintChip(b: TextView, selected: Boolean) {
        b.background = GradientDrawable().apply {
            cornerRadius = dp(FloatingEditorTheme.RADIUS_CONTROL_DP).toFloat()
            setColor(if (selected) FloatingEditorTheme.ACCENT else FloatingEditorTheme.CONTROL)
            setStroke(strokeW(), if (selected) FloatingEditorTheme.ACCENT else FloatingEditorTheme.STROKE)
        }
        b.setTextColor(if (selected) 0xFF052E24.toInt() else FloatingEditorTheme.TEXT_DIM)
        b.setTypeface(Typeface.DEFAULT, if (selected) Typeface.BOLD else Typeface.NORMAL)
    }

    /**
     * Saves the kind and repaints all chips. For kind 3 it shows swipeRow and opens the advanced
     * box if closed, since swipeRow lives inside it; choosing another kind hides swipeRow but
     * leaves the box open or closed as it was.
     */
    private fun selectKind(k: Int) { kind = k; chips.forEachIndexed { i, c -> paintChip(c, i == k) }; swipeRow.visibility = if (k == 3) VISIBLE else GONE; if (k == 3 && !moreOpen) setAdvancedOpen(true) }
    /**
     * Keeps moreOpen, the box visibility and the button label in step; the label shows which
     * action a press will take.
     */
    private fun setAdvancedOpen(open: Boolean) { moreOpen = open; moreBox.visibility = if (open) VISIBLE else GONE; btnMore.text = if (open) "收起高级 ⌃" else "高级 / ROI ⌄" }

    /**
     * Sets kind before calling selectKind, so a bound swipe step opens the advanced box. An
     * unsupported step shows a warning containing 不在, which setStatus colors as a warning; a
     * supported one clears the status to an empty string.
     */
    fun bind(form: FloatingEditorLayout.Form, stepText: String, supported: Boolean) {
        kind = form.kind; selectKind(kind)
        etX.setText(form.x); etY.setText(form.y); etX2.setText(form.x2); etY2.setText(form.y2)
        etHold.setText(form.holdMs); etDuration.setText(form.durationMs); etTimes.setText(form.times); etWait.setText(form.waitMs)
        etDesc.setText(form.desc); pickedRegion = form.region
        tvStep.text = stepText
        setStatus(if (supported) "" else "该动作类型不在简易编辑范围，保存不会改动它")
    }

    /**
     * Target 1 fills the end-point fields, and any other value fills the start point. Values are
     * formatted by FloatingEditorLayout.fmt, and the status starts with ✓ so it shows in the OK
     * color.
     */
    fun setPoint(target: Int, xPct: Double, yPct: Double) {
        val x = FloatingEditorLayout.fmt(xPct); val y = FloatingEditorLayout.fmt(yPct)
        if (target == 1) { etX2.setText(x); etY2.setText(y) } else { etX.setText(x); etY.setText(y) }
        setStatus("✓ 已拾取坐标 $x , $y %")
    }

    /**
     * Stores the region for collect() and echoes its four percentage edges in the status line as
     * left,top ~ right,bottom.
     */
    fun setRegion(region: Region) {
        pickedRegion = region
        setStatus("✓ 已框选 ${FloatingEditorLayout.fmt(region.leftPct)},${FloatingEditorLayout.fmt(region.topPct)} ~ ${FloatingEditorLayout.fmt(region.rightPct)},${FloatingEditorLayout.fmt(region.bottomPct)} %")
    }

    /**
     * Picks the color by content, checked in order: a leading ✓ means success, then 暂无, 失败 or 不在
     * mean a warning, and anything else, including an empty string, gets the muted color.
     */
    fun setStatus(text: String) { tvStatus.text = text; tvStatus.setTextColor(
        when { text.startsWith("✓") -> FloatingEditorTheme.OK; text.contains("暂无") || text.contains("失败") || text.contains("不在") -> FloatingEditorTheme.WARN; else -> FloatingEditorTheme.TEXT_MUTED }
    ) }

    /**
     * Gathers the current text of every field as an unparsed string, plus the selected kind and
     * the last picked region, in the order the Form constructor takes them.
     */
    fun collect(): FloatingEditorLayout.Form = FloatingEditorLayout.Form(kind, etX.text.toString(), etY.text.toString(), etX2.text.toString(), etY2.text.toString(), etHold.text.toString(), etDuration.text.toString(), etTimes.text.toString(), etWait.text.toString(), etDesc.text.toString(), pickedRegion)
    fun currentRegion(): Region? = pickedRegion

    // ===== 收起成球 / 拖动 =====
    fun applyState(next: FloatingEditorLayout.State) { state = next; val c = next == FloatingEditorLayout.State.COLLAPSED; collapsedBall.visibility = if (c) VISIBLE else GONE; expanded.visibility = if (c) GONE else VISIBLE; resetDragState() }
    /**
     * Called by applyState so a drag started before the ball/card switch does not carry over; it
     * refreshes the start origin from the latest setWindowPos values.
     */
    private fun resetDragState() { downRawX = 0f; downRawY = 0f; startWinX = winX; startWinY = winY; dragging = false }

    /** 写入当前窗口原点，供拖动起点快照。 */
    fun setWindowPos(x: Int, y: Int) { winX = x; winY = y }
    /** 优先取展开区实测高度，否则取屏高对应的最大高度上限。 */
    fun measuredExpandedHeight(): Int {
        // Before the first layout pass the height is 0, so the method falls back to the cap
        // derived from cachedSh.
        val h = expanded.height
        return if (h > 0) h else FloatingEditorLayout.maxHeightPx(cachedSh)
    }

    /**
     * Takes effect on the next measure pass, because MaxHeightScrollView reads cachedSh each time
     * it is measured.
     */
    fun updateMetrics(screenHPx: Int, density: Float) { cachedSh = screenHPx; d = density }

    /** 高度受 [FloatingEditorLayout.maxHeightPx] 限制的 ScrollView。 */
    private inner class MaxHeightScrollView(context: Context) : ScrollView(context) {
        /**
         * Converts the parent's height spec to FloatingEditorLayout's own mode, lets measureHeight
         * choose the mode and size against the limit, then converts back and measures with that
         * spec while the width spec is passed through unchanged.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val limit = FloatingEditorLayout.maxHeightPx(cachedSh)
            val force =
                when (View.MeasureSpec.getMode(heightMeasureSpec)) {
                    View.MeasureSpec.UNSPECIFIED -> FloatingEditorLayout.MeasureMode.UNSPECIFIED
                    View.MeasureSpec.EXACTLY -> FloatingEditorLayout.MeasureMode.EXACTLY
                    else -> FloatingEditorLayout.MeasureMode.AT_MOST
                }
            val (mode, height) =
                FloatingEditorLayout.measureHeight(force, View.MeasureSpec.getSize(heightMeasureSpec), limit)
            val m =
                when (mode) {
                    FloatingEditorLayout.MeasureMode.UNSPECIFIED -> View.MeasureSpec.UNSPECIFIED
                    FloatingEditorLayout.MeasureMode.EXACTLY -> View.MeasureSpec.EXACTLY
                    FloatingEditorLayout.MeasureMode.AT_MOST -> View.MeasureSpec.AT_MOST
                }
            super.onMeasure(
                widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(height, m),
            )
        }
    }

    /**
     * Interception is how a drag that begins on a clickable child is taken over: once this returns
     * true, the child receives a cancel and the remaining events go to onTouchEvent.
     */
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean = when (e.actionMasked) {
        // Records the start point on every press, whatever receives the press, and clears any
        // earlier drag flag.
        MotionEvent.ACTION_DOWN -> {
            // 记录窗口原点快照与按下坐标
            downRawX = e.rawX; downRawY = e.rawY; startWinX = winX; startWinY = winY; dragging = false
            false // 不拦：子 view 点击由它们处理
        }
        MotionEvent.ACTION_MOVE -> {
            val totalDx = e.rawX - downRawX
            val totalDy = e.rawY - downRawY
            // Compares the total movement since the press, not the per-event step, against a
            // density-based threshold, so slow movement still adds up to a drag.
            if (FloatingEditorLayout.isDragMove(totalDx, totalDy, FloatingEditorLayout.dragStartPx(d))) dragging = true
            // 一旦进入拖动就持续拦截
            dragging
        }
        else -> false
    }

    /**
     * Also gets the whole gesture when no child took the press. The ball has no click listener, so
     * a press on it lands here.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            // Sends the start window origin together with the press and current raw points, so the
            // receiver can place the window absolutely: start 100,200, press 50,60 and now 80,100
            // give 130,240. Returning true keeps the following moves coming here. A press no child
            // took (the ball) skips onInterceptTouchEvent from then on, so its drag check runs here.
            MotionEvent.ACTION_MOVE -> { if (onInterceptTouchEvent(e)) onDragAbsolute?.invoke(startWinX, startWinY, downRawX, downRawY, e.rawX, e.rawY); return true }
            // A release or a cancel with no drag, whose total movement counts as a tap under the
            // system touch slop, toggles the panel only while collapsed; dragging is then cleared
            // for the next gesture.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { val dx = e.rawX - downRawX; val dy = e.rawY - downRawY; if (!dragging && FloatingEditorLayout.isTap(false, dx, dy, touchSlop) && state == FloatingEditorLayout.State.COLLAPSED) onToggle?.invoke(); dragging = false; return true }
            // Claiming the press is what lets this view receive the moves and the release that
            // follow.
            MotionEvent.ACTION_DOWN -> return true
        }
        return false
    }

    /** 线条图标视图：圆底 + 细环 + 线条。 */
    private class GlyphView(context: Context, private val glyph: Glyph) : View(context) {
        /**
         * Uses the view's own density, so line widths here do not follow updateMetrics.
         */
        private val dens = resources.displayMetrics.density
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = FloatingEditorTheme.CONTROL }
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1f * dens; color = FloatingEditorTheme.STROKE }
        private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.8f * dens; strokeCap = Paint.Cap.ROUND; color = FloatingEditorTheme.TEXT_DIM }
        override fun onDraw(c: Canvas) {
            val cx = width / 2f; val cy = height / 2f
            // Radius is half the shorter side minus 1.5dp, so the 1dp ring is not clipped at the
            // edges; a 56 px view at density 2 gives r = 28 − 3 = 25.
            val r = minOf(width, height) / 2f - 1.5f * dens
            c.drawCircle(cx, cy, r, fill); c.drawCircle(cx, cy, r, ring)
            // Stroke half-length is 40% of the radius, 10 px when r is 25, so the minus spans
            // cx−10 to cx+10 and each cross stroke runs corner to corner of a 20 px square.
            val a = r * 0.4f
            when (glyph) {
                Glyph.MINUS -> c.drawLine(cx - a, cy, cx + a, cy, ink)
                Glyph.CLOSE -> { c.drawLine(cx - a, cy - a, cx + a, cy + a, ink); c.drawLine(cx + a, cy - a, cx - a, cy + a, ink) }
            }
        }
    }

}
