// Stand-in for the genie transport library, written for this project: the configuration given to Nucleus.
package genie.api;

/**
 * The stand-in has no settings: its timeouts are fixed in TalkService.
 */
public class NucleusConfig {
}
