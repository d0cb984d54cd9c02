// Stand-in for the genie transport library, written for this project: the connection an event came from.
package genie.api;

/**
 * The party a TalkListener event came from (one TCP connection of the TalkService).
 */
public interface Speakable {
}
