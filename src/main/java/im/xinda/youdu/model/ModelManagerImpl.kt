/*
 * Concrete registry for one account: the constructor copies the AccountInfo2 and builds a
 * DataManager on that copy. Each model is created on first access and then reused, and every model
 * getter uses double-checked locking on this instance. Each model receives this manager as its
 * constructor argument, which gives it a way to reach the other models and the DataManager. The
 * alias properties near the end return the same cached instances under other names, mostly cast to
 * concrete classes. setAccountInfo swaps the stored account copy and passes the account on to the
 * DataManager.
 */
package im.xinda.youdu.model

import im.xinda.youdu.lib.utils.FileUtils
import im.xinda.youdu.storage.AccountInfo2
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.app.EventNotifier
import im.xinda.youdu.storage.DataManager
import im.xinda.youdu.storage.MessageDb
import im.xinda.youdu.storage.SessionDb

class ModelManagerImpl(accountInfo: AccountInfo2) : ModelManager() {
    /**
     * Assigned only in init, after account holds its copy; the path and DAO accessors all read
     * through it.
     */
    private var dataManager: DataManager

    @Volatile private var _orgModel: OrgModel? = null
    @Volatile private var _sessionModel: SessionModel? = null
    @Volatile private var _syncModel: UserStateService? = null
    @Volatile private var _chatModel: MessageModel? = null
    @Volatile private var _searchModel: UserSearchModel? = null
    @Volatile private var _upgradeModel: UpgradeService? = null
    @Volatile private var _fileModel: AppModel? = null
    @Volatile private var _taskModel: BaseModel? = null
    @Volatile private var _settingModel: PreferenceModel? = null
    @Volatile private var attachmentModelImpl: AttachmentModelImpl? = null
    @Volatile private var _groupModel: QrCodeModel? = null
    @Volatile private var _messageModel: ImageRepository? = null
    @Volatile private var _uploadModel: YDUploadModel? = null
    @Volatile private var _downloadModel: MessageRepository? = null
    @Volatile private var _callModel: MessageModel2? = null
    @Volatile private var onlineModelImpl: OnlineModelImpl? = null
    @Volatile private var _agoraModel: AgoraModel? = null

    /**
     * Delegates to attachmentImpl, so the abstract and the concrete accessor share one
     * AttachmentModelImpl.
     */
    override val attachmentModel: AttachmentModel
        get() = attachmentImpl

    override val onlineModel: OnlineModel
        get() = onlineImpl

    /**
     * Starts as the constructor argument; init then replaces it with a copy, because property
     * initializers run before the init block declared further down.
     */
    private var account: AccountInfo2 = accountInfo

    override val accountInfo: AccountInfo2
        get() = account

    override val isDataReady: Boolean
        get() {
            // Readiness comes from the DataManager of AppModelManager.getAppModel(), not from this
            // instance's field, and all four database flags must be true; one closed database
            // makes it false.
            val dataManager = AppModelManager.getAppModel().getDataManager()
            return dataManager.sessionDao.isDbOpened &&
                    dataManager.messageDao.isDbOpened &&
                    dataManager.orgDao.isOrgDbOpen &&
                    dataManager.orgDao.isLocalDbOpen
        }


    /**
     * Returns the same object as accountInfo, the copy currently held in account.
     */
    fun getAccount() : AccountInfo2 {
        return accountInfo;
    }

    /**
     * userModel and departmentModel cast this to OrgDeptManager, so building another OrgModel type
     * here would make them throw ClassCastException.
     */
    override val orgModel : OrgModel
    get() {
        // The first check skips the lock once the model exists; the second check, inside
        // synchronized, stops two threads that both saw null from building two instances.
        if (_orgModel == null) {
            synchronized(this@ModelManagerImpl) {
                if (_orgModel == null) {
                    _orgModel = OrgDeptManager(this)
                }
            }
        }
        // Cannot be null here: the field is only ever assigned, never cleared.
        return _orgModel!!
    }

    fun getDataManager() : DataManager {
        return this.dataManager;
    }

    override fun getFileDirectory(pathType: FileUtils.PathType): String {
        return dataManager.getPath(pathType)
    }
    /**
     * sessionManager casts this to SessionManager, so the type built here must stay
     * SessionManager.
     */
    override val sessionModel : SessionModel
    get() {
        if (_sessionModel == null) {
            synchronized(this@ModelManagerImpl) {
                if (_sessionModel == null) {
                    _sessionModel = SessionManager(this)
                }
            }
        }
        return _sessionModel!!
    }
    override val callModel : MessageModel2
    get() {
        if (_callModel == null) {
            synchronized(this@ModelManagerImpl) {
                if (_callModel == null) {
                    _callModel = AssistantMessageHelper(this)
                }
            }
        }
        return _callModel!!
    }

