package im.xinda.youdu.ui.navigation

import android.net.Uri
import im.xinda.youdu.callback.SmsCallback
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.MessageRecord
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.ResourceUtils

/**
 * sinceType -1 loads only the newest message and passes it to onMessageReceived; any other value is
 * the starting row for a list of at most limit records, passed to onMessagesLoaded.
 */
class SmsListLoader(
    private var activity: BaseActivity,
    private val category: Int,
    private val sinceType: Int,
    private val limit: Int,
    private val startDate: Long,
    private val keyword: String?,
    private val listener: SmsCallback?
)
    : PermissionUtils.PermissionCallback() {

    /**
     * These are the columns read for each row; getApplyMessage looks each one up by name.
     */
    private var projection =
            arrayOf<String>("_id", "address", "body", "date", "read")
    /**
     * Fixed at construction, so the 30-second window is measured from when the loader was created;
     * for example, created at 100000 ms, the selection becomes date > 70000.
     */
    private var createdAt = System.currentTimeMillis()

    companion object {

        // Process-wide, and it starts at -1, so the first real id always counts as new.
        private var lastSmsId = -1

        fun getLastSmsId(): Int {
            return lastSmsId
        }

        fun setLastSmsId(i: Int) {
            lastSmsId = i
        }
    }

    override fun getActivity(): BaseActivity {
        return activity
    }

    override fun onRequestResult(requestCode: Int, granted: Boolean) {
        // Only request code 4 starts a load; any other code returns without doing anything.
        if (requestCode != 4) {
            return
        }

        TaskExecutors.global().post(object : Task() {
            override fun run() {
                val b = getApplyMessage(sinceType)
                // In newest mode an empty result means nothing to report, but in list mode an
                // empty list is still delivered to onMessagesLoaded.
                if (b.isEmpty() && sinceType == -1) {
                    return
                }

                if (listener == null) {
                    return
                }

                // b[0] is the newest matching row, because the query sorts by date DESC.
                if (sinceType == -1) {
                    // Skip a message that was already reported
                    if (getLastSmsId() == b[0].id) {
                        return
                    }

                    // This is recorded before the main-thread delivery is posted, so a second
                    // loader sees it even while this delivery is still pending.
                    setLastSmsId(b[0].id)
                }

                TaskExecutors.mainThread().post(object : Task() {
                    override fun run() {

                        if (sinceType == -1) {
                            listener?.onMessageReceived(b[0])
                        } else {
                            listener?.onMessagesLoaded(category, b)
                        }
                    }
                })
            }
        })
    }

    override fun markDenied(requestCode: Int) {
        if (!activity.isFinishing) {
            activity.showHint(ResourceUtils.getString(R.string.could_not_read_sms), false)
        }
    }

    private fun buildSelection(): String {
        val selection = StringBuilder()
        if (sinceType == -1) {
            // Received messages from the last 30 seconds
            selection.append("type = 1 and date > " + (createdAt - 30 * 1000))
        } else {
            // In list mode, only rows dated strictly after startDate match; for example, a
            // startDate of 0 matches every row.
            selection.append("date > " + startDate)
        }

        if (!StringUtils.isEmpty(keyword)) {
            // The keyword is passed as the one bound argument for this placeholder rather than
            // written into the SQL, and backslash is declared as its escape character.
            selection.append(" and body like ? escape '\\' ")
        }

        return selection.toString()
    }


    private fun getApplyMessage(position: Int): MutableList<MessageRecord> {
        val records = ArrayList<MessageRecord>()
        val cursor = activity.getContentResolver().query(
            Uri.parse("content://sms/"),
            projection,
            buildSelection(),
            if (!StringUtils.isEmpty(keyword))
                arrayOf<String>(AppCommonUtils.escapeLikePattern(keyword))
            else
                null,
            "date DESC"
        )
        if (cursor != null) {
            // A position of -1 maps to row 0; any other value skips that many newest rows, so
            // position 20 starts at the 21st row. If the cursor is shorter than that,
            // moveToPosition fails and the list stays empty.
            if (cursor.moveToPosition(if (position == -1) 0 else position)) {
                do {
                    val _id = cursor.getInt(cursor.getColumnIndex("_id"))
                    val address = cursor.getString(cursor.getColumnIndex("address"))
                    val body = cursor.getString(cursor.getColumnIndex("body"))
                    // The provider's date column, in milliseconds, becomes record.time.
                    val receiver = cursor.getLong(cursor.getColumnIndex("date"))
                    val read = cursor.getInt(cursor.getColumnIndex("read")) == 1

                    val record = MessageRecord()
                    record.content = body
                    record.id = _id
                    record.address = address
                    record.time = receiver
                    record.read = read
                    records.add(record)
                } while (cursor.moveToNext() && records.size < limit)
            }
            cursor.close()
        }

        return records
    }
}
