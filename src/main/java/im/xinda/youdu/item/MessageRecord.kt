/*
 * Message record that serializes to a fastjson object only once it has an id. With the default id
 * of -1, toJson returns an empty object, and a null address or content is left out.
 */
package im.xinda.youdu.item

import com.alibaba.fastjson.JSONObject

class MessageRecord {

  /**
   * -1 means no id; toJson then writes nothing.
   */
  var id: Int = -1
  var address: String? = null
  var content: String? = null
  var time: Long = 0
  var read: Boolean = true

  fun toJson(): JSONObject {
    val json = JSONObject()
    if (id != -1) {
      json.put("id", id)
      if (address != null) {
        json.put("address", address)
      }
      if (content != null) {
        json.put("content", content)
      }
      json.put("time", time)
      json.put("read", read)
    }
    return json
  }
}
