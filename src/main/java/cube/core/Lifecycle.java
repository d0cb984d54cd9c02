package cube.core;

/**
 * lifecycle with start and stop callbacks
 */
public interface Lifecycle
{

    void start();

    void stop2();
}
