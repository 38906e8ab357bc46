package im.xinda.youdu.item

import com.alibaba.fastjson.JSONObject

class FileInfo {
  var fileId: String? = null
  var originalFileId: String? = null
  var downloaded: Boolean = false

  /**
   * Returns null only when both ids are null, so callers can skip writing an empty object.
   */
  fun toJson(): JSONObject? {
    if (fileId == null && originalFileId == null) {
      return null
    }

    val json = JSONObject()
    fileId?.let {
      json.put("fileId", it)
    }
    originalFileId?.let {
      json.put("originalFileId", it)
    }
    return json
  }

  companion object {
    /**
     * Returns null when fileId is absent; a missing originalFileId falls back to fileId.
     */
    fun fromJson(jsonObject: JSONObject): FileInfo? {
      val file = FileInfo()
      file.fileId = jsonObject.getString("fileId") ?: return null
      file.originalFileId = jsonObject.getString("originalFileId")
      if (file.originalFileId == null) {
        file.originalFileId = file.fileId
      }
      return file
    }
  }

  // Sticker list entries as the models name them: the sticker's name is the file id and its
  // key (also matched as its pinyin) the original file id.
  fun getName(): String? = fileId

  fun setName(name: String?) {
    fileId = name
  }

  fun getPinyin(): String? = originalFileId

  fun setKey(key: String?) {
    originalFileId = key
  }
}
