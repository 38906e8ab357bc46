/*
 * Shows a mixed list of search matches: section headers, tag rows that open a type-limited search,
 * a placeholder row that opens the search index download, and result rows for users, sessions,
 * apps, departments, per-session message groups and collected entities. getItemViewType maps each
 * match class to a TYPE_ constant, onCreateViewHolder turns that constant into one of four holder
 * classes, and onBindViewHolder casts the holder by the same class tests, so the three must agree.
 * Every tap goes through one onClick, which dispatches on the clicked view's class or on the match
 * stored in its tag.
 */
package im.xinda.youdu.ui.adapter

import android.app.Activity
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.datastructure.search.AppMatch
import im.xinda.youdu.datastructure.search.DeptMatch
import im.xinda.youdu.datastructure.search.EmptyMatch
import im.xinda.youdu.datastructure.search.EntityMatch
import im.xinda.youdu.datastructure.search.EntryListMatch
import im.xinda.youdu.datastructure.search.IndexedTextMatch
import im.xinda.youdu.datastructure.search.ItemMatch
import im.xinda.youdu.datastructure.search.Match as SearchItem
import im.xinda.youdu.datastructure.search.TextMatch
import im.xinda.youdu.datastructure.search.UserMatch
import im.xinda.youdu.datastructure.tables.MessageIndex
import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.MatchResultInfo
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.ui.adapter.holder.PlaceholderHolder
import im.xinda.youdu.ui.adapter.holder.PlaceholderHolder2
import im.xinda.youdu.ui.adapter.holder.SearchHeaderHolder
import im.xinda.youdu.ui.adapter.holder.SearchItemHolder
import im.xinda.youdu.ui.helper.SelectHelper
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.loader.ImageTarget
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.ui.widget.PlaceholderView
import im.xinda.youdu.ui.widget.SpacerView
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.ResourceUtils
import im.xinda.youdu.utils.ResultCallback

