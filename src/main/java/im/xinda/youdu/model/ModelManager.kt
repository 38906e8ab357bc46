/*
 * Abstract registry that exposes the app's feature models for one account, together with that
 * account's info, a directory per FileUtils.PathType and a flag saying whether the data stores are
 * ready. Callers depend on these abstract types, and ModelManagerImpl supplies the instances.
 */
package im.xinda.youdu.model

import im.xinda.youdu.lib.utils.FileUtils
import im.xinda.youdu.storage.AccountInfo2

abstract class ModelManager {
    abstract val agoraModel: AgoraModel
    abstract val attachmentModel: AttachmentModel
    abstract val onlineModel: OnlineModel
    abstract val orgModel: OrgModel
    abstract val sessionModel: SessionModel
    abstract val syncModel: UserStateService
    abstract val chatModel: MessageModel
    abstract val searchModel: UserSearchModel
    abstract val upgradeModel: UpgradeService
    abstract val fileModel: AppModel
    abstract val taskModel: BaseModel
    abstract val settingModel: PreferenceModel
    abstract val groupModel: QrCodeModel
    abstract val avatarModel: ImageRepository
    abstract val uploadModel: YDUploadModel
    abstract val downloadModel: MessageRepository
    abstract val callModel: MessageModel2
    abstract fun getFileDirectory(pathType: FileUtils.PathType): String
    abstract val accountInfo: AccountInfo2
    abstract val isDataReady: Boolean
}