    /**
     * stateModel, userStateService and userStateModel cast this to UserStateModel, which ties them
     * to the type built here.
     */
    override val syncModel : UserStateService
    get() {
        if (_syncModel == null) {
            synchronized(this@ModelManagerImpl) {
                if (_syncModel == null) {
                    _syncModel = UserStateModel(this)
                }
            }
        }
        return _syncModel!!
    }
    /**
     * messageModel, messageSender, chatService and messageManager cast this to MessageSender, so
     * building another MessageModel type here makes them throw ClassCastException.
     */
    override val chatModel : MessageModel
    get() {
        if (_chatModel == null) {
            synchronized(this@ModelManagerImpl) {
                if (_chatModel == null) {
                    _chatModel = MessageSender(this)
                }
            }
        }
        return _chatModel!!
    }
    override val upgradeModel : UpgradeService
    get() {
        if (_upgradeModel == null) {
            synchronized(this@ModelManagerImpl) {
                if (_upgradeModel == null) {
                    _upgradeModel = UpgradeModel(this)
                }
            }
        }
        return _upgradeModel!!
    }
    override val searchModel : UserSearchModel
    get() {
        if (_searchModel == null) {
            synchronized(this@ModelManagerImpl) {
                if (_searchModel == null) {
                    _searchModel = SearchModel(this)
                }
            }
        }
        return _searchModel!!
    }

    /**
     * appModel and appManager cast this to ChatDataModel, so the type built here must stay
     * ChatDataModel.
     */
    override val fileModel : AppModel
    get() {
        if (_fileModel == null) {
            synchronized(this@ModelManagerImpl) {
                if (_fileModel == null) {
                    _fileModel = ChatDataModel(this)
                }
            }
        }
        return _fileModel!!
    }

    /**
     * hotListModel casts this to HotListModel.
     */
    override val taskModel : BaseModel
    get() {
        if (_taskModel == null) {
            synchronized(this@ModelManagerImpl) {
                if (_taskModel == null) {
                    _taskModel = HotListModel(this)
                }
            }
        }
        return _taskModel!!
    }

    /**
     * settings, notifySetting and configModel cast this to ChatSettings; preferenceModel returns
     * it without a cast.
     */
    override val settingModel : PreferenceModel
    get() {
        if (_settingModel == null) {
            synchronized(this@ModelManagerImpl) {
                if (_settingModel == null) {
                    _settingModel = ChatSettings(this)
                }
            }
        }
        return _settingModel!!
    }

    /**
     * The concrete accessor; attachmentModel returns this same instance typed as the abstract
     * class.
     */
    val attachmentImpl: AttachmentModelImpl
        get() {
            if (attachmentModelImpl == null) {
                synchronized(this@ModelManagerImpl) {
                    if (attachmentModelImpl == null) {
                        attachmentModelImpl = AttachmentModelImpl(this)
                    }
                }
            }
            return attachmentModelImpl!!
        }

    /**
     * clientModel, serverModel and deviceModel all cast this to DeviceManager.
     */
    override val groupModel : QrCodeModel
    get() {
        if (_groupModel == null) {
            synchronized(this@ModelManagerImpl) {
                if (_groupModel == null) {
                    _groupModel = DeviceManager(this)
                }
            }
        }
        return _groupModel!!
    }
    /**
     * Narrows the ImageRepository property to AvatarManager; the backing field _messageModel is
     * typed ImageRepository, hence the cast on return, which holds because only an AvatarManager
     * is ever stored there.
     */
    override val avatarModel : AvatarManager
    get() {
        if (_messageModel == null) {
            synchronized(this@ModelManagerImpl) {
                if (_messageModel == null) {
                    _messageModel = AvatarManager(this)
                }
            }
        }
        return _messageModel!! as AvatarManager
    }
    override val uploadModel : YDUploadModel
    get() {
        if (_uploadModel == null) {
            synchronized(this@ModelManagerImpl) {
                if (_uploadModel == null) {
                    _uploadModel = QiniuUploadModel(this)
                }
            }
        }
        return _uploadModel!!
    }
    /**
     * assistantModel and assistantManager cast this to AssistantModel.
     */
    override val downloadModel : MessageRepository
    get() {
        if (_downloadModel == null) {
            synchronized(this@ModelManagerImpl) {
                if (_downloadModel == null) {
                    _downloadModel = AssistantModel(this)
                }
            }
        }
        return _downloadModel!!
    }

