package cube.core;

/**
 * Role of a service module that answers requests on the engine's behalf (device, contact,
 * instruction and media modules). It is an {@link EngineModule}: the engine builds it from
 * {@link ModuleRegistry}, starts it, hands it each new licence and stops it on shutdown.
 */
public interface ResponseListener extends EngineModule {
}
