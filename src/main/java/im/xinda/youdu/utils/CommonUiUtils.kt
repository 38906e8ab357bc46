/*
 * Shared UI helpers: dispatching taps on chat link spans, restyling a support SearchView, checking
 * VoIP and phone-identify prerequisites, drawing a tiled diagonal text watermark, deriving span
 * colors and tinting the status bar. A span tap sets ChatAdapter2.menuShowing here, then flows
 * through SpanClickAction, SafeSpanStyleShower and SpanStyleShower back into showSpanMenu or
 * showContactDialog. Those classes, together with SpanMenuListener, clear the flag again. The
 * watermark needs createWaterMark to build one tile before drawWaterMarkTiles repeats it over a
 * canvas.
 */
package im.xinda.youdu.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SearchView
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.util.Pair
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.LinearLayout
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.model.LoginServerSetting
import im.xinda.youdu.storage.AccountInfo2
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.adapter.ChatAdapter2
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.dialog.ContactDialog
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.navigation.PermissionUtils

object CommonUiUtils {
    /** The object itself, as Java callers reach it. */
    @JvmField
    val instance: CommonUiUtils = this

    /**
     * While menuShowing is true, further taps are dropped. A tap that arrives during the keyboard
     * delay or while a menu is open does nothing until a handler clears the flag.
     */
    fun onSpanClick(context: Context, widget: View, touchableSpan: LinkClickSpan) {
        if (ChatAdapter2.menuShowing) {
            return
        }
        ChatAdapter2.menuShowing = true
        SpanClickAction(
            type = touchableSpan.type,
            context = context,
            sessionId = touchableSpan.sessionId,
            content = touchableSpan.content,
            flag = touchableSpan.flag
        ).onWidgetClick(widget)
    }

    /**
     * The heading shows content only when flag is true. params reach SpanMenuListener unchanged,
     * and it reads the first as a user name and the second as a user id.
     */
    fun showSpanMenu(
        context: Context,
        flag: Boolean,
        content: String,
        list: List<String>,
        vararg params: String
    ) {
        val menu = ListDialog(context, list)
        if (flag) {
            menu.withHeading(content)
        }
        menu.setItemClickListener(SpanMenuListener(menu, content, context, params))
        menu.show()
    }

    fun showContactDialog(context: Context) {
        // The listener keeps this same instance so it can read the typed fields back when confirm
        // is pressed.
        val contactDialog = ContactDialog(context)
        contactDialog
            .setPositiveText(ResourceUtils.getString(R.string.determine))
            .setNegativeText(ResourceUtils.getString(R.string.cancel))
            .setHeading(ResourceUtils.getString(R.string.leave_contact_to_us))
            .setListener(ContactDialogClickListener(contactDialog))
            .show()
    }

