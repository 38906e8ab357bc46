/*
 * Lets the user manage custom stickers in a five-column grid: tapping cells selects them through
 * ManageStickerAdapter, and two buttons either move the selection to the front of the list or
 * delete it. Each selection change reports back through a listener that refreshes the buttons.
 * Both actions change the adapter and the shared sticker list in step, clear the selection,
 * refresh the buttons and then save the whole list through the app model, so the saved order is
 * the one shown on screen.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.adapter.ManageStickerAdapter
import im.xinda.youdu.ui.adapter.OnStringSelectListener
import im.xinda.youdu.ui.decoration.DividerDecoration
import im.xinda.youdu.utils.ResourceUtils

class ManageStickerActivity : BaseActivity(), View.OnClickListener {

    lateinit var recyclerView: RecyclerView
    lateinit var adapter: ManageStickerAdapter
    private lateinit var operationsLayout: LinearLayout
    lateinit var moveButton: TextView
    lateinit var deleteButton: TextView

    override fun handleIntent(intent: Intent?): Boolean {
        return false
    }

    override fun getLayoutId() = R.layout.activity_manage_sticker

    override fun configureActionBar(setting: BaseActivity.ToolbarConfig) {
        setting.showNavigation = true
        setting.title = ResourceUtils.getString(R.string.custom_stickers)
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
    }

    override fun initViews() {
        recyclerView = findViewById(R.id.recyclerView)
        operationsLayout = findViewById(R.id.operations)
        moveButton = findViewById(R.id.action_move)
        deleteButton = findViewById(R.id.action_delete)
    }

    override fun initListeners() {
        moveButton.setOnClickListener(this)
        deleteButton.setOnClickListener(this)
        recyclerView.layoutManager = GridLayoutManager(this, 5)
        recyclerView.addItemDecoration(DividerDecoration(this))
        recyclerView.setHasFixedSize(true)
        // Stickers are loaded from the app model once, here; the adapter must exist before
        // initData runs, since updateButtonState reads its selection.
        val list = AppContext.instance.getModelManager().appModel.getCustomStickers()
        adapter = ManageStickerAdapter(this, list)
        recyclerView.adapter = adapter
        // Every selection change in the adapter re-runs updateButtonState, so the button label and
        // colour follow the selected count.
        adapter.setListener(OnStringSelectListener {
            updateButtonState()
        })
    }

    override fun initData() {
        updateButtonState()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.action_delete -> {
                deleteSelectedStickers()
            }
            R.id.action_move -> {
                moveSelectedStickers()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only the move button is disabled when nothing is selected; the delete button stays clickable
     * but takes the same grey or blue colour, and with three selected its label is built from
     * fs_delete with the number 3.
     */
    private fun updateButtonState() {
        val enable = adapter.selectedStickers.isNotEmpty()
        moveButton.isEnabled = enable
        val color = ContextCompat.getColor(this, if (enable) R.color.logo_blue else R.color.chat_hint)
        moveButton.setTextColor(color)
        deleteButton.setTextColor(color)

        if (adapter.selectedStickers.isEmpty()) {
            deleteButton.text = ResourceUtils.getString(R.string.delete)
        } else {
            deleteButton.text = ResourceUtils.getString(R.string.fs_delete, adapter.selectedStickers.size)
        }
    }

    private fun moveSelectedStickers(): Boolean {
        val fileIds = adapter.selectedStickerList
        // sticker positions to be moved up
        val positions = mutableListOf<Int>()
        val stickers = adapter.stickerInfos

        // A fileId that appears in several cells adds each of those indexes, so every matching
        // cell is moved.
        fileIds.forEach { fileId ->
            for (i in 0 until stickers.size) {
                if (fileId == stickers[i].fileId) {
                    positions.add(i)
                }
            }
        }
        adapter.selectedStickers.clear()

        // positions need to be ordered
        positions.sort()

        var itemsMoved = false
        // each click on MOVE button will move the stickers to the top of list
        for (i in 0 until positions.size) {
            // actual positions to be moved to
            if (positions[i] != i) {
                // Sorting keeps this single pass correct: moving the item at positions[i] up to i
                // only shifts items between i and positions[i], all of which lie below the later
                // positions. With A B C D E F and positions 2 and 5, C moves to 0 giving C A B D E
                // F, then F moves to 1 giving C F A B D E.
                adapter.moveSticker(positions[i], i)
                // The list gets the same move as the adapter, so the order saved below matches
                // what the grid shows.
                stickers.add(i, stickers.removeAt(positions[i]))
                itemsMoved = true
            }
        }
        val count = positions.size
        // The first count cells are rebound 300 ms later when anything moved, otherwise at once.
        recyclerView.handler.postDelayed({
            adapter.notifyItemRangeChanged(0, count)
        }, if (itemsMoved) 300L else 0L)
        updateButtonState()
        AppContext.instance.getModelManager().appModel.saveCustomStickers(stickers)

        return true
    }

    private fun deleteSelectedStickers(): Boolean {
        val fileIds = adapter.selectedStickerList
        val stickers = adapter.stickerInfos
        // Walking from the end means removing at i only shifts items already checked, so every
        // match is removed in the same pass.
        fileIds.forEach { fileId ->
            for (i in stickers.size - 1 downTo 0) {
                if (i >= stickers.size) {
                    break
                }
                if (fileId == stickers[i].fileId) {
                    // Each removal is applied to both the adapter and the list, so the list saved
                    // after the loop holds only unselected stickers.
                    adapter.removeStickerAt(i)
                    stickers.removeAt(i)
                }
            }
        }
        adapter.selectedStickers.clear()
        updateButtonState()
        AppContext.instance.getModelManager().appModel.saveCustomStickers(stickers)

        return true
    }
}
