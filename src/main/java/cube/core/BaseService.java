package cube.core;

/**
 * Base of a service module that follows call signaling and the RTC engine (RtcMediaService): an
 * EngineModule built from ModuleRegistry, with SignalingAdapter's empty callbacks so it overrides
 * only the events it handles.
 */
public abstract class BaseService extends SignalingAdapter implements EngineModule {
}
