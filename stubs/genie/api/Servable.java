// Stand-in for the genie transport library, written for this project: a server the talk service is called to.
package genie.api;

/**
 * A server that the TalkService is currently in contact with (see TalkService.getServers()).
 */
public interface Servable {
}
