/*
 * Fills a user profile card from a LoginItem; the class is a plain object, so create inflates the
 * card with no parent and callers place rootView themselves. The constructor caches the child
 * views, and bind picks visibility, backgrounds and click targets from the item's connect,
 * clickable and visible flags. It also reads name, company, gender, blocked and online state from
 * the model managers. Every tap goes through the single clickListener field.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.model.AppModelManager
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.ui.adapter.item.LoginItem
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.widget.HeadPortraitView
import im.xinda.youdu.ui.widget.YDLinearLayout
import im.xinda.youdu.utils.CommonUiUtils
import im.xinda.youdu.utils.ResultCallback

/**
 * <p>用户信息卡片视图控制器</p>
 */
class ProfileCardHolder {
    val rootView: View
    private val mainLayout: YDLinearLayout
    private val cardLayout: ConstraintLayout
    private val companyView: TextView
    private val nameView: TextView
    private val accountView: TextView
    private val headView: HeadPortraitView
    private val commonTipImage: ImageView
    private val onlineTipImage: ImageView
    private val genderImage: ImageView
    private val signatureLine: View
    private val signatureLayout: LinearLayout
    private val signatureImage: ImageView
    private val signatureView: TextView

    /**
     * Read only when a tap happens, so it may be set before or after bind; while it is null, taps
     * do nothing.
     */
    var clickListener: View.OnClickListener? = null

    // Java-style setters, as the screens call them.
    @JvmName("assignClickListener")
    fun setClickListener(listener: View.OnClickListener?) {
        // The property already generates setClickListener on the JVM, so Java code reaches this
        // method as assignClickListener.
        this.clickListener = listener
    }

    companion object factory {
        /**
         * With a null parent the root's layout attributes become no LayoutParams, so whatever
         * container adds rootView has to supply them.
         */
        fun create(context: Context): ProfileCardHolder = ProfileCardHolder(LayoutInflater.from(context).inflate(R.layout.layout_profile_card, null, false))
    }

    constructor(view: View) {
        rootView = view
        mainLayout = rootView.findViewById(R.id.profile_head_main_ll)
        cardLayout = rootView.findViewById(R.id.profile_head_main_cl)
        companyView = rootView.findViewById(R.id.profile_head_company_textview)
        nameView = rootView.findViewById(R.id.profile_head_name_textview)
        accountView = rootView.findViewById(R.id.profile_head_account_textview)
        headView = rootView.findViewById(R.id.profile_head_view)
        headView.commonHidden = true
        commonTipImage = rootView.findViewById(R.id.profile_head_common_tip_imageview)
        onlineTipImage = rootView.findViewById(R.id.profile_head_online_tip_imageview)
        genderImage = rootView.findViewById(R.id.profile_head_gender_imageview)
        signatureLine = rootView.findViewById(R.id.profile_head_signature_line)
        signatureLayout = rootView.findViewById(R.id.profile_head_signature_ll)
        signatureImage = rootView.findViewById(R.id.profile_head_signature_imageview)
        signatureView = rootView.findViewById(R.id.profile_head_signature_textview)
    }

    fun bind(item: LoginItem) {
        val url = MessageUtils.getFileUrl(item.gid)
        // The signature row and its divider show in connect mode or when a file URL exists; for
        // example, connect false with an empty URL hides both.
        val hasSignature = item.connect || !StringUtils.isEmpty(url)
        if (!hasSignature) {
            signatureLayout.visibility = View.GONE
            signatureLine.visibility = View.GONE
        } else {
            signatureLayout.visibility = View.VISIBLE
            signatureLine.visibility = View.VISIBLE
        }
        signatureImage.setImageResource(if (item.connect) R.drawable.a1000_054 else R.drawable.a1000_053)
        signatureView.text = url

        // A clickable card takes taps on the card and the signature row and turns them off on the
        // portrait; otherwise only the portrait takes taps. Selector backgrounds are used here and
        // plain shapes in the other branch.
        if (item.clickable) {
            cardLayout.setBackgroundResource(if (item.visible) R.drawable.selector_first_white else R.color.none)
            cardLayout.setClickable(true)
            signatureLayout.setBackgroundResource(
                    if (item.visible) R.drawable.selector_end_white else R.color.none)
            signatureLayout.setClickable(true)
            headView.setClickable(false)
            cardLayout.setOnClickListener { view -> clickListener?.onClick(view) }
            signatureLayout.setOnClickListener { view -> clickListener?.onClick(view) }
        } else {
            // When visible is false the card has no background; otherwise it uses
            // shape_first_white when a signature row sits below and shape_full_white when none
            // does.
            cardLayout.setBackgroundResource(if (!item.visible) R.color.none else
                if (hasSignature) R.drawable.shape_first_white else R.drawable.shape_full_white)
            cardLayout.setClickable(false)
            signatureLayout.setBackgroundResource(if (item.visible) R.drawable.shape_end_white else R.color.none)
            signatureLayout.setClickable(false)
            headView.setClickable(true)
            headView.setOnClickListener { view -> clickListener?.onClick(view) }
        }

        // Only a hidden card puts the watermark on the outer layout, null when the setting is off,
        // and gives that layout a full white background.
        if (!item.visible) {
            mainLayout.setWaterMarkText(if (!AppContext.instance.getModelManager().settingModel.isWaterMarkShowEnabled) null else CommonUiUtils.accountInfo)
            mainLayout.setBackgroundResource(R.drawable.shape_full_white)
        }

        // The returned info is used at once, and the no-op callback drops any later result, so the
        // card is not rebound when that result arrives.
        val info = AppModelManager.getAppModel().orgModel.getUser(item.gid, NoOpUserInfoCallback.factory)
        companyView.text = AppContext.instance.getModelManager().orgModel.getEntity(UserInfo.getEntId(item.gid)).name
        // Both tips stay hidden for deleted users and in connect mode; otherwise one shows when
        // the gid is blocked and the other when the user is online.
        commonTipImage.visibility = if (info.isDeleted || item.connect || !MessageUtils.isBlockedById(item.gid)) View.GONE else View.VISIBLE
        onlineTipImage.visibility = if (info.isDeleted || item.connect || !AppContext.instance.getModelManager().onlineModel.isUserOnline(item.gid)) View.GONE else View.VISIBLE
        // Gender 0 picks a12300_050, and every other value picks a12300_049.
        genderImage.setImageDrawable(ContextCompat.getDrawable(rootView.context, if (info.gender == 0) R.drawable.a12300_050 else R.drawable.a12300_049))

        nameView.text = MessageUtils.getUserName(item.gid)
        accountView.text = if (item.connect) MessageUtils.getConnectionStatusText() else MessageUtils.getRemarkName(item.gid)
        ImageLoader.getInstance().load(headView, item.gid)
    }

    /**
     * One shared instance serves every call, since the callback keeps no state.
     */
    private class NoOpUserInfoCallback : ResultCallback<UserInfo> {
        companion object {
            val factory = NoOpUserInfoCallback()
        }

        override fun onResult(result: UserInfo?) { /** ignore */ }
    }
}