    /**
     * 设置搜索框样式
     */
    fun styleSearchView(context: Context?, searchView: SearchView) {
        if (context == null) {
            return
        }

        // 最外层容器
        val searchEditFrame: View = searchView.findViewById<View>(R.id.search_edit_frame)
        searchEditFrame.setBackgroundResource(R.drawable.input_line_click)
        val searchEditFrameParams: LinearLayout.LayoutParams =
            searchEditFrame.getLayoutParams() as LinearLayout.LayoutParams
        searchEditFrameParams.setMargins(
            0,
            AppCommonUtils.dpToPx(context, 8.0f),
            AppCommonUtils.dpToPx(context, 16.0f),
            AppCommonUtils.dpToPx(context, 8.0f)
        )
        searchEditFrameParams.height = LinearLayout.LayoutParams.MATCH_PARENT
        searchEditFrame.setLayoutParams(searchEditFrameParams)

        val searchPlate: View = searchView.findViewById<View>(R.id.search_plate) // 主容器
        searchPlate.setBackground(null)

        val searchMag: View? = searchView.findViewById(R.id.search_src_text)
        // This cast, and the ones for the frame's layout params and the close button, throw if a
        // view is missing or of another type.
        val searchMagIcon: AutoCompleteTextView = searchMag as AutoCompleteTextView
        val magLayoutParams: LinearLayout.LayoutParams =
            searchMagIcon.getLayoutParams() as LinearLayout.LayoutParams
        magLayoutParams.gravity = Gravity.CENTER_VERTICAL
        magLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT
        magLayoutParams.setMargins(0, 0, 0, 0)
        searchMagIcon.setLayoutParams(magLayoutParams)
        searchMagIcon.setPadding(
            AppCommonUtils.dpToPx(context, 2.0f),
            AppCommonUtils.dpToPx(context, 2.0f),
            AppCommonUtils.dpToPx(context, 2.0f),
            AppCommonUtils.dpToPx(context, 2.0f)
        )
        searchMagIcon.setTextSize(14f)

        // create the search icon
        val drawableIcon: Drawable? = ContextCompat.getDrawable(context, R.drawable.a200_031)
        // The icon is a square 1.25 times the pixel text size read after setTextSize(14f). At
        // scaled density 3 that is 42 px of text and a 52 px icon.
        val textSize: Int = (searchMagIcon.getTextSize() * 1.25).toInt()
        drawableIcon!!.setBounds(0, 0, textSize, textSize)
        // The hint's single space is covered by the icon span, so an empty field shows only the
        // icon and no hint text.
        val ssb = SpannableStringBuilder(" ")
        val span = ImageSpan(drawableIcon)
        ssb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        searchMagIcon.setHint(ssb)
        searchMagIcon.setHintTextColor(ContextCompat.getColor(context, R.color.text_dark_gary))

        val searchClose: View? = searchView.findViewById(R.id.search_close_btn) // 清空按钮
        val closeButton: ImageView = searchClose as ImageView
        closeButton.setPadding(0, 0, 0, 0)
        closeButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.a200_030))
    }

    /**
     * Every early exit answers false at once; only the verify path answers later, through
     * VoipCheckCallback. The audio/video setting is checked first, so a hidden feature never
     * causes a toast or a config refresh.
     */
    fun checkVoipConfigured(context: Context?, callback: ResultCallback<Boolean>) {
        if (context == null) {
            callback.onResult(false)
            return
        }

        val accountSetting = AppContext.instance.getModelManager().settings
        if (!accountSetting.isAudioVideoShowEnabled()) {
            callback.onResult(false)
            return
        }
        if (!AppContext.instance.getModelManager().agoraModel.isAvailable()) {
            if (context is BaseActivity &&
                !(context as BaseActivity).isFinishing()
            ) {
                (context as BaseActivity).showToast(ResourceUtils.getString(R.string.voip_unconfigured))
            }


            // The refresh is not awaited, so this call still answers false.
            AppContext.instance.getModelManager().agoraModel.refreshConfig()
            callback.onResult(false)
            return
        }
        AppContext.instance.getModelManager().agoraModel.getSessionManager().verify(
            AppContext.instance.getModelManager().agoraModel.getConfig().appId,
            VoipCheckCallback(
                context = context,
                callback = callback
            )
        )
    }

    fun checkPhonePermission(context: Context) {
        if (!LoginServerSetting.isAuthed()) {
            return
        }
        val phoneSetting = AppContext.instance.getModelManager().fileModel
        if (!phoneSetting.isPhoneIdentify()) {
            return
        }
        val hasOverlay: Boolean = PermissionUtils.canDrawOverlays()
        val hasPhonePermission: Boolean =
            PermissionUtils.hasPermissions(context, PermissionUtils.PHONE_CALL_PERMISSIONS)
        // If either permission is missing, phone identify is switched off and the message names
        // exactly what is missing.
        if (!hasPhonePermission || !hasOverlay) {
            phoneSetting.setPhoneIdentify(false)
            var noPermission: String?
            if (!hasPhonePermission && !hasOverlay) {
                noPermission = ResourceUtils.getString(
                    R.string.fs2_and,
                    ResourceUtils.getString(R.string.phone_permission),
                    ResourceUtils.getString(
                        R.string.alert_window_permission
                    )
                )
            } else {
                // Exactly one is missing here: for example, phone permissions granted but no
                // overlay gives the alert_window_permission name.
                noPermission = ResourceUtils.getString(
                    if (hasPhonePermission) R.string.alert_window_permission else R.string.phone_permission
                )
            }
            // Nothing is shown here; PhonePermissionCallback waits in YouduApp's callback list
            // until an activity is delivered to it.
            YouduApp.addCallback(
                PhonePermissionCallback(
                    noPermission,
                    context
                )
            )
        }
    }

    /**
     * A null signature leaves the second line empty. This two-line shape matches the newline split
     * done in createWaterMark.
     */
    val accountInfo: String
        get() {
        val accountInfo: AccountInfo2 = AppContext.instance.getModelManager().accountInfo
        return StringBuilder().append(accountInfo.getDisplayName())
            .append("\n")
            .append(accountInfo.getSignature() ?: "").toString()
    }

    /**
     * 生成水印位图
     */
    fun createWaterMark(
        wmSize: Int,
        WaterMarkText: String,
        textSize: Float,
        textColor: Int
    ): Bitmap {
        // For wmSize 1080, wmWidth is 360 and wmHeight 150 (5/12 of the width). The bitmap is 432
        // by 222, which is 72 px extra on each axis.
        val wmWidth: Int = wmSize / 3
        val wmHeight: Int = wmWidth * 5 / 12
        val bitmapWidth: Int = wmWidth + 52 + 20
        val bitmapHeight: Int = wmHeight + 52 + 20
        val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.setAntiAlias(true)
        paint.setTextAlign(Paint.Align.LEFT)
        paint.setTextSize(textSize)
        paint.setColor(textColor)

        // Only two lines are drawn. A text without a newline gets an empty second line, and any
        // further lines are dropped.
        val wmTextLines: List<String> = WaterMarkText.split("\n")
        drawWaterMarkText(
            canvas,
            wmTextLines[0],
            if (wmTextLines.size > 1) wmTextLines[1] else "",
            wmWidth,
            wmHeight,
            20,
            20,
            paint
        )
        return bitmap
    }

    /**
     * 画单个水印
     *
     * @param wmText0 第一行水印文本
     * @param wmText1 第二行水印文本
     * @param wmWidth 水印宽度
     * @param wmHeight 水印高度
     * @param marginWidth 水印宽度边界
     * @param marginHeight 水印高度边界
     * @param paint 画笔
     */
    private fun drawWaterMarkText(
        canvas: Canvas, wmText0: String, wmText1: String,
        wmWidth: Int, wmHeight: Int, marginWidth: Int, marginHeight: Int, paint: Paint
    ) {
        // 第一行绘制
        val dst1 = Path()
        // The path rises from the bottom-left margin corner to a point 3/11 of the tile size past
        // the top-right. For 360 by 150 with margin 20 it runs from (20, 170) to (478, -20), so
        // text beyond the 432 by 222 bitmap is cut off.
        dst1.moveTo(marginWidth.toFloat(), (wmHeight + marginHeight).toFloat())
        dst1.lineTo(
            ((wmWidth + wmWidth * 3 / 11 + marginWidth).toFloat()),
            (marginHeight - wmHeight * 3 / 11).toFloat()
        )
        canvas.drawTextOnPath(wmText0, dst1, 0f, 0f, paint)

        // 第二行绘制
        if (wmText0 != wmText1) {
            val lineInterval: Int = 46
            // The second path is parallel to the first, 46 px lower and lineGap to the right. With
            // 150 by 360, lineGap is 150*46/360 = 19, so the path runs from (39, 216) to (497,
            // 26).
            val lineGap: Int = wmHeight * lineInterval / wmWidth
            val dst2 = Path()
            dst2.moveTo(
                (marginWidth + lineGap).toFloat(),
                (wmHeight + marginHeight + lineInterval).toFloat()
            )
            dst2.lineTo(
                (marginWidth + wmWidth + wmWidth * 3 / 11 + lineGap).toFloat(),
                (-wmHeight * 3 / 11 + marginHeight + lineInterval).toFloat()
            )
            canvas.drawTextOnPath(wmText1, dst2, 0f, 0f, paint)
        }
    }

    /**
     * Rows start 7/3 tile heights apart, and top shifts the pattern by top mod lineInterval. Rows
     * run from one interval above the canvas to one past the bottom. For canvas width 1080 the
     * tile is 360 by 150 and lineInterval is 350; top 500 starts y at -500.
     */
    fun drawWaterMarkTiles(c: Canvas, paint: Paint, top: Int, WaterMark: Bitmap) {
        val bottom: Int = c.getHeight() - 1

        // 绘制纵向多个水印
        val wmWidth: Int = c.getWidth() / 3
        val wmHeight: Int = wmWidth * 5 / 12

        val lineInterval: Int = wmHeight * 7 / 3
        var y: Int = -(top % lineInterval) - lineInterval
        while (y <= (bottom + lineInterval)) {
            // 绘制横向多个水印
            for (j in 0..4) {
                // For width 1080 the five copies sit at x -50, 190, 430, 670 and 910. Each is 75
                // px lower than the last, starting 100 px above y.
                val x: Int = j * wmWidth * 2 / 3 - 50
                // 每行向下绘制水印间隔为水印高的一半
                val waterMarkY: Int = y + j * (wmHeight / 2) - 100
                // Copies ending above the canvas or starting below its last row are skipped.
                if (waterMarkY + wmHeight < 0) {
                } else if (waterMarkY > bottom) {
                } else {
                    // The 20 px shift on each axis matches the 20 px text margin createWaterMark
                    // leaves inside the tile.
                    c.drawBitmap(
                        WaterMark,
                        x.toFloat() - 10f - 10f,
                        waterMarkY.toFloat() - 10f - 10f,
                        paint
                    )
                }
            }
            y += lineInterval
        }
    }

    /**
     * Clamping to 40..240 keeps every channel within 0..255 after the shifts. Above 127 the font
     * and background darken, otherwise they lighten, and background alpha is 76. For example, 200
     * gives font 110 and background 170; 10 clamps to 40, giving 130 and 70. The font color comes
     * first in the pair.
     */
    fun getSpanColors(colorValue: Int): Pair<Int, Int> {
        val colorV: Int = Math.max(Math.min(colorValue, 240), 40)
        var fontColor: Int
        var bgColor: Int
        if (colorV > 127) {
            fontColor = Color.rgb(colorV - 90, colorV - 90, colorV - 90)
            bgColor = Color.argb(76, colorV - 30, colorV - 30, colorV - 30)
        } else {
            fontColor = Color.rgb(colorV + 90, colorV + 90, colorV + 90)
            bgColor = Color.argb(76, colorV + 30, colorV + 30, colorV + 30)
        }
        return Pair<Int, Int>(fontColor, bgColor)
    }

    /**
     * Has no effect below API 23. Without dark mode, the light status bar flag is or-ed into the
     * existing flags; dark mode adds no flag and clears none.
     */
    fun setStatusBarColor(window: Window, color: Int, isDarkMode: Boolean = false) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.setStatusBarColor(color)
            if (!isDarkMode) {
                window.getDecorView()
                    .setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            }
        }
    }
}