    override val agoraModel : AgoraModel
    get() {
        if (_agoraModel == null) {
            synchronized(this@ModelManagerImpl) {
                if (_agoraModel == null) {
                    _agoraModel = AgoraModel(this)
                }
            }
        }
        return _agoraModel!!
    }

    /**
     * Shared with onlineModel; OnlineModelImpl keeps this manager to reach the DataManager and the
     * other models.
     */
    val onlineImpl: OnlineModelImpl
        get() {
            if (onlineModelImpl == null) {
                synchronized(this@ModelManagerImpl) {
                    if (onlineModelImpl == null) {
                        onlineModelImpl = OnlineModelImpl(this)
                    }
                }
            }
            return onlineModelImpl!!
        }

    // The names the callers use for the models above, each returning the same instance.
    val messageModel: MessageSender
        get() = chatModel as MessageSender

    val messageSender: MessageSender
        get() = chatModel as MessageSender

    val chatService: MessageSender
        get() = chatModel as MessageSender

    val appModel: ChatDataModel
        get() = fileModel as ChatDataModel

    val appManager: ChatDataModel
        get() = fileModel as ChatDataModel

    val userModel: OrgDeptManager
        get() = orgModel as OrgDeptManager

    val departmentModel: OrgDeptManager
        get() = orgModel as OrgDeptManager

    val sessionManager: SessionManager
        get() = sessionModel as SessionManager

    val settings: ChatSettings
        get() = settingModel as ChatSettings

    val notifySetting: ChatSettings
        get() = settingModel as ChatSettings

    val stateModel: UserStateModel
        get() = syncModel as UserStateModel

    val userStateService: UserStateModel
        get() = syncModel as UserStateModel

    /**
     * Needs no cast, since agoraModel is already declared as AgoraModel.
     */
    val mediaChatModel: AgoraModel
        get() = agoraModel

    val imageRepository: AvatarManager
        get() = avatarModel as AvatarManager

    val imageModel: AvatarManager
        get() = avatarModel as AvatarManager

    val clientModel: DeviceManager
        get() = groupModel as DeviceManager

    val serverModel: DeviceManager
        get() = groupModel as DeviceManager

    val deviceModel: DeviceManager
        get() = groupModel as DeviceManager

    val assistantModel: AssistantModel
        get() = downloadModel as AssistantModel

    val assistantManager: AssistantModel
        get() = downloadModel as AssistantModel

    val hotListModel: HotListModel
        get() = taskModel as HotListModel

    val accountModel: AccountInfo2
        get() = accountInfo

    val preferenceModel: PreferenceModel
        get() = settingModel

    val configModel: ChatSettings
        get() = settingModel as ChatSettings

    /**
     * The DAO is fetched from dataManager on each read, not cached here.
     */
    val sessionDb: SessionDb
        get() = dataManager.getSessionDao()

    val messageDb: MessageDb
        get() = dataManager.getMessageDao()

    /**
     * Returns this manager itself.
     */
    val modelManagerImpl: ModelManagerImpl
        get() = this

    val pathModel: DataManager
        get() = dataManager

    val messageManager: MessageSender
        get() = chatModel as MessageSender

    val userStateModel: UserStateModel
        get() = syncModel as UserStateModel

    val messageDao: MessageDb
        get() = dataManager.getMessageDao()

    val sessionStore: SessionDb
        get() = dataManager.getSessionDao()

    fun getPath(pathType: FileUtils.PathType): String = dataManager.getPath(pathType)

    /**
     * Comes from the app-wide AppContext, not from this account, and may be null.
     */
    val eventNotifier: EventNotifier?
        get() = AppContext.instance.getEventNotifier()

    /**
     * Stores a fresh copy in account, while dataManager receives the caller's object itself;
     * models already built are not rebuilt and keep this same manager.
     */
    fun setAccountInfo(accountInfo: AccountInfo2) {
        this.account = AccountInfo2(accountInfo)

        dataManager.setAccount(accountInfo)
    }

    /**
     * Runs after the property initializers, so the copy overwrites account; dataManager has no
     * initializer and is built here on that copy, before any caller can reach a model getter.
     */
    init {
        this.account = AccountInfo2(accountInfo)
        dataManager = DataManager(this.account)
    }
}