class SearchResultAdapter(private var context: Context, var items: List<SearchItem>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener
{
    // Replaces the list without notifying the adapter, so the caller must trigger a refresh for
    // rows to change.
    @JvmName("assignItems")
    fun setItems(items: List<SearchItem>?) {
        this.items = items
    }

    companion object {
        /**
         * View type ids returned by getItemViewType; only TYPE_TITLE, TYPE_TAG and TYPE_OTHER get
         * their own layout, every other id builds a SearchItemHolder.
         */
        val TYPE_TITLE = 0

        var TYPE_TAG = 1
        var TYPE_USER = 2
        var TYPE_SESSION = 3

        var TYPE_APP = 4
        var TYPE_DEPARTMENT = 5
        var TYPE_CHAT = 6
        var TYPE_MESSAGE = 7

        var TYPE_OTHER = 8
    }

    // Search text carried into the screens opened from tag rows and from multi-message groups;
    // starts empty.
    var keyword: String = ""
        @JvmName("assignKeyword") set

    fun setKeyword(keyword: String) {
        this.keyword = keyword
    }

    private var selectable: Boolean = false
    private var selectHelper: SelectHelper<SearchItem>? = null

    // Selection mode relies on the helper: the check box icon and the tap handling both query it,
    // and with no helper set a tap in select mode changes nothing.
    fun setSelectionMode(selectable: Boolean, selectFileHelper: SelectHelper<SearchItem>) {
        this.selectable = selectable
        this.selectHelper = selectFileHelper
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Reached only when getItemCount is above zero, so items is non-null here.
        val item = items!![position]
        // IndexedTextMatch is tested before TextMatch, so a match that is both binds as a header;
        // these tests mirror getItemViewType so the holder casts hold.
        if (item is IndexedTextMatch) {
            (holder as SearchHeaderHolder).searchHeader.setTitle(item.text)
            holder.searchHeader.setIcon(ContextCompat.getDrawable(context, item.index))
        } else if (item is TextMatch) {

            (holder as PlaceholderHolder).rootView.tag = item.text
            holder.rootView.setOnClickListener(this)
        } else if (item is EmptyMatch) {
            // the no-index row: a tap opens the search index download
            holder.itemView.setOnClickListener(this)
        } else {
            (holder as SearchItemHolder).checkBox.visibility = if (selectable) View.VISIBLE else View.GONE
            selectHelper?.let {
                holder.checkBox.setImageResource(getCheckIconRes(it.getSelectType(item)))
            }

            // Non-session matches start with the inter view hidden; updateTextWidth below may show
            // it again for message-group and entity rows.
            if (item is ItemMatch) {

            } else {
                holder.interView.visibility = View.GONE
            }
            // Holders are recycled, so the second line is hidden by default and each branch that
            // uses it makes it visible again.
            holder.contentView.visibility = View.GONE
            holder.mainView.setOnClickListener(this)
            // The match itself is the tag: onClick reads it back, and the user-info callback
            // compares it by identity.
            holder.mainView.tag = item
            if (item is UserMatch) {
                ImageLoader.getInstance().loadHeaderImage(holder.headView as ImageTarget, item.gid)
                // A selected match puts the highlighted text in the title; otherwise the title
                // stays plain and a labelled second line, such as the account or mobile field,
                // carries the highlight.
                if (item.matchResult.selected) {
                    holder.titleView.text = MessageUtils.highlightMatch(item.text, item.index, item.matchResult)
                } else {
                    holder.titleView.text = item.text
                    var label = getMatchLabel(item.matchResult)
                    holder.contentView.text = MessageUtils.highlightMatch(label, item.index, item.matchResult)
                    holder.contentView.visibility = View.VISIBLE
                }
            } else if (item is ItemMatch) {
                ImageLoader.getInstance().loadSessionImage(holder.headView as ImageTarget, item.item.sessionId)
                // A member match shows the session name as title and a contains-style second line
                // naming the matched member.
                if (item.matchResult.matchType == MatchResultInfo.Type.Member) {
                    holder.titleView.text = MessageUtils.getSessionDisplayText(item.item)
                    val label = ResourceUtils.getString(R.string.fs_contain, item.text)
                    holder.contentView.text = MessageUtils.highlightMatch(label, item.index, item.matchResult)
                    holder.contentView.visibility = View.VISIBLE
                } else {
                    holder.titleView.text = MessageUtils.highlightKeyword(context, item.matchResult.matchedText, item.matchResult.content)
                }
                // Sessions with a company type show the inter view and get a narrower title.
                updateTextWidth(holder, item.item.hasCompanyType())
            } else if (item is AppMatch) {
                holder.titleView.text = MessageUtils.highlightKeyword(context, item.matchResult.matchedText, item.matchResult.content)
                ImageLoader.getInstance().loadAppImage(holder.headView as ImageTarget, item.app.appId)
            } else if (item is DeptMatch) {
                holder.headView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.list_department))
                holder.titleView.text = MessageUtils.highlightKeyword(context, item.matchResult.matchedText, item.matchResult.content)
            } else if (item is EntryListMatch) {
                holder.contentView.text = item.summary
                holder.titleView.text = MessageUtils.getSessionNameById(item.title)
                ImageLoader.getInstance().loadSessionImage(holder.headView as ImageTarget, item.title)
                // The group's title is used as a session id here: it feeds the name lookup, the
                // session image and this session fetch.
                val sessionInfo = AppContext.instance.getModelManager().sessionModel.getSession(item.title)
                updateTextWidth(holder, sessionInfo.hasCompanyType())
                holder.contentView.visibility = View.VISIBLE
            } else if (item is EntityMatch) {
                val info = item.entity
                ImageLoader.getInstance().loadHeaderImage(holder.headView as ImageTarget, info.sender)
                updateTextWidth(holder, UserInfo.isOtherEnt(info.sender))
                holder.contentView.visibility = View.VISIBLE

                if (item.matchResult.selected) {
                    holder.titleView.text = MessageUtils.highlightMatch(item.text, item.index, item.matchResult)
                    holder.contentView.text = item.entity.key
                } else {
                    // the callback refreshes the name once the user info has loaded
                    val user = AppContext.instance.getModelManager().userModel.getUser(info.sender, object : ResultCallback<UserInfo> {
                        override fun onResult(result: UserInfo?) {
                            // By the time the user info arrives the holder may have been rebound
                            // to another match; the identity check keeps a stale name from
                            // overwriting it.
                            if (holder.mainView.tag === item) {
                                holder.titleView.text = MessageUtils.getDisplayName(result)
                            }
                        }
                    })
                    // Shows whatever getUser returns immediately; the callback above replaces it
                    // once the info has loaded.
                    holder.titleView.text = MessageUtils.getDisplayName(user)
                    holder.contentView.text = MessageUtils.highlightKeyword(context, item.matchResult.matchedText, item.matchResult.content)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Unrecognised match classes get TYPE_TITLE from getItemViewType and therefore a header
        // layout.
        if (viewType == TYPE_TITLE) {
            return SearchHeaderHolder.create(context, parent)
        } else if (viewType == TYPE_TAG) {
            return PlaceholderHolder.create(context, parent)
        } else if (viewType == TYPE_OTHER) {
            return PlaceholderHolder2.create(context, parent)
        } else {
            return SearchItemHolder.create(context, parent)
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = items!![position]
        if (item is IndexedTextMatch) {
            return TYPE_TITLE
        } else if (item is TextMatch) {
            return TYPE_TAG
        } else if (item is UserMatch) {
            return TYPE_USER
        } else if (item is ItemMatch) {
            return TYPE_SESSION
        } else if (item is AppMatch) {
            return TYPE_APP
        } else if (item is DeptMatch) {
            return TYPE_DEPARTMENT
        } else if (item is EntryListMatch) {
            return TYPE_CHAT
        } else if (item is EntityMatch) {
            return TYPE_MESSAGE
        } else if (item is EmptyMatch) {
            return TYPE_OTHER
        } else {
            return TYPE_TITLE
        }
    }

    override fun onClick(v: View) {
        // Tag rows carry their search type as a string tag; the tap opens a search limited to that
        // type using the current keyword.
        if (v is SpacerView) {
            val type = v.tag as String
            ActivityLauncher.openSearchWithType(context, type, keyword)
        } else if (v is PlaceholderView) {
            // Needs an Activity context because the download screen is started for a result.
            ActivityLauncher.openSearchIndexDownloadForResult(context as Activity)
        } else {
            val item = v.tag as SearchItem
            if (selectable) {
                val type = selectHelper?.getSelectType(item)
                // When select mode is on, a tap never navigates: it deselects a selected item or
                // selects an unselected one, and the list is refreshed when the selection changed.
                var isSelect = if (type == SelectHelper.Type.Selected) {
                    selectHelper?.deselectItem(item) ?: false
                } else if (type == SelectHelper.Type.No) {
                    selectHelper?.selectItem(item) ?: false
                } else {
                    // Fixed items, and a missing helper, land here, so the tap neither changes the
                    // selection nor refreshes the list.
                    false
                }
                if (isSelect) {
                    notifyDataSetChanged()
                }
            } else if (item is UserMatch) {
                ActivityLauncher.openUserPicker(context, item.gid, 3, 0L)
            } else if (item is ItemMatch) {
                ActivityLauncher.gotoSession(context, item.item.sessionId)
            } else if (item is AppMatch) {
                ActivityLauncher.openApp(context, item.app)
            } else if (item is DeptMatch) {
                ActivityLauncher.openDept(context, 0, item.dept.deptId)
            } else if (item is EntryListMatch) {
                // A group with one message jumps straight to it; larger groups open the session's
                // message list filtered by the keyword.
                if (item.hasSingleEntry()) {
                    val info = item.entries[0] as MessageIndex
                    ActivityLauncher.openChatMessage(context, info.sessionId, info.msgId)
                } else {
                    ActivityLauncher.openSessionMessage(context, keyword, item.title)
                }
            } else if (item is EntityMatch) {
                val indexInfo = item.entity
                val store = AppContext.instance.getModelManager().messageModel
                val message = store.findMessage(indexInfo.sessionId, indexInfo.msgId)
                // If the message is not found in the message store, the tap does nothing.
                if (message != null) {
                    val chatMsgInfo = MessageUtils.toMessageItem(message)
                    chatMsgInfo.setDownloaded(false)
                    chatMsgInfo.setDuration(indexInfo.collectTime)
                    ActivityLauncher.openCollectDetail(context, chatMsgInfo, 1)
                }
            }
        }
    }

    // Shows or hides the inter view and narrows the title to leave room for it. Example: if 120 dp
    // comes to 360 px on a 1080 px wide screen, true caps the title at 720 px and false at the
    // full 1080 px.
    private fun updateTextWidth(holder: SearchItemHolder, interVisble: Boolean) {
        holder.interView.visibility = if (interVisble) View.VISIBLE else View.GONE
        val maxWidth = AppCommonUtils.getScreenWidth(context) - AppCommonUtils.dpToPx(context, if (interVisble) 120f else 0f)
        holder.titleView.maxWidth = maxWidth
    }

    // Builds the labelled second line for a user match. Example: a Mobile match with content "123"
    // yields the phone_num string followed by ": 123"; unlisted match types use the name label.
    private fun getMatchLabel(result: MatchResultInfo): String {
        val label = when (result.matchType) {
            MatchResultInfo.Type.Account -> ResourceUtils.getString(R.string.account)
            MatchResultInfo.Type.Mobile -> ResourceUtils.getString(R.string.phone_num)
            MatchResultInfo.Type.Phone -> ResourceUtils.getString(R.string.landline)
            else -> ResourceUtils.getString(R.string.name_str)
        }
        return label + ": " + result.content
    }

    // Selected shows the ticked box, Fix the banned box, and any other state the empty box.
    private fun getCheckIconRes(type: SelectHelper.Type): Int {
        return when (type) {
            SelectHelper.Type.Selected -> R.drawable.checkbox_click
            SelectHelper.Type.Fix -> R.drawable.checkbox_ban
            else -> R.drawable.checkbox
        }
    }
}
