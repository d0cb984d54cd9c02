/*
 * Fixes which class implements each engine service; as interface fields these are public, static
 * and final. CubeEngineImpl pairs each with its service interface and builds it by reflection, so
 * every class listed needs a public constructor taking a Context.
 */
package cube.core;

public interface ModuleRegistry {

    /**
     * The bound only requires EngineModule; the class must also implement the matching service
     * interface, because getService returns the instance as that interface.
     */
    Class<? extends EngineModule> userModule = UserServiceImpl.class;
    Class<? extends EngineModule> callModule = CallServiceImpl.class;
    Class<? extends EngineModule> groupModule = GroupServiceImpl.class;
    Class<? extends EngineModule> mediaModule = RtcMediaService.class;
    Class<? extends EngineModule> deviceModule = DeviceManager.class;
    Class<? extends EngineModule> messageModule = MessageServiceImpl.class;
    Class<? extends EngineModule> contactModule = ContactManager.class;
    Class<? extends EngineModule> settingModule = SettingServiceImpl.class;
    Class<? extends EngineModule> conferenceModule = ConferenceServiceImpl.class;
    Class<? extends EngineModule> whiteboardModule = WhiteboardServiceImpl.class;
    Class<? extends EngineModule> fileManagerModule = FileManagerImpl.class;
    Class<? extends EngineModule> liveChannelModule = LiveChannelManager.class;
    Class<? extends EngineModule> instructionModule = InstructionManager.class;
    Class<? extends EngineModule> shareDesktopModule = ShareDesktopServiceImpl.class;
    Class<? extends EngineModule> recentSessionModule = RecentSessionServiceImpl.class;
}
